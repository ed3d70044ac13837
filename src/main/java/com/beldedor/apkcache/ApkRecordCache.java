/*
 * Keeps a per-package map of CacheRecord entries for downloaded game packages, saves it as a JSON
 * file and prunes it. DownloadManager adds records with state 2 when a download starts and with
 * state 1 after a successful unzip. loadFromFile and saveToFile move the whole map to and from the
 * record path as a games array. existsApk and isChanged answer lookups, while clearDeadApks and
 * deleteRecord remove entries together with the matching file under the root download directory.
 * Some methods guard the map by being synchronized and others by locking the map itself, so the
 * map is the shared state between them.
 */
package com.beldedor.apkcache;

import android.text.TextUtils;

import com.beldedor.dailygames.util.FileUtils;
import com.beldedor.download.storage.DownloadPaths;
import com.common.log.Logger;

import ly.avid.sdk.AdManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkRecordCache {

    /**
     * Keyed by packageName, so adding a record for a package that is already present replaces the
     * earlier record.
     */
    HashMap<String, CacheRecord> records = new HashMap<>();
    private static ApkRecordCache instance;

    /**
     * Creates the instance lazily on the first call; the records map stays empty until
     * loadFromFile fills it.
     */
    public static ApkRecordCache getInstance() {
        if (instance == null) {
            synchronized (ApkRecordCache.class) {
                instance = new ApkRecordCache();
            }
        }
        return instance;
    }

    /**
     * Stores the record in memory only; callers call saveToFile afterwards to persist it, as
     * DownloadManager does.
     */
    public void addRecord(CacheRecord rec)
    {
        records.put(rec.packageName, rec);
    }

    public CacheRecord getRecord(String pkg)
    {
        return records.get(pkg);
    }

    /**
     * True only when a record exists, the given md5 is non-null and it differs from the stored
     * one; for example, no record for the package, or a null md5, gives false.
     */
    public synchronized boolean isChanged(String pkg, String md5)
    {
        CacheRecord rec = getRecord(pkg);
        boolean changed = (rec != null && md5 != null && !md5.equals(rec.md5));
        return changed;
    }

    /**
     * A state of 1 is not enough on its own: the root download directory and the file found by
     * DownloadPaths.findGameFile must both exist on disk, otherwise false is returned while the
     * record stays in the map.
     */
    public synchronized boolean existsApk(String pkg)
    {
        CacheRecord rec = getRecord(pkg);
        boolean exist = (rec != null && rec.state == 1);
        if (exist)
        {
            //check file if really exist
            File rootFile = DownloadPaths.getRootDir();
            if (!rootFile.exists())
            {
                Logger.log("existApkRecoard, root file not exist:" + rootFile.getAbsolutePath());
                return false;
            }

            File apkFile = DownloadPaths.findGameFile(pkg);

            if (apkFile == null || !apkFile.exists())
            {
                Logger.log("existApkRecoard, apk file not exist!");
                return false;
            }
        }
        return exist;
    }

    /**
     * Removes the in-memory entry and rewrites the record file only if an entry was actually
     * removed, then deletes the file named after the package directly under the root directory; a
     * missing root is only logged and skips the file deletion.
     */
    public synchronized void deleteRecord(String pkg)
    {
        //delete apk file, only delete if local file exist.
        File rootFile = DownloadPaths.getRootDir();
        if (!rootFile.exists())
        {
            Logger.log("deleteApkRecoard, root file not exist:" + rootFile.getAbsolutePath());
        }

        // Keys are collected first and removed in a second loop, so the map is not modified while
        // its key set is being iterated.
        List<String> delList = new ArrayList<>();
        synchronized (records)
        {
            for (String key : records.keySet())
            {
                if (key.equals(pkg))
                {
                    delList.add(key);
                }
            }
        }
        if (delList.size() > 0)
        {
            for (String key : delList)
            {
                synchronized (records)
                {
                    records.remove(key);
                }
            }
            saveToFile();
        }

        if (rootFile.exists())
        {
            File apkFile = new File(rootFile, pkg);
            FileUtils.deleteFileByPath(apkFile.getAbsolutePath());
        }
    }

    /**
     * Makes two passes over the records: unfinished entries (state other than 1) older than two
     * days can be dropped, and finished entries beyond five are evicted, least opened first.
     */
    public void clearDeadApks()
    {
        Logger.log("will clearDeadApk");
        if (records != null && records.size() > 0) {
            List<CacheRecord> deadList = new ArrayList<>();
            List<CacheRecord> downedList = new ArrayList<>();

            synchronized (records) {
                for (String key : records.keySet()) {
                    CacheRecord rec = records.get(key);
                    if (rec == null || rec.state == 1) {
                        if (rec != null) {
                            downedList.add(rec);
                        }
                        continue;
                    }
                    // 2 * 24 * 3600 * 1000 is 172,800,000 ms, or two days, and the product still
                    // fits in an int.
                    if (System.currentTimeMillis() - rec.createTime > 2 * 24 * 3600 * 1000) {
                        deadList.add(rec);
                    }
                }
            }

            //check file if really exist
            File rootFile = DownloadPaths.getRootDir();
            if (!rootFile.exists())
            {
                Logger.log("deleteApkRecoard, root file not exist:" + rootFile.getAbsolutePath());
            }

            Logger.log("will clear dead down Apk num : " + deadList.size());
            if (deadList.size() > 0) {
                for (CacheRecord rec : deadList) {
                    // A stale entry is removed together with its file only when DownloadManager
                    // still holds a queued task for that package; other stale entries stay in the
                    // map.
                    if (DownloadManager.getInstance().hasTask(rec.packageName)) {
                        synchronized (records) {
                            records.remove(rec.packageName);
                        }
                        File apkFile = new File(rootFile, rec.packageName);
                        FileUtils.deleteFileByPath(apkFile.getAbsolutePath());
                        Logger.log("has del apk name: " + rec.packageName);
                    }
                }
            }

            int maxReserveApkNum = 5;//保留的最大应用数
            Logger.log("will keep max saved Apk num : " + maxReserveApkNum + ", downed size: " + downedList.size());
            // With 7 finished records, for example, the list is sorted and the first 2 are
            // evicted, leaving 5.
            if (downedList.size() > maxReserveApkNum) {
                Collections.sort(downedList, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareRecords((CacheRecord)o1, (CacheRecord)o2);
                    }

                    // Orders by openTimes ascending and, on a tie, puts the older createTime
                    // first, so the front of the list holds the least opened, oldest downloads,
                    // which are evicted first. Example: openTimes 2 against 5 gives -3, which
                    // places the first record earlier.
                    public int compareRecords(CacheRecord rec1, CacheRecord rec2) {
                        int offset = rec1.openTimes - rec2.openTimes;
                        if (offset == 0) {
                            if (rec1.createTime < rec2.createTime)
                            {
                                offset = -1;
                            }
                            else if (rec1.createTime > rec2.createTime)
                            {
                                offset = 1;
                            }
                        }
                        return offset;
                    }
                });

                while (downedList.size() > maxReserveApkNum) {
                    CacheRecord rec = downedList.get(0);
                    downedList.remove(0);
                    synchronized (records) {
                        records.remove(rec.packageName);
                    }
                    File apkFile = new File(rootFile, rec.packageName);
                    FileUtils.deleteFileByPath(apkFile.getAbsolutePath());
                    // Also asks AdManager to uninstall the package and logs the value it returns.
                    Logger.log("has uninstallAd apk: " + AdManager.uninstallAd(rec.packageName));
                    Logger.log("has del apk name: " + rec.packageName);
                    Logger.log("has del apk opentimes: " + rec.openTimes);
                    Logger.log("has del apk createtime: " + rec.createTime);
                }
            }
        }
    }

    /**
     * Reports true when the map is null or has no entries.
     */
    public boolean isEmpty()
    {
        boolean empty = true;
        if (records != null) {
            synchronized (records) {
                empty = records.isEmpty();
            }
        }
        return empty;
    }

    /**
     * Restarts a download for each record that is not finished (state not 1) and still has both an
     * md5 and a url. The list is built under the map lock, and startDownload is called only after
     * the lock is released, because startDownload itself reads and writes records.
     */
    public void resumeDownloads()
    {
        if (records != null && records.size() > 0)
        {
            List<CacheRecord> downedList = new ArrayList<>();
            synchronized (records)
            {
                for (String key : records.keySet())
                {
                    CacheRecord rec = records.get(key);
                    if(rec == null || rec.state == 1 || TextUtils.isEmpty(rec.md5) || TextUtils.isEmpty(rec.url))
                    {
                        continue;
                    }
                    downedList.add(rec);
                }
            }

            if (downedList.size() > 0)
            {
                for (CacheRecord rec : downedList)
                {
                    DownloadManager.getInstance().startDownload(rec.packageName, rec.url, rec.md5, rec.size);
                }
            }
        }
    }

    /**
     * Serialises every non-null record through CacheRecord.toJson into a games array and
     * overwrites the record file. Failures are only printed, so the log line is the only sign of
     * whether the write succeeded.
     */
    public void saveToFile()
    {
        File cfgFile = new File(DownloadPaths.getRecordPath());
        try
        {
            JSONObject jobj = new JSONObject();
            JSONArray jArray = new JSONArray();
            for (String key : records.keySet())
            {
                CacheRecord app = records.get(key);
                if (app == null)
                {
                    continue;
                }
                jArray.put(app.toJson());
            }
            jobj.put("games", jArray);
            String str = jobj.toString();

            Logger.log("saveToFile:" + str);
            FileUtils.saveFileAsText(str, cfgFile);

            Logger.log("saveToFile result: " + cfgFile.exists());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the in-memory map with the contents of the record file; when the file is missing or
     * cannot be read, the map is left as it was.
     */
    public void loadFromFile()
    {
        Logger.log("loadFromFile start");
        File cfgFile = new File(DownloadPaths.getRecordPath());

        String str;
        JSONObject jobj;
        int len;
        if (cfgFile.exists())
        {
            //cat cfg file
            str = FileUtils.readFileAsText(cfgFile);
            if (str != null)
            {
                try
                {
                    // The map is cleared before parsing, so a JSONException part-way through
                    // leaves only the records parsed up to that point.
                    records.clear();
                    jobj = new JSONObject(str);
                    JSONArray jArray = jobj.optJSONArray("games");
                    len = jArray.length();
                    if (len > 0)
                    {
                        for (int i = 0; i < len; i++)
                        {
                            JSONObject item = jArray.getJSONObject(i);
                            CacheRecord record = new CacheRecord();
                            // Entries with the same pkg overwrite each other, so the last one in
                            // the array wins.
                            record.parseJson(item);
                            records.put(record.packageName, record);
                        }
                    }
                    Logger.log("mApkList len:" + len);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            Logger.log("apk record file not exist:" + cfgFile.getAbsolutePath());
        }
    }

}
