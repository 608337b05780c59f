/*
 * Streams a local file to a host over the inherited connection on port 8787 and reports progress
 * to a ProgressListener. upload() opens the connection and stores the transfer as uploadTask.
 * onConnected() gives the listener a Cancelable, runs that task on connectionScheduler and, once
 * it returns, disconnects on the main thread, whether the transfer finished or failed. onError,
 * onProgress and onFinished are each posted through a one-item Observable, so they reach the
 * listener on the Android main thread rather than on the transfer thread.
 */
package com.ralreren.geneliveman.wifi;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class LMWifiUploadConnection extends LMWifiConnection {

    private static final String TAG = "UploadConnection";

    public interface ProgressListener {
        void onError(Exception error);

        void onProgress(long total, long progressed);

        void onFinished();

        void onConnected(Cancelable cancel);
    }

    private Runnable uploadTask;
    /**
     * Last reported progress in thousandths of the file size, used to throttle onProgress calls.
     */
    private double lastProgress;
    private ProgressListener listener;

    public LMWifiUploadConnection(String host, ProgressListener listener) {
        super(host, 8787);
        this.listener = listener;
    }

    /**
     * Nothing is read here; the file is opened only when uploadTask runs from onConnected(), so a
     * bad path surfaces as onError rather than as an exception from this call.
     */
    public void upload(String filePath) {
        connect();

        // The actual transfer runs once the connection is established, see onConnected()
        uploadTask = new Runnable() {
            @Override
            public void run() {
                FileInputStream in = null;
                // Taken from the established connection and left open; only the file stream is
                // closed in finally.
                OutputStream out = getOutputStream();
                try {
                    in = new FileInputStream(filePath);
                    // For a file stream this is the number of bytes left to read. A 0-byte file
                    // gets onProgress(0, 0) and onFinished(), with no copy.
                    int total = in.available();
                    Log.d(TAG, "total: " + total);
                    LMWifiUploadConnection.this.onProgress(total, 0);
                    if (total > 0) {
                        byte[] buf = new byte[8192];
                        int progress = 0;
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                            progress += len;
                            // Progress in thousandths: an update is sent only after it has grown
                            // by at least 1 (0.1% of the file). With a 100 MiB file each 8192-byte
                            // chunk adds about 0.078, so roughly every 13th chunk reports.
                            double v = ((double) progress / total) * 1000;

                            if (v - lastProgress >= 1) {
                                lastProgress = v;
                                LMWifiUploadConnection.this.onProgress(total, progress);
                            }
                        }
                        // A final (total, total) update is sent because the throttle may have
                        // skipped the reports for the last chunks.
                        LMWifiUploadConnection.this.onProgress(total, total);
                    }
                    LMWifiUploadConnection.this.onFinished();
                } catch (IOException e) {
                    e.printStackTrace();
                    LMWifiUploadConnection.this.onError(e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    private void onFinished() {
        Log.d(TAG, "onFinished: ");
        // The string only carries the event so that the callback is delivered on the main thread;
        // onProgress and onError use the same pattern.
        Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        listener.onFinished();
                    }
                });
    }

    private void onProgress(final long total, final long progress) {
        Log.d(TAG, "onProgress: " + total + " " + progress);
        Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        Log.d(TAG, "call: " + total + " " + progress);
                        listener.onProgress(total, progress);
                    }
                });
    }

    private void onError(final Exception e) {
        Log.d(TAG, "onError: ", e);
        Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        listener.onError(e);
                    }
                });
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        if (listener != null) {
            // The Cancelable only calls disconnect(), letting the caller end the connection while
            // the transfer runs.
            listener.onConnected(new Cancelable() {
                @Override
                public void cancel() {
                    disconnect();
                }
            });
        }

        // Runs the stored transfer on connectionScheduler and then emits one item, observed on the
        // main thread, that triggers the disconnect; the task blocks that scheduler thread until
        // the file is sent or fails.
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                if (uploadTask != null) {
                    uploadTask.run();
                }
                subscriber.onNext("");
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(connectionScheduler)
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        disconnect();
                    }
                });
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
    }
}
