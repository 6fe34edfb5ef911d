/*
 * Looks for LocationTracking among the running services. If it is missing and location permission
 * is held, the worker starts it: as a foreground service on Android 8 and later, as a plain
 * service before that. Every run reports success, so WorkManager never retries or backs off, and
 * the next periodic run checks again.
 */
package com.pririrex.vipc.Utilities;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Periodic work that MainActivity enqueues on stop and destroy. It keeps the position upload going:
 * LocationTracking is started again when it is not running, in the same way MainActivity starts it.
 */
public class UploadWorker extends Worker {

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list. A match on the class name means the service
        // is already running, so nothing is started.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationTracking.class.getName().equals(service.service.getClassName())) {
                return Result.success();
            }
        }
        // Fine or coarse location is enough, as in MainActivity.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Intent serviceIntent = new Intent(context, LocationTracking.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 on, a start from the background needs startForegroundService, and
                // the started service must then call startForeground in time.
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
        return Result.success();
    }
}
