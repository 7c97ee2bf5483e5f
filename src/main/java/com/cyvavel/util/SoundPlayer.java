/*
 * Loads three raw sounds into a SoundPool and plays one by its sound ID on the music stream. With
 * a stream limit of 1, at most one sound plays at a time.
 */
package com.cyvavel.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.cyvavel.barcodeadmin.R;

public class SoundPlayer {
    private SoundPool soundPool = null;

    public SoundPlayer(Context context) {
        if (soundPool == null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        }

        // load returns the sound IDs, which are not kept, so callers must know which ID play
        // expects.
        soundPool.load(context, R.raw.scanok, 1);
        soundPool.load(context, R.raw.didi, 1);
        soundPool.load(context,R.raw.beep3,1);
    }

    /**
     * sound is a SoundPool sound ID, played at full volume, once, at normal rate.
     */
    public synchronized void play(int sound) {
        if (soundPool != null) {
            soundPool.play(sound, 1.0F, 1.0F, 0, 0, 1.0F);
        }
    }
}
