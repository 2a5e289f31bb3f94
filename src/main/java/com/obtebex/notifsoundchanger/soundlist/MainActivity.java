/*
 * Shows one sound list at a time, starting with notifications, and lets the user reorder, remove,
 * import and store it. showSounds loads an editable copy from SoundManager into the adapter and
 * records the type in mSoundType, which Import, Validate and the settings entry read afterwards.
 * Import runs CopyAsyncTask, whose onCopyFinished callback appends the copied paths. Validate
 * hands a copy of the adapter's list to SoundManager.setSounds for the shown type. When the
 * AUTO_SCHEDULE extra is true, both types are scheduled before the list is shown.
 */
package com.obtebex.notifsoundchanger.soundlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtebex.notifsoundchanger.R;
import com.obtebex.notifsoundchanger.background.ServiceScheduler;
import com.obtebex.notifsoundchanger.manager.SoundManager;
import com.obtebex.notifsoundchanger.settings.SettingsActivity;
import com.obtebex.notifsoundchanger.sound.Sound;

import java.util.ArrayList;
import java.util.List;

/**
 * Start screen: the editable sound list of one type, with Import and Validate.
 */
public class MainActivity extends AppCompatActivity implements CopyAsyncTask.Listener {

    /**
     * Set by UpdateReceiver's notice: schedule both lists again on opening.
     */
    public static final String AUTO_SCHEDULE = "AUTO_SCHEDULE";

    private SoundManager mSoundManager;
    private SoundListAdapter mAdapter;
    /**
     * Type currently shown. showSounds is the only place that sets it, so it always matches the
     * title and the adapter's content.
     */
    private int mSoundType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        mSoundManager = new SoundManager(this);
        mAdapter = new SoundListAdapter();
        RecyclerView soundList = findViewById(R.id.sound_list);
        soundList.setLayoutManager(new LinearLayoutManager(this));
        soundList.setAdapter(mAdapter);
        // Drags and swipes on rows go through this helper to the adapter, which reorders or
        // removes items in its own list.
        new ItemTouchHelper(new ItemTouchHelperCallback(mAdapter)).attachToRecyclerView(soundList);

        findViewById(R.id.import_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task reads mSoundType at click time, so files go to the type shown at that
                // moment. The activity is passed both as context and as listener, so the result
                // comes back to onCopyFinished.
                new CopyAsyncTask(MainActivity.this, mSoundType, MainActivity.this).execute();
            }
        });

        findViewById(R.id.validate_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSounds returns the adapter's live list. Copying it keeps later drags or
                // swipes from changing what SoundManager was given.
                mSoundManager.setSounds(new ArrayList<>(mAdapter.getSounds()), mSoundType);
            }
        });

        // The extra defaults to false, so normal launches do not reschedule. Both types are
        // scheduled whichever list is shown next.
        if (getIntent().getBooleanExtra(AUTO_SCHEDULE, false)) {
            ServiceScheduler.schedule(this, Sound.SOUND_LIST_NOTIFICATIONS);
            ServiceScheduler.schedule(this, Sound.SOUND_LIST_RINGTONES);
        }
        // Runs on every create, so mSoundType is set before any click can read it.
        showSounds(Sound.SOUND_LIST_NOTIFICATIONS);
    }

    private void showSounds(@Sound.SoundType int type) {
        mSoundType = type;
        // Any type other than ringtones gets the notifications title.
        setTitle(type == Sound.SOUND_LIST_RINGTONES ? R.string.ringtones : R.string.notifications);
        mAdapter.setSounds(mSoundManager.getSoundList(type));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_notifications) {
            showSounds(Sound.SOUND_LIST_NOTIFICATIONS);
        } else if (id == R.id.menu_ringtones) {
            showSounds(Sound.SOUND_LIST_RINGTONES);
        } else if (id == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            // Passes the type shown now, so the settings screen edits that type's schedule.
            intent.putExtra(Sound.SOUND_KEY, mSoundType);
            startActivity(intent);
        } else {
            // Unhandled ids return the superclass's answer instead of true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCopyFinished(CopyAsyncTask task, List<String> mediaPaths) {
        // A null result adds nothing. Otherwise addSounds skips paths already listed, so importing
        // twice adds each file once.
        if (mediaPaths != null) {
            mAdapter.addSounds(mediaPaths);
        }
    }
}
