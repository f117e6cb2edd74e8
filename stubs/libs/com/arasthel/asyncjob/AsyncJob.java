package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the AsyncJob library (com.arasthel:asyncjob-library), which no registry serves:
 * only the members that the app calls. Background jobs run on a pool of daemon threads, main-thread
 * jobs are posted to the main looper.
 */
public class AsyncJob {

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public interface OnMainThreadJob {
        void doInUIThread();
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AsyncJob");
        thread.setDaemon(true);
        return thread;
    });

    public static void doInBackground(final OnBackgroundJob job) {
        executor.submit(() -> {
            // Unlike the library, which leaves a job's exception uncaught on its thread, this stub
            // catches and prints it.
            try {
                job.doOnBackground();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }

    public static void doOnMainThread(final OnMainThreadJob job) {
        new Handler(Looper.getMainLooper()).post(job::doInUIThread);
    }
}
