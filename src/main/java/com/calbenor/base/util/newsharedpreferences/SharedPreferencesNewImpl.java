/*
 * Keeps all values in an in-memory map loaded once from the file when constructed. Readers and the
 * editor's commit step lock this object; saves lock the File object instead, so a slow disk write
 * never blocks readers. Every commit or apply applies an editor's changes to the map, raises the
 * version and takes a copy of the map; that copy is written either at once (commit) or on one
 * shared background thread (apply). Listeners are notified on the main thread after each edit,
 * whether or not the save succeeds.
 */
package com.calbenor.base.util.newsharedpreferences;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SharedPreferences kept in one binary file of its own (the ".sp" file SharedPreferencesManager
 * names). The file holds a version that goes up with every save: 1 for a store never saved, so
 * SharedPreferencesManager knows whether legacy values may still be copied in. apply writes on a
 * background thread, commit on the caller's.
 */
public class SharedPreferencesNewImpl implements SharedPreferences {
    /**
     * One thread shared by every store, so apply saves run one at a time in the order they were
     * queued.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Placeholder value only; the WeakHashMap is used as a set of listeners.
     */
    private static final Object CONTENT = new Object();

    /**
     * Type tags written before each value in the file; load reads any unknown tag as a string set.
     */
    private static final byte TYPE_STRING = 0;
    private static final byte TYPE_INT = 1;
    private static final byte TYPE_LONG = 2;
    private static final byte TYPE_FLOAT = 3;
    private static final byte TYPE_BOOLEAN = 4;
    private static final byte TYPE_STRING_SET = 5;

    private final File file;
    /**
     * Guarded by this object; every getter and commitToMemory synchronize on it.
     */
    private final Map<String, Object> map = new HashMap<>();
    /**
     * Weak keys: a listener the caller no longer references can vanish without unregistering.
     */
    private final WeakHashMap<OnSharedPreferenceChangeListener, Object> listeners = new WeakHashMap<>();
    /**
     * Stays 1 when no file exists; the first saved edit makes it 2.
     */
    private int version = 1;
    /**
     * Version of the newest snapshot on disk; an older snapshot queued by apply is then skipped.
     */
    private int savedVersion;

    public SharedPreferencesNewImpl(File file) {
        this.file = file;
        load();
    }

    public int getVersion() {
        synchronized (this) {
            return version;
        }
    }

