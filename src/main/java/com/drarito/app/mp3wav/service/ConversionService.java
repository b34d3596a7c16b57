/*
 * Drains the shared ConversionsList queue one entry at a time and shows each entry's state in a
 * notification keyed by its ID. onCreate calls convertFiles, which hands the head entry to a
 * Converter task. That task polls ffmpeg's log for progress on a separate thread, runs the
 * conversion synchronously, joins the poller, removes the head and calls convertFiles again. With
 * the queue empty, convertFiles deletes the log files and stops the service. Callers append an
 * entry and then call setUpNotifications.
 */
package com.drarito.app.mp3wav.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.drarito.app.mp3wav.HomeActivity;
import com.drarito.app.mp3wav.R;
import com.drarito.app.mp3wav.cache.ConversionsList;
import com.drarito.app.mp3wav.model.Conversion;
import com.drarito.app.mp3wav.utility.FileManager;
import com.drarito.app.mp3wav.utility.Utility;
import com.netcompss.ffmpeg4android.ProgressCalculator;
import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.io.IOException;

public class ConversionService extends Service {
	
	/**
	 * Created with the service on the main thread, so Runnables posted from the polling thread
	 * update the notification there.
	 */
	Handler uiHandler = new Handler(); 
	Thread progressThread  = null;

	public ConversionService() {}

	@Override
	public void onCreate() {

		super.onCreate();
		// The queue chain starts only here; onStartCommand never calls convertFiles, so further
		// start requests while the service lives add no second chain.
		convertFiles();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY is used for services that are explicitly started and stopped as needed
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		// Override this method to avoid binding only if you don't provide this service as IPC
		return null;
	}

	@Override
	public void onRebind(Intent intent) {

		super.onRebind(intent);
	}

	/**
	 * Returning true asks the system to call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent){

		// Override this method to avoid binding only if you don't provide this service as IPC
		return true;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Only unfinished entries remain here, since each Converter removes its own entry;
		// finished entries keep their final notification.
		int size = ConversionsList.instance().conversion.size();
		for(int x=0; x < size; x++){
			int notification_id = ConversionsList.instance().conversion.get(x).ID;
			cancelNotifications(this, notification_id);
		}
		Utility.clearUpLogFiles();
	}
	
	public static int getSize(){
		return ConversionsList.instance().conversion.size();
	}

	public static void cancelNotifications(Context context, int notification_id)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notification_id);
	}

	/**
	 * Expects the new entry already appended: it reads the last element, so on an empty queue
	 * get(-1) throws. The Converter later posts under the same ID, replacing this notice.
	 */
	public static void setUpNotifications(Context context)
	{	
		Conversion conversion = ConversionsList.instance().conversion.get(getSize() - 1);
		NotificationManager mNotifyManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

		mBuilder.setContentTitle(conversion.CONVERTED_FILE_NAME)
		.setContentText("In Queue. Waiting ...")
		.setSmallIcon(R.drawable.ic_launcher);
		mNotifyManager.notify(conversion.ID, mBuilder.build());
	}

	public void convertFiles(){

		// Also reached after each Converter removes its entry, so with nothing left the chain ends
		// here.
		if(getSize() > 0){
			convert(ConversionsList.instance().conversion.get(0));
		}else{
			//Clean up log files
			Utility.clearUpLogFiles();
			stopSelf();
		}

	}

	public void convert(final Conversion conversion){
		new Converter(conversion).execute();
	}
	
	/**
	 * Joins without timeout; the poller ends only after reading 100 percent or hitting an
	 * exception, and an interrupt during the wait is ignored.
	 */
	private void closeThread(Thread t){
		if (t != null && t.isAlive()) {
			  try {
			    t.join();
			  } catch (InterruptedException e) {
			  }
			}	
	}

	/**
	 * One task per queue entry; all work, including notifications and the next convertFiles call,
	 * happens in doInBackground, and its String params are unused.
	 */
	public class Converter extends AsyncTask<String, Integer, String>{

		//Accessing the library available in the loader
		LoadJNI loader = null;
		Conversion conversion = null;

		public Converter(Conversion conversion){
			this.conversion = conversion;
		}

		protected void onPreExecute() {}

