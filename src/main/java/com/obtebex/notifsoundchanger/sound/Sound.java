/*
 * Names the two sound lists by int, gives the intent extra key used to pass one, and gives a short
 * tag for each; SoundType lets lint check ints annotated with it.
 */
package com.obtebex.notifsoundchanger.sound;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Sound {

    public static final String SOUND_KEY = "SOUND_KEY";

    public static final int SOUND_LIST_NOTIFICATIONS = 0;
    public static final int SOUND_LIST_RINGTONES = 1;

    private Sound() {
    }

    /**
     * Any value outside the two lists gives an empty tag.
     */
    public static String getTag(@SoundType int type) {
        switch (type) {
            case SOUND_LIST_NOTIFICATIONS:
                return "notif";
            case SOUND_LIST_RINGTONES:
                return "ringtone";
            default:
                return "";
        }
    }

    @IntDef({SOUND_LIST_NOTIFICATIONS, SOUND_LIST_RINGTONES})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SoundType {
    }
}
