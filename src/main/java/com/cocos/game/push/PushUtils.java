/*
 * Declares an abstract class with no members.
 */
package com.cocos.game.push;

public abstract class PushUtils {
}
