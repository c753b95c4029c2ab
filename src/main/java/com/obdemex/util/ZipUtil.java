/*
 * Extracts a zip archive into a folder and creates the folder if it is missing. Entry names are
 * decoded as UTF-8. Every entry is checked against the target before extractAll runs, so one entry
 * that points outside the folder stops the extraction before any file is written.
 */
package com.obdemex.util;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class ZipUtil {
    public static void unzip(File src, File dst) throws ZipException {
        // A missing archive, or a target that exists as a regular file, is rejected before
        // anything is created.
        if(!src.exists() || (dst.exists() && !dst.isDirectory()))
            throw new ZipException("压缩文件不存在或目标不是文件夹");

        if(!dst.exists() && !dst.mkdirs())
            throw new ZipException("无法创建目标文件夹");

        ZipFile zipFile = new ZipFile(src);
        zipFile.setFileNameCharset("UTF-8");

        checkEntries(zipFile, dst);

        zipFile.extractAll(dst.getPath());
    }

    private static void checkEntries(ZipFile zipFile, File dst) throws ZipException {
        try {
            // Both paths are canonical, so .. segments and symbolic links are resolved before
            // comparing; an entry named ../x resolves beside the folder and fails.
            String basePath = dst.getCanonicalPath();
            for (Object item : zipFile.getFileHeaders()) {
                FileHeader header = (FileHeader) item;
                String entryPath = new File(dst, header.getFileName()).getCanonicalPath();
                // Appending the separator keeps a sibling such as out2 from passing as a path
                // inside out.
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator))
                    throw new ZipException("压缩文件中的路径超出目标文件夹:" + header.getFileName());
            }
        } catch (IOException e) {
            throw new ZipException(e);
        }
    }
}
