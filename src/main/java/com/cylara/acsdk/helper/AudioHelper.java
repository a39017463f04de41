package com.cylara.acsdk.helper;

import android.content.Context;
import android.media.AudioManager;

import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

/**
 * Gives the audio route back to the system once a player no longer plays.
 */
public final class AudioHelper {
    private AudioHelper() {
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
    }

    public static void releaseAudio(String tag) {
        AudioManager am = getAudioManager();
        if (am != null && am.getMode() != AudioManager.MODE_NORMAL) {
            Log.info(tag, "audio mode " + am.getMode() + " -> MODE_NORMAL");
            am.setMode(AudioManager.MODE_NORMAL);
        }
    }
}