		@Override
		protected String doInBackground(String... paths) {
			// The same log that ProgressCalculator reads and clearUpLogFiles deletes.
			String vk_log_path_fixed = FileManager.getHOME() + "vk.log";
			//Create Log file if it doesn't exist 
			File log = new File(vk_log_path_fixed);
			if(!log.exists()) {
				FileManager.createDefaultFolder();
				try {
					log.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Intent contentIntent = new Intent(ConversionService.this, HomeActivity.class);
			contentIntent.putExtra("CONVERTER", "CONVERTER");
			contentIntent.putExtra("ID", conversion.ID);
			contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The request code is the entry ID, so each entry gets its own PendingIntent, which
			// carries the ID extra to HomeActivity.
			PendingIntent pendingContentIntent = PendingIntent.getActivity(ConversionService.this, conversion.ID, contentIntent, PendingIntent.FLAG_ONE_SHOT);

			final NotificationManager mNotifyManager = (NotificationManager)ConversionService.this.getSystemService(Context.NOTIFICATION_SERVICE);
			final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ConversionService.this);
			mBuilder.setContentTitle(conversion.CONVERTED_FILE_NAME)
			.setContentText("Conversion in progress")
			.setSmallIcon(R.drawable.ic_launcher)
			.setAutoCancel(false)
			.setContentIntent(pendingContentIntent);
			mNotifyManager.notify(this.conversion.ID, mBuilder.build());

			//Calculates conversion progress from the log file
			final ProgressCalculator progressCalculator = new ProgressCalculator(vk_log_path_fixed);
			progressThread = new Thread(new Runnable() {
				@Override
				public void run() {
					boolean update_progress = true;
					while(update_progress){
						int progress = 0;
						try{
							progress = progressCalculator.calcProgress();
							// Zero posts nothing; 100 or more resets the calculator and ends the
							// loop; a value such as 37 shows a bar at 37 of 100 and the text with
							// (37%).
							if (progress == 0 || progress >= 100) {
								if(progress >= 100){	
									progressCalculator.initCalcParamsForNextInter();
									update_progress = false;
								}   	
							}else {
								final int p = progress;
								uiHandler.post(new Runnable() {
									public void run() {
										mBuilder.setProgress(100, p, false);
										mBuilder.setContentText("Conversion in progress "+" ("+p+"%)");
										mNotifyManager.notify(conversion.ID, mBuilder.build());
									}
								});
							}
							try{
								// Polls every four seconds, so the bar can lag real progress by
								// that long.
								Thread.sleep(4000);
							}catch (InterruptedException e) {
								e.printStackTrace();
							}	
						}catch (Exception e) {
							// Any exception ends polling.
							Log.e("threadmessage",String.valueOf(e.getMessage()));
							break;
						}
					}		
				}
			});

			// The progressThread field is overwritten for every conversion, so closeThread only ever
			// sees the most recent progress thread.
			progressThread.setPriority(Thread.MAX_PRIORITY);
			progressThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread th, Throwable ex) {
					ex.printStackTrace();        // will print the error(s) if any
				}
			});
			
			//Start thread to update progress
        	progressThread.start();
			
    		loader  = new LoadJNI();
			// Blocks this task thread until ffmpeg returns; done is true only if the run and the
			// media database update threw nothing.
			boolean done = Utility.convertM4aToMp3(ConversionService.this, loader, conversion.SELECTED_FILE_PATH, conversion.CONVERTED_FILE_NAME);
			
			//Close the Progress update thread and free the resources
			closeThread(progressThread);
			// The entry is removed before convertFiles, so the next call picks up the
			// following entry or stops the service, whether this one succeeded or failed.
			ConversionsList.instance().conversion.remove(0);
			convertFiles();
			// convertFiles has already started the next entry, so this entry's final status is
			// posted after that start.
			if(done){
				// Tapping the finished notice opens HomeActivity and dismisses it.
				mBuilder.setContentIntent(pendingContentIntent);
				mBuilder.setAutoCancel(true);
				mBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;		
				mBuilder.setContentText("Conversion complete!").setProgress(0, 0, false);
				mNotifyManager.notify(this.conversion.ID, mBuilder.build());
				progressCalculator.initCalcParamsForNextInter();
			}else{
				// On failure auto-cancel stays off, so the notice stays until cancelled.
				mBuilder.setContentText("Conversion Failed!").setProgress(0, 0, false);
				mNotifyManager.notify(this.conversion.ID, mBuilder.build());
			}
			
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
}
