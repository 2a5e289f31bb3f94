package com.obtebex.notifsoundchanger.sound;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Constants for the two sound types handled by the app and the intent key that carries one.
 */
public class Sound {

    public static final String SOUND_KEY = "SOUND_KEY";

    public static final int TYPE_NOTIFICATION = 0;
    public static final int TYPE_RINGTONE = 1;

    private Sound() {
    }

    /**
     * Returns an empty string for any value outside the two types.
     */
    public static String getTag(@Type int type) {
        switch (type) {
            case TYPE_NOTIFICATION:
                return "notif";
            case TYPE_RINGTONE:
                return "ringtone";
            default:
                return "";
        }
    }

    @IntDef({TYPE_NOTIFICATION, TYPE_RINGTONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }
}
