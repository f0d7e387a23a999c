/*
 * Downloads one URL to a file on a worker thread, resuming from a saved byte count with an HTTP
 * Range request and writing into a temporary file at that offset. Callers set path, name,
 * listener, task and any restored counts before start; run() then checks for an existing finished
 * file, connects, streams 8 KB chunks and persists progress after each one. Pause and cancel are
 * volatile flags polled between chunks. Every listener event is posted through CallbackHandler as
 * one of the int codes below, so listener methods run on the handler's thread and read the shared
 * fields when the message is handled, not when it is sent.
 */
package com.alnedex.flutter_plugin_tt_webview.commutils.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alnedex.flutter_plugin_tt_webview.commutils.CommonUtil;
import com.alnedex.flutter_plugin_tt_webview.commutils.sp.DownloadSp;
import com.alnedex.flutter_plugin_tt_webview.file.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.Future;

/**
 * 文件下载服务
 */

public class BaseDownloadThread extends Thread {

    private String TAG = "ww-tag#FileDownloader#";

    private String fileUrl;                    //包下载路径
    private String filePath;                    //文件存储路径
    private String fileName;                    //文件存储名称

    /**
     * Written by other threads and read by the download loop between chunks, hence volatile.
     */
    private volatile boolean cancelTag;                //是否取消
    private volatile boolean isCompleted;            //是否完成
    private volatile boolean isPause;                //是否暂停

    /**
     * Restored counts can arrive through the setters below; soFarByte is the offset where writing
     * resumes.
     */
    private int soFarByte;                    //已下载大小
    private int totalByte;                    //文件总大小

    /**
     * Message codes for CallbackHandler.
     */
    private final int CONNECTED = 0;
    private final int START = 1;
    private final int PAUSE = 2;
    private final int CANCEL = 3;
    private final int PROGRESS = 4;
    private final int COMPLETED = 5;
    private final int ERROR = 6;
    private final int PENDING = 7;


    /**
     * Time of the last PROGRESS post; starting at 0 makes the first chunk post one.
     */
    private long lastTimeSec = 0;
    private long updateInterval = 500;
    private int retryCount = GlobalDownloadOption.retryCount;
    private FileDownloadListener listener;
    private CallbackHandler handler;
    private Context mContext;
    /**
     * Decides whether cancelTask also deletes the temp or finished file.
     */
    private boolean deleteFileTogether = true;

    private BaseDownloadTask task;

    public void setTask(BaseDownloadTask task) {
        this.task = task;
    }

    private Future beforeFuture;
    private long beforeTimeOut = 3000;


    public BaseDownloadThread(String fileUrl) {
        mContext = DownloadUtil.getAppContext();
        this.fileUrl = fileUrl;
        // The no-argument Handler binds to the Looper of the constructing thread, so callbacks run
        // there.
        handler = new CallbackHandler(this);
    }

    public void setFilePath(String filePath) {
        // Only the first value is kept; later calls are ignored while the field is set.
        if (this.filePath == null)
            this.filePath = filePath;
    }

    public void setFileName(String fileName) {
        if (this.fileName == null)
            this.fileName = fileName;
    }

    public void setUpdateInterval(long updateInterval) {
        // Clamped to 200..2000 ms, e.g. 100 becomes 200 and 3000 becomes 2000.
        if (updateInterval >= 2000) this.updateInterval = 2000;
        else if (updateInterval <= 200) this.updateInterval = 200;
        else
            this.updateInterval = updateInterval;
    }

    public void setBeforeFuture(Future beforeTask, long beforeTime) {
        this.beforeFuture = beforeTask;
        // Wait limit clamped to 500..5000 ms, e.g. 8000 becomes 5000.
        if (beforeTime >= 5000) this.beforeTimeOut = 5000;
        else if (beforeTime <= 500) this.beforeTimeOut = 500;
        else
            this.beforeTimeOut = beforeTime;
    }

    public void setPause(boolean pause) {
        isPause = pause;
    }

    public void setCancelTag(boolean cancelTag) {
        // A paused thread is no longer polling, so a cancel is carried out here directly; a
        // running loop sees the flag and cancels itself.
        if (isPause && cancelTag) cancelTask();
        this.cancelTag = cancelTag;
    }

    public boolean isPause() {
        return isPause;
    }

