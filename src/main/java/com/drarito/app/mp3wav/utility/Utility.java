package com.drarito.app.mp3wav.utility;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import com.drarito.app.mp3wav.model.Conversion;
import com.drarito.app.mp3wav.model.Media;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utility {

	public static String audio_bitrate = "audio_bitrate";
	public static String audio_sampling_rate = "audio_sampling_rate";
	public static String audio_number_channel = "audio_number_channel";
	
	/**
	 * The preference indexes in convertM4aToMp3 point into these arrays. Changing their order or
	 * length changes which value a stored index selects.
	 */
	static String[] audio_bitrates = {"320k","256k","192k","160k","128k","96k","64k","32k","16k","12k","8k","6k"};
	static String[] audio_sampling_rates = {"192000","96000","48000","44100","32000","24000","22050","16000","11025","8000"};
	static String[] audio_number_channels = {"1","2"};	

	//Retrieves the current TimeStamp in Millisecond Format
	public static long getTimeStampLong(){
		return Calendar.getInstance().getTime().getTime();
	}
	
	//Retrieves the current Date and Time as String
	@SuppressLint("SimpleDateFormat")
	public static String getTimeStamp(){
		Calendar c = Calendar.getInstance();   
		// Uses a 12-hour clock with an AM/PM marker, for example "3-07-2024___02-05-09_PM".
		SimpleDateFormat df = new SimpleDateFormat("M-dd-yyyy___hh-mm-ss_a");
		return df.format(c.getTime());
	}

	//Retrieves the current Date as String
	@SuppressLint("SimpleDateFormat")
	public static String getDate(){
		Calendar c = Calendar.getInstance();   
		SimpleDateFormat df = new SimpleDateFormat("M-dd-yyyy");
		return df.format(c.getTime());
	}

	//Retrieves the current time as String
	@SuppressLint("SimpleDateFormat")
	public static String getTime(){
		Calendar c = Calendar.getInstance();   
		SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
		return df.format(c.getTime());
	}

	//Delete log files created during audio conversion
	public static void clearUpLogFiles(){
		String vk_license_path_fixed  = FileManager.getHOME() + "ffmpeglicense.lic";
		String vk_log_path_fixed = FileManager.getHOME() + "vk.log";
		//Delete created files if they exists
		FileManager.deleteFile(vk_license_path_fixed);
		FileManager.deleteFile(vk_log_path_fixed);
	}
	
	//Retreives the size of the file specified
	public static String getFileSize(String file_path){
		DecimalFormat formatter = new DecimalFormat();
		formatter.setMaximumFractionDigits(2);
		File f = new File(file_path);
		// Integer division happens before the double conversion, so a file under 1024 bytes
		// reports "0KB". For example, 1536000 bytes gives 1500 KB, shown as "1.46MB".
		double Filesize = f.length()/1024;
		if(Filesize >= 1024){
			return formatter.format(Filesize/1024.0)+"MB";
		}else{
			return formatter.format(Filesize)+"KB";
		}
	}
	
	//Filters Audio Files - Only includes files that still exist in the default folder
	public static ArrayList<Media> filterMedias(ArrayList<Media> medias){
		ArrayList<Media> new_medias = new ArrayList<Media>();
		for(int k = 0; k < medias.size(); k++){
			Media m = medias.get(k);
			String MEDIA_FILE_PATH = FileManager.getHOME() + m.MEDIA_FILE_PATH;
			File f = new File(MEDIA_FILE_PATH);
			if(f.exists()){
				new_medias.add(medias.get(k));
			}
		}
		return new_medias;
	}

	//Reverse converted audio list so that the latest is visible 
	public static ArrayList<Conversion> reverseConversions(ArrayList<Conversion> conversion_list){
		ArrayList<Conversion> new_conversion_list = new ArrayList<Conversion>();
		// Reads from the end toward the start. An empty input returns an empty list.
		int count = conversion_list.size() - 1;
		for(int x = 0; x < conversion_list.size(); x++){
			new_conversion_list.add(conversion_list.get(count));
			count--;
		}
		return new_conversion_list;
	}

	//Reverse converted audio list so that the latest is visible 
	public static ArrayList<Media> reverseMedia(ArrayList<Media> file_names){
		ArrayList<Media> new_m = new ArrayList<Media>();
		int count = file_names.size() - 1;
		for(int x = 0; x < file_names.size(); x++){
			Media m = file_names.get(count);
			new_m.add(m);
			count--;
		}
		//Filters Audio Files that does not exist
		return Utility.filterMedias(new_m);
	}

	//Retrieves the disk space available in megabyte
	public static long getExternalAvailableSpace(){
		// Returns -1 / SIZE_MB, which is 0, when StatFs fails. Callers cannot tell that apart from
		// a full disk.
		final long SIZE_MB = 1024*1024;
		long externalAvailableSpace = -1L;
		try{
			String path = Environment.getExternalStorageDirectory().getPath();
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Both operands are long, so the product does not overflow on large volumes.
			externalAvailableSpace = availableBlocks * blockSize;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return externalAvailableSpace/SIZE_MB;
	}


	//Checks if a service is currently running  
	public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	//Writes out the users preference, This method uses the SharedPreferences object
	public static void savePrefrence(Context context, String preference, int value){
		// The file name is the package name, and the same file is read by getPrefrence.
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(preference, value);
		editor.apply();
}
	
	//Retrieves the user's previous preference
	public static int getPrefrence(Context context, String preference, int default_value){
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
		return sp.getInt(preference, default_value);
	}
	
	//Converts the selected audio file to MP3 in the default folder
	public static boolean convertM4aToMp3(Context context, LoadJNI vk, String selected_audio_path, String file_name){
		boolean done = false;
		try {
			String audio_source = Uri.encode(selected_audio_path);
			String output = Uri.encode(FileManager.getHOME() + file_name);
			// The defaults are index 4 ("128k"), index 2 ("48000") and index 0 ("1" channel). An
			// out-of-range stored index throws, and the outer catch turns that into false.
			int audio_bitrate_index = getPrefrence(context, audio_bitrate, 4);
			int audio_sampling_rate_index = getPrefrence(context, audio_sampling_rate, 2);
			int audio_number_channel_index = getPrefrence(context, audio_number_channel, 0);
			// These locals shadow the static preference-key fields of the same names.
			String audio_bitrate = audio_bitrates[audio_bitrate_index];
			String audio_sampling_rate = audio_sampling_rates[audio_sampling_rate_index];
			String audio_number_channel = audio_number_channels[audio_number_channel_index];			
			// -y overwrites any existing output. The paths are Uri-encoded, so spaces become %20
			// and do not split the command.
			String command ="ffmpeg -y -i "+audio_source +" -acodec libmp3lame -ac " +audio_number_channel +
					" -ab "+audio_bitrate+" -ar "+audio_sampling_rate+" "+output;
			try {
				vk.run(GeneralUtils.utilConvertToComplex(command), FileManager.getHOME(), context);
				//Update the media database for the converted songs to show up in music player
				updateMediaDB(context, FileManager.getHOME() + file_name);
				done = true;
			} catch (Throwable e) {
				Log.e("ffmpeg", "vk run exeption.", e);
				done = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return done;
	}
	
	//Registers the file in the MediaStore and asks the media scanner to pick it up
	public static Uri updateMediaDB(Context context, String fileName){
		Uri mAudioRecordUri = null;
		ContentValues cv = new ContentValues();
		File file = new File(fileName);
		long current = System.currentTimeMillis();
		long modDate = file.lastModified();
		Date date=new Date(current);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		String title = sdf.format(date);
			cv.put(MediaStore.Audio.Media.IS_MUSIC, "1");
			cv.put(MediaStore.Audio.Media.TITLE, title);
			cv.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
			// MediaStore date columns hold seconds, so the milliseconds are divided by 1000.
			cv.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
			cv.put(MediaStore.Audio.Media.DATE_MODIFIED, (int) (modDate / 1000));
			cv.put(MediaStore.Audio.Media.DURATION, 1L);
			cv.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
			ContentResolver contentResolver = context.getContentResolver();
			Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			Uri newUri = contentResolver.insert(base, cv); 

			// A failed insert returns null, and then no scan broadcast is sent.
			if (newUri == null) {  
				mAudioRecordUri = null;
			}else{
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));	
				mAudioRecordUri  = newUri;
			}
			return mAudioRecordUri;	
	}
	
}
