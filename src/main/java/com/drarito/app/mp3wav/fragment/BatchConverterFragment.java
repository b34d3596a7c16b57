/*
 * Gathers audio file paths picked through the system content picker or a multi-select file picker,
 * lists them in a RecyclerView with preview playback, and queues them for conversion. The files
 * list is the shared state: the pickers append to it, reloadItems rebuilds the adapter from it,
 * and convertInBackground empties it after queuing. Conversion asks for storage permission first
 * on Android 6 and later; the answer returns through onRequestPermissionsResult, which then calls
 * convertInBackground. Each queued file gets a media row, and a Conversion record is appended to
 * the shared ConversionsList before ConversionService is started. One MediaPlayer serves every
 * preview and is released in onDestroy.
 */
package com.drarito.app.mp3wav.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.drarito.app.mp3wav.R;
import com.drarito.app.mp3wav.adapter.BatchConverterAdapter;
import com.drarito.app.mp3wav.cache.ConversionsList;
import com.drarito.app.mp3wav.db.MediaDB;
import com.drarito.app.mp3wav.model.Conversion;
import com.drarito.app.mp3wav.model.Media;
import com.drarito.app.mp3wav.service.ConversionService;
import com.drarito.app.mp3wav.utility.FileManager;
import com.drarito.app.mp3wav.utility.Utility;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;

public class BatchConverterFragment extends Fragment{

    View view;
    /**
     * onActivityResult tells the two picker results apart by these request codes.
     */
    static final int ACTION_SELECT_AUDIO = 1;
    static final int SELECT_VIDEO_CLIP_FILE_BROWSER = 2;
    static final int ACTION_FILE_CODE = 3;
    String audio_path = null;
    String file_name = "";
    String name = "";
    String display_name = "";
    String audio_name = null;
    /**
     * Ordered absolute paths of the chosen files; the adapter receives this same list, and
     * removeSong indexes into it.
     */
    private ArrayList<String> files = new ArrayList<>();
    Bitmap play_icon = null;
    Bitmap stop_icon = null;
    private RecyclerView rv = null;
    Typeface tf;
    /**
     * Created together with the fragment and reused for every preview; playAudio resets it before
     * loading each new file.
     */
    MediaPlayer mp = new MediaPlayer();
    MediaDB db = null;

    String file_extension = null;
    /**
     * onRequestPermissionsResult matches this code to find the storage permission answer.
     */
    static final int REQUEST_CODE_PERMISSIONS = 419;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view =  inflater.inflate(R.layout.fragment_batch_converter, container, false);
        FileManager.createDefaultFolder();
        db = new MediaDB(getActivity());

        tf = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/font.ttf");

        play_icon = BitmapFactory.decodeResource(getResources(), R.drawable.play);
        stop_icon = BitmapFactory.decodeResource(getResources(), R.drawable.stop);
        // Suffix that every picked path must end with to be accepted.
        file_extension = getString(R.string.file_extension);

        rv = (RecyclerView) view.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setHasFixedSize(true);

        ((Button) view.findViewById(R.id.add_file)).setTypeface(tf);
        ((Button) view.findViewById(R.id.convert_file)).setTypeface(tf);

