/*
 * Lets the user edit, for the one sound type named by the launching intent, a repeat interval and
 * a random switch, both kept in ScheduleManager. The interval is typed as a count times a unit
 * picked from a spinner. onCreate reads the type and labels the screen for it. It then shows the
 * stored values, or those saved across a recreation, through fillWithValues, which turns the
 * interval back into a count and a unit. Validate, or confirming the back dialog, goes through
 * saveCurrentValues, which writes both values and reschedules; cancel, or declining the dialog,
 * discards the edits.
 */
package com.obtebex.notifsoundchanger.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.obtebex.notifsoundchanger.R;
import com.obtebex.notifsoundchanger.background.ServiceScheduler;
import com.obtebex.notifsoundchanger.manager.ScheduleManager;
import com.obtebex.notifsoundchanger.sound.Sound;

public class SettingsActivity extends AppCompatActivity {

    private static final String TIME_INTERVAL_KEY = "TIME_INTERVAL_KEY";
    private static final String RANDOM_KEY = "RANDOM_KEY";
    private Spinner mTimeIntervalUnit;
    private EditText mTimeInterval;
    private SwitchCompat mRandomSwitch;
    /**
     * Set from the intent extra in onCreate; fillTexts, every ScheduleManager lookup and the save
     * all key on it.
     */
    int mSoundType;
    private ScheduleManager mScheduleManager;
    /**
     * Multiplier for each spinner position; getFilledInterval indexes it by the selected position,
     * so the spinner's entries must line up with R.array.interval_values.
     */
    private int[] mUnitValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mTimeIntervalUnit = findViewById(R.id.spinner);
        mTimeInterval = findViewById(R.id.timeInterval);
        mRandomSwitch = findViewById(R.id.randomSwitch);

        if (getIntent() != null && getIntent().hasExtra(Sound.SOUND_KEY)) {
            //noinspection ResourceType
            mSoundType = getIntent().getIntExtra(Sound.SOUND_KEY, Sound.SOUND_LIST_NOTIFICATIONS);

        } else {
            // finish() does not return from onCreate, so setup goes on with mSoundType still at
            // its default 0, which equals SOUND_LIST_NOTIFICATIONS.
            finish();
        }

        findViewById(R.id.validate_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCurrentValues();
                finish();
            }
        });

        findViewById(R.id.cancel_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mUnitValues = getResources().getIntArray(R.array.interval_values);

        mScheduleManager = new ScheduleManager(this);
        fillTexts();
        long interval = mScheduleManager.getInterval(mSoundType);
        boolean isRandom = mScheduleManager.isRandom(mSoundType);
        // Values saved in onSaveInstanceState override the stored ones, so edits survive a
        // recreation such as a rotation.
        if (savedInstanceState != null) {
            interval = savedInstanceState.getLong(TIME_INTERVAL_KEY, interval);
            isRandom = savedInstanceState.getBoolean(RANDOM_KEY, isRandom);
        }
        fillWithValues(interval, isRandom);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves what is on screen rather than what is persisted, so unsaved edits come back in
        // onCreate.
        outState.putLong(TIME_INTERVAL_KEY, getFilledInterval());
        outState.putBoolean(RANDOM_KEY, mRandomSwitch.isChecked());
    }

    private void fillTexts() {
        TextView intervalText = findViewById(R.id.intervalText);
        // Any other type leaves the layout's default title and texts.
        switch (mSoundType) {
            case Sound.SOUND_LIST_NOTIFICATIONS:
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(R.string.notif_settings);
                }
                intervalText.setText(R.string.notif_time_text);
                mRandomSwitch.setText(R.string.notif_random_text);
                break;
            case Sound.SOUND_LIST_RINGTONES:
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(R.string.ringtone_settings);
                }
                intervalText.setText(R.string.ringtone_time_text);
                mRandomSwitch.setText(R.string.ringtone_random_text);
                break;
        }
    }

    /**
     * Scans the units from the last entry down and takes the first that fits into the interval at
     * least once with no remainder. With units {1, 60}, an interval of 120 shows "2" at index 1,
     * while 90 fails 60 and shows "90" at index 0. An interval of 0, or one that no unit divides,
     * leaves the text and spinner untouched; the switch is set in every case.
     */
    private void fillWithValues(long interval, boolean random) {
        int selectedValue = -1;
        int selectedIndex = -1;
        for (int i = mUnitValues.length - 1; i >= 0; i--) {
            int value = mUnitValues[i];
            if (interval / value > 0 && interval % value == 0) {
                selectedValue = value;
                selectedIndex = i;
                break;
            }
        }
        if (selectedValue != -1) {
            mTimeInterval.setText(String.valueOf(interval / selectedValue));
            mTimeIntervalUnit.setSelection(selectedIndex);
        }
        mRandomSwitch.setChecked(random);
    }

    /**
     * Value is the typed number times the selected unit multiplier; an empty or non-numeric field
     * gives the stored interval.
     */
    private long getFilledInterval() {
        try {
            return Long.parseLong(mTimeInterval.getText().toString()) *
                    mUnitValues[mTimeIntervalUnit.getSelectedItemPosition()];
        } catch (NumberFormatException e) {
            return mScheduleManager.getInterval(mSoundType);
        }
    }

    private void saveCurrentValues() {
        long interval = getFilledInterval();
        mScheduleManager.setInterval(mSoundType, interval);
        mScheduleManager.setIsRandom(mSoundType, mRandomSwitch.isChecked());
        ServiceScheduler.schedule(SettingsActivity.this, mSoundType);
    }

    @Override
    public void onBackPressed() {
        // Leaves without asking only when both the interval built from the fields and the switch
        // match what is stored; an unparsable field counts as the stored interval, so it alone
        // never opens the dialog.
        if (mScheduleManager.getInterval(mSoundType) != getFilledInterval() ||
                mScheduleManager.isRandom(mSoundType) != mRandomSwitch.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(R.string.dialog_save_title).setMessage(R.string.dialog_save_text)
                    .setPositiveButton(R.string.dialog_save_positiv, // positiv button
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    saveCurrentValues();
                                    finish();
                                }
                            }).setNegativeButton(R.string.dialog_save_negativ,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            // Both buttons finish the activity, but only the positive one saves; the back press
            // itself was not passed to super, so each button must call finish explicitly.
            builder.create().show();
        } else {
            super.onBackPressed();
        }
    }
}
