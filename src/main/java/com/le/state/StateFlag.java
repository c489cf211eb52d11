/*
 * Static process-wide on/off flag that stays false until setEnabled changes it.
 */
package com.le.state;

public final class StateFlag
{
	private static boolean enabled = false;
	
	public static void setEnabled( boolean flag )
	{
		enabled = flag;
	}
	
	public static boolean isEnabled()
	{
		return enabled;
	}
}
