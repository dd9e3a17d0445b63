package com.calbenor.android.base.basefragment.page;

/**
 * Listener base class with empty hooks, so subclasses override only the events they need.
 * BasePageController calls them for load start, failure and finish, for refresh state and for item
 * insert, change or remove. PageRequest describes one load as it passes from controller to loader
 * and back.
 */
public class DataObserver {
    public enum Operate {
        ADD,
        REFRESH
    }

    public enum DataSource {
        NETWORK,
        HISTORY,
        PRESET_ASSET,
        PRESET_FILE
    }


    public static class PageRequest {
        public DataSource source;
        public Operate operate;
        public int offset = 0;
        public int loadedCount = 0;
        public boolean userAction = false;
        public Throwable error;
        public long timestamp = 0;
        public int page = 0;

        public static PageRequest create(DataSource source, Operate operate, boolean userAction) {
            PageRequest request = new PageRequest();
            request.source = source;
            request.operate = operate;
            request.userAction = userAction;
            // Stamps wall-clock time; loaders copy it onto each Model built from the response.
            request.timestamp = System.currentTimeMillis();
            return request;
        }

        public PageRequest withPage(int page) {
            // Returns this so it can be chained after create; page stays 0 unless set.
            this.page = page;
            return this;
        }
    }

    protected void onRefreshingChanged(boolean isRefreshing) {
    }

    protected void onLoadStarted(PageRequest pageRequest) {
    }

    protected void onLoadFailed(PageRequest pageRequest) {
    }

    protected void onLoadFinished(PageRequest pageRequest) {
    }

    protected void onItemInserted(int position) {

    }

    protected void onItemChanged(int position) {

    }

    protected void onItemRemoved(int position) {

    }
}
