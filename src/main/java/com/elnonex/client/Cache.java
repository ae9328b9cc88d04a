/*
 * Persists one line of text in a file under the external storage directory so it survives
 * restarts. The constructor reads the file's first line into the caller's StringBuilder, then
 * opens a writer on the same file. close(String) writes the final text and releases that writer.
 * Between those two calls the file stays open and this class writes nothing else to it.
 */
package com.elnonex.client;

import android.os.Environment;
import android.util.Log;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.commonlib.utils.StackTraceLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Cache {
    private final String logTag = "ClientCache";
    private File cacheFile;
    private StringBuilder content;
    private BufferedWriter writer;
    private int initialLength;

    /**
     * If storage or the folder cannot be both read and written, cacheFile or writer stays null
     * without an exception, and close then does nothing. I/O errors while creating, reading or
     * opening the file propagate as IOException.
     */
    public Cache(StringBuilder strBuilder, int initLen)
            throws IOException {
        this.initialLength = initLen;
        this.content = strBuilder;
        File sdCard = Environment.getExternalStorageDirectory();
        String storageDir = sdCard.getPath();
        File root = new File(storageDir);
        if (root.exists() && root.canWrite() && root.canRead()) {
            File cacheParentFile = new File(root.getAbsolutePath() + "/sense_motion");
            if (! cacheParentFile.exists())
                cacheParentFile.mkdir();
            if (cacheParentFile.exists() && cacheParentFile.canWrite()
                    && cacheParentFile.canRead()) {
                String cacheDir = cacheParentFile.getAbsolutePath();
                this.cacheFile = new File(cacheDir + "/clientCache.txt");
                boolean isExisted = this.cacheFile.exists();
                String str;
                // Only a missing file is created. An existing file, even an empty one, is read,
                // and an empty file simply yields no text.
                if (cacheFile.length() == 0L && !isExisted) {
                    cacheFile.createNewFile();
                } else {
                    // Reading must finish before the FileWriter below opens, because opening it
                    // without append mode truncates the file.
                    BufferedReader input = new BufferedReader(new FileReader(cacheFile));
                    // Only the first line is restored, so the stored text must fit on one line.
                    if ((str = input.readLine()) != null) {
                        strBuilder.append(str);
                    }
                    input.close();
                }
                this.writer = new BufferedWriter(new FileWriter(cacheFile));
            }
            if ((cacheFile != null) && (writer != null)) {
                return;
            }
            if (LogMsg.Mask.ErrorMsg.log)
                Log.e(logTag, "error creating fileoutputstream");
            return;
        }
        return;
    }

    /**
     * Writes msgStr when it is not null, and closes the writer in a finally block so the writer is
     * released even if the write fails. Errors are logged, not thrown. Nulling both fields turns
     * any later call into a no-op.
     */
    public void close(String msgStr) {
        if ((cacheFile == null) || (writer == null)) {
            return;
        }
        try {
            try {
                if (msgStr != null) {
                    this.writer.write(msgStr);
                }
            } finally {
                this.writer.close();
            }
        } catch (IOException e) {
            StackTraceLogger.getStackTraceString(e, "ClientCache"
                    + "halted due to write to file");
        }
        this.writer = null;
        this.cacheFile = null;
    }
}
