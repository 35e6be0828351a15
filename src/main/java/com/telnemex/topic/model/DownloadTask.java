/*
 * Downloads one URL into a file on an AsyncTask and reports the outcome to an optional listener on
 * the main thread. execute() resets state and starts InternalAsyncTask, whose onPreExecute also
 * starts a polling thread that publishes the shared Progress every 10 ms while isDownloading is
 * true. doInBackground streams the response into the file and advances that Progress.
 * onPostExecute calls reset(), which clears isDownloading and so ends polling, then records
 * success or the exception and calls the listener; cancel() resets and then marks the task
 * cancelled so onCancelled can report it.
 */
package com.telnemex.topic.model;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask {

    private String                 url;
    private File                   filePath;
    /**
     * Written by the background thread and read by the polling and main threads, hence volatile;
     * null until doInBackground creates it.
     */
    private volatile Progress      progress;
    /**
     * The polling loop in run() continues only while this is true; onPreExecute sets it and
     * reset() clears it.
     */
    private volatile boolean       isDownloading;
    private boolean                isCancelled;
    private boolean                isSuccessful;
    private Exception              error;
    private DownloadTaskListener   taskListener;

    /**
     * The live run; reset() cancels, releases and drops it, so each execute() or cancel() leaves
     * at most one run in flight.
     */
    private InternalAsyncTask      internalTask;

    public interface DownloadTaskListener {
        void onProgressUpdate(DownloadTask task);

        void onSuccess(DownloadTask task);

        void onCancel(DownloadTask task);

        void onFailure(DownloadTask task);
    }

    public DownloadTask(String url, File path) {
        this.url = url;
        this.filePath = path;
    }

    /**
     * reset() clears isCancelled, so the flag must be set after it; the interrupted run then
     * reaches onCancelled, which sees the flag and calls onCancel.
     */
    public void cancel() {
        reset();

        isCancelled = true;
    }

    /**
     * Calling this during a download cancels the old run through reset() before starting a new
     * one, and that old run stays silent in onCancelled because isCancelled is false.
     */
    public void execute() {
        reset();

        internalTask = new InternalAsyncTask();
        internalTask.execute();
    }
    
    /**
     * Besides clearing the result fields, cancel(true) interrupts the background thread and
     * release() closes its streams; onPostExecute also calls this on a run that has already
     * finished.
     */
    private void reset() {
        isSuccessful = false;
        isDownloading = false;
        isCancelled = false;
        error = null;
        progress = null;

        if( internalTask != null ) {
            internalTask.cancel(true);
            internalTask.release();
            internalTask = null;
        }
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public Exception getError() {
        return error;
    }

    public String getUrl() {
        return url;
    }

    public File getFilePath() {
        return filePath;
    }

    public Progress getProgress() {
        return progress;
    }

    public void setTaskListener(DownloadTaskListener taskListener) {
        this.taskListener = taskListener;
    }

    public DownloadTaskListener getTaskListener() {
        return taskListener;
    }

    private class InternalAsyncTask extends AsyncTask<Object, Progress, Exception>
            implements Runnable {

        private InputStream      inputStream;
        private FileOutputStream outputStream;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isDownloading = true;

            new Thread(this).start();
        }

        /**
         * Runs on the background thread, copying at most 1024 bytes per read; with a total of
         * 3000, reads of 1024, 1024 and 952 take the fraction to about 0.34, 0.68 and 1.0. Any
         * exception becomes the return value instead of propagating.
         */
        @Override
        protected Exception doInBackground(Object... params) {
            Exception result = null;

            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

                progress = new Progress();
                // getContentLength() returns -1 when the server sends no length, which makes the
                // fraction negative.
                progress.setTotalUnitCount(conn.getContentLength());
                inputStream = conn.getInputStream();
                outputStream = new FileOutputStream(filePath);
                byte[] buffer = new byte[1024];
                int len = 0;
                while( (len = inputStream.read(buffer)) != -1 ) {
                    outputStream.write(buffer, 0, len);
                    progress.setCompletedUnitCount(progress.getCompletedUnitCount() + len);
                }
            } catch( Exception e ) {
                result = e;
            } finally {
                // Runs on both the normal end and a failure part-way through, so the streams are
                // closed either way.
                release();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            super.onProgressUpdate(values);

            // Updates that arrive after the run has finished are dropped, because reset() cleared
            // isDownloading, and so are those before doInBackground has made the Progress.
            if( isDownloading && taskListener != null && progress != null ) {
                taskListener.onProgressUpdate(DownloadTask.this);
            }
        }

        @Override
        protected void onCancelled(Exception result) {
            super.onCancelled(result);

            // A cancelled AsyncTask ends here instead of in onPostExecute. Only cancel() is
            // reported; a run replaced by execute() is not.
            if( isCancelled && taskListener != null ) {
                taskListener.onCancel(DownloadTask.this);
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            super.onPostExecute(result);

            // Clears isDownloading to stop the polling thread; the outcome is stored only
            // afterwards, because reset() would wipe it.
            DownloadTask.this.reset();

            if( result == null ) {
                isSuccessful = true;
            } else {
                error = result;
            }

            if( taskListener != null ) {
                if( isSuccessful ) {
                    taskListener.onSuccess(DownloadTask.this);
                } else if( isCancelled ) {
                    taskListener.onCancel(DownloadTask.this);
                } else {
                    taskListener.onFailure(DownloadTask.this);
                }
            }
        }

        /**
         * Each stream is closed and nulled on its own, so a failing close does not skip the other
         * and the second call, from reset(), does nothing.
         */
        protected void release() {
            if( outputStream != null ) {
                try {
                    outputStream.close();
                } catch( Exception e ) {
                    e.printStackTrace();
                }
                outputStream = null;
            }
            if( inputStream != null ) {
                try {
                    inputStream.close();
                } catch( Exception e ) {
                    e.printStackTrace();
                }
                inputStream = null;
            }
        }

        /**
         * Sleeping 10 ms between posts caps updates at roughly 100 per second.
         */
        @Override
        public void run() {
            // Polls the progress and publishes it while the download is running
            while( isDownloading ) {
                try {
                    publishProgress(progress);
                    Thread.sleep(10);
                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
    }
}