    /**
     * File layout: int version, int entry count, then for each entry a UTF key, a type byte and
     * the value; a string set is an int size followed by its UTF strings.
     */
    private synchronized void load() {
        // A missing file leaves the map empty and the version at 1.
        if (file == null || !file.isFile()) {
            return;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            version = in.readInt();
            // What was just read is already on disk, so a snapshot with this version or lower
            // never needs writing.
            savedVersion = version;
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                byte type = in.readByte();
                switch (type) {
                    case TYPE_STRING:
                        map.put(key, in.readUTF());
                        break;
                    case TYPE_INT:
                        map.put(key, in.readInt());
                        break;
                    case TYPE_LONG:
                        map.put(key, in.readLong());
                        break;
                    case TYPE_FLOAT:
                        map.put(key, in.readFloat());
                        break;
                    case TYPE_BOOLEAN:
                        map.put(key, in.readBoolean());
                        break;
                    default:
                        int size = in.readInt();
                        Set<String> set = new HashSet<>();
                        for (int j = 0; j < size; j++) {
                            set.add(in.readUTF());
                        }
                        map.put(key, set);
                        break;
                }
            }
        } catch (IOException e) {
            // A damaged file is read as far as it goes; the next save rewrites it whole.
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Writes a snapshot to a temporary file and renames it over the old one.
     */
    private boolean save(int snapshotVersion, Map<String, Object> snapshot) {
        // Example: a commit saved version 5, then an apply queued for version 4 runs; it returns
        // true without writing, since the newer snapshot already holds its changes. Callers hold
        // the file lock, so this check and the write below cannot interleave.
        if (snapshotVersion <= savedVersion) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // writeUTF holds at most 65535 bytes, so a longer string stays in memory only and the
        // other values are still saved.
        Iterator<Object> values = snapshot.values().iterator();
        while (values.hasNext()) {
            Object value = values.next();
            if (value instanceof String && utfLength((String) value) > 65535) {
                values.remove();
            }
        }
        // Writing to a separate file first means a crash mid-write leaves the old file whole.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(temp));
            out.writeInt(snapshotVersion);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, Object> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                Object value = entry.getValue();
                if (value instanceof String) {
                    out.writeByte(TYPE_STRING);
                    out.writeUTF((String) value);
                } else if (value instanceof Integer) {
                    out.writeByte(TYPE_INT);
                    out.writeInt((Integer) value);
                } else if (value instanceof Long) {
                    out.writeByte(TYPE_LONG);
                    out.writeLong((Long) value);
                } else if (value instanceof Float) {
                    out.writeByte(TYPE_FLOAT);
                    out.writeFloat((Float) value);
                } else if (value instanceof Boolean) {
                    out.writeByte(TYPE_BOOLEAN);
                    out.writeBoolean((Boolean) value);
                } else {
                    Set<?> set = (Set<?>) value;
                    out.writeByte(TYPE_STRING_SET);
                    out.writeInt(set.size());
                    for (Object item : set) {
                        out.writeUTF(String.valueOf(item));
                    }
                }
            }
            // The stream must be closed before renaming; setting it to null stops the finally
            // block closing it again.
            out.close();
            out = null;
            // On a failed rename savedVersion stays put, so a later snapshot still gets written.
            if (temp.renameTo(file)) {
                savedVersion = snapshotVersion;
                return true;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            // The temp file is left behind; the next save overwrites it.
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Counts the bytes writeUTF would need: 1 for chars 1 to 0x7F, 2 for char 0 and up to 0x7FF, 3
     * above. Example: "aé中" gives 1 + 2 + 3 = 6. A long is used so a very long string cannot
     * overflow the sum.
     */
    private static long utfLength(String s) {
        long length = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            length += (c >= 1 && c <= 0x7F) ? 1 : (c <= 0x7FF ? 2 : 3);
        }
        return length;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public synchronized Map<String, ?> getAll() {
        // A shallow copy: the caller can change the returned map without touching the store, but
        // the string sets inside are the stored ones.
        return new HashMap<>(map);
    }

    @Override
    public synchronized String getString(String key, String defValue) {
        Object value = map.get(key);
        // A value stored under a different type gives the default rather than a
        // ClassCastException; the same holds for the other getters.
        return value instanceof String ? (String) value : defValue;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized Set<String> getStringSet(String key, Set<String> defValues) {
        Object value = map.get(key);
        // Returns a copy so a caller changing the set cannot change stored data behind the
        // editor's back.
        return value instanceof Set ? new HashSet<>((Set<String>) value) : defValues;
    }

    @Override
    public synchronized int getInt(String key, int defValue) {
        Object value = map.get(key);
        return value instanceof Integer ? (Integer) value : defValue;
    }

    @Override
    public synchronized long getLong(String key, long defValue) {
        Object value = map.get(key);
        return value instanceof Long ? (Long) value : defValue;
    }

    @Override
    public synchronized float getFloat(String key, float defValue) {
        Object value = map.get(key);
        return value instanceof Float ? (Float) value : defValue;
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defValue) {
        Object value = map.get(key);
        return value instanceof Boolean ? (Boolean) value : defValue;
    }

    @Override
    public synchronized boolean contains(String key) {
        return map.containsKey(key);
    }

    @Override
    public Editor edit() {
        // Each call gives a fresh editor with no pending changes; edits reach the store only
        // through commit or apply.
        return new EditorImpl();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (listeners) {
            listeners.put(listener, CONTENT);
        }
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void notifyListeners(final List<String> keys) {
        final List<OnSharedPreferenceChangeListener> targets;
        synchronized (listeners) {
            if (listeners.isEmpty() || keys.isEmpty()) {
                return;
            }
            // The listeners are copied under the lock so callbacks run without holding it, and a
            // listener may unregister from inside its callback.
            targets = new ArrayList<>(listeners.keySet());
        }
        Runnable notify = () -> {
            for (String key : keys) {
                for (OnSharedPreferenceChangeListener listener : targets) {
                    listener.onSharedPreferenceChanged(SharedPreferencesNewImpl.this, key);
                }
            }
        };
        // Callbacks always run on the main thread: at once when already there, otherwise posted,
        // so from a background commit they arrive after commit has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            new Handler(Looper.getMainLooper()).post(notify);
        }
    }

    private class EditorImpl implements Editor {
        /**
         * Pending changes by key; a value equal to this editor means remove the key.
         */
        private final Map<String, Object> changes = new HashMap<>();
        /**
         * Applied before the changes in commitToMemory, so edit().clear().putInt("a", 1) leaves
         * only "a".
         */
        private boolean clear;

        @Override
        public synchronized Editor putString(String key, String value) {
            // A null string is stored as a removal, so later getString returns the default.
            changes.put(key, value == null ? this : value);
            return this;
        }

        @Override
        public synchronized Editor putStringSet(String key, Set<String> values) {
            // The set is copied so later changes by the caller do not alter the pending value.
            changes.put(key, values == null ? this : new HashSet<>(values));
            return this;
        }

        @Override
        public synchronized Editor putInt(String key, int value) {
            changes.put(key, value);
            return this;
        }

        @Override
        public synchronized Editor putLong(String key, long value) {
            changes.put(key, value);
            return this;
        }

        @Override
        public synchronized Editor putFloat(String key, float value) {
            changes.put(key, value);
            return this;
        }

        @Override
        public synchronized Editor putBoolean(String key, boolean value) {
            changes.put(key, value);
            return this;
        }

        /**
         * The editor itself marks a removal (as it does for a null value).
         */
        @Override
        public synchronized Editor remove(String key) {
            changes.put(key, this);
            return this;
        }

        @Override
        public synchronized Editor clear() {
            clear = true;
            return this;
        }

        /**
         * Applies the changes to memory and returns the snapshot to save, with its version.
         */
        private Object[] commitToMemory(List<String> changedKeys) {
            // Lock order is store then editor; the put methods take only the editor lock, so no
            // other order is ever used.
            synchronized (SharedPreferencesNewImpl.this) {
                synchronized (this) {
                    if (clear) {
                        // Every key present before the clear is reported as changed; a key both
                        // cleared and put appears twice in the list.
                        changedKeys.addAll(map.keySet());
                        map.clear();
                        clear = false;
                    }
                    for (Map.Entry<String, Object> entry : changes.entrySet()) {
                        if (entry.getValue() == this) {
                            map.remove(entry.getKey());
                        } else {
                            map.put(entry.getKey(), entry.getValue());
                        }
                        changedKeys.add(entry.getKey());
                    }
                    // The editor is emptied so it can be reused; a second commit with no new
                    // changes only raises the version.
                    changes.clear();
                }
                // Example: a store loaded at version 3 becomes 4 here, and that number travels
                // with the copy so save can skip older ones.
                version++;
                // The copy lets the save run outside the store lock while readers and other
                // editors go on using the map.
                return new Object[]{version, new HashMap<>(map)};
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean commit() {
            List<String> changedKeys = new ArrayList<>();
            Object[] snapshot = commitToMemory(changedKeys);
            boolean saved;
            // The file lock makes this save wait for any apply save running on the background
            // thread.
            synchronized (file) {
                saved = save((Integer) snapshot[0], (Map<String, Object>) snapshot[1]);
            }
            notifyListeners(changedKeys);
            // False only when the write or the rename failed; the in-memory change has already
            // happened either way.
            return saved;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void apply() {
            List<String> changedKeys = new ArrayList<>();
            final Object[] snapshot = commitToMemory(changedKeys);
            // The memory change is visible at once; the disk write happens later on the shared
            // writer thread, and its result is not reported.
            writer.execute(() -> {
                synchronized (file) {
                    save((Integer) snapshot[0], (Map<String, Object>) snapshot[1]);
                }
            });
            notifyListeners(changedKeys);
        }
    }
}
