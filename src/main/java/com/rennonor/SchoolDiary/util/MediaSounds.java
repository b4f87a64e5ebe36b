/*
 * Makes a chat sound as a side effect of construction and keeps no state. A sent message plays a
 * short tone on the notification stream, and a received one plays the device's default
 * notification sound.
 */
package com.rennonor.SchoolDiary.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

/**
 * Plays a short chat sound as soon as it is created: type 1 for a message sent, type 2 for a
 * message received (the device's notification sound).
 */
public class MediaSounds {
    public static final int SENT = 1;
    public static final int RECEIVED = 2;

    public MediaSounds(Context context, int type) {
        try {
            if (type == SENT) {
                // Volume 60 on ToneGenerator's 0 to 100 scale; any other type number plays
                // nothing.
                ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60);
                // The acknowledgement tone plays for 150 ms.
                toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 150);
            } else if (type == RECEIVED) {
                Ringtone ringtone = RingtoneManager.getRingtone(context,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                // A device with no notification sound set gives no ringtone and stays silent.
                if (ringtone != null) ringtone.play();
            }
        } catch (Exception e) {
            // Audio failures are logged and swallowed, so a sound problem never breaks the chat
            // screen.
            Logger.logger("MediaSounds: " + e.getMessage());
        }
    }
}
