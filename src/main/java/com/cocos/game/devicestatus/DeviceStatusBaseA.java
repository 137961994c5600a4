/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.cocos.game.devicestatus;

public abstract class DeviceStatusBaseA {
}
