/*
 * Shows a full-screen player for one audio file. onCreate reads the intent extras, fills the
 * title, and wires the button and the completion listener. It then prepares the MediaPlayer
 * synchronously and starts it at once. The button icon follows the player's state: stop while it
 * plays, play while it is paused or finished. The player is created with the activity and released
 * in onDestroy.
 */
package com.drarito.app.mp3wav;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Plays one converted file, given by the extras "url" (its full path) and "title" (its name),
 * with a play/pause button.
 */
public class AudioPlayerActivity extends AppCompatActivity {

    MediaPlayer mp = new MediaPlayer();
    FloatingActionButton play = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/font.ttf"));
        title.setText(getIntent().getStringExtra("title"));

        play = (FloatingActionButton) findViewById(R.id.play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After playback completes, isPlaying() is false, so the next click calls start(),
                // which plays the file again from the beginning.
                if (mp.isPlaying()) {
                    mp.pause();
                    play.setImageResource(R.drawable.play);
                } else {
                    mp.start();
                    play.setImageResource(R.drawable.stop);
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                play.setImageResource(R.drawable.play);
            }
        });

        // prepare() blocks until the file is ready, so the start() that follows may run straight
        // after it. If the path is missing or unreadable, the exception is only printed and the
        // button keeps its layout icon.
        try {
            mp.setDataSource(getIntent().getStringExtra("url"));
            mp.prepare();
            mp.start();
            play.setImageResource(R.drawable.stop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released before the superclass call, and no handler uses it after this
        // point.
        mp.release();
        super.onDestroy();
    }
}
