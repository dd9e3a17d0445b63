/*
 * Implementations receive every statistics event through one variable-argument call.
 */
package com.garbeto.media.facade.platform;

/**
 * Receives the module's statistics events: an action name followed by key, value pairs.
 */
public interface IReportor {
    void sendAction(String action, Object... args);
}
