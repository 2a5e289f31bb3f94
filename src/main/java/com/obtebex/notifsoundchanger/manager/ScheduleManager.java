/*
 * Keeps two settings for each of the two sound lists: the interval between sound changes, and
 * whether the next sound is picked at random. The constructor loads all four values from the
 * default shared preferences into fields. The getters read only those fields, and the setters
 * update a field and write it back. Any type other than the ringtone list is treated as the
 * notification list.
 */
package com.obtebex.notifsoundchanger.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtebex.notifsoundchanger.sound.Sound;

public class ScheduleManager {

    private static final String RINGTONE_INTERVAL_KEY = "nsc_ringtone_interval";
    private static final String NOTIF_INTERVAL_KEY = "nsc_notifs_interval";
    private static final String RINGTONE_RANDOM_KEY = "nsc_ringtone_random";
    private static final String NOTIF_RANDOM_KEY = "nsc_notifs_random";
    /**
     * Fifteen minutes in milliseconds: 1000 × 60 × 15 = 900000.
     */
    private static final long DEFAULT_INTERVAL = 1000 * 60 * 15;

    private final SharedPreferences mSharedPrefs;
    /**
     * Cached copies read once in the constructor, so another ScheduleManager built earlier keeps
     * its old values after a setter runs here.
     */
    private long mRingtoneInterval;
    private long mNotifInterval;
    private boolean mRingtoneRandom;
    private boolean mNotifRandom;

    public ScheduleManager(Context context) {
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mRingtoneInterval = mSharedPrefs.getLong(RINGTONE_INTERVAL_KEY, DEFAULT_INTERVAL);
        mNotifInterval = mSharedPrefs.getLong(NOTIF_INTERVAL_KEY, DEFAULT_INTERVAL);
        mRingtoneRandom = mSharedPrefs.getBoolean(RINGTONE_RANDOM_KEY, false);
        mNotifRandom = mSharedPrefs.getBoolean(NOTIF_RANDOM_KEY, false);
    }

    public void setInterval(@Sound.SoundType int type, long interval) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        String key;
        switch (type) {
            case Sound.SOUND_LIST_RINGTONES:
                mRingtoneInterval = interval;
                key = RINGTONE_INTERVAL_KEY;
                break;
            case Sound.SOUND_LIST_NOTIFICATIONS:
            default:
                mNotifInterval = interval;
                key = NOTIF_INTERVAL_KEY;
                break;
        }

        editor.putLong(key, interval);
        // apply updates the shared in-memory preferences at once and writes to disk in the
        // background, so an instance constructed afterwards reads the new value.
        editor.apply();
    }

    public void setIsRandom(@Sound.SoundType int type, boolean isRandom) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        String key;
        switch (type) {
            case Sound.SOUND_LIST_RINGTONES:
                mRingtoneRandom = isRandom;
                key = RINGTONE_RANDOM_KEY;
                break;
            case Sound.SOUND_LIST_NOTIFICATIONS:
            default:
                mNotifRandom = isRandom;
                key = NOTIF_RANDOM_KEY;
                break;
        }

        editor.putBoolean(key, isRandom);
        editor.apply();
    }

    /**
     * Returns milliseconds; ServiceScheduler raises values below WorkManager's minimum when
     * scheduling.
     */
    public long getInterval(int type) {
        switch (type) {
            case Sound.SOUND_LIST_RINGTONES:
                return mRingtoneInterval;
            case Sound.SOUND_LIST_NOTIFICATIONS:
            default:
                return mNotifInterval;
        }
    }

    /**
     * Read by SoundManager.nextSound to choose between a random and a sequential pick.
     */
    public boolean isRandom(int type) {
        switch (type) {
            case Sound.SOUND_LIST_RINGTONES:
                return mRingtoneRandom;
            case Sound.SOUND_LIST_NOTIFICATIONS:
            default:
                return mNotifRandom;
        }
    }
}
