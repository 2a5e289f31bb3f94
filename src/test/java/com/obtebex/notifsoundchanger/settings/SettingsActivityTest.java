/*
 * Drives SettingsActivity for one sound type chosen by the intent's SOUND_KEY. The screen shows
 * ScheduleManager's stored interval as a number plus a spinner unit (0 minutes, 1 hours, 2 days),
 * along with the random flag. The tests check four things. Validate stores the shown values,
 * finishes and reschedules the type's unique work. Intervals are shown in the largest unit that
 * divides them. Back asks only when something changed, and its dialog buttons save or discard.
 * Edits survive recreate, while a cleared field keeps the stored interval.
 */
package com.obtebex.notifsoundchanger.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.obtebex.notifsoundchanger.R;
import com.obtebex.notifsoundchanger.WorkManagerRule;
import com.obtebex.notifsoundchanger.manager.ScheduleManager;
import com.obtebex.notifsoundchanger.sound.Sound;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final WorkManagerRule mWorkManagerRule = new WorkManagerRule();

    /**
     * Milliseconds in one hour: 60 × 60 × 1000.
     */
    private static final long HOUR = 3600000;

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    private ActivityController<SettingsActivity> open(int type) {
        Intent intent = new Intent(mContext, SettingsActivity.class).putExtra(Sound.SOUND_KEY, type);
        // setup runs create, start and resume, so the views are filled from storage before the
        // tests read them.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private static String shownNumber(SettingsActivity activity) {
        return ((EditText) activity.findViewById(R.id.timeInterval)).getText().toString();
    }

    private static int shownUnit(SettingsActivity activity) {
        return ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition();
    }

    @Test
    public void validateStoresTheShownValuesAndReschedulesTheType() throws Exception {
        // Without a stored list, scheduling cancels instead of enqueuing, as RotationTest shows.
        // The periodic work checked at the end would then not carry the new period.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("nsc_ringtone_path_json", "[\"/b.ogg\"]").commit();
        ScheduleManager stored = new ScheduleManager(mContext);
        stored.setInterval(Sound.SOUND_LIST_RINGTONES, 2 * HOUR);
        stored.setIsRandom(Sound.SOUND_LIST_RINGTONES, true);

        SettingsActivity activity = open(Sound.SOUND_LIST_RINGTONES).get();
        assertEquals(mContext.getString(R.string.ringtone_settings), activity.getSupportActionBar().getTitle());
        assertEquals(mContext.getString(R.string.ringtone_time_text),
                ((TextView) activity.findViewById(R.id.intervalText)).getText().toString());
        // Two hours divide evenly by an hour but not by a day, so the screen shows "2" with unit
        // 1.
        assertEquals("2", shownNumber(activity));
        assertEquals(1, shownUnit(activity));
        SwitchCompat random = activity.findViewById(R.id.randomSwitch);
        assertTrue(random.isChecked());

        ((EditText) activity.findViewById(R.id.timeInterval)).setText("3");
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(2);
        random.setChecked(false);
        activity.findViewById(R.id.validate_bt).performClick();

        assertTrue(activity.isFinishing());
        ScheduleManager saved = new ScheduleManager(mContext);
        // "3" with unit 2 (days) is 3 × 24 = 72 hours.
        assertEquals(72 * HOUR, saved.getInterval(Sound.SOUND_LIST_RINGTONES));
        assertFalse(saved.isRandom(Sound.SOUND_LIST_RINGTONES));
        List<WorkInfo> work = WorkManager.getInstance(mContext).getWorkInfosForUniqueWork("ringtone").get();
        // 72 hours is above WorkManager's minimum, so the period is kept unchanged.
        assertEquals(72 * HOUR, work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    }

    @Test
    public void intervalShowsInTheLargestUnitThatDividesIt() {
        SettingsActivity activity = open(Sound.SOUND_LIST_NOTIFICATIONS).get();
        assertEquals(mContext.getString(R.string.notif_time_text),
                ((TextView) activity.findViewById(R.id.intervalText)).getText().toString());
        // With nothing stored, the default is 15 minutes, shown as "15" in unit 0. It matches the
        // 15 × 60000 checked in the next test.
        assertEquals("15", shownNumber(activity));
        assertEquals(0, shownUnit(activity));

        new ScheduleManager(mContext).setInterval(Sound.SOUND_LIST_NOTIFICATIONS, 48 * HOUR);
        activity = open(Sound.SOUND_LIST_NOTIFICATIONS).get();
        // 48 hours divides by a day, so the screen shows "2" days rather than "48" hours.
        assertEquals("2", shownNumber(activity));
        assertEquals(2, shownUnit(activity));

        new ScheduleManager(mContext).setInterval(Sound.SOUND_LIST_NOTIFICATIONS, 0);
        // A stored interval of zero leaves the field empty.
        assertEquals("", shownNumber(open(Sound.SOUND_LIST_NOTIFICATIONS).get()));
    }

    @Test
    public void backAsksOnlyForChangesAndSavesOrDiscards() {
        SettingsActivity activity = open(Sound.SOUND_LIST_NOTIFICATIONS).get();
        // Nothing was edited, so back finishes without a dialog.
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());

        activity = open(Sound.SOUND_LIST_NOTIFICATIONS).get();
        ((EditText) activity.findViewById(R.id.timeInterval)).setText("20");
        // Cancel discards without asking, so the stored default stays.
        activity.findViewById(R.id.cancel_bt).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(15 * 60000, new ScheduleManager(mContext).getInterval(Sound.SOUND_LIST_NOTIFICATIONS));

        activity = open(Sound.SOUND_LIST_NOTIFICATIONS).get();
        ((EditText) activity.findViewById(R.id.timeInterval)).setText("20");
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(15 * 60000, new ScheduleManager(mContext).getInterval(Sound.SOUND_LIST_NOTIFICATIONS));

        activity = open(Sound.SOUND_LIST_NOTIFICATIONS).get();
        ((SwitchCompat) activity.findViewById(R.id.randomSwitch)).setChecked(true);
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(new ScheduleManager(mContext).isRandom(Sound.SOUND_LIST_NOTIFICATIONS));
    }

    @Test
    public void editsSurviveRecreateAndAClearedIntervalKeepsTheStoredOne() {
        ActivityController<SettingsActivity> controller = open(Sound.SOUND_LIST_NOTIFICATIONS);
        ((EditText) controller.get().findViewById(R.id.timeInterval)).setText("5");
        ((Spinner) controller.get().findViewById(R.id.spinner)).setSelection(1);
        ((SwitchCompat) controller.get().findViewById(R.id.randomSwitch)).setChecked(true);
        // Storage still holds the default here. The shown "5", hours and switch must therefore
        // come from the activity's saved state.
        controller.recreate();
        assertEquals("5", shownNumber(controller.get()));
        assertEquals(1, shownUnit(controller.get()));
        assertTrue(((SwitchCompat) controller.get().findViewById(R.id.randomSwitch)).isChecked());

        // A cleared field keeps the stored interval through recreate and save.
        ((EditText) controller.get().findViewById(R.id.timeInterval)).setText("");
        controller.recreate();
        // Validating with an empty field keeps the stored 15 minutes instead of storing zero.
        controller.get().findViewById(R.id.validate_bt).performClick();
        assertTrue(controller.get().isFinishing());
        assertEquals(15 * 60000, new ScheduleManager(mContext).getInterval(Sound.SOUND_LIST_NOTIFICATIONS));
    }
}
