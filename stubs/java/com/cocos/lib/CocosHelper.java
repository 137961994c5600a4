/*
 * Stand-in for the Cocos engine's CocosHelper (the engine is not part of this repository). It has
 * no game loop, so "the game thread" is the calling thread.
 */
package com.cocos.lib;

public final class CocosHelper {
    private CocosHelper() {
    }

    public static void runOnGameThread(Runnable runnable) {
        runnable.run();
    }
}
