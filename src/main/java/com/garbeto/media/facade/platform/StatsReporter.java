/*
 * Singleton created at class load. getTracker returns the current IReportor from a volatile field,
 * so readers on any thread see the latest value.
 */
package com.garbeto.media.facade.platform;

/**
 * Where the module sends its statistics. The host may install a tracker; until then events go to
 * NoOpReporter.
 */
public class StatsReporter {
    private static final StatsReporter INSTANCE = new StatsReporter();

    private volatile IReportor tracker = new NoOpReporter();

    public static StatsReporter getInstance() {
        return INSTANCE;
    }

    public IReportor getTracker() {
        return tracker;
    }
}