    public boolean isCancelTag() {
        return cancelTag;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setListener(FileDownloadListener listener) {
        if (listener == null)
            throw new NullPointerException("FileDownloadListener can not be null");
        // Only the first listener is kept, but PENDING is posted on every call.
        if (this.listener == null)
            this.listener = listener;
        handler.sendEmptyMessage(PENDING);
    }

    /**
     * Returns false when the finished file already exists and is accepted, after posting
     * COMPLETED. An APK that fails the check is deleted and the download goes on. With no name
     * yet, it is taken from the response later.
     */
    private boolean verifyApkFile() {
        if (TextUtils.isEmpty(fileName)) return true;
        File file = new File(filePath, fileName);
        if (file.exists()) {
            if (task.getVerifyFileIsApp()) {
                if (!CommonUtil.isEffectiveApkFile(mContext, file.getAbsolutePath())) {
                    FileUtils.deleteFile(file);
                    return true;
                }
            }
            sendDownloadSuccess();
            return false;
        }
        //临时文件不存在时从头下载
        File fileTemp = new File(filePath, DownloadUtil.renameFile2Temp(fileName));
        // Without the temp file, a restored count would point past the data, so the download
        // restarts.
        if (!fileTemp.exists())
            soFarByte = 0;
        return true;
    }

    private void sendDownloadSuccess() {
        handler.sendEmptyMessage(COMPLETED);
    }

    @Override
    public void run() {
        super.run();
        RandomAccessFile raf = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            checkFolder();
            // Stops when the finished file already exists, then when restored counts already show
            // the download as complete.
            if (!verifyApkFile()) return;
            if (handlerSuccess()) return;
            URL urlObj = new URL(fileUrl);
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(3000);
            // Resumes from the saved offset, e.g. soFarByte 1000 and totalByte 5000 send
            // "bytes=1000-5000".
            if (soFarByte > 0)
                conn.setRequestProperty("Range", "bytes=" + soFarByte + "-" + totalByte);
            conn.connect();
            //onConnected
            handler.sendEmptyMessage(CONNECTED);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL
                    || conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                long t = System.currentTimeMillis();
                // Only on a fresh download, this polls until beforeFuture finishes or
                // beforeTimeOut passes, then cancels it with interruption.
                if (beforeFuture != null && totalByte == 0)
                    while (true) {
                        if (beforeFuture.isDone()) break;
                        if (Math.abs(t - System.currentTimeMillis()) > beforeTimeOut) {
                            beforeFuture.cancel(true);
                            break;
                        }
                    }
                // A name left unset is taken from the response headers or the final URL.
                if (TextUtils.isEmpty(fileName)) {
                    fileName = getFileNameFromUrl(conn);
                }
                if (hasSameFile()) {
                    handler.sendEmptyMessage(COMPLETED);
                    return;
                }
                File fileTemp = new File(filePath, DownloadUtil.renameFile2Temp(fileName));
                //写到本地
                raf = new RandomAccessFile(fileTemp, "rwd");
                // Content-Length is used only when no total was restored; a missing length gives
                // -1 and ends in ERROR.
                if (totalByte == 0)
                    totalByte = conn.getContentLength();
                if (totalByte < 0) {
                    Message message = Message.obtain();
                    message.what = ERROR;
                    message.obj = new ConnectException("connect error#totalByte = " + totalByte);
                    isPause = true;
                    handler.sendMessage(message);
                    return;
                }
                // Writing starts after the bytes kept from earlier runs, or at 0 when the server
                // ignored Range and sends the whole file.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) soFarByte = 0;
                raf.seek(soFarByte);
                handler.sendEmptyMessage(START);
                is = conn.getInputStream();
                byte[] buff = new byte[1024 * 8];
                int len;
                while (true) {
                    if (isPause) {
                        //onPaused
                        handler.sendEmptyMessage(PAUSE);
                        break;
                    }
                    // Ends once a known total is reached; handlerSuccess in the previous pass has
                    // already posted COMPLETED.
                    if ((soFarByte != 0 && totalByte != 0) && (soFarByte >= totalByte)) {
                        break;
                    }
                    if (cancelTag) {
                        cancelTask();
                        break;
                    }
                    len = is.read(buff);
                    // The stream ending before the total counts as an error; the saved counts
                    // still allow a resume.
                    if (len == -1)
                        throw new ConnectException("stream ended#soFarByte = " + soFarByte);
                    soFarByte += len;
                    // PROGRESS is throttled to at most one post per updateInterval.
                    if (System.currentTimeMillis() - lastTimeSec > updateInterval) {
                        lastTimeSec = System.currentTimeMillis();
                        //onProgress
                        handler.sendEmptyMessage(PROGRESS);
                    }
                    raf.write(buff, 0, len);
                    // Progress is persisted after each chunk, so a failure loses at most the chunk
                    // in flight.
                    DownloadUtil.saveToSp(task, soFarByte, totalByte);
                    // The result is not used here; when this marks completion, the check at the
                    // top of the next pass breaks the loop.
                    handlerSuccess();
                }
            } else {
                Message message = Message.obtain();
                message.what = ERROR;
                message.obj = new ConnectException("download file fail! code = " + conn.getResponseCode());
                isPause = true;
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            Message message = Message.obtain();
            message.what = ERROR;
            message.obj = e;
            // Any failure, including handlerSuccess finding no final file, leaves the thread
            // paused and reports ERROR.
            isPause = true;
            handler.sendMessage(message);
        } finally {
            try {
                if (conn != null)
                    conn.disconnect();
                if (raf != null)
                    raf.close();
                if (is != null)
                    is.close();
            } catch (Exception e) {
                // A failure while closing is also reported as ERROR.
                Message message = Message.obtain();
                message.what = ERROR;
                message.obj = e;
                isPause = true;
                handler.sendMessage(message);
            }

        }
    }


