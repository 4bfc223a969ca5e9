package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground() on one worker thread that all tasks share, in the order they were
 * started, then hands its result to onPostExecute() on the main thread.
 */
public abstract class BackgroundTask {

    public enum Status { PENDING, RUNNING, FINISHED }

    private static final Executor WORKER = Executors.newSingleThreadExecutor();

    public volatile Status status = Status.PENDING;

    public final void execute() {
        status = Status.RUNNING;
        showProgress();
        onPreExecute();
        final Handler main = new Handler(Looper.getMainLooper());
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackground();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        status = Status.FINISHED;
                        onPostExecute(result);
                    }
                });
            }
        });
    }

    protected void showProgress() {
    }

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected void onCancelled() {
    }
}
