/*
 * Turns a received watch package into an unpacked face. The bytes are written to a .watch file in
 * the watch folder, named from the first six hex digits of their MD5. That file is unzipped into a
 * same-named subfolder of the unzip folder, and the watch.xml inside is returned. Both folders are
 * created when the store is built, and any failure or missing watch.xml yields null.
 */
package com.obdemex.facespacewatch;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

import com.obdemex.system.HashUtil;
import com.obdemex.util.ZipUtil;

/**
 * 表盘接收和存储(Watch File Store)
 */
public class WatchFileStore {

    private File watchDir;
    private File unzipDir;

    public WatchFileStore(File watchDir, File unzipDir) {
        this.watchDir = watchDir;
        this.unzipDir = unzipDir;
        ensureDirs(watchDir, unzipDir);
    }

    private File unzipWatchFile(File watchFile) throws ZipException {
        String fileName = watchFile.getName();
        // Drops the extension, so abc123.watch unzips into unzip/abc123.
        String baseName = fileName.substring(0, fileName.lastIndexOf('.'));
        File unzipToDir = new File(unzipDir, baseName);
        Log.d(getClass().getCanonicalName(), String.format("unzipWatchFile: %s to folder: %s", watchFile.getAbsolutePath(), unzipToDir.getAbsolutePath()));
        ZipUtil.unzip(watchFile, unzipToDir);
        File watchXmlFile = new File(unzipToDir, "watch.xml");
        if (!(watchXmlFile.exists() && watchXmlFile.isFile())) {
            Log.e(getClass().getCanonicalName(), "WatchXml not exists:" + watchXmlFile.getAbsolutePath());
            watchXmlFile = null;
        }
        return watchXmlFile;
    }

    private void ensureDirs(File watchDir, File unzipDir) {
        if (!watchDir.exists()) {
            Log.d(getClass().getCanonicalName(), "mkdirs:" + watchDir.getAbsolutePath());
            watchDir.mkdirs();
        }
        if (!unzipDir.exists()) {
            Log.d(getClass().getCanonicalName(), "mkdirs:" + unzipDir.getAbsolutePath());
            unzipDir.mkdirs();
        }
    }

    private File saveToFile(byte[] bytes) throws IOException {
        // Equal payloads get the same name, and an existing file with that name is overwritten.
        String md5Hex = HashUtil.md5Hex(bytes).substring(0, 6);
        String filePath = watchDir + File.separator + md5Hex + ".watch";
        File file = new File(filePath);
        Log.d(getClass().getCanonicalName(), "Start saveToFile:" + file.getAbsolutePath());
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes, 0, bytes.length);
        }
        return file;
    }

    public File receiveWatchFile(byte[] bytes) {
        // Null or empty input is rejected before anything is written.
        if ((bytes != null) && (bytes.length != 0)) {
            File watchXmlFile = null;
            try {
                File watchFile = saveToFile(bytes);
                watchXmlFile = unzipWatchFile(watchFile);
            } catch (ZipException | IOException e) {
                Log.e(getClass().getCanonicalName(), e.getMessage(), e);
            }
            return watchXmlFile;
        }
        Log.d(getClass().getCanonicalName(), "receiveWatchFile, data is zero");
        return null;
    }
}
