/*
 * Creates a MediaRecorder through its Context constructor; the recorder bridge calls it only on
 * Android 12 and later.
 */
package com.cocos.game.recorder;

import android.content.Context;
import android.media.MediaRecorder;

/**
 * Android 12 及以上版本的录音器创建入口。
 */
public abstract class MediaRecorderFactory {
    public static MediaRecorder createRecorder(Context context) {
        return new MediaRecorder(context);
    }
}
