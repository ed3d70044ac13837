/*
 * Runs package downloads through at most three PendingTask queues, checks each finished file
 * against its md5, unzips it into the package's app files directory and updates the matching
 * CacheRecord in ApkRecordCache. startDownload creates the request, writes a state-2 record and
 * queues the task. The DownloadQueue.DownloadListener callbacks then report to analytics and to
 * the per-package DownloadCallback registered through registerListener. Failed requests are kept
 * on their PendingTask so that retryPendingTasks can restart them later. Adding a fourth task
 * first evicts the oldest one together with its record and file.
 */
package com.beldedor.apkcache;

import android.content.Context;
import android.text.TextUtils;

import com.beldedor.dailygames.analytics.AnalyticsReporter;
import com.beldedor.dailygames.app.AppContext;
import com.beldedor.dailygames.ext.HashUtils;
import com.beldedor.dailygames.network.NetworkUtils;
import com.beldedor.dailygames.util.FileUtils;
import com.beldedor.dailygames.util.ZipUtils;
import com.beldedor.download.storage.DownloadPaths;
import com.beldedor.download.DownloadQueue;
import com.beldedor.download.DownloadRequest;
import com.common.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class DownloadManager implements DownloadQueue.DownloadListener {

    private static DownloadManager instance;
    /**
     * Upper bound on queued tasks; when the queue already holds 3, startDownload evicts the first
     * task before adding a new one.
     */
    private static final int maxSize = 3;

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                instance = new DownloadManager();
            }
        }
        return instance;
    }

    /**
     * Holds at most one callback per package; registering again replaces the previous callback.
     */
    private Hashtable<String, DownloadCallback> listeners;
    /**
     * Created lazily by startDownload and null until the first download; the lookups below treat
     * null as an empty queue.
     */
    private List<PendingTask> taskQueue;

    public DownloadManager() {
    }

    /**
     * Counts only queued PendingTasks, so a null queue counts as 0 and is never full.
     */
    private boolean isQueueFull() {
        int size = 0;
        if (taskQueue != null) {
            size += taskQueue.size();
        }
        return size >= maxSize;
    }

    //移除下载任务
    private void removeTask(String pkgName) {
        if (taskQueue != null) {
            synchronized (taskQueue) {
                for (PendingTask temp : taskQueue) {
                    if (temp.pkgName.equals(pkgName)) {
                        taskQueue.remove(temp);
                        break;
                    }
                }
            }
        }
    }

    //任务查找
    private PendingTask findTask(String pkgName) {
        PendingTask task = null;
        if (taskQueue != null) {
            synchronized (taskQueue) {
                for (PendingTask temp : taskQueue) {
                    if (temp.pkgName.equals(pkgName)) {
                        task = temp;
                        break;
                    }
                }
            }
        }
        return task;
    }

    public boolean hasTask(String pkgName) {
        return findTask(pkgName) != null;
    }

    /**
     * Evicts the earliest-added task: cancels its requests, then has ApkRecordCache drop the
     * record and delete the package file. Expects taskQueue to be non-null and non-empty, which
     * holds when startDownload calls it after isQueueFull.
     */
    private void popFirstTask() {
        PendingTask first;
        synchronized (taskQueue) {
            first = taskQueue.remove(0);
        }
        if (first != null) {
            first.cancelAll();
            String pkgName = first.pkgName;
            removeTask(first.pkgName);
            ApkRecordCache.getInstance().deleteRecord(pkgName);
        }
    }

    /**
     * One queue per package. task holds the last request that failed or failed its md5 check, and
     * timestamp holds the time of the last error or hourly reset; retryPendingTasks reads both.
     */
    private static class PendingTask extends DownloadQueue {
        protected long timestamp;
        protected DownloadRequest task;
        protected String pkgName;
    }

    /**
     * Restarts idle tasks that have a stored failed request and nothing pending. The first five
     * retries go out on any call. After that, a task waits until an hour has passed since its
     * timestamp, and then its count resets to 0. Example: retryCount 5 becomes 6 and nothing
     * starts; the next attempt comes once 3,600,000 ms have passed since the last error.
     */
    public void retryPendingTasks(Context context) {
        if (!NetworkUtils.isNetworkAvailable(context) || taskQueue == null) {
            return;
        }
        synchronized (taskQueue) {
            for (PendingTask task : taskQueue) {
                if (!task.isDownloading() && task.task != null && !task.hasPending()) {
                    task.task.retryCount++;
                    if (task.task.retryCount <= 5) {
                        task.addAndStart(task.task);
                    } else {
                        if (System.currentTimeMillis() - task.timestamp > 1000 * 60 * 60) {
                            task.task.retryCount = 0;
                            task.timestamp = System.currentTimeMillis();
                            task.addAndStart(task.task);
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty url or md5 makes this call do nothing.
     */
    public void startDownload(String pkg, String fileUrl, String fileMd5, long size) {
        if (TextUtils.isEmpty(fileUrl) || TextUtils.isEmpty(fileMd5)) {
            Logger.log("The url or md5 is empty, can do nothing!!!!!!!");
            return;
        }

        //检查一下队列中是否已经存在
        PendingTask temp = findTask(pkg);
        // A queued task for the same package is replaced when its url or md5 differ. With the same
        // file, it is left alone while downloading or offline, and is restarted otherwise.
        if (temp != null) {
            if (temp.getCurrentRequest() != null && (!temp.getCurrentRequest().url.equals(fileUrl) || !temp.getCurrentRequest().md5.equals(fileMd5))) {
                //停掉原任务
                temp.cancelAll();
                removeTask(pkg);
            } else {
                //md5已经有了，有可能下载失败，查看一下是否网络已经可以了
                if (temp.isDownloading() || !NetworkUtils.isNetworkAvailable(AppContext.getInstance())) {
                    return;
                } else {
                    //网络已经可以了，重置一下
                    temp.cancelAll();
                    removeTask(pkg);
                }
            }
        }

        //如果队列已经满了，移除一个任务
        if (isQueueFull()) {
            popFirstTask();
        }

        DownloadRequest task = new DownloadRequest();
        task.md5 = fileMd5;
        task.pkgName = pkg;
        task.url = fileUrl;
        task.retryCount = 0;
        task.size = size;

        // The temp file name comes from the url's md5, so the same url always maps to the same
        // .ziptmp path in gameres.
        String md5Url = HashUtils.md5(fileUrl);
        Logger.log("checkInnerFileDown url md5: " + md5Url);
        File rootFile = DownloadPaths.getTempDir();
        File saveDir = new File(rootFile, "gameres");
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        } else {
            //如果发现其他文件都删除掉
            File[] files = saveDir.listFiles();
            // While no other package's download is queued, every other file in gameres is left over
            // and deleted.
            if (files != null && files.length > 0 && (taskQueue == null || taskQueue.isEmpty())) {
                for (File f : files) {
                    if (!f.exists() || f.getName().contains("adsRes_" + md5Url)) {
                        continue;
                    }
                    f.delete();
                }
            }
        }
        task.savePath = new File(saveDir, "adsRes_" + md5Url + ".ziptmp").getAbsolutePath();
        // Callbacks for this request come back to this manager.
        task.listener = this;

        Logger.log("checkInnerFileDown url: " + fileUrl);
        Logger.log("checkInnerFileDown savepath: " + task.savePath);

        PendingTask pt = new PendingTask();
        pt.pkgName = pkg;
        pt.addAndStart(task);

        if (taskQueue == null)
        {
            taskQueue = new ArrayList<>();
        }
        taskQueue.add(pt);
        // A record already in state 2 is left untouched, so its createTime stays at the first
        // start; clearDeadApks measures its two-day age from that value.
        CacheRecord record = ApkRecordCache.getInstance().getRecord(task.pkgName);
        if (record == null) {
            record = new CacheRecord();
            record.packageName = pkg;
        }
        if (record.state != 2) {
            record.state = 2;
            record.url = fileUrl;
            record.md5 = fileMd5;
            record.size = size;
            record.createTime = System.currentTimeMillis();
            ApkRecordCache.getInstance().addRecord(record);

            ApkRecordCache.getInstance().saveToFile();
        }
    }

    /**
     * 注册应用的下载监听器
     *
     * @param listener
     */
    public void registerListener(String pkg, DownloadCallback listener) {
        if (listeners == null) {
            listeners = new Hashtable<>();
        }
        if (pkg != null) {
            listeners.put(pkg, listener);
        }
    }

    /**
     * 销毁应用的下载监听器
     *
     * @param pkg
     */
    public void unregisterListener(String pkg) {
        if (listeners != null && pkg != null) {
            listeners.remove(pkg);
        }
    }

    /**
     * Forwards progress to the package's callback, if one is registered.
     */
    @Override
    public void onProgress(DownloadRequest task, long downLoadedSize, long totalSize, long speedInByte) {
        if (listeners != null) {
            DownloadCallback callback = listeners.get(task.pkgName);
            if (callback != null) {
                callback.onProgress(downLoadedSize, totalSize, speedInByte);
            }
        }
    }

    /**
     * Only reports the start to analytics; registered callbacks are not notified.
     */
    @Override
    public void onStart(DownloadRequest task) {
        HashMap<String, String> param = new HashMap<>();
        param.put("__play_game_pkg", task.pkgName);

        AnalyticsReporter.trackEvent("_GD_APK_DLD", param);
    }

    /**
     * On an md5 mismatch, the temp file is deleted and the request is stored on its task, so
     * retryPendingTasks can run it again while the task stays queued. On a match, the old app
     * files directory is deleted and the archive is unzipped into it. The record is set to state 1
     * only if unzip returned RET_OK, and then the temp file and the task are removed. The
     * registered callback's onSuccess runs after either branch.
     */
    @Override
    public void onFinish(DownloadRequest task) {
        //对下载到的资源进行md5验证
        String downloadFileMd5 = HashUtils.md5(new File(task.savePath));
        Logger.log("res资源，下载资源md5：" + downloadFileMd5);
        Logger.log("res资源，原来资源md5：" + task.md5);
        // A null expected md5 skips the check and takes the success path.
        if (task.md5 != null && !task.md5.equals(downloadFileMd5)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("__play_game_pkg", task.pkgName);
            params.put("__error_msg", "md5 check fail, downed file md5:" + downloadFileMd5);
            params.put("__count", "" + task.retryCount);

            AnalyticsReporter.trackEvent("_GD_APK_DLD_NO_OK", params);
            File f = new File(task.savePath);
            Logger.log("res资源，下载完成后，md5检验失败：" + f.getAbsolutePath());
            f.delete();
            PendingTask pt = findTask(task.pkgName);
            if (pt != null) {
                pt.task = task;
            }
        } else {

            File appFile = DownloadPaths.getAppFilesDir(task.pkgName);
            // Deleting the old directory first keeps files from an earlier extraction out of the
            // new one.
            if (appFile.exists()) {
                FileUtils.deleteFile(appFile);
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("__play_game_pkg", task.pkgName);
            params.put("__count", "" + task.retryCount);
            AnalyticsReporter.trackEvent("_GD_APK_DLD_OK", params);

            String appPath = appFile.getAbsolutePath();
            Logger.log("res资源，下载路径：" + task.savePath);
            Logger.log("res资源，解压路径：" + appPath);
            int result = ZipUtils.unzip(task.savePath, appPath);
            boolean zipResult = false;
            if (result == ZipUtils.RET_OK)
                zipResult = true;
            Logger.log("res资源，解压结果：" + zipResult);
            File dir = new File(appPath);
            File[] subs = dir.listFiles();
            if (subs != null && subs.length > 0) {
                for (File f : subs) {
                    Logger.log("res资源，解压File：" + f.getAbsolutePath());
                }
            }
            Logger.log("res资源，apkFile：" + DownloadPaths.findGameFile(task.pkgName));

            boolean result2 = false;
            if (result == ZipUtils.RET_OK)
            {
                result2 = true;
            }
            if (result2) {
                CacheRecord record = ApkRecordCache.getInstance().getRecord(task.pkgName);
                if (record == null) {
                    record = new CacheRecord();
                }
                record.packageName = task.pkgName;
                record.createTime = System.currentTimeMillis();
                record.state = 1;
                ApkRecordCache.getInstance().addRecord(record);

                ApkRecordCache.getInstance().saveToFile();
            }

            // 删除临时文件
            File tempFile = new File(task.savePath);
            tempFile.delete();

            Logger.log("res资源，下载完成后，删除临时文件：" + !tempFile.exists());

            // Removing the task frees a slot, so it no longer counts toward the three-task limit.
            removeTask(task.pkgName);
        }

        if (listeners != null) {
            DownloadCallback callback = listeners.get(task.pkgName);
            if (callback != null) {
                callback.onSuccess(task);
            }
        }
    }

    /**
     * Stores the failed request and the failure time on its task; retryPendingTasks uses that time
     * for its one-hour wait once five retries are used up.
     */
    @Override
    public void onError(Exception e, int responseCode, DownloadRequest task) {
        PendingTask pt = findTask(task.pkgName);
        if (pt != null) {
            pt.task = task;
            pt.timestamp = System.currentTimeMillis();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("__play_game_pkg", task.pkgName);
        params.put("__error_msg", "down fail, code: " + responseCode + ", exception: " + e);
        params.put("__count", "" + task.retryCount);

        AnalyticsReporter.trackEvent("_GD_APK_DLD_NO_OK", params);

        if (listeners != null) {
            DownloadCallback callback = listeners.get(task.pkgName);
            if (callback != null) {
                if (callback.onFail(e, responseCode, task))
                {
                }
            }
        }
    }

    /**
     * Receives progress, completion and failure for one package, as registered through
     * registerListener.
     */
    public interface DownloadCallback {
        void onProgress(long curSize, long totalSize, long speedInByte);

        boolean onSuccess(DownloadRequest task);

        boolean onFail(Exception e, int responseCode, DownloadRequest task);
    }

}
