/*
 * Checked exception with no state of its own, raised bare or wrapping an underlying cause.
 */
package com.cylazo.mobireader;

public class CameraHardwareException extends Exception
{
	private static final long serialVersionUID = -4453804913829319918L;
	
	public CameraHardwareException()
	{
		super();
	}
	
	public CameraHardwareException(Throwable throwable)
	{
		super(throwable);
	}
}