        view.findViewById(R.id.add_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button is hidden and shown again 50 ms later, which gives a short visual
                // press before the dialog opens.
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        selectSourceDialog();
                    }
                }, 50);

            }
        });

        view.findViewById(R.id.convert_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        // At least two files are needed for a batch, so a list with one or zero
                        // files shows the prompt instead.
                        if (files.size() <= 1) {
                            show(getString(R.string.select_batch_file_prompt));
                        }
                        else {
                            startConversion();
                        }
                    }
                }, 50);

            }
        });

        return view;
    }

    protected void show(String message) {
        new AlertDialog.Builder(getActivity()).setMessage(message)
                .setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public void playAudio(String MEDIA_FILE_PATH, final FloatingActionButton play) {
        try {
            // The player is reset to the idle state before a new data source is set; setDataSource
            // is only allowed in that state.
            mp.reset();
            final FileInputStream fileIs = new FileInputStream(MEDIA_FILE_PATH);
            final FileDescriptor fileDs = fileIs.getFD();
            mp.reset();
            mp.setDataSource(fileDs);
            // Closing the stream after setDataSource returns is allowed, because the player keeps
            // its own access to the descriptor.
            fileIs.close();
            mp.prepare();
            // When playback ends, the player is reset, the button shows the play icon again, and
            // the list is rebuilt with default markers.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public synchronized void onCompletion(MediaPlayer mp) {
                    mp.reset();
                    play.setImageBitmap(play_icon);
                    reloadItems();
                    //when audio playing is finished, change button image back to play
                }
            });
            mp.start();
        } catch (Exception e) {
            // Any failure while loading or playing is only printed, so the caller's button keeps
            // whatever icon it already set.
            e.printStackTrace();
        }
    }

    public void stopAudio() {
        // stop() is called only while the player is playing, so the player is never stopped from a
        // state that does not allow it.
        if (mp != null && mp.isPlaying()) {
            mp.stop();
        }
    }

    public void removeSong(int position) {
        // position must be a valid index into files, otherwise remove throws
        // IndexOutOfBoundsException.
        files.remove(position);
        reloadItems();
    }

    public void reloadItems()
    {
        // Builds a new adapter from the current files with the fixed markers "audio_path" and -1,
        // while the other overload passes the caller's values.
        rv.setAdapter(new BatchConverterAdapter(this, files, "audio_path", -1));

        ((TextView) view.findViewById(R.id.no_media_prompt)).setTypeface(tf);
        // The empty-state prompt is visible only when no file is listed.
        if (files.size() >= 1) {
            view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.no_media_prompt).setVisibility(View.VISIBLE);
        }
    }

    public void reloadItems(String isPlayingAudio, int song_position)
    {
        rv.setAdapter(new BatchConverterAdapter(this, files, isPlayingAudio, song_position));

        ((TextView) view.findViewById(R.id.no_media_prompt)).setTypeface(tf);
        if (files.size() >= 1) {
            view.findViewById(R.id.no_media_prompt).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.no_media_prompt).setVisibility(View.VISIBLE);
        }
    }

    public void refresh()
    {
        reloadItems();
    }

    /**
     * The list is rebuilt on every resume; paths added in the file-manager branch of
     * onActivityResult show up through this rebuild, because that branch does not reload.
     */
    public void onResume()
    {
        super.onResume();
        reloadItems();
    }

    @Override
    public void onPause()
    {
        // Playback is stopped when the fragment pauses, so it does not go on while the screen is
        // hidden.
        this.stopAudio();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // After release() this player can no longer be used, so the fragment must not play
        // anything after onDestroy.
        mp.release();
        super.onDestroy();
    }



    public void selectSourceDialog() {
        final Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        d.setContentView(R.layout.dialog_select);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The window attributes are copied and set to wrap content; they are applied after show()
        // so that the shown window takes the new size.
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        d.show();
        d.getWindow().setAttributes(lp);

        d.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        d.dismiss();
                    }
                }, 100);
            }
        });


        d.findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        d.dismiss();
                        selectAudio();
                    }
                }, 50);
            }
        });

        d.findViewById(R.id.file_manager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        d.dismiss();
                        Intent i = new Intent(getActivity(),FilePickerActivity.class);
                        // Requests multi-select and no folder creation, and starts the picker at
                        // the external storage root; results come back under ACTION_FILE_CODE.
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                        i.putExtra("nononsense.intent.MODE", 0);
                        i.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
                        startActivityForResult(i, ACTION_FILE_CODE);
                    }
                }, 50);
            }
        });

    }

    public void selectAudio() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        // The MIME filter limits the content picker to audio items; the result arrives under
        // ACTION_SELECT_AUDIO.
        i.setType("audio/*"); // use "audio/*" here to select only audios
        startActivityForResult(i, ACTION_SELECT_AUDIO);
    }

    private void showNeedPermissionsMessage() {
        show(getString(R.string.error_no_permissions));
    }

    /**
     * On Android 6 and later storage permission must be granted at runtime before output is
     * written; after a denial that can show a rationale the message is shown and it is asked again.
     */
    public void startConversion() {
        // Before Android 6, storage permission is granted at install, so conversion starts at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check storage permissions
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Some permissions have not been granted
                // ask for them
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //if user has denied before, explain why you need permissions
                    showNeedPermissionsMessage();
                }
                // The request is sent even after the rationale message. The answer arrives
                // asynchronously in onRequestPermissionsResult, so nothing is converted here.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSIONS);
            } else {
                //permisions already granted
                //safe to continue
                convertInBackground();
            }
        } else {
            convertInBackground();
        }

    }

    public void convertInBackground() {
        // Each path becomes a media row and a queued Conversion. For example,
        // "/sdcard/Music/song.wav" gives the file name "song.wav", the display name "song" and the
        // stored name "song_<timestamp>.mp3". Every file name must contain a dot, because
        // substring(0, -1) throws.
        for (int i = 0; i < files.size(); i++) {
            String FILE_PATH = files.get(i);
            String FILE_NAME = FILE_PATH.substring(FILE_PATH.lastIndexOf("/")+1,FILE_PATH.length());
            String DISPLAY_NAME = FILE_NAME.substring(0, FILE_NAME.lastIndexOf("."));
            String CONVERTED_FILE_NAME = DISPLAY_NAME + "_" + Utility.getTimeStampLong();
            // Every output name gets the .mp3 extension, whatever the source format.
            String EXTENSION = ".mp3";
            String STORAGE_NAME = CONVERTED_FILE_NAME + EXTENSION;

            Media m = new Media();
            m.MEDIA_FILE_PATH = STORAGE_NAME;
            // The row is inserted first so that its generated id can become the Conversion's ID; a
            // failed insert gives -1, which the cast keeps as -1.
            long ID = db.insertMedia(m);

            //add to conversion object
            Conversion c = new Conversion();
            c.ID = (int) ID;
            c.SELECTED_FILE_PATH = FILE_PATH;
            c.SELECTED_FILE_NAME = DISPLAY_NAME;
            c.CONVERTED_FILE_NAME = STORAGE_NAME;
            // The record is appended to the process-wide list that is filled before the service
            // starts.
            ConversionsList.instance().conversion.add(c);

            // Called once for each file inside the loop, not once per batch.
            ConversionService.setUpNotifications(getActivity().getApplicationContext());
        }
        // The service is started only when it is not already running, which avoids a second
        // startService call for the same batch.
        if (!Utility.isServiceRunning(ConversionService.class, getActivity().getApplicationContext())) {
            getActivity().startService(new Intent(getActivity(), ConversionService.class));
        }

        //display conversion indicator or prompt
        Snackbar snack = Snackbar.make(rv, "Converting ...", Snackbar.LENGTH_LONG);
        ((TextView) snack.getView().findViewById(R.id.snackbar_text)).setGravity(Gravity.CENTER);
        snack.show();
        // The list is hidden, emptied and rebuilt before it is shown again, so the queued files
        // disappear from this screen.
        rv.setVisibility(View.GONE);
        files.clear();
        this.refresh();
        rv.setVisibility(View.VISIBLE);

        // display warning prompt for low external storage space
        long free_space = Utility.getExternalAvailableSpace();
        // The threshold is compared with the value from getExternalAvailableSpace, and the warning
        // shows that value as MB.
        if (free_space < 50) {
            String warning = "You have little Free Space on your SD card. ("+free_space+" MB)\n"+"\n"+
                    "App will stop conversion once SD card is full.";
            show(warning);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Content-picker result: the MediaStore DATA column of the returned URI is read to get a
        // file-system path.
        if (requestCode == ACTION_SELECT_AUDIO && resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedAudioUri = data.getData();
            String[] filePathColumn = { MediaStore.Audio.Media.DATA };
            Cursor cursor = getActivity().getContentResolver().query(
                    selectedAudioUri, filePathColumn, null, null, null);
            // Only the first row is read, since a single item was picked.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String audioPath = cursor.getString(columnIndex);
            cursor.close();
            try{
                // Only files with the configured extension are accepted; others, and a pick with no
                // file path, show an error.
                if (audioPath != null && audioPath.endsWith(file_extension)) {
                    audio_path = audioPath;
                    files.add(audio_path);
                    this.reloadItems();
                }
                else
                {
                    show("Invalid audio format!!!");
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // The file-picker branch runs only when the result data carries EXTRA_ALLOW_MULTIPLE set
        // to true.
        if (requestCode == ACTION_FILE_CODE && resultCode == Activity.RESULT_OK && data.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // For JellyBean and above
                ClipData clip = data.getClipData();

                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        Uri uri = clip.getItemAt(i).getUri();
                        String audioPath = Uri.decode(uri.toString());
                        if (audioPath.contains("file://")) {
                            audioPath = audioPath.replace("file://","");
                        }
                        // Paths with another suffix are skipped without any message, unlike the
                        // content-picker branch.
                        if (audioPath.endsWith(file_extension)) {
                            files.add(audioPath);
                        }
                    }
                }
            } else {
                //for Android Versions below Jelly Bean
                ArrayList<String> paths = data.getStringArrayListExtra
                        ("nononsense.intent.PATHS");
                // On older versions the picked paths come as a string list extra, and each one is
                // handled the same way as the ClipData items.
                if (paths != null) {
                    for (String path: paths) {
                        Uri uri = Uri.parse(path);
                        String audioPath = Uri.decode(uri.toString());
                        if (audioPath.contains("file://")) {
                            audioPath = audioPath.replace("file://","");
                        }
                        if (audioPath.endsWith(file_extension)) {
                            files.add(audioPath);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                // Conversion starts only if every entry in grantResults is PERMISSION_GRANTED; a
                // single denial shows the permissions message instead.
                boolean userAllowed = true;
                for (int result : grantResults) {
                    userAllowed &= (result == PackageManager.PERMISSION_GRANTED);
                }
                if (userAllowed) {
                    //safe to continue
                    convertInBackground();
                }
                else
                {
                    showNeedPermissionsMessage();
                }
                break;

            default:
                break;
        }
    }
}
