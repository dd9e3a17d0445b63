/*
 * Glide-backed implementation of the engine factory. Every call builds a new engine, so each
 * engine has its own pending list and its own Glide request manager.
 */
package com.calbenor.base.download.glide;

import com.calbenor.base.app.ForegroundDetector;
import com.calbenor.base.download.engine.DownloadEngine;
import com.calbenor.base.download.engine.DownloadEngineFactory;

public class EngineFactory implements DownloadEngineFactory {
    @Override
    public DownloadEngine createForegroundEngine(ForegroundDetector detector) {
        return new ForegroundEngine(detector);
    }

    @Override
    public DownloadEngine createBackgroundEngine(ForegroundDetector detector) {
        return new BackgroundEngine(detector);
    }

    @Override
    public DownloadEngine createKeepAliveEngine(ForegroundDetector detector) {
        return new KeepAliveEngine(detector);
    }
}
