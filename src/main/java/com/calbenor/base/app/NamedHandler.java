/*
 * Handler that keeps a name and binds to the looper of the thread that creates it.
 */
package com.calbenor.base.app;

import android.os.Handler;

public class NamedHandler extends Handler
{
	private String name;

	public NamedHandler(String name)
	{
		super();

		this.name = name;
	}
}
