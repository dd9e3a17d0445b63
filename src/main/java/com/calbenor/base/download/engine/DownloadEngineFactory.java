/*
 * Builds the three engine variants, each given a foreground detector that it consults to decide
 * when tasks may run.
 */
package com.calbenor.base.download.engine;

import com.calbenor.base.app.ForegroundDetector;

public interface DownloadEngineFactory {

    DownloadEngine createForegroundEngine(ForegroundDetector detector);

    DownloadEngine createBackgroundEngine(ForegroundDetector detector);

    DownloadEngine createKeepAliveEngine(ForegroundDetector detector);

}
