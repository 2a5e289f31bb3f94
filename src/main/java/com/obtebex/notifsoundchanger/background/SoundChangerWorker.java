/*
 * Runs as the WorkManager job that advances one sound list. doWork reads the list type from its
 * input data, then asks SoundManager for the next sound, which also makes it the device default.
 * It reports success in every case. When BuildConfig.DEBUG is set and a sound was picked from the
 * notification list, it also posts a notification naming the new sound, on a channel it creates
 * first.
 */
package com.obtebex.notifsoundchanger.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obtebex.notifsoundchanger.BuildConfig;
import com.obtebex.notifsoundchanger.R;
import com.obtebex.notifsoundchanger.manager.SoundManager;
import com.obtebex.notifsoundchanger.sound.Sound;

public class SoundChangerWorker extends Worker {

    /**
     * Shared by the channel creation and the notification builder; on Android O and later the two
     * must match or the notification has no channel.
     */
    private static final String DEBUG_CHANNEL_ID = "Debug";
    public static final String SOUND_KEY = "SOUND_KEY";

    public SoundChangerWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // -1 marks a request built without SOUND_KEY; such a run changes nothing.
        int type = getInputData().getInt(SOUND_KEY, -1);
        if (type != -1) {
            SoundManager soundManager = new SoundManager(getApplicationContext());
            // Null when no URIs are stored for this type, in which case nothing is displayed.
            Uri sound = soundManager.nextSound(type);
            if (BuildConfig.DEBUG && sound != null) {
                displayNotification(sound, type);
            }
        }
        // Success is returned on every path, including a missing type or an empty list, so
        // WorkManager never retries a run.
        return Worker.Result.success();
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O; on older versions NotificationCompat posts without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            CharSequence name = "Debug";
            String description = "Display debug notifications.";
            NotificationChannel channel = new NotificationChannel(DEBUG_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Only notification-list changes are shown; ringtone changes are skipped.
     */
    private void displayNotification(Uri sound, @Sound.SoundType int listKey) {
        createNotificationChannel();
        if (listKey == Sound.SOUND_LIST_NOTIFICATIONS) {
            Notification debugNotification = new NotificationCompat.Builder(getApplicationContext(), DEBUG_CHANNEL_ID)
                    .setContentTitle("notif")
                    .setContentText(sound.getLastPathSegment())
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .build();

            // Issue the notification
            NotificationManager notificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 333 makes each debug notification replace the previous one instead of
            // stacking.
            notificationManager.notify(333, debugNotification);
        }
    }
}
