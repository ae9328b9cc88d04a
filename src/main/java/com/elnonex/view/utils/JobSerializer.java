/*
 * Converts job objects to and from byte arrays for the SQLite job queue. A stored record is the
 * object's canonical class name, one zero byte, then the object's Gson JSON. deserialize splits
 * the record at the first zero byte, loads the class by that name and has Gson rebuild an instance
 * of it.
 */
package com.elnonex.view.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.path.android.jobqueue.BaseJob;
import com.path.android.jobqueue.persistentQueue.sqlite.SqliteJobQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class JobSerializer implements SqliteJobQueue.JobSerializer {
    private Gson gson = new GsonBuilder().create();

    @Override
    public byte[] serialize(Object object) throws IOException {
        // The class name is encoded with the platform default charset, as are the JSON bytes below
        // and the decoding in deserialize.
        byte[] bytes = object.getClass().getCanonicalName().getBytes();
        byte[] separator = new byte[]{0};

        String json = this.gson.toJson(object);
        byte[] jsonBytes = json.getBytes();
        byte[] ret = new byte[bytes.length + 1 + jsonBytes.length];
        System.arraycopy(bytes, 0, ret, 0, bytes.length);
        System.arraycopy(separator, 0, ret, bytes.length, 1);
        System.arraycopy(jsonBytes, 0, ret, bytes.length + 1, jsonBytes.length);
        return ret;
    }

    @Override
    public <T extends BaseJob> T deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        // Counts the bytes before the first zero byte. For example, "a.B" followed by 0 and "{}"
        // gives length 3, leaving 2 JSON bytes.
        int length = 0;
        for (byte by : bytes) {
            if (by == 0) {
                break;
            }
            length++;
        }
        byte[] classNameBytes = new byte[length];
        byte[] jsonBytes = new byte[bytes.length - classNameBytes.length - 1];
        System.arraycopy(bytes, 0, classNameBytes, 0, classNameBytes.length);
        System.arraycopy(bytes, classNameBytes.length + 1, jsonBytes, 0, jsonBytes.length);
        String className = new String(classNameBytes);
        ByteArrayInputStream jsonIs = new ByteArrayInputStream(jsonBytes);
        InputStreamReader reader = new InputStreamReader(jsonIs);
        // The unchecked cast depends on the stored class being a BaseJob subtype that matches the
        // caller's T.
        return (T) gson.fromJson(reader, Class.forName(className));
    }
}
