/*
 * Stores log lines on disk per queue type and uploads them one group at a time. appendLog adds a
 * line to the open LogData of type 0 or 1 and saves it into directory "0" or "1" under the app log
 * directory. Every 200 ms a task on the LogSend thread closes an open LogData once shouldFlush
 * allows, moves it into that type's pending list, and uploads the head of the list as a JSON
 * array. The shared sending flag keeps one upload in flight across both types. Saved files found
 * at construction are loaded back into the pending lists.
 */
package com.calbenor.base.analytics;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.network.base.HttpRequester;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.GzipUtils;
import com.calbenor.base.util.crypto.NetworkUtil;
import com.calbenor.base.util.log.DebugLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class LogBatchSender {
    private LogData realtimeLog;
    private LogData batchLog;
    /**
     * Shared by both types. It is true from the start of upload until its callback reports either
     * outcome, and sendFirst does nothing while it is set.
     */
    private boolean sending = false;
    private File baseDir;
    private File realtimeDir;
    private File batchDir;
    private ArrayList<LogData> batchLogs = new ArrayList();
    private ArrayList<LogData> realtimeLogs = new ArrayList();
    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            LogBatchSender.this.flushBatch();
            LogBatchSender.this.flushRealtime();
            // Reposts itself after each run, so flushing repeats every 200 ms plus run time for as
            // long as the LogSend thread runs. Type 0 is tried first in each tick; if it starts an
            // upload, sending is already true and the type 1 send waits for a later tick.
            LogScheduler.getInstance().scheduleDelayed(this, 200L);
        }
    };

    public LogBatchSender() {
        this.baseDir = AppStorage.getInstance().getLogDir();
        // Directory names match the type numbers, so type 1 files live in "1" and type 0 files in
        // "0".
        this.realtimeDir = new File(this.baseDir, String.valueOf(1));
        this.batchDir = new File(this.baseDir, String.valueOf(0));
        // Files already on disk join the pending lists before the first flush is posted, so they
        // are uploaded like new ones.
        this.loadFiles(this.realtimeDir, this.realtimeLogs);
        this.loadFiles(this.batchDir, this.batchLogs);
        this.scheduleFlush();
    }

    private void scheduleFlush() {
        LogScheduler.getInstance().scheduleDelayed(this.flushTask, 200L);
    }

    // Only data larger than 1024 bytes is gzipped; otherwise null is returned.
    private static String compressLog(String logData) {
        if (TextUtils.isEmpty(logData)) {
            return null;
        } else {
            // The text is gzipped as UTF-8. Latin-1 then maps each gzipped byte to one char and
            // back, so the gzipped bytes survive being carried in a String.
            byte[] btData = logData.getBytes(StandardCharsets.UTF_8);
            if (btData.length <= 1024) {
                return null;
            } else {
                try {
                    // A gzip failure also returns null, and upload then falls back to sending the
                    // plain text.
                    byte[] zipData = GzipUtils.gzip(btData);
                    return new String(zipData, GzipUtils.latin1Charset);
                } catch (Throwable e) {
                    DebugLog.error("LogSender", "Failed to zip log data!");
                    return null;
                }
            }
        }
    }

    synchronized void upload(final int type, final LogData log, String jsonLogs) {
        this.sending = true;
        Map<String, String> data = new HashMap();
        // If toJsonArray returned null, compressLog also returns null, and log_data is put as null
        // with gzip "0".
        String compressed = compressLog(jsonLogs);
        if (!TextUtils.isEmpty(compressed)) {
            data.put("log_data", compressed);
            data.put("gzip", "1");
        } else {
            data.put("log_data", jsonLogs);
            data.put("gzip", "0");
        }

        String url = ServerUrls.getUrl("/log/v1/add");
        HttpRequester.getInstance().request(2, url, data, new MGHttpCallback<String>() {
            @Override
            public void handleResponse(String obj) {
                this.handleResult(obj);
            }

            @Override
            public void onResponseFail(Throwable error) {
                LogBatchSender.this.sending = false;
            }

            public void handleResult(String reply) {
                // A reply that is not a success only clears sending, so the same head LogData is
                // sent again on a later tick.
                LogBatchSender.this.sending = false;
                // Only a successful reply removes the log. The list entry is removed at once, and
                // the file deletion is queued on LogSend.
                if (ActivityUtils.isSuccess(reply)) {
                    if (type == 1 && log != null) {
                        LogScheduler.getInstance().schedule(() -> {
                            this.deleteFromRealtimeDir(log);
                        });
                        synchronized(LogBatchSender.this.realtimeLogs) {
                            LogBatchSender.this.realtimeLogs.remove(log);
                        }
                    }

                    if (type == 0 && log != null) {
                        LogScheduler.getInstance().schedule(() -> {
                            this.deleteFromBatchDir(log);
                        });
                        synchronized(LogBatchSender.this.batchLogs) {
                            LogBatchSender.this.batchLogs.remove(log);
                        }
                    }
                }

            }

            private void deleteFromRealtimeDir(LogData log) {
                log.delete(LogBatchSender.this.realtimeDir);
            }

            private void deleteFromBatchDir(LogData log) {
                log.delete(LogBatchSender.this.batchDir);
            }
        });
    }

    public synchronized void appendLog(int type, String logData) {
        // Any type other than 0 goes to the type 1 log. The open log is saved to its directory
        // after each added line.
        if (type == 0) {
            if (this.batchLog == null) {
                this.batchLog = new LogData();
            }

            this.batchLog.add(logData);
            this.batchLog.save(this.batchDir);
        } else {
            if (this.realtimeLog == null) {
                this.realtimeLog = new LogData();
            }

            this.realtimeLog.add(logData);
            this.realtimeLog.save(this.realtimeDir);
        }

    }

    synchronized void flushBatch() {
        // shouldFlush is asked with 10 and 10 here, versus 60 and 20 for type 1. When 100 logs are
        // already pending, the closed log is not queued, yet batchLog is still cleared, so the
        // next line opens a new one.
        if (this.batchLog != null && this.batchLog.shouldFlush(10, 10)) {
            synchronized(this.batchLogs) {
                if (this.batchLogs.size() < 100) {
                    this.batchLogs.add(this.batchLog);
                }

                this.batchLog = null;
            }
        }

        this.sendFirst(0, this.batchLogs);
    }

    synchronized void flushRealtime() {
        if (this.realtimeLog != null && this.realtimeLog.shouldFlush(60, 20)) {
            synchronized(this.realtimeLogs) {
                // Type 1 caps its pending list at 200 instead of 100.
                if (this.realtimeLogs.size() < 200) {
                    this.realtimeLogs.add(this.realtimeLog);
                }
            }

            this.realtimeLog = null;
        }

        this.sendFirst(1, this.realtimeLogs);
    }

    /**
     * Each stored line is parsed back and collected into one JSON array; lines that fail to parse
     * are skipped. Any other exception or OutOfMemoryError yields null.
     */
    private synchronized String toJsonArray(LogData logs) {
        try {
            JSONArray array = new JSONArray();
            Iterator iterator = logs.iterator();

            while(iterator.hasNext()) {
                String log = (String)iterator.next();
                try {
                    // Each line becomes a JSON value in the array, not a quoted string: a stored
                    // line {"a":1} appears as [{"a":1}].
                    com.alibaba.fastjson.JSON.parse(log);
                    array.add(com.alibaba.fastjson.JSON.parse(log));
                } catch (Exception e) {
                    DebugLog.error("LogSender", "Skipped unparseable log line");
                }
            }

            return array.toJSONString();
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private void loadFiles(File dir, List<LogData> logs) {
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // listFiles gives no guaranteed order, so the load order, and thus the upload order, of
        // existing files may differ from the order they were written in.
        File[] files = dir.listFiles();
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (file != null && file.exists() && file.isFile()) {
                    LogData log = new LogData();
                    log.load(dir, file.getName());
                    // A LogData that loads empty is not queued.
                    if (!log.isEmpty()) {
                        logs.add(log);
                    }
                }
            }

        }
    }

    // Uploads the oldest pending log when no upload is running and the network is up.
    private synchronized void sendFirst(int type, List<LogData> logs) {
        if (!this.sending) {
            if (NetworkUtil.isConnected()) {
                synchronized(logs) {
                    if (logs.size() != 0) {
                        // The head is only read, not removed; removal waits for a successful
                        // reply.
                        LogData log = logs.get(0);
                        this.upload(type, log, this.toJsonArray(log));
                    }
                }

            }
        }
    }
}
