/*
 * A background thread that decodes every .png and .jpg in a directory, either on disk or in
 * assets, in sorted path order, and hands the bitmaps to consumers through a bounded blocking
 * queue. The constructor lists the paths; run then makes repeated rounds over that list, numbering
 * successful decodes from 1 across rounds and flagging the last bitmap of each round. The queue is
 * created after the first successful decode, with its capacity reduced to fit memory, so
 * takeBitmap returns null until then, and put blocks while consumers fall behind. quit sets the
 * flag and interrupts the thread, which breaks a blocked put so run returns at once; when the
 * round limit is reached instead, queued bitmaps are recycled before the thread ends.
 */
package com.uc.falcon.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.uc.falcon.Falcon;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class BitmapDecodeDispatcher extends Thread {

    /**
     * Volatile because quit() writes it from another thread while run reads it.
     */
    private volatile boolean quit;

    /**
     * Sorted paths for one round, filled once in the constructor and copied into the working list
     * at the start of each round.
     */
    private LinkedList<String> pendingPaths;

    private BlockingQueue<DecodedBitmap> queue;

    private int maxRounds = -1;
    private String directory;
    // 1: files on disk, 2: assets
    private int sourceType;
    private int width;
    private int height;
    /**
     * Upper bound on queued bitmaps; ensureQueue may lower it to fit memory.
     */
    private int capacity;

    public BitmapDecodeDispatcher(String directory, int type, int capacity) {
        this.capacity = capacity;
        pendingPaths = new LinkedList<>();
        this.directory = directory;
        sourceType = type;
        loadPaths();
    }

    public BitmapDecodeDispatcher(String directory, int type) {
        this(directory, type, 3);
    }

    /**
     * -1 means no limits
     *
     * @param times
     */
    public void setMaxRounds(int times) {
        maxRounds = times;
    }

    @Override
    public void run() {
        Falcon.log(Log.VERBOSE, "BitmapDecodeDispatcher", "start BitmapDecodeDispatcher.");

        LinkedList<String> poolPath = new LinkedList<>();

        int rounds = 0;
        // Counts only successful decodes and is never reset, so with three paths and two rounds
        // the indices run 1 to 6.
        int currentIndex = 1;

        quit = false;
        while (!quit) {
            try {
                if (poolPath.size() == 0) {
                    // A round begins each time the working list runs dry; with no paths at all
                    // every pass counts as a round, and the null path gives no bitmap.
                    rounds++;

                    // A limit of 0 or less never stops the loop; with limit 2 the third refill
                    // sets quit instead.
                    if (maxRounds > 0 && rounds > maxRounds) {
                        quit = true;
                        break;
                    }

                    poolPath.addAll(pendingPaths);
                }

                String path = poolPath.poll();
                Bitmap bitmap = null;
                long start = System.currentTimeMillis();
                try {
                    DecodeTrace.begin();
                    if (sourceType == 1) {
                        bitmap = BitmapFactory.decodeFile(path);
                    } else if (sourceType == 2) {
                        AssetManager manager = Falcon.getAssets();
                        if (manager != null) {
                            InputStream is = manager.open(path);
                            try {
                                bitmap = BitmapFactory.decodeStream(is);
                            } finally {
                                is.close();
                            }
                        }
                    }
                    DecodeTrace.end();
                } catch (Throwable e) {
                    Falcon.log(Log.INFO, "BitmapDecodeDispatcher", "decode error:" +
                            Log.getStackTraceString(e));
                }
                long cost = System.currentTimeMillis() - start;
                Falcon.log(Log.VERBOSE, "BitmapDecodeDispatcher", "decode cost:" +
                        cost + "ms, path:" + path);
                if (bitmap != null) {
                    // Recorded before ensureQueue, which sizes the queue from these dimensions.
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();

                    DecodedBitmap decodedBitmap = new DecodedBitmap(bitmap, path, currentIndex);
                    // True for the last path of the round; if that path fails to decode, nothing
                    // from that round is flagged.
                    decodedBitmap.last = poolPath.size() == 0;
                    ensureQueue();
                    // Blocks while the queue is full, which throttles decoding to the consumer's
                    // pace.
                    queue.put(decodedBitmap);
                    currentIndex++;
                }
            } catch (Throwable e) {
                // Other errors, including a null queue, are ignored and the loop moves on to the
                // next path.
                if (quit) {
                    return;
                }
            }
        }

        recycleAll();
        Falcon.log(Log.VERBOSE, "BitmapDecodeDispatcher", "end BitmapDecodeDispatcher.");
    }

    @Override
    public synchronized void start() {
        quit = false;
        super.start();
    }

    public void quit() {
        Falcon.log(Log.VERBOSE, "BitmapDecodeDispatcher", "quit BitmapDecodeDispatcher.");
        quit = true;
        interrupt();
    }

    /**
     * Blocks until a bitmap is available; returns null if the queue does not exist yet or the wait
     * is interrupted.
     */
    public DecodedBitmap takeBitmap() {
        try {
            if (queue != null) {
                return queue.take();
            }
        } catch (InterruptedException e) {
            Falcon.log(Log.INFO, "BitmapDecodeDispatcher", "error:" + Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * False until the first bitmap has created the queue.
     */
    public boolean hasPending() {
        if (queue != null && queue.size() > 0) {
            return true;
        }
        return false;
    }

    public boolean isQuit() {
        return quit;
    }

    private void ensureQueue() {
        if (queue != null) {
            return;
        }
        // No queue is created while Falcon.getAssets() returns null, whatever the source type.
        AssetManager manager = Falcon.getAssets();
        if (manager == null) {
            return;
        }

        // allow at most an eighth of the memory class for queued bitmaps
        int memoryLimit = Falcon.getMemoryClass() * 1024 * 1024 / 8;
        // E.g. a 1080 by 1920 bitmap is 8,294,400 bytes; a memory class of 256 gives 33,554,432
        // bytes, so c is 4 and the default capacity of 3 stays, while a class of 64 gives c of 1.
        long bitmapSize = width * height * 4;
        int c = (int) (memoryLimit / bitmapSize);

        if (c < capacity) {
            // Can only lower the capacity, and never below 1, so the queue can always hold one
            // bitmap.
            capacity = Math.max(c, 1);
        }

        queue = new LinkedBlockingDeque<>(capacity);
    }

    private void loadPaths() {
        if (sourceType == 1) {
            loadFilePaths();
        } else if (sourceType == 2) {
            loadAssetPaths();
        }

        // Plain string order, so "img10.png" sorts before "img2.png".
        Collections.sort(pendingPaths);
    }

    private void loadFilePaths() {
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The suffix test is case-sensitive, so ".PNG" files are skipped.
                return filename.endsWith(".png") || filename.endsWith(".jpg");
            }
        };
        File[] files = new File(directory).listFiles(filter);
        if (files != null) {
            for (File file : files) {
                pendingPaths.add(file.getAbsolutePath());
            }
        }
    }

    private void loadAssetPaths() {
        try {
            String[] listFiles = Falcon.getAssets().list(directory);
            if (listFiles != null) {
                for (String file : listFiles) {
                    if (file.endsWith(".png") || file.endsWith(".jpg")) {
                        // Asset paths are kept relative to the asset root, joined by the platform
                        // separator.
                        pendingPaths.add(directory + File.separator + file);
                    }
                }
            }
        } catch (IOException e) {
            Falcon.log(Log.INFO, "BitmapDecodeDispatcher",
                    "initAssetsTaskPaths error:" + Log.getStackTraceString(e));
        } catch (NullPointerException ex) {
            Falcon.log(Log.INFO, "BitmapDecodeDispatcher", "initAssetsTaskPaths error:" +
                    Log.getStackTraceString(ex));
        }
    }

    private void recycleAll() {
        while (hasPending()) {
            // Only called after hasPending has seen a non-empty queue, so take returns without
            // waiting when nothing else is taking from it.
            DecodedBitmap decodedBitmap = takeBitmap();
            decodedBitmap.bitmap.recycle();
        }
    }

    /**
     * Inner class, so each instance holds a reference to its dispatcher.
     */
    public class DecodedBitmap {

        public Bitmap bitmap;
        public String path;
        public boolean last;

        public int index;

        public DecodedBitmap(Bitmap bitmap, String path, int index) {
            this.bitmap = bitmap;
            this.path = path;
            this.index = index;
        }
    }
}
