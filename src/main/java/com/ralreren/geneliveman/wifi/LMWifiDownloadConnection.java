/*
 * Downloads one file of known size from port 8787 into savePath. download() only connects. The
 * overridden onConnected hands the ProgressListener a Cancelable, runs downloadTask on the
 * connection thread, and calls disconnect() from the main thread once the task returns. Progress,
 * finish and error are each posted to the main thread. A failed connect reaches only the
 * connection Listeners, since onConnectedFailure is not overridden.
 */
package com.ralreren.geneliveman.wifi;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class LMWifiDownloadConnection extends LMWifiConnection{

    private String savePath;
    /**
     * Milliseconds to wait for the whole file to be buffered before reading starts anyway.
     */
    private long timeout = 5*1000L;
    private long size;

    public interface ProgressListener{
        void onConnected(Cancelable cancelable);

        void onProgress(long max,long progress);

        void onError(Exception e);

        void onFinished();
    }

    private ProgressListener listener;
    private static final String TAG = "LMWifiDownloadCon";
    private Runnable downloadTask;

    public LMWifiDownloadConnection(String host, String savePath,long size,final ProgressListener listener) {
        super(host, 8787);
        this.listener = listener;
        this.savePath = savePath;
        this.size = size;
        downloadTask = new Runnable() {
            @Override
            public void run() {
                File file = new File(savePath);
                if(!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                InputStream inputStream = getInputStream();
                long start = System.currentTimeMillis();
                FileOutputStream fileOutputStream = null;
                int len;
                int receiveLen = 0;
                byte [] buffer = new byte[1024];
                try {
                    Log.d(TAG, "run: while start:" + inputStream.available() + " size=" + size);
                    // wait until the whole file is buffered or the timeout passes
                    while (inputStream.available() != size && (System.currentTimeMillis() - start) < timeout) {
                        Log.d(TAG, "run: sleep:" + inputStream.available());
                        Thread.sleep(10);
                    }
                    Log.d(TAG, "run: while end" + "：" + (System.currentTimeMillis() - start) + " available=" + inputStream.available());
                    fileOutputStream = new FileOutputStream(file);
                    // Reads in 1024-byte chunks and reports progress after each one. Example: size
                    // 2500 with full reads reports 1024, 2048, then 2500 and breaks. Each read may
                    // block up to the 3000 ms socket timeout, and that exception ends in onError.
                    while ((len = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, len);
                        receiveLen += len;
                        onProgress(size, receiveLen);
                        if (receiveLen == size) {
                            break;
                        }
                    }
                    // A stream that ends early leaves receiveLen below size and is reported as an
                    // error, not a finish.
                    if (receiveLen < size) {
                        throw new IOException("stream ended after " + receiveLen + " of " + size + " bytes");
                    }
                    onFinish();
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(e);
                }finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    private void onProgress(final long max, final long progress){
        // One item carries the update onto the main thread, so the listener gets it once.
        Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        listener.onProgress(max,progress);
                    }
                });
    }

    private void onFinish(){
        Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        listener.onFinished();
                    }
                });
    }

    private void onError(final Exception e){
        Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        listener.onError(e);
                    }
                });
    }

    /**
     * The transfer itself starts in onConnected once the socket is open.
     */
    public void download(){
        connect();
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        if(listener != null) {
            // cancel() closes the socket, so a blocked read in downloadTask throws and the task
            // ends through onError.
            listener.onConnected(new Cancelable() {
                @Override
                public void cancel() {
                    disconnect();
                }
            });
        }
        // subscribeOn keeps the blocking reads on the connection thread; the single item emitted
        // after the task is observed on the main thread.
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                if (downloadTask != null) {
                    downloadTask.run();
                }
                subscriber.onNext("");
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(connectionScheduler)
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // Runs after the task succeeds or fails and tears down the thread and
                        // listeners, so another download needs another download() call.
                        disconnect();
                    }
                });
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
    }
}
