package com.obtebex.notifsoundchanger;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Gives each test a WorkManager that runs enqueued work at once, on the calling thread.
 */
public class WorkManagerRule extends ExternalResource {

    @Override
    protected void before() {
        // Enqueued work has finished when enqueue returns. This must run before anything calls
        // WorkManager.getInstance.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @Override
    protected void after() {
        // Closes this test's database, so the next test starts with no work.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }
}
