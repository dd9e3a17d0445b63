/*
 * Runs resumable downloads, one per URL, through a process-wide singleton. download() builds an
 * AdvanceDownloadMaster job for a URL, registers it in masterMap and hands it to a shared cached
 * thread pool. A MasterCallbackAdapter receives the job's events, forwards them to the caller's
 * listener and updates the tool's state. Per-download metadata lives in metaDataMap and is
 * persisted as a JSON array to one file. That file is read once when the singleton is built and
 * rewritten whenever a job starts or succeeds. Failed jobs go through MasterRetryStrategy and are
 * resubmitted to the same pool until the strategy gives up.
 */
package com.ali.android.record.download.advance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdvanceDownloadTool {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile AdvanceDownloadTool instance;
    /**
     * Used as a single file holding the JSON metadata, not as a directory; it sits under the app
     * config directory.
     */
    private File downloadDir;
    /**
     * Keyed by getMasterKey(path). An entry survives onQuit and a final failure, so a later
     * download() of the same URL reuses it; only onSuccess drops it.
     */
    private Map<String, AdvanceDownloadMetaData> metaDataMap;
    private ExecutorService executor;
    /**
     * Holds the running job per URL key. While an entry is present, a second download() of the
     * same URL only attaches its listener instead of starting another job.
     */
    private Map<String, AdvanceDownloadMaster> masterMap;
    private MasterRetryStrategy retryStrategy;

    public static AdvanceDownloadTool getInstance() {
        if (instance == null) {
            synchronized (AdvanceDownloadTool.class){
                if(instance == null){
                    instance = new AdvanceDownloadTool();
                }
            }
        }
        return instance;
    }

    /**
     * Loading happens in the constructor, so metadata saved by an earlier run is in place before
     * the first download() looks it up.
     */
    private AdvanceDownloadTool() {
        File dir = AppStorage.getInstance().getConfigDir();
        downloadDir = new File(dir,"AdvanceDownload");
        metaDataMap = new ConcurrentHashMap<>();
        executor = Executors.newCachedThreadPool();
        masterMap = new ConcurrentHashMap<>();
        retryStrategy = new MasterRetryStrategy();

        loadMetaData();
    }

    private void loadMetaData(){
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(downloadDir);
            // available() is taken as the whole file size, so the file is read in a single call.
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            // Decoded with the platform default charset, matching the getBytes() used when saving.
            List<AdvanceDownloadMetaData> dataList = JSONObject.parseArray(new String(bytes),AdvanceDownloadMetaData.class);
            // An empty list leaves the map untouched, and a parse failure lands in the catch
            // below. Otherwise the map is replaced wholesale under its lock, which saveMetaData
            // also takes, so a save never sees a half-rebuilt map.
            if(!FP.isEmpty(dataList)){
                synchronized (metaDataMap){
                    metaDataMap.clear();
                    for(AdvanceDownloadMetaData data:dataList){
                        metaDataMap.put(getMasterKey(data.path),data);
                    }
                }
            }
        } catch (Exception e) {
            // missing or unreadable state file: start empty
        } finally {
            FileUtil.close(inputStream);
        }
    }
    private void saveMetaData(){
        synchronized (metaDataMap){
            FileOutputStream outputStream = null;
            try{
                // Each save rewrites the file from every entry currently in the map, so the file
                // mirrors metaDataMap as of this call.
                downloadDir.delete();
                downloadDir.createNewFile();
                List<AdvanceDownloadMetaData> dataList = new ArrayList<>();
                dataList.addAll(metaDataMap.values());
                String data = JSON.toJSONString(dataList);
                byte[] bytes = data.getBytes();
                outputStream = new FileOutputStream(downloadDir);
                outputStream.write(bytes);
                outputStream.flush();
            }catch (Exception e){
                // saving the state is best effort
            }finally {
                try {
                    if(outputStream!=null){
                        outputStream.close();
                    }
                } catch (IOException e) {
                    // ignore close failure
                }
            }
        }
    }

    /**
     * synchronized so two callers for the same URL cannot both miss in masterMap and start two
     * jobs. An empty savePath or url returns without any callback. If a job for the URL exists,
     * its savePath wins: a second call with another path only swaps the listener, and only when
     * the new one is non-null.
     */
    public synchronized void download(String savePath, String url, AdvanceDownloadListener listener ) {
        if (FP.isEmpty(savePath) || FP.isEmpty(url)) return;
        AdvanceDownloadMaster master = masterMap.get(getMasterKey(url));
        if (master != null) {
            if(listener!=null){
                ((MasterCallbackAdapter) master.getCallback()).setListener(listener);
            }
            return;
        }
        // Reuses metadata left by an earlier run or a quit download so the job can resume;
        // otherwise a fresh entry with only path set goes into the map, not yet saved to disk.
        AdvanceDownloadMetaData metaData = getMetaData(url);
        master = new AdvanceDownloadMaster(executor, metaData,savePath, url);
        master.setCallback(new MasterCallbackAdapter(listener));
        // Registered before execute so that callbacks fired by the running job can find and remove
        // this entry.
        masterMap.put(getMasterKey(url),master);
        executor.execute(master);
    }

    private AdvanceDownloadMetaData getMetaData(String url) {
        AdvanceDownloadMetaData metaData = metaDataMap.get(getMasterKey(url));
        if (metaData == null) {
            metaData = new AdvanceDownloadMetaData();
            metaData.path = url;
            metaDataMap.put(getMasterKey(url),metaData);
        }
        return metaData;
    }


    private class MasterCallbackAdapter implements AdvanceDownloadMaster.OnMasterCallback {
        private AdvanceDownloadListener listener;

        public MasterCallbackAdapter(AdvanceDownloadListener listener) {
            this.listener = listener;
        }

        /**
         * Called by download() when the same URL is requested again, so later events go to the
         * newest listener.
         */
        public synchronized void setListener(AdvanceDownloadListener listener) {
            this.listener = listener;
        }

        @Override
        public void getTotalLength(long length) {
            if(listener!=null){
                listener.getTotalLength(length);
            }
        }

        @Override
        public void onStart(AdvanceDownloadMaster master) {
            // Records the job's current metadata and persists it at once, so a restart after this
            // point can resume from it.
            metaDataMap.put(getMasterKey(master.getFilePath()),master.getMetaData());
            saveMetaData();
        }

        @Override
        public void onSuccess(AdvanceDownloadMaster master) {
            // On success both entries are dropped and the file is rewritten, so a later download
            // of the same URL starts from fresh metadata.
            masterMap.remove(getMasterKey(master.getFilePath()));
            metaDataMap.remove(getMasterKey(master.getFilePath()));
            saveMetaData();
            if(listener!=null){
                listener.onSuccess();
            }
        }

        @Override
        public void onQuit(AdvanceDownloadMaster master) {
            // Quit removes only the running job; the metadata stays, so a later download() of the
            // same URL resumes from it.
            masterMap.remove(getMasterKey(master.getFilePath()));
            if(listener!=null){
                listener.onQuit();
            }
        }

        @Override
        public void onProgress(AdvanceDownloadMaster master, long current, long total) {
            if(listener!=null){
                listener.onProgress(current,total);
            }
        }

        @Override
        public void onFailed(AdvanceDownloadMaster master, AdvanceDownloadException e) {
            // When a retry is allowed, shouldRetry has already slept one second on this callback
            // thread. The same master object, with its metadata, is then submitted again.
            if(retryStrategy.shouldRetry(master)){
                executor.execute(master);
            }else{
                // No retries left: the job is unregistered and the listener gets the last
                // exception, while its metadata is kept.
                masterMap.remove(getMasterKey(master.getFilePath()));
                if(listener!=null){
                    listener.onFailed(e);
                }
            }
        }
    }

    /**
     * Keys come from String.hashCode, so different strings with equal hashes share a key; for
     * example, "a" gives "master_97". null gets its own key, whose capital M keeps it apart from
     * every hash key.
     */
    private String getMasterKey(String path){
        if(path==null){
            return "Master_null";
        }
        return "master_"+path.hashCode();
    }

    public interface AdvanceDownloadListener{
        void getTotalLength(long length);
        void onSuccess();
        void onQuit();
        void onProgress(long current, long total);
        void onFailed(AdvanceDownloadException e);
    }

    /**
     * path is the URL set in getMetaData; parts and length are not set in this file and are
     * persisted as whatever the job leaves in them.
     */
    public class AdvanceDownloadMetaData implements Serializable{
        public String path;
        public int parts;
        public long length;
    }
}
