/*
 * Stand-in for the Cocos engine's game activity (the engine is not part of this repository): a
 * plain Activity, with no engine view or game loop.
 */
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
