/*
 * Holds a listener interface that receives progress reports as a double value.
 */
package com.uc.falcon.player;

public interface ProgressCallbacks {

    public interface OnProgressListener {
        public void onProgress(double progress);
    }
}
