package com.drarito.app.mp3wav.utility;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class FileManager {

	/**
	 * Public Music directory with a trailing slash, so file names can be appended directly. It is
	 * computed once, when the class loads.
	 */
	public static final String HOME = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/";

	//Retreives the default folder for saving converted songs
	public static String getHOME(){
		createDefaultFolder();
		return HOME;
	}

	//Creates the default folder for saving converted songs if it does not exist
	public static void createDefaultFolder(){
		File f = new File(HOME);
		//Create Dir
		if(!f.exists()){
			f.mkdirs();	
		}
	}
	
	//Checks if file exist in the path specified
	public static boolean doesFileExist(String file_path){
		// Creates HOME as a side effect even when file_path lies outside it.
		createDefaultFolder();
		File f = new File(file_path);
		if(f.exists()){
			return true;
		}else{
			return false;
		}
	}
	
	//Checks if SDCard is available 
	public static boolean isSDCardAvailable(){
		boolean mExternalStorageAvailable = false;
		String state = android.os.Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = true;
		} else {
			mExternalStorageAvailable = false;
		}
		return mExternalStorageAvailable;
	}	
	
	//Deletes the file with the path specified
	public static boolean deleteFile(String name) {
		boolean deleted = false;
		createDefaultFolder();
		File f = new File(name);
		if(f.exists()){
			// The result of delete() is ignored. true means only that the file existed.
			f.delete();
			deleted = true;
		}

		return deleted;
	}
	
	//Deletes the file that exists on the specified path on JVM exit
	public static boolean deleteFileOnExit(String name) {
		boolean deleted = false;
		createDefaultFolder();
		File f = new File(name);
		if(f.exists()){
			 f.deleteOnExit();
			 deleted = true;
		}
		return deleted;
	}
	
	
	/** Returns the SDCard Path **/
	public static String getExternalSdCardPath() {
		String path = null;
		List<String> sdCardPossiblePath = Arrays.asList(
		        "external_sd",
		        "ext_sd",
		        "external",
		        "extSdCard"
		);

		// All candidates are checked, so the last writable directory in list order wins.
		for(String sdPath : sdCardPossiblePath) {
		        File file = new File("/mnt/", sdPath);

		        if(file.isDirectory() && file.canWrite()){
		                path = file.getAbsolutePath();
		        }
		}


		File sdCardFile = null;


		if(path!=null){
		        sdCardFile = new File(path);
		}else{
		        // Falls back to the primary external storage when no candidate under /mnt is
		        // writable.
		        sdCardFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		}

		return sdCardFile.getAbsolutePath();


	}
	
}
