/*
 * Declares a single start operation for objects that can be started.
 */
package com.uc.falcon.player;

public interface Startable {

	public void start();
}
