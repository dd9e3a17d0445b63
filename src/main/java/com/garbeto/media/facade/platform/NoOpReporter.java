/*
 * Reporter whose sendAction ignores every action and argument.
 */
package com.garbeto.media.facade.platform;

public class NoOpReporter implements IReportor {

    @Override
    public void sendAction(String action, Object... args) {

    }
}
