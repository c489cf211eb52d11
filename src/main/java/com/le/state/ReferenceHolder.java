/*
 * Holds a static weak reference; poll reads it when one is set and discards the result.
 */
package com.le.state;

import java.lang.ref.WeakReference;

public final class ReferenceHolder
{
	private static WeakReference< Object > reference = null;
	
	public static void poll()
	{
		if ( reference == null )
			return;
		
		reference.get();
	}
}