    private boolean handlerSuccess() {
        // True only when both counts are non-zero and soFarByte >= totalByte, e.g. 5000 of 5000;
        // then it clears the temp flag, expects the final file, removes the task and its saved
        // data and posts COMPLETED.
        if (!(soFarByte == 0 || totalByte == 0 || soFarByte < totalByte)) {
            DownloadUtil.clearTempFlag(filePath, fileName);
            File file = new File(filePath, fileName);
            // The exception is caught in run and reported as ERROR.
            if (!file.exists()) throw new NullPointerException("apk文件为空");
            isCompleted = true;
            task.getVerifyFileIsApp();
            //移除任务
            FileDownloader.getImpl().removeTask(task.getId());
            //下载成功
            handler.sendEmptyMessage(COMPLETED);
            //移除下载相关数据
            DownloadSp.instance(mContext).removeDownloadInfo(task.getId());
            return true;
        }
        return false;
    }

    public int getSoFarByte() {
        return soFarByte;
    }

    public int getTotalByte() {
        return totalByte;
    }

    public void setSoFarByte(int soFarByte) {
        this.soFarByte = soFarByte;
    }

    public void setTotalByte(int totalByte) {
        this.totalByte = totalByte;
    }

    private void checkFolder() {
        // Creates missing parent folders so the temp file can be opened.
        File file = new File(filePath);
        if (!file.exists()) file.mkdirs();
    }

    private void cancelTask() {
        // Posts CANCEL, optionally deletes the file, then drops the saved progress and the task
        // entry.
        handler.sendEmptyMessage(CANCEL);
        if (deleteFileTogether) deleteFile();
        DownloadSp.instance(mContext).removeDownloadInfo(task.getId());
        FileDownloader.getImpl().removeTask(task.getId());
    }

    private void deleteFile() {
        // A completed download has its final file removed; otherwise only the temp file is.
        if (isCompleted) {
            File file = new File(filePath, fileName);
            if (file.exists()) file.delete();
        } else {
            File file = new File(filePath, DownloadUtil.renameFile2Temp(fileName));
            if (file.exists()) file.delete();
        }
    }

    class CallbackHandler extends Handler {

        /**
         * Held weakly but not read; handleMessage uses the outer instance's fields directly.
         */
        WeakReference<BaseDownloadThread> myThread;

        public CallbackHandler(BaseDownloadThread t) {
            myThread = new WeakReference<BaseDownloadThread>(t);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages posted before a listener is set are dropped.
            if (listener == null) return;
            Throwable e;
            switch (msg.what) {
                case PENDING:
                    listener.pending(task);
                    break;
                case CONNECTED:
                    listener.connected(task, soFarByte, totalByte);
                    break;
                case START:
                    listener.start(task, totalByte);
                    break;
                case PAUSE:
                    listener.pause(task, soFarByte, totalByte);
                    break;
                case CANCEL:
                    listener.cancel(task);
                    break;
                case PROGRESS:
                    listener.progress(task, soFarByte, totalByte);
                    break;
                case COMPLETED:
                    // The flag is true when the file already existed and no bytes were written
                    // now, since isCompleted is set only by handlerSuccess.
                    listener.completed(task, !isCompleted);
                    break;
                case ERROR:
                    e = (Throwable) msg.obj;
                    listener.error(task, e);
                    break;
            }
        }
    }

    private String getFileNameFromUrl(HttpURLConnection conn) {
        String filename;

        try {
            // Try to get the filename from the Content-Disposition header,
            // otherwise use the last part of the URL
            String disposition = conn.getHeaderField("Content-Disposition");

            // Takes everything after "filename=", URL-decodes it and strips quotes, e.g.
            // attachment; filename="a%20b.apk" gives a b.apk.
            if (!TextUtils.isEmpty(disposition) && disposition.contains("filename=")) {
                String expr = "filename=";
                int start = disposition.indexOf(expr);
                filename = disposition.substring(start + expr.length());
                filename = URLDecoder.decode(filename, "UTF-8");
                filename = filename.replace("\"", "");
            } else {
                // Otherwise the last path segment of the connection's URL is used.
                String fileUrl = conn.getURL().getFile();
                filename = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
            }
        } catch (Exception e) {
            // Any failure, such as an undecodable name, falls back to the task id.
            filename = task.getId();
        }
        return baseName(filename);
    }

    private String baseName(String name) {
        if (name == null) return task.getId();
        // Drops any directory part with either separator, so x/../y.apk becomes y.apk and the file
        // stays inside filePath.
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(cut + 1);
        // Names that would point at a directory, and a null name, fall back to the task id.
        if (".".equals(base) || "..".equals(base)) return task.getId();
        return base;
    }

    private boolean hasSameFile() {
        // Only existence is checked; the file's contents are not compared.
        File file = new File(filePath, fileName);
        if (file.exists()) return true;
        return false;
    }
}
