/*
 * Arranges background sound rotation for one sound list through WorkManager. It reads the stored
 * list via SoundManager. When the list has entries, it enqueues one immediate SoundChangerWorker
 * run plus a unique periodic run at the interval kept by ScheduleManager. When the list is empty,
 * it cancels that periodic work. Both requests carry the list type in their input data, which the
 * worker reads back to know which list to advance.
 */
package com.obtebex.notifsoundchanger.background;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.obtebex.notifsoundchanger.manager.ScheduleManager;
import com.obtebex.notifsoundchanger.manager.SoundManager;
import com.obtebex.notifsoundchanger.sound.Sound;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ServiceScheduler {

    public static void schedule(Context context, @Sound.SoundType int soundListKey) {
        SoundManager soundManager = new SoundManager(context.getApplicationContext());
        List<String> soundsList = soundManager.getSoundList(soundListKey);

        // An empty list cancels the unique work named by the list's tag, so a later call with
        // entries starts it again.
        if (!soundsList.isEmpty()) {
            // Schedule the worker to execute at the defined interval
            ScheduleManager scheduleManager = new ScheduleManager(context.getApplicationContext());
            // The interval is in milliseconds, and the periodic request below raises it to
            // WorkManager's minimum: a stored 60000 ms becomes 900000 ms, while 3600000 ms is
            // kept.
            long interval = scheduleManager.getInterval(soundListKey);
            // Set input data so worker knows what to do
            Data input = new Data.Builder()
                    .putInt(SoundChangerWorker.SOUND_KEY, soundListKey)
                    .build();

            // OneTimeWorkRequest to execute immediately
            OneTimeWorkRequest immediate = new OneTimeWorkRequest.Builder(SoundChangerWorker.class)
                    .setInputData(input)
                    .build();
            // The one-time run makes the first change happen now rather than after a full period.
            WorkManager.getInstance().enqueue(immediate);

            // PeriodicWorkRequest to execute at the defined interval
            PeriodicWorkRequest periodicWorkRequest =
                    new PeriodicWorkRequest.Builder(SoundChangerWorker.class, Math.max(interval, PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS), TimeUnit.MILLISECONDS, PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS, TimeUnit.MILLISECONDS)
                            .setInputData(input)
                            .addTag(Sound.getTag(soundListKey))
                            .build();
            // REPLACE cancels any earlier periodic request under the same name, so each call
            // restarts the period timer instead of adding a second chain.
            WorkManager.getInstance().enqueueUniquePeriodicWork(Sound.getTag(soundListKey), ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest);
        } else {
            // The list is empty, so cancel the scheduled work
            WorkManager.getInstance().cancelUniqueWork(Sound.getTag(soundListKey));
        }
    }
}
