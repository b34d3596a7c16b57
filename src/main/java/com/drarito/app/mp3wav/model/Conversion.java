/*
 * Holds one queued conversion as public mutable fields; ConversionService uses ID as its
 * notification id.
 */
package com.drarito.app.mp3wav.model;

public class Conversion {
	
	public int ID = 0;
	public boolean IS_CONVERTED = false;
	public String SELECTED_FILE_PATH = null;
	public String SELECTED_FILE_NAME = null;
	public String CONVERTED_FILE_NAME = null;

}
