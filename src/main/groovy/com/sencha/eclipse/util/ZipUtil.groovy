/*
 * Extracts every entry of a zip archive read from a URL into a destination directory, creating the
 * directory first if needed. Each entry's path is resolved canonically and checked against the
 * canonical destination before anything is written. File entries are then streamed to disk through
 * extractFile, and directory entries become directories.
 */
package com.sencha.eclipse.util

import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class ZipUtil {

    private static final int BUFFER_SIZE = 4096

    public static void unzip(URL zipFile, String destDirectory) {
        File destDir = new File(destDirectory)
        if (!destDir.exists()) {
            destDir.mkdirs()
        }
        // A canonical base with a trailing separator makes the prefix test below exact:
        // "/tmp/out/" does not prefix "/tmp/outside/x", while "/tmp/out" would.
        File baseDir = new File(destDirectory + File.separator).getCanonicalFile()
        String basePath = baseDir.getPath()
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator
        }
        ZipInputStream zipIn = new ZipInputStream(zipFile.openStream())
        try {
            ZipEntry entry = zipIn.getNextEntry()
            // Iterates over entries in the zip file
            while (entry != null) {
                String filePath = destDirectory + File.separator + entry.getName()
                File target = new File(filePath).getCanonicalFile()
                // Example: destination "/tmp/out" and entry "../x" resolve to "/tmp/x", which lacks
                // the "/tmp/out/" prefix, so the stream is closed and extraction stops with an
                // IOException. An entry that resolves to the base itself is allowed.
                if (target != baseDir && !target.getPath().startsWith(basePath)) {
                    throw new IOException("Entry is outside of the target directory: " + entry.getName())
                }
                if (!entry.isDirectory()) {
                    // If the entry is a file, extracts it; an archive need not list its folders
                    new File(filePath).getParentFile().mkdirs()
                    extractFile(zipIn, filePath)
                } else {
                    // If the entry is a directory, makes the directory and any missing parents
                    new File(filePath).mkdirs()
                }
                zipIn.closeEntry()
                entry = zipIn.getNextEntry()
            }
        } finally {
            zipIn.close()
        }
    }

    /**
     * Extracts a zip entry (file entry)
     * @throws IOException
     */
    private static void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))
        try {
            byte[] bytesIn = new byte[BUFFER_SIZE]
            int read = 0
            // read returns -1 at the end of the current entry rather than the whole archive, so only
            // this entry's bytes are copied.
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read)
            }
        } finally {
            bos.close()
        }
    }
}
