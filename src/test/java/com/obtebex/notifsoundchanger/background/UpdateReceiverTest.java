/*
 * Checks the app-update path. With both path lists stored, an ACTION_MY_PACKAGE_REPLACED broadcast
 * posts a single notice with id 444 on an existing channel, and its first action opens
 * MainActivity. Opening the activity with that saved intent enqueues unique work for both "notif"
 * and "ringtone". A second broadcast after the notice is cleared posts nothing, so the notice
 * appears only once.
 */
package com.obtebex.notifsoundchanger.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.WorkManager;

import com.obtebex.notifsoundchanger.WorkManagerRule;
import com.obtebex.notifsoundchanger.soundlist.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {

    @Rule
    public final WorkManagerRule mWorkManagerRule = new WorkManagerRule();

    @Test
    public void firstUpdatePostsOneNoticeWhoseOkSchedulesBothLists() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both types get a path so that opening from the notice finds data for both schedules.
        // commit makes the write synchronous.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("nsc_notifs_path_json", "[\"/a.ogg\"]")
                .putString("nsc_ringtone_path_json", "[\"/b.ogg\"]")
                .commit();
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Draining the main looper delivers the broadcast, so the receiver has run before the
        // notification count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).size());
        Notification notice = shadowOf(manager).getNotification(444);
        assertNotNull(manager.getNotificationChannel(notice.getChannelId()));
        Notification.Action ok = notice.actions[0];
        // The intent wrapped in the action's PendingIntent. Building the activity from it below is
        // what the OK button would launch.
        Intent opened = shadowOf(ok.actionIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // setup runs onCreate, where the intent's extra triggers the scheduling checked next.
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        WorkManager workManager = WorkManager.getInstance(context);
        assertEquals(1, workManager.getWorkInfosForUniqueWork("notif").get().size());
        assertEquals(1, workManager.getWorkInfosForUniqueWork("ringtone").get().size());

        // Clearing the first notice means the later empty check can only fail if the second update
        // posts a new one.
        manager.cancelAll();
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
