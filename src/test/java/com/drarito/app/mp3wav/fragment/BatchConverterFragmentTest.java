/*
 * Robolectric tests of the Converter tab. Files are added through the file-manager picker and
 * through a faked gallery result. Non-WAV picks must be skipped or refused. The tests also cover
 * playing and stopping a preview and removing a row. Helpers create empty files on external
 * storage, open the select dialog and read row names back from the RecyclerView. The click helper
 * is public and static, and ConversionsTest and ConversionServiceTest import it.
 */
package com.drarito.app.mp3wav.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drarito.app.mp3wav.HomeActivity;
import com.drarito.app.mp3wav.R;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatchConverterFragmentTest {

    ActivityController<HomeActivity> controller;
    HomeActivity home;
    BatchConverterFragment fragment;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // The first fragment the support manager holds is the converter page.
        fragment = (BatchConverterFragment) home.getSupportFragmentManager().getFragments().get(0);
    }

    public static void click(View v) {
        v.performClick();
        // Advancing the clock by 200 ms runs the dialogs and rebinding that the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    Dialog openSelectDialog() {
        click(fragment.getView().findViewById(R.id.add_file));
        return ShadowDialog.getLatestDialog();
    }

    static String file(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        // createNewFile leaves an existing file as it is. The files only need to exist, not to
        // hold audio.
        f.createNewFile();
        return f.getPath();
    }

    View row(int position) {
        return ((RecyclerView) fragment.getView().findViewById(R.id.rv)).getChildAt(position);
    }

    List<String> listed() {
        RecyclerView rv = (RecyclerView) fragment.getView().findViewById(R.id.rv);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        // Names are sorted so assertions do not depend on row order.
        Collections.sort(names);
        return names;
    }

    void pickFromGallery(final String path) {
        click(openSelectDialog().findViewById(R.id.gallery));
        IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        // Each path gets its own content Uri through its hash, so the cursor registered below
        // answers only for that path.
        Uri uri = Uri.parse("content://gallery/audio/" + path.hashCode());
        // This cursor answers any column with index 0 and returns the path for it. Whatever column
        // the fragment queries yields the file path.
        shadowOf(home.getContentResolver()).setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return path; }
            public void close() {}
        });
        // The Uri is delivered as a RESULT_OK answer to the recorded gallery request, and idling
        // lets the fragment process it.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filesPickedInTheFileManagerAreListedAndOtherTypesSkipped() throws Exception {
        file("Download/a.wav");
        file("Download/b.wav");
        file("Download/c.mp3");
        click(openSelectDialog().findViewById(R.id.file_manager));
        IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The home activity is paused while the picker runs and resumed after its result, as when
        // leaving the app and coming back.
        controller.pause();

        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick.intent).setup().get();
        ViewGroup list = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        // Two levels under the picker's content view, every child except the last is checked. The
        // last child is then clicked, and the picker's result is read after that.
        for (int i = 0; i < list.getChildCount() - 1; i++) {
            ((CheckBox) list.getChildAt(i)).setChecked(true);
        }
        list.getChildAt(list.getChildCount() - 1).performClick();
        // The picker's result code and intent are forwarded as the answer to the original request.
        shadowOf(home).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();

        // c.mp3 was in the folder but must not be listed.
        assertEquals(Arrays.asList("a.wav", "b.wav"), listed());
    }

    @Test
    public void theGalleryAddsAWavAndRefusesAnotherTypeAndCancelClosesTheDialog() throws Exception {
        Dialog select = openSelectDialog();
        click(select.findViewById(R.id.cancel));
        assertFalse(select.isShowing());

        pickFromGallery(file("song.wav"));
        assertEquals(Arrays.asList("song.wav"), listed());

        // An MP3 from the gallery must raise the "Invalid audio format!!!" dialog and leave the
        // list unchanged.
        pickFromGallery(file("song.mp3"));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Invalid audio format!!!", message.getText().toString());
        assertEquals(Arrays.asList("song.wav"), listed());
    }

    @Test
    public void previewPlaysAndStopsAndRemoveTakesTheRowOff() throws Exception {
        // Each preview source reports 60000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        pickFromGallery(file("a.wav"));
        pickFromGallery(file("b.wav"));

        // row(1) is the second attached child, which is not the sorted order. Clicking it a second
        // time must stop the player it started.
        click(row(1).findViewById(R.id.play));
        assertTrue(fragment.mp.isPlaying());
        click(row(1).findViewById(R.id.play));
        assertFalse(fragment.mp.isPlaying());

        click(row(0).findViewById(R.id.delete));
        assertEquals(Arrays.asList("b.wav"), listed());
    }
}
