/*
 * Shows the converted audio files as cards in a RecyclerView, each with play, share and delete
 * buttons, plus one blank trailing card. When a card's media is at the head of the conversion
 * queue, its buttons are hidden and a background thread reads progress from the converter log,
 * posting percent, size and length updates to the main thread until the conversion reaches 100.
 * The holder's control_holder tag records which media each holder shows, so late updates are
 * dropped after the holder is recycled. Deleting goes through a confirmation dialog that removes
 * the file, then the database row, then asks the fragment to reload. Durations come from
 * MediaPlayer and are formatted as mm:ss, or HH:mm:ss from one hour up.
 */
package com.drarito.app.mp3wav.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarito.app.mp3wav.AudioPlayerActivity;
import com.drarito.app.mp3wav.R;
import com.drarito.app.mp3wav.cache.ConversionsList;
import com.drarito.app.mp3wav.cache.HomeActivityContext;
import com.drarito.app.mp3wav.db.MediaDB;
import com.drarito.app.mp3wav.fragment.ConversionsFragment;
import com.drarito.app.mp3wav.model.Conversion;
import com.drarito.app.mp3wav.model.Media;
import com.drarito.app.mp3wav.utility.FileManager;
import com.drarito.app.mp3wav.utility.Utility;
import com.netcompss.ffmpeg4android.ProgressCalculator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ConversionsAdapter extends RecyclerView.Adapter<ConversionsAdapter.ViewHolder> {

	/**
	 * Loaded once from assets in the constructor and applied to the name, size and length views on
	 * every bind.
	 */
	Typeface tf = null;
	List<Media> medias;
	ConversionsFragment fragment = null;
	MediaDB db = null;
	/**
	 * Bound to the Looper of the thread that creates the adapter; the polling thread posts view
	 * changes here, so the adapter must be built on the main thread.
	 */
	Handler uiHandler = new Handler();
	/**
	 * Set only when attached; the delete flow uses it for scrolling and for anchoring snackbars,
	 * so deletion needs the adapter attached first.
	 */
	RecyclerView rv;
	// The one thread polling the converter log; starting another ends the one before.
	static volatile Thread progressThread = null;
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		rv = recyclerView;
	}
	
	public ConversionsAdapter(ConversionsFragment fragment,List<Media> medias) {
		// HomeActivityContext must already hold the activity, since it supplies the assets, the
		// database context and later every started intent.
		tf = Typeface.createFromAsset(HomeActivityContext.instance().activity.getAssets(), "fonts/font.ttf");
		this.medias = medias;
		this.fragment = fragment;
		this.db = new MediaDB(HomeActivityContext.instance().activity);
	}
	
	public static class ViewHolder extends RecyclerView.ViewHolder {

		CardView cv;
		ImageView file_screenshot = null;
		TextView file_name = null;
		TextView file_size = null;
		TextView file_length = null;
		SeekBar conversion_indicator;
		TextView conversion_status = null;
		FloatingActionButton play = null;
		FloatingActionButton delete = null;
		FloatingActionButton share = null;
		RelativeLayout control_holder = null;
		ViewHolder(View itemView) {
			super(itemView);
			cv = (CardView)itemView.findViewById(R.id.cv);
			file_screenshot = (ImageView)itemView.findViewById(R.id.file_screenshot);
			file_name = (TextView)itemView.findViewById(R.id.file_name);
			file_size = (TextView)itemView.findViewById(R.id.file_size);
			file_length = (TextView)itemView.findViewById(R.id.file_length);
			conversion_status  = (TextView)itemView.findViewById(R.id.conversion_status);
			play  = (FloatingActionButton)itemView.findViewById(R.id.play);
			delete  = (FloatingActionButton)itemView.findViewById(R.id.delete);
			share  = (FloatingActionButton)itemView.findViewById(R.id.share);
			conversion_indicator  = (SeekBar)itemView.findViewById(R.id.conversion_indicator);
			control_holder  = (RelativeLayout)itemView.findViewById(R.id.control_holder);
			
		}
	}

	@Override
	public ConversionsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_media_list_with_notification, viewGroup, false);
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, final int position) {

		viewHolder.file_name.setTypeface(tf);
		viewHolder.file_size.setTypeface(tf);
		viewHolder.file_length.setTypeface(tf);

		viewHolder.conversion_indicator.setMax(100);
		viewHolder.conversion_indicator.setOnTouchListener(null);

		// getItemCount reports one slot more than medias, so the last position has no media and
		// falls to the else branch, which hides the card but keeps its space.
		if(position < medias.size()) {
			final Media m = medias.get(position);
			viewHolder.cv.setVisibility(View.VISIBLE);
			// Tells the polling thread which media this holder shows now.
			viewHolder.control_holder.setTag(m);
			// The stored path is relative to the home folder; it is shown as the name and prefixed
			// with the home folder for file access.
			final String MEDIA_FILE_PATH = FileManager.getHOME()+m.MEDIA_FILE_PATH;
			final String MEDIA_NAME = m.MEDIA_FILE_PATH;
			final int MEDIA_ID = m.MEDIA_ID;

			viewHolder.file_name.setText(MEDIA_NAME);
			viewHolder.file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
			viewHolder.file_length.setText(getAudioLength(MEDIA_FILE_PATH));

			viewHolder.play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The button disappears for 50 ms and reappears before the player activity is
					// started with the full path and the name.
					v.setVisibility(View.INVISIBLE);
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						public void run() {	
							v.setVisibility(View.VISIBLE);

									Intent i = new Intent(HomeActivityContext.instance().activity,AudioPlayerActivity.class);
									i.putExtra("url",MEDIA_FILE_PATH);
									i.putExtra("title",MEDIA_NAME);
									HomeActivityContext.instance().activity.startActivity(i);
								
						}
					}, 50);
				}
			});

			viewHolder.share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					v.setVisibility(View.INVISIBLE);
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						public void run() {	
							v.setVisibility(View.VISIBLE);

									Intent share = new Intent(Intent.ACTION_SEND);
									share.putExtra(Intent.EXTRA_SUBJECT, "My Recording");
									// A file URI to the converted audio is passed as the shared
									// stream.
									Uri audioUri = Uri.fromFile(new File(MEDIA_FILE_PATH));
									share.putExtra(Intent.EXTRA_STREAM, audioUri);
									share.setType("audio/*");
									HomeActivityContext.instance().activity.startActivity(Intent.createChooser(share, "Share with"));
					
						}
					}, 50);
				}
			});

			viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					v.setVisibility(View.INVISIBLE);
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						public void run() {	
							v.setVisibility(View.VISIBLE);

							// position is the adapter position at bind time and is only used to
							// scroll after deletion.
							openDeleteDialog(m,position);

						}
					}, 50);
				}
			});

			// Only the first queued conversion counts as running, matched to this media by ID;
			// every other media shows its buttons.
			boolean isConverting = false;
			if(ConversionsList.instance().conversion.size() > 0) {
				Conversion conversion = ConversionsList.instance().conversion.get(0);
				if(MEDIA_ID == conversion.ID)
					isConverting = true;
			}

			// Holders are recycled, so all three views are reset before one of the two states
			// below is applied.
			viewHolder.control_holder.setVisibility(View.GONE);
			viewHolder.conversion_status.setVisibility(View.GONE);
			viewHolder.conversion_indicator.setVisibility(View.GONE);
			
			if(isConverting) {
				viewHolder.control_holder.setVisibility(View.GONE);
				viewHolder.conversion_status.setVisibility(View.VISIBLE);
				viewHolder.conversion_indicator.setVisibility(View.INVISIBLE);
				updateConversionProgress(viewHolder.conversion_indicator,viewHolder.conversion_status,viewHolder.file_size,viewHolder.file_length,m,viewHolder.control_holder);
			}else {
				viewHolder.control_holder.setVisibility(View.VISIBLE);
				viewHolder.conversion_status.setVisibility(View.GONE);
				viewHolder.conversion_indicator.setVisibility(View.GONE);
			}

			// isShown is true only if control_holder and every ancestor are visible, so the status
			// and indicator stay hidden while the buttons can be seen.
			if(viewHolder.control_holder.isShown()) {
				viewHolder.conversion_status.setVisibility(View.GONE);
				viewHolder.conversion_indicator.setVisibility(View.GONE);
			}

		}else {
			viewHolder.control_holder.setTag(null);
			viewHolder.cv.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Polls the converter log every 500 ms on a background thread and posts view changes through
	 * uiHandler to the main thread. Only the newest such thread keeps polling, and it leaves the
	 * views alone once their holder shows another media.
	 */
	public void updateConversionProgress(final SeekBar conversion_indicator,final TextView conversion_status,final TextView file_size,final TextView file_length,final Media m,final RelativeLayout control_holder) {
		// ProgressCalculator reads this log file in the home folder to work out a percentage.
		final String LOG_PATH = FileManager.getHOME()+"vk.log";
		final String MEDIA_FILE_PATH = FileManager.getHOME()+m.MEDIA_FILE_PATH;
		conversion_status.setText(HomeActivityContext.instance().activity.getResources().getText(R.string.loading)+" ...");
		// Replacing the static field makes the previous thread's loop test fail on its next pass,
		// so it stops within one poll.
		progressThread = new Thread() {
			ProgressCalculator pc = new ProgressCalculator(LOG_PATH);
			@Override
			public void run() {
				boolean update_progress = true;
				// The loop ends when progress reaches 100, when a newer thread takes over, or when
				// an exception is caught.
				while (update_progress && progressThread == this) {
					try {
						final int n = pc.calcProgress();
						// A result of 0 posts nothing and polling goes on; for example 42 sets the
						// indicator to 42 and the status to the conversion text plus " (42%)".
						if (n!=0 && n < 100) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									// An identity check: if the holder now shows other media, or
									// the blank slot with a null tag, these views belong to
									// someone else and are left alone.
									if (control_holder.getTag() != m)
										return;
									boolean isConverting = false;
									if(ConversionsList.instance().conversion.size() > 0) {
										Conversion conversion = ConversionsList.instance().conversion.get(0);
										if(m.MEDIA_ID == conversion.ID)
											isConverting = true;
									}
									
									// The queue head is checked again on the main thread; if this
									// media is no longer first, the buttons come back instead of
									// the progress.
									if(isConverting) {
									conversion_indicator.setProgress(n);
									conversion_status.setText(HomeActivityContext.instance().activity.getResources().getText(R.string.conversion_status)+ " ("+n+"%)");
									file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
									file_length.setText(getAudioLength(MEDIA_FILE_PATH));
									conversion_status.setVisibility(View.VISIBLE);
									conversion_indicator.setVisibility(View.VISIBLE);
									}else {
										file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
										file_length.setText(getAudioLength(MEDIA_FILE_PATH));
										control_holder.setVisibility(View.VISIBLE);
										conversion_status.setVisibility(View.GONE);
										conversion_indicator.setVisibility(View.GONE);
									}
								}
							});
						} else if (n >= 100) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									if (control_holder.getTag() != m)
										return;
									file_size.setText(Utility.getFileSize(MEDIA_FILE_PATH));
									file_length.setText(getAudioLength(MEDIA_FILE_PATH));
									control_holder.setVisibility(View.VISIBLE);
									conversion_status.setVisibility(View.GONE);
									conversion_indicator.setVisibility(View.GONE);
								}
							});
							// Resets the calculator's state on this background thread so the next
							// conversion's progress is counted afresh.
							pc.initCalcParamsForNextInter();

							update_progress = false;

						}
						this.sleep(500);
					} catch (Exception e) {
						Log.e("threadmessage", String.valueOf(e.getMessage()));
						break;
					}
				}
			}
		};
		progressThread.start();
	}

	@Override
	public int getItemCount() {
		// One extra slot for the blank trailing card.
		return medias.size()+1;
	}


	/**
	 * Opens a non-cancelable, title-less dialog that shows the relative path and waits for cancel
	 * or confirm.
	 */
	public void openDeleteDialog(final Media m,final int position) {
		
		final Dialog d = new Dialog(HomeActivityContext.instance().activity);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		d.setContentView(R.layout.dialog_delete);
		d.setCancelable(false);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(d.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Width and height are applied after show, so the dialog fills the screen width and wraps
		// its content height.
		d.show();
		d.getWindow().setAttributes(lp);

		String info = "Do you want to delete ''"+m.MEDIA_FILE_PATH+"'' ?";
		((TextView)d.findViewById(R.id.name)).setText(info);


		d.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				v.setVisibility(View.INVISIBLE);
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					public void run() {	
						v.setVisibility(View.VISIBLE);
						d.dismiss();

					}
				}, 100);
			}
		});
		d.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				v.setVisibility(View.INVISIBLE);
				Handler h = new Handler();
				// After a 100 ms hidden-button pause the dialog closes, then the delete runs on
				// the main thread.
				h.postDelayed(new Runnable() {
					public void run() {	
						v.setVisibility(View.VISIBLE);

						d.dismiss();
						
						final String MEDIA_FILE_PATH = FileManager.getHOME()+m.MEDIA_FILE_PATH;
						
						
						// The database row is removed and the list reloaded only if the file was
						// deleted; on failure only the error snackbar appears and the row stays.
						boolean deleted = FileManager.deleteFile(MEDIA_FILE_PATH);		
						if(deleted) { 
							
							db.deleteMedia(m);
							// Scrolls to the item before the removed one, using the position
							// captured at bind time.
							rv.getLayoutManager().scrollToPosition(position-1);
							
							String info = "''"+m.MEDIA_FILE_PATH+"'' was successfully removed.";
							Snackbar snack = Snackbar.make(rv, info, Snackbar.LENGTH_LONG);
							// The snackbar's text view is looked up by the support library id so
							// its text can be centred.
							TextView tv = (TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_text);
							tv.setGravity(Gravity.CENTER);
							snack.show();
							// The fragment reloads the list after the database row is gone.
							fragment.reloadItems();
							
						}else {
							
							String info = "Oopsy! Failed to delete ''"+m.MEDIA_FILE_PATH+"''";
							Snackbar snack = Snackbar.make(rv, info, Snackbar.LENGTH_LONG);
							TextView tv = (TextView) snack.getView().findViewById(android.support.design.R.id.snackbar_text);
							tv.setGravity(Gravity.CENTER);
							snack.show();
						}
						
					}
				}, 100);
			}
		});
	}
	
	
	


	/**
	 * Combines the two helpers below: a duration in whole seconds, then its clock text.
	 */
	public String getAudioLength(String file_path) {
			return geTimeDisplay(getAudioDurationInSeconds(file_path));
	}


	public int getAudioDurationInSeconds(String file_path) {
		// MediaPlayer.create returns null if the file cannot be prepared; getDuration then throws,
		// the catch keeps the default of 1000 ms, and the result is 1 second.
		MediaPlayer mp = MediaPlayer.create(HomeActivityContext.instance().activity, Uri.parse(file_path));
		int duration = 1000;
		try {
			duration = mp.getDuration();
			mp.release();
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Integer division drops the fraction: 65999 ms gives 65 seconds.
		return duration/1000;
	}

	@SuppressLint("SimpleDateFormat")
	public String geTimeDisplay(int seconds) {
		long millis = seconds * 1000;
		SimpleDateFormat df;
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// One hour is 3600000 ms; 125 seconds formats as "02:05", while 3725 seconds formats as
		// "01:02:05".
		if(millis >= 3600000){
			df = new SimpleDateFormat("HH:mm:ss");
		}else {
			df = new SimpleDateFormat("mm:ss");
		}
		// UTC keeps the local offset out of the epoch-based date, so the text is the plain
		// duration; HH wraps after 24 hours.
		df.setTimeZone(tz);
		String time = df.format(new Date(millis));
		return time;
	}
}
