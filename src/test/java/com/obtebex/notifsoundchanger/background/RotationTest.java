/*
 * Tests the sound rotation under Robolectric, with WorkManagerRule making enqueued work run
 * synchronously. storeNotifications writes the preference keys that SoundManager reads. runWorker
 * runs one SoundChangerWorker and returns the system default notification URI it leaves. The tests
 * cover ordered rotation with wrap-around, random picks, no change without data or type,
 * scheduling (an immediate run, periodic unique work "notif", and cancelling on an empty list),
 * and setSounds resolving files to URIs with a toast for the missing one.
 */
package com.obtebex.notifsoundchanger.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.obtebex.notifsoundchanger.R;
import com.obtebex.notifsoundchanger.WorkManagerRule;
import com.obtebex.notifsoundchanger.manager.ScheduleManager;
import com.obtebex.notifsoundchanger.manager.SoundManager;
import com.obtebex.notifsoundchanger.sound.Sound;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RotationTest {

    @Rule
    public final WorkManagerRule mWorkManagerRule = new WorkManagerRule();

    /**
     * Stored only as strings. Each test compares them with the default URI the worker sets.
     */
    private static final String FIRST = "content://media/external/audio/media/7";
    private static final String SECOND = "content://media/external/audio/media/8";

    private Context mContext;
    private WorkManager mWorkManager;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mWorkManager = WorkManager.getInstance(mContext);
    }

    /**
     * Stores a validated notification list as setSounds leaves it: paths and their URIs.
     */
    private void storeNotifications(String paths, String uris) {
        // commit writes synchronously, so the values are in place before the worker reads them.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("nsc_notifs_path_json", paths)
                .putString("nsc_notifs_uri_json", uris)
                .commit();
    }

    private Uri runWorker(Data input) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SoundChangerWorker.class)
                .setInputData(input).build();
        // Waits for the enqueue. With the synchronous executor the work has already run by then,
        // so its final state can be checked at once.
        mWorkManager.enqueue(request).getResult().get();
        assertEquals(WorkInfo.State.SUCCEEDED, mWorkManager.getWorkInfoById(request.getId()).get().getState());
        // Tests expecting no change get null, because nothing set a default earlier in that test.
        return RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
    }

    private Data notifications() {
        // The worker needs the type under SOUND_KEY. The Data.EMPTY case shows that it changes
        // nothing without it.
        return new Data.Builder().putInt(SoundChangerWorker.SOUND_KEY, Sound.SOUND_LIST_NOTIFICATIONS).build();
    }

    @Test
    public void workerSetsStoredSoundsInOrderFromTheFirstAndWraps() throws Exception {
        // Three runs over two URIs give FIRST, SECOND, FIRST. The position starts at the first
        // item, advances once per run, persists between runs and wraps at the end.
        storeNotifications("[\"/a.ogg\",\"/b.ogg\"]", "[\"" + FIRST + "\",\"" + SECOND + "\"]");
        assertEquals(FIRST, runWorker(notifications()).toString());
        assertEquals(SECOND, runWorker(notifications()).toString());
        assertEquals(FIRST, runWorker(notifications()).toString());
    }

    @Test
    public void randomPickStaysInTheList() throws Exception {
        storeNotifications("[\"/a.ogg\",\"/b.ogg\"]", "[\"" + FIRST + "\",\"" + SECOND + "\"]");
        // Only membership is checked over ten runs, not how often each sound is picked.
        new ScheduleManager(mContext).setIsRandom(Sound.SOUND_LIST_NOTIFICATIONS, true);
        for (int i = 0; i < 10; i++) {
            assertTrue(Arrays.asList(FIRST, SECOND).contains(runWorker(notifications()).toString()));
        }
    }

    @Test
    public void nothingChangesWithoutStoredUrisOrWithoutType() throws Exception {
        // With nothing stored, nextSound gives null. The worker still succeeds, as runWorker
        // asserts, but sets no default.
        assertNull(new SoundManager(mContext).nextSound(Sound.SOUND_LIST_NOTIFICATIONS));
        assertNull(runWorker(notifications()));
        storeNotifications("[\"/a.ogg\"]", "[\"" + FIRST + "\"]");
        // URIs are now stored, but input without a type still leaves the default unset.
        assertNull(runWorker(Data.EMPTY));
    }

    @Test
    public void scheduleRunsOnceAtOnceThenPeriodicallyOrCancels() throws Exception {
        storeNotifications("[\"/a.ogg\"]", "[\"" + FIRST + "\"]");
        // 60000 ms is one minute, below WorkManager's minimum period. The periodic request is
        // therefore clamped to MIN_PERIODIC_INTERVAL_MILLIS, which is checked below.
        new ScheduleManager(mContext).setInterval(Sound.SOUND_LIST_NOTIFICATIONS, 60000);
        ServiceScheduler.schedule(mContext, Sound.SOUND_LIST_NOTIFICATIONS);

        // schedule also runs the worker once immediately, so FIRST is already the default before
        // any period passes.
        assertEquals(FIRST, RingtoneManager.getActualDefaultRingtoneUri(mContext,
                RingtoneManager.TYPE_NOTIFICATION).toString());
        List<WorkInfo> periodic = mWorkManager.getWorkInfosForUniqueWork("notif").get();
        assertEquals(1, periodic.size());
        assertEquals(WorkInfo.State.ENQUEUED, periodic.get(0).getState());
        assertEquals(PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS,
                periodic.get(0).getPeriodicityInfo().getRepeatIntervalMillis());

        // Rescheduling with an empty list cancels the unique work instead of enqueuing new work.
        storeNotifications("[]", "[]");
        ServiceScheduler.schedule(mContext, Sound.SOUND_LIST_NOTIFICATIONS);
        assertEquals(WorkInfo.State.CANCELLED,
                mWorkManager.getWorkInfosForUniqueWork("notif").get().get(0).getState());
    }

    @Test
    public void setSoundsStoresTheFoundFilesAndToastsTheMissingOne() throws Exception {
        // AsyncTasks run on the calling thread. Their results are posted to the main looper, which
        // is drained after setSounds.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File found = new File(mContext.getCacheDir(), "found.ogg");
        try (FileOutputStream out = new FileOutputStream(found)) {
            out.write(new byte[]{1, 2, 3});
        }
        String missing = new File(mContext.getCacheDir(), "missing.ogg").getPath();
        // As on a phone, the metadata reader throws for a file that is not there.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        SoundManager soundManager = new SoundManager(mContext);
        soundManager.setSounds(Arrays.asList(found.getPath(), missing), Sound.SOUND_LIST_RINGTONES);
        shadowOf(Looper.getMainLooper()).idle();

        // The toast names the file that could not be read.
        assertEquals(mContext.getString(R.string.sound_not_existing, missing), ShadowToast.getTextOfLatestToast());
        // The stored path list keeps both paths. Only the URI list leaves out the missing file.
        assertEquals(Arrays.asList(found.getPath(), missing), soundManager.getRingtones());
        String uris = PreferenceManager.getDefaultSharedPreferences(mContext).getString("nsc_ringtone_uri_json", "");
        // One comma-separated element means exactly one URI was stored.
        assertEquals(1, uris.split(",").length);
        assertEquals(uris.replaceAll("[\\[\\]\"]", ""), RingtoneManager.getActualDefaultRingtoneUri(mContext,
                RingtoneManager.TYPE_RINGTONE).toString());
    }
}
