/*
 * Appends UTF-8 log text to one file. The stream opens on the first append, and it reopens after a
 * roll or an I/O error. When a write would push the tracked size past maxFileSize, rollOver closes
 * the stream and shifts the backups so the live file becomes file.1. The next append then opens a
 * fresh file at the original path. append and close synchronize on the instance, and rollOver runs
 * only inside append, so writes, rolls and closes never interleave.
 */
package com.taobao.eagleeye;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Appends log text to one file; when the file would pass its maximum size it is rolled to
 * file.1 .. file.N, keeping maxBackupIndex backups
 */
class EagleEyeAppender {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String filePath;
    private final long maxFileSize;
    private final int maxBackupIndex;
    private FileOutputStream out;
    private long fileSize;

    EagleEyeAppender(String filePath, long maxFileSize, int maxBackupIndex) {
        this.filePath = filePath;
        this.maxFileSize = maxFileSize;
        this.maxBackupIndex = maxBackupIndex;
    }

    public synchronized void append(String log) {
        byte[] bytes = log.getBytes(UTF_8);
        try {
            // A roll happens only when a stream is open and the file already holds bytes, so a
            // single log longer than maxFileSize is still written into an empty file instead of
            // rolling each time. Example: with maxFileSize 100, fileSize 90 and 20 new bytes, 110
            // > 100, so the file rolls first.
            if (out != null && fileSize > 0 && fileSize + bytes.length > maxFileSize) {
                rollOver();
            }
            if (out == null) {
                File file = new File(filePath);
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // The file opens in append mode and its size is read from disk, so a file left
                // from an earlier run counts toward the limit and a rolled file restarts at zero.
                out = new FileOutputStream(file, true);
                fileSize = file.length();
            }
            out.write(bytes);
            fileSize += bytes.length;
        } catch (IOException e) {
            close();
        }
    }

    private void rollOver() throws IOException {
        close();
        if (maxBackupIndex > 0) {
            // Example with maxBackupIndex 3: file.3 is deleted, file.2 becomes file.3, file.1
            // becomes file.2, and then file becomes file.1. The loop runs from the highest index
            // down so no backup is overwritten before it has moved.
            new File(filePath + '.' + maxBackupIndex).delete();
            for (int i = maxBackupIndex - 1; i >= 1; i--) {
                new File(filePath + '.' + i).renameTo(new File(filePath + '.' + (i + 1)));
            }
            new File(filePath).renameTo(new File(filePath + ".1"));
        } else {
            // With no backups kept, the full file is deleted, and the next append starts a new
            // one.
            new File(filePath).delete();
        }
    }

    public synchronized void close() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // nothing more to do
            }
            out = null;
        }
    }

    public String getOutputLocation() {
        return filePath;
    }

    @Override
    public String toString() {
        return "EagleEyeAppender [file=" + filePath + ", maxFileSize=" + maxFileSize + ", maxBackupIndex=" + maxBackupIndex + "]";
    }
}
