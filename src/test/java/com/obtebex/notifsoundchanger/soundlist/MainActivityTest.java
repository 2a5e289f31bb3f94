/*
 * Runs MainActivity under Robolectric, with AsyncTasks executed immediately and their results
 * delivered through the main looper, which click drains after each press. Import copies two
 * bundled sounds into a folder per type, and a second import adds nothing. The menu switches the
 * type and passes it to settings. Drag, swipe and highlight are driven through the
 * ItemTouchHelper's callback. Validate stores the list, shows a toast, enqueues "notif" work and
 * sets a media URI as the notification default.
 */
package com.obtebex.notifsoundchanger.soundlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.obtebex.notifsoundchanger.R;
import com.obtebex.notifsoundchanger.WorkManagerRule;
import com.obtebex.notifsoundchanger.settings.SettingsActivity;
import com.obtebex.notifsoundchanger.sound.Sound;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final WorkManagerRule mWorkManagerRule = new WorkManagerRule();

    private Context mContext;
    private MainActivity mActivity;
    private RecyclerView mList;
    private SoundListAdapter mAdapter;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // AsyncTasks run at once, their results reach the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mActivity = Robolectric.setupActivity(MainActivity.class);
        mList = mActivity.findViewById(R.id.sound_list);
        // The cast gives the tests the adapter's live list through getSounds.
        mAdapter = (SoundListAdapter) mList.getAdapter();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Draining the main looper delivers posted AsyncTask results and toasts before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView.ViewHolder holderAt(int position) {
        // Measuring and laying out the list at 1000×1000 makes it bind rows, so
        // findViewHolderForAdapterPosition can return a holder.
        mList.measure(0, 0);
        mList.layout(0, 0, 1000, 1000);
        return mList.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void importAddsTheBundledSoundsOnce() {
        click(R.id.import_bt);
        List<String> sounds = mAdapter.getSounds();
        assertEquals(2, sounds.size());
        for (String sound : sounds) {
            // Each imported path lies in the notifications folder and points at a real file.
            assertTrue(sound.contains("/NotifSoundChanger/") && new File(sound).isFile());
        }
        click(R.id.import_bt);
        // addSounds skips paths it already holds, so the count stays at two.
        assertEquals(2, mAdapter.getItemCount());
    }

    @Test
    public void menuSwitchesTypeAndOpensItsSettings() {
        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ringtones));
        assertEquals(mActivity.getString(R.string.ringtones), mActivity.getTitle().toString());
        click(R.id.import_bt);
        // Ringtone imports go to their own folder.
        assertTrue(mAdapter.getSounds().get(0).contains("/NotifSoundChanger_ringtones/"));

        mActivity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Sound.SOUND_LIST_RINGTONES, started.getIntExtra(Sound.SOUND_KEY, -1));
    }

    @Test
    public void dragReordersSwipeRemovesAndHeldRowIsHighlighted() throws Exception {
        click(R.id.import_bt);
        // A snapshot is needed because getSounds returns the live list that the drag will change.
        List<String> before = Arrays.asList(mAdapter.getSounds().toArray(new String[0]));
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // The ItemTouchHelper attached in onCreate is the list's first item decoration. Its
        // private mCallback field is read by reflection so drags and swipes can be simulated
        // directly.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(mList.getItemDecorationAt(0));

        RecyclerView.ViewHolder first = holderAt(0);
        // Selecting a row for a drag calls the holder's onItemSelected, which sets the
        // itemSelected background.
        callback.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);
        assertEquals(mContext.getColor(R.color.itemSelected),
                ((ColorDrawable) first.itemView.getBackground()).getColor());
        callback.onMove(mList, first, holderAt(1));
        // Moving row 0 onto row 1 swaps them: [a, b] becomes [b, a].
        assertEquals(Arrays.asList(before.get(1), before.get(0)), mAdapter.getSounds());
        callback.clearView(mList, first);
        // clearView resets the background to transparent, whose color value is 0.
        assertEquals(0, ((ColorDrawable) first.itemView.getBackground()).getColor());

        // Row 0 now holds the second original sound. Swiping it away leaves only the first.
        callback.onSwiped(holderAt(0), ItemTouchHelper.END);
        assertEquals(Arrays.asList(before.get(0)), mAdapter.getSounds());
    }

    @Test
    public void validateStoresTheListAndStartsTheRotation() throws Exception {
        click(R.id.import_bt);
        click(R.id.validate_bt);
        // A second drain delivers anything posted while the first one ran, such as the toast.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mActivity.getString(R.string.notif_validated), ShadowToast.getTextOfLatestToast());
        String paths = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString("nsc_notifs_path_json", "");
        // The stored JSON contains the first sound's file name.
        assertTrue(paths.contains(new File(mAdapter.getSounds().get(0)).getName()));
        List<WorkInfo> work = WorkManager.getInstance(mContext).getWorkInfosForUniqueWork("notif").get();
        assertEquals(1, work.size());
        // Validating also sets a media-store URI as the notification default at once.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION)
                .toString().startsWith("content://media/"));
    }
}
