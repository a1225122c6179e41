package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' GcmTaskService (not served here): the service that GcmNetworkManager starts
 * (action com.google.android.gms.gcm.ACTION_TASK_READY, the task's tag in the "tag" extra) to run a task; the task
 * runs on a worker thread, as there.
 */
public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && "com.google.android.gms.gcm.ACTION_TASK_READY".equals(intent.getAction())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onRunTask(new TaskParams(intent.getStringExtra("tag")));
                    stopSelf(startId);
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
