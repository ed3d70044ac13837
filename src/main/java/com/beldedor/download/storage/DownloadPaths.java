/*
 * Hands out the directories used for downloaded games. init must run first: it derives a root
 * under the app's data directory and a record file path. The getters then create any missing
 * directories on demand, with per-package folders nested as root/pkg/files/game.
 */
package com.beldedor.download.storage;

import android.content.Context;

import com.common.log.Logger;

import java.io.File;
import java.io.FileFilter;

public class DownloadPaths {

    // 虚拟数据根目录
    private static String rootPath;

    private static String recordPath;

    public static void init(Context context) {
        File filesPath = context.getFilesDir();
        String adsFilePath = filesPath.getAbsolutePath();
        // Removes the trailing "/files" (6 characters) so the root sits beside it. For example,
        // /data/data/x/files gives /data/data/x/virtual/data/user/0/.
        if (adsFilePath.endsWith("/files")) {
            adsFilePath = adsFilePath.substring(0, adsFilePath.length() - 6);
        }

        adsFilePath += "/virtual/data/user/0/";

        File adsFile = new File(adsFilePath);

        Logger.info("adsRootPath files path:" + filesPath.getAbsolutePath());

        Logger.info("adsRootPath file  path:" + adsFile.getAbsolutePath());

        if (!adsFile.exists()) {
            adsFile.mkdirs();
        }

        rootPath = adsFile.getAbsolutePath();

        File f = context.getFilesDir();

        recordPath = new File(f, "recoard.txt").getAbsolutePath();
    }

    public static String getRecordPath() {
        return recordPath;
    }

    /**
     * 获取总目录
     *
     * @return 目录
     */
    public static File getRootDir() {
        // Before init, rootPath is null and this File constructor throws.
        return new File(rootPath);
    }

    public static File getAppFilesDir(String pkgName) {
        File rootDir = getRootDir();
        File appDir = new File(rootDir, pkgName + "/files/");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        return appDir;
    }

    /**
     * App的游戏目录
     */
    public static File getGameDir(String pkgName) {
        File appDir = getAppFilesDir(pkgName);
        File gameDir = new File(appDir, "game/");
        if (!gameDir.exists()) {
            gameDir.mkdirs();
        }
        return gameDir;
    }

    /**
     * 临时目录
     */
    public static File getTempDir() {
        File root = getRootDir();
        File temp = new File(root, "downTemp/");
        if (!temp.exists()) {
            temp.mkdirs();
        }
        return temp;
    }

    /**
     * 从游戏目录查找文件
     */
    public static File findGameFile(String pkgName) {
        File f = getGameDir(pkgName);
        // Entries whose names end in ".DS_Store" are skipped.
        File[] files = f.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.getName().endsWith(".DS_Store");
            }
        });
        // Returns the first entry in listFiles order, which is not sorted. Returns null when the
        // folder is empty or cannot be listed.
        return files == null || files.length <= 0 ? null : files[0];
    }

}
