/*
 * Buffers log strings in a list that can be written to a file and read back with Java
 * serialization. An instance records its creation time in seconds and a file name taken from the
 * millisecond clock. shouldFlush reports when the buffer is too old or too large, save writes it
 * under that name, load appends a saved buffer's items, and delete removes the file.
 */
package com.calbenor.base.analytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

class LogData extends ArrayList<String> implements Serializable {

    private static final long serialVersionUID = -6944937163722293767L;
    private long lastTime;
    private String fileName;

    public LogData() {
        this.lastTime = System.currentTimeMillis() / 1000;
        this.fileName = String.valueOf(System.currentTimeMillis());
    }

    @Override
    public boolean add(String e) {
        return addItem(e);
    }

    long getLastPasstime() {
        // Absolute distance in seconds between creation and now, so a clock set backwards still
        // gives a positive age.
        long passedTime = this.lastTime - (System.currentTimeMillis() / 1000);
        if (passedTime < 0)
            passedTime = -passedTime;
        return passedTime;
    }

    boolean shouldFlush(int expired, int maxcount) {
        // Both comparisons are strict: with expired 60 and maxcount 10, an age of 61 s or a count
        // of 11 items flushes, while exactly 60 s or 10 items does not.
        if (getLastPasstime() > expired) {
            return true;
        }
        if (this.size() > maxcount) {
            return true;
        }
        return false;
    }

    public boolean addItem(String log) {
        super.add(log);
        return true;
    }

    public boolean merge(LogData origin) {
        super.addAll(origin);
        return true;
    }

    void save(File parent) {
        // An empty buffer writes no file.
        if (this.isEmpty())
            return;
        parent = new File(parent, fileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(parent);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // lastTime and fileName are serialized together with the items.
            oos.writeObject(this);
            oos.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    void load(File parent, String fileName) {
        // Adopts the given name so that a later save or delete targets the loaded file; the loaded
        // object's lastTime is not adopted.
        this.fileName = fileName;
        parent = new File(parent, this.fileName);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(parent);
            ObjectInputStream ois = new ObjectInputStream(fis);
            LogData data = (LogData) ois.readObject();
            merge(data);
            ois.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    void delete(File parent) {
        File f = new File(parent, fileName);
        f.delete();
    }
}
