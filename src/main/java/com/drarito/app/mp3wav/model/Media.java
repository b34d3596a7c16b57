/*
 * Public mutable record of one audio file: id, path under the music folder, name, extension,
 * bitrate and frequency.
 */
package com.drarito.app.mp3wav.model;

public class Media {
	public int MEDIA_ID = 0;
	public String MEDIA_FILE_PATH = null;
	public String MEDIA_NAME = null;
	public String MEDIA_EXTENSION = null;
	public String MEDIA_BITRATE = null;
	public String MEDIA_FREQUENCY = null;

}
