/*
 * Binds each picked file path to a row that shows the name, a play/stop button and a remove
 * button. The constructor fixes which row counts as playing, and this class sets those values
 * nowhere else. The row icons change only when the fragment builds or reloads the list with new
 * values. Every button hands its work back to the fragment: playAudio, stopAudio, reloadItems or
 * removeSong. The adapter keeps no player of its own.
 */
package com.drarito.app.mp3wav.adapter;

import android.graphics.Typeface;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarito.app.mp3wav.R;
import com.drarito.app.mp3wav.fragment.BatchConverterFragment;

import java.util.List;

/**
 * Lists the files picked for a batch, each with a play / stop and a remove button. The row at
 * song_position is the one playing isPlayingAudio.
 */
public class BatchConverterAdapter extends RecyclerView.Adapter<BatchConverterAdapter.ViewHolder> {

	Typeface tf = null;
	List<String> files;
	BatchConverterFragment fragment = null;
	String isPlayingAudio;
	int song_position;

	public BatchConverterAdapter(BatchConverterFragment fragment, List<String> files, String isPlayingAudio, int song_position) {
		// The font is loaded once per adapter from the app's assets. All rows share it.
		tf = Typeface.createFromAsset(fragment.getActivity().getAssets(), "fonts/font.ttf");
		this.fragment = fragment;
		this.files = files;
		this.isPlayingAudio = isPlayingAudio;
		this.song_position = song_position;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		TextView file_name = null;
		FloatingActionButton play = null;
		FloatingActionButton delete = null;
		ViewHolder(View itemView) {
			super(itemView);
			file_name = (TextView)itemView.findViewById(R.id.file_name);
			play  = (FloatingActionButton)itemView.findViewById(R.id.play);
			delete  = (FloatingActionButton)itemView.findViewById(R.id.delete);
		}
	}

	@Override
	public BatchConverterAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_batch_file, viewGroup, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		final String FILE_PATH = files.get(position);
		// A row shows stop only when both its index and its path match. If the same path appears
		// at another index, that row still shows play.
		final boolean isPlaying = position == song_position && FILE_PATH.equals(isPlayingAudio);

		viewHolder.file_name.setTypeface(tf);
		// For "/storage/Download/a.wav", lastIndexOf gives the index of the final slash, so the
		// text is "a.wav". A path with no slash gives -1 + 1 = 0, and the whole string is shown.
		viewHolder.file_name.setText(FILE_PATH.substring(FILE_PATH.lastIndexOf("/")+1));
		viewHolder.play.setImageResource(isPlaying ? R.drawable.stop : R.drawable.play);

		viewHolder.play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isPlaying is the value captured at bind time. The button acts on the state the
				// row was drawn with.
				if (isPlaying) {
					// Stop uses the no-argument reloadItems. Play passes the new path and index,
					// and the fragment gets these back as the playing file.
					fragment.stopAudio();
					fragment.reloadItems();
				} else {
					fragment.playAudio(FILE_PATH, viewHolder.play);
					fragment.reloadItems(FILE_PATH, position);
				}
			}
		});

		viewHolder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is removed by the position it was bound at.
				fragment.removeSong(position);
			}
		});
	}

	@Override
	public int getItemCount() {
		return files.size();
	}
}
