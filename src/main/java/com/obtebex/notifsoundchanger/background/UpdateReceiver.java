/*
 * Handles a broadcast by posting a one-time notification, guarded by a flag in the default shared
 * preferences. The first broadcast finds the flag unset, stores false and shows a high-priority
 * notification. That notification's action opens MainActivity with the AUTO_SCHEDULE extra set.
 * Every later broadcast reads false and does nothing.
 */
package com.obtebex.notifsoundchanger.background;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.obtebex.notifsoundchanger.R;
import com.obtebex.notifsoundchanger.soundlist.MainActivity;

public class UpdateReceiver extends BroadcastReceiver {

    /**
     * Preference key of the flag; a missing entry reads as true, meaning the notification is still
     * due.
     */
    private static final String UPDATE_FROM_2_VERSION = "UPDATE_FROM_2_VERSION";
    private static final String UPDATE_CHANNEL_ID = "update";

    @SuppressLint("ApplySharedPref")
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs.getBoolean(UPDATE_FROM_2_VERSION, true)) {
            // The flag is cleared before the notification is posted, so a repeated broadcast does
            // not show it twice; apply updates memory at once and writes to disk later.
            sharedPrefs.edit()
                    .putBoolean(UPDATE_FROM_2_VERSION, false)
                    .apply();
            displayNotification(context);
        }
    }

    private void displayNotification(Context context) {
        Intent returnIntent = new Intent(context, MainActivity.class);
        returnIntent.putExtra(MainActivity.AUTO_SCHEDULE, true);
        // CLEAR_TOP brings an existing MainActivity to the front and finishes the activities above
        // it, instead of stacking a new instance on them.
        returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 2 with FLAG_CANCEL_CURRENT drops any earlier pending intent with the same
        // code, so the action carries the current extras.
        PendingIntent returnPendingIntent = PendingIntent.getActivity(context, 2,
                returnIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, UPDATE_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.update_from_2_version_title))
                .setContentText(context.getString(R.string.update_from_2_version_text))
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.update_from_2_version_text)))
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(R.drawable.ic_check_white_24dp, context.getString(R.string.ok), returnPendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification without a channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not add a second channel, so
            // this can run on every post.
            notificationManager.createNotificationChannel(new NotificationChannel(UPDATE_CHANNEL_ID,
                    context.getString(R.string.update_from_2_version_title), NotificationManager.IMPORTANCE_HIGH));
        }
        // The fixed id 444 means a second post would replace the first rather than add another.
        notificationManager.notify(444, builder.build());
    }
}
