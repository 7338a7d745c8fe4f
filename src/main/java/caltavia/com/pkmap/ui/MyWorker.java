/*
 * Minimal WorkManager job that FirebaseMessagingService starts on an "aggiorna" data message. It
 * only logs a debug line and reports success, without reading its input data.
 */
package caltavia.com.pkmap.ui;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {
    public MyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Indicate whether the work finished successfully with the Result
        Log.d("MyWorker", "Performing long running task in scheduled job");
        return Result.success();
    }
}
