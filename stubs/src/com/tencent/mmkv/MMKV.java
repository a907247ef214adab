// Stand-in for com.tencent.mmkv.MMKV (Tencent's MMKV key-value store). The real library keeps its data
// through a native (JNI) store that does not load on the JVM under Robolectric, so it can't be had here.
// This is a small working file-backed store with the members the app calls: one file per store id under
// <filesDir>/mmkv, rewritten on every change, holding string values.
package com.tencent.mmkv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds strings only, where the library encodes many value types.
 */
public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    private static String rootDir;
    private static final Map<String, MMKV> instances = new HashMap<>();

    private File file;
    private final Map<String, String> values = new LinkedHashMap<>();

    private MMKV(File file) {
        this.file = file;
        load();
    }

    /** Sets the root directory to {@code context.getFilesDir()/mmkv} and returns its path. */
    public static synchronized String initialize(Context context) {
        String dir = new File(context.getFilesDir(), "mmkv").getAbsolutePath();
        // A new root (a new application instance with another files dir) reopens each store from it; the
        // instances stay, as the real class keeps one per id in the process and callers hold them in statics.
        if (!dir.equals(rootDir)) {
            for (MMKV kv : instances.values()) {
                kv.file = new File(dir, kv.file.getName());
                kv.values.clear();
                kv.load();
            }
            rootDir = dir;
        }
        new File(dir).mkdirs();
        return dir;
    }

    /** The same instance is returned for an id within the process. */
    public static synchronized MMKV mmkvWithID(String mmapID, int mode) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        // The mode is ignored: a store is never shared between processes, whatever
        // MULTI_PROCESS_MODE asks.
        MMKV kv = instances.get(mmapID);
        if (kv == null) {
            kv = new MMKV(new File(rootDir, mmapID));
            instances.put(mmapID, kv);
        }
        return kv;
    }

    /** A null value removes the key, as MMKV does when encoding null. */
    public synchronized boolean encode(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return save();
    }

    public synchronized String decodeString(String key) {
        return values.get(key);
    }

    public synchronized void clearAll() {
        values.clear();
        save();
    }

    // ---- storage ----

    private boolean save() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(values.size());
            for (Map.Entry<String, String> e : values.entrySet()) {
                writeText(out, e.getKey());
                writeText(out, e.getValue());
            }
            out.flush();
            file.getParentFile().mkdirs();
            // The whole store is rewritten through a temporary file, where the library updates a
            // memory-mapped file in place.
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(buffer.toByteArray());
            }
            return tmp.renameTo(file);
        } catch (IOException e) {
            return false;
        }
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = readText(in);
                values.put(key, readText(in));
            }
        } catch (IOException e) {
            // A damaged file starts the store empty, as a fresh store.
            values.clear();
        }
    }

    private static void writeText(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readText(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
