package com.valvofen.dialogs;

/**
 * Device size types.
 * 
 */
public class DeviceSizeType {

	/** Device sizes. */
	public static final int SMALL = 0;
	/**
	 * These values must match the integer resource device_size_type that the dialogs read.
	 */
	public static final int LARGE = 1;
	public static final int TABLET = 2;

}
