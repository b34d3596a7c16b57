/*
 * Robolectric tests of the Conversions tab and of MediaDB. Each test inserts MediaDB rows, with or
 * without a real MP3 that ffmpeg writes under FileManager.HOME, and opens HomeActivity on tab 1.
 * It then reads the visible RecyclerView rows. Actions on a row, such as play, share and delete,
 * are followed into the activity, chooser or dialog they start. Other tests drive a notification
 * tap and a live progress readout from a fake ffmpeg log. The shared ConversionsList singleton is
 * emptied before each test. ffmpeg must be on the PATH.
 */
package com.drarito.app.mp3wav;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.view.View;
import android.widget.TextView;

import com.drarito.app.mp3wav.adapter.ConversionsAdapter;
import com.drarito.app.mp3wav.cache.ConversionPosition;
import com.drarito.app.mp3wav.cache.ConversionsList;
import com.drarito.app.mp3wav.db.MediaDB;
import com.drarito.app.mp3wav.model.Conversion;
import com.drarito.app.mp3wav.model.Media;
import com.drarito.app.mp3wav.service.ConversionService;
import com.drarito.app.mp3wav.utility.FileManager;
import com.netcompss.loader.LoadJNI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.drarito.app.mp3wav.fragment.BatchConverterFragmentTest.click;
import static com.drarito.app.mp3wav.service.ConversionServiceTest.run;
import static com.drarito.app.mp3wav.service.ConversionServiceTest.waitFor;
import static com.drarito.app.mp3wav.service.ConversionServiceTest.wav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversionsTest {

    MediaDB db;
    HomeActivity home;

    @Before
    public void start() {
        // The singleton list is not reset between tests, so conversions queued by an earlier test
        // would otherwise leak into this one.
        ConversionsList.instance().conversion.clear();
        // Every data source reports 125400 ms and no preparation delay. That is 2 min 5.4 s, which
        // the rows display as "02:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125400, 0));
        db = new MediaDB(RuntimeEnvironment.getApplication());
    }

    /** A MediaDB row, with a short MP3 made by ffmpeg in the Music folder unless missing. */
    Media media(String name, boolean missing) throws Exception {
        // With missing set to true, only the database row is written, so the row points at a file
        // that is not on disk.
        if (!missing) {
            FileManager.createDefaultFolder();
            // This writes a one-second sine tone. -y lets ffmpeg overwrite a file left by an
            // earlier test.
            run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=duration=1", FileManager.HOME + name);
        }
        Media m = new Media();
        m.MEDIA_FILE_PATH = name;
        // insertMedia returns a long row id. It is stored back on the Media object so tests can
        // compare it with the ids of rows and conversions.
        m.MEDIA_ID = (int) db.insertMedia(m);
        return m;
    }

    RecyclerView openConversions() {
        home = Robolectric.setupActivity(HomeActivity.class);
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        // Idling the main looper for 100 ms lets the page change run and the Conversions fragment
        // create and bind its rows.
        idle(100);
        return (RecyclerView) home.conversions.getView().findViewById(R.id.rv);
    }

    static void idle(long millis) {
        // This advances Robolectric's main-looper clock by millis and runs every task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Only attached child views are seen, so rows scrolled off screen are never counted.
     */
    static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Rows whose card view is not visible are left out.
            if (rv.getChildAt(i).findViewById(R.id.cv).getVisibility() == View.VISIBLE) {
                names.add(text(rv.getChildAt(i), R.id.file_name));
            }
        }
        return names;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Three rows are inserted, and the middle one has no file. The expected order is newest first,
     * with the fileless row omitted. The size must be digits followed by "KB", and the length
     * comes from the 125400 ms the player reports.
     */
    @Test
    public void listsExistingConversionsNewestFirstWithSizeAndLength() throws Exception {
        media("old.mp3", false);
        media("gone.mp3", true);
        media("new.mp3", false);
        RecyclerView rv = openConversions();
        assertEquals(Arrays.asList("new.mp3", "old.mp3"), names(rv));
        assertTrue(text(rv.getChildAt(0), R.id.file_size).matches("\\d+KB"));
        assertEquals("02:05", text(rv.getChildAt(0), R.id.file_length));
        assertTrue(rv.getChildAt(0).findViewById(R.id.control_holder).isShown());
    }

    @Test
    public void playOpensThePlayerOnTheFile() throws Exception {
        media("song.mp3", false);
        // The first row's play button is expected to start AudioPlayerActivity. Robolectric only
        // records that intent, so the test builds the player from it by hand.
        click(openConversions().getChildAt(0).findViewById(R.id.play));
        Intent intent = shadowOf(home).getNextStartedActivity();
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
        assertEquals("song.mp3", text(player.getWindow().getDecorView(), R.id.title));
        // The player must be pointed at the full path under FileManager.HOME, not the bare name
        // stored in the database.
        assertEquals(DataSource.toDataSource(FileManager.HOME + "song.mp3"), shadowOf(player.mp).getDataSource());
        assertTrue(player.mp.isPlaying());
        player.findViewById(R.id.play).performClick();
        assertFalse(player.mp.isPlaying());
    }

    @Test
    public void shareOffersTheFileAsAudio() throws Exception {
        media("song.mp3", false);
        click(openConversions().getChildAt(0).findViewById(R.id.share));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        assertEquals(Uri.fromFile(new File(FileManager.HOME + "song.mp3")), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksThenCancelKeepsAndYesRemoves() throws Exception {
        media("keep.mp3", false);
        // drop.mp3 is inserted after keep.mp3, so it is the first row in newest-first order.
        Media m = media("drop.mp3", false);
        RecyclerView rv = openConversions();

        click(rv.getChildAt(0).findViewById(R.id.delete));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to delete ''drop.mp3'' ?", text(dialog.getWindow().getDecorView(), R.id.name));
        // Cancel must close the dialog and leave the file and both rows in place.
        click(dialog.getWindow().getDecorView().findViewById(R.id.cancel));
        assertFalse(dialog.isShowing());
        assertTrue(new File(FileManager.HOME + "drop.mp3").exists());
        assertEquals(Arrays.asList("drop.mp3", "keep.mp3"), names(rv));

        click(rv.getChildAt(0).findViewById(R.id.delete));
        // Save must delete the file and the database row. getMedia then returns a Media whose
        // MEDIA_ID is 0. The row must also leave the list, and a snackbar must confirm the
        // removal.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.save));
        assertFalse(new File(FileManager.HOME + "drop.mp3").exists());
        assertEquals(0, db.getMedia("drop.mp3").MEDIA_ID);
        assertEquals(Arrays.asList("keep.mp3"), names(rv));
        assertEquals("''drop.mp3'' was successfully removed.",
                text(home.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
    }

    @Test
    public void theNotificationOpensTheConversionsScrolledToTheConversion() throws Exception {
        // The conversion takes the media row's id, which is also the notification id the test
        // reads back.
        Media converted = media("tapped.mp3", true);
        final Conversion c = new Conversion();
        c.ID = converted.MEDIA_ID;
        c.SELECTED_FILE_PATH = wav("tapped");
        c.CONVERTED_FILE_NAME = "tapped.mp3";
        ConversionsList.instance().conversion.add(c);
        // The service is created directly, and the test then polls until the queue is empty and
        // the notification reads "Conversion complete!".
        Robolectric.buildService(ConversionService.class).create();
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> ConversionsList.instance().conversion.isEmpty()
                && "Conversion complete!".equals(shadowOf(nm).getNotification(c.ID).extras.getString(Notification.EXTRA_TEXT)));
        // Twenty copies are inserted after tapped.mp3. In newest-first order, tapped.mp3 then sits
        // at index 20 of 21, below the first screen. missing is true because each file already
        // exists through the copy.
        for (int i = 0; i < 20; i++) {
            Files.copy(new File(FileManager.HOME + "tapped.mp3").toPath(), new File(FileManager.HOME + i + ".mp3").toPath());
            media(i + ".mp3", true);
        }

        // The saved intent behind the notification's content PendingIntent launches HomeActivity.
        // This is how the test reproduces a tap.
        Intent tap = shadowOf(shadowOf(nm).getNotification(c.ID).contentIntent).getSavedIntent();
        home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        idle(100);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        RecyclerView rv = (RecyclerView) home.conversions.getView().findViewById(R.id.rv);
        // A last visible index of at least 20 means the list was scrolled down to the tapped
        // conversion.
        assertTrue(((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition() >= 20);
        assertEquals(-1, ConversionPosition.instance().position);
    }

    @Test
    public void aConvertingRowShowsItsProgressThenItsControls() throws Exception {
        media("idle.mp3", false);
        // Ten extra rows are added so that scrolling can move the busy row's view over to other
        // media.
        for (int i = 0; i < 10; i++) {
            Files.copy(new File(FileManager.HOME + "idle.mp3").toPath(), new File(FileManager.HOME + "idle" + i + ".mp3").toPath());
            media("idle" + i + ".mp3", true);
        }
        Conversion c = new Conversion();
        // busy.mp3 is inserted last, so it is row 0. The queued Conversion takes its MEDIA_ID.
        c.ID = media("busy.mp3", false).MEDIA_ID;
        ConversionsList.instance().conversion.add(c);
        File log = new File(FileManager.HOME + "vk.log");
        try (FileWriter w = new FileWriter(log)) {
            // The log gives a duration of 10 s and a current time of 5 s, so progress is 5 / 10 =
            // 50%.
            w.write("  Duration: 00:00:10.00, start: 0.000000\nsize=  10kB time=00:00:05.00 bitrate=128.0kbits/s\n");
        }
        RecyclerView rv = openConversions();
        home.conversions.refresh();
        idle(100);
        View row = rv.getChildAt(0);
        waitFor(() -> text(row, R.id.conversion_status).equals("Converting (50%)"));
        assertEquals(50, ((SeekBar) row.findViewById(R.id.conversion_indicator)).getProgress());
        assertFalse(row.findViewById(R.id.control_holder).isShown());

        // Scrolled off, its holder shows another media: the progress stays off that row, and
        // however often the converting row was bound, one thread polls.
        rv.setItemViewCacheSize(0);
        // Scrolling by 1.5 row heights moves row 0 out of its position while its View, now bound
        // to another media, stays on screen.
        rv.scrollBy(0, row.getHeight() * 3 / 2);
        // The sleep gives any polling thread time to write into the reused view before the test
        // checks it.
        Thread.sleep(1000);
        idle(100);
        assertTrue(row.isShown());
        assertFalse(text(row, R.id.file_name).equals("busy.mp3"));
        assertFalse(row.findViewById(R.id.conversion_status).isShown());
        // This counts live threads whose class is nested in ConversionsAdapter. Exactly one must
        // exist, however many times the converting row has been bound.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getEnclosingClass() == ConversionsAdapter.class).count());

        rv.scrollToPosition(0);
        idle(100);
        final View converting = rv.getChildAt(0);
        waitFor(() -> text(converting, R.id.conversion_status).equals("Converting (50%)"));

        // Append mode keeps the earlier lines. The test adds LoadJNI.END followed by 0, after
        // which the row must switch back to its controls.
        try (FileWriter w = new FileWriter(log, true)) {
            w.write(LoadJNI.END + 0);
        }
        waitFor(() -> converting.findViewById(R.id.control_holder).isShown());
        assertFalse(converting.findViewById(R.id.conversion_status).isShown());
    }

    /**
     * Exercises MediaDB directly. getMedias lists rows in insertion order here, unlike the
     * newest-first screen. Update and both deletes each report 1 affected row, and a name that is
     * no longer present gives MEDIA_ID 0.
     */
    @Test
    public void mediaRecordsAreInsertedListedFoundUpdatedAndDeleted() throws Exception {
        Media a = media("a.mp3", true);
        Media b = media("b.mp3", true);
        assertEquals("a.mp3", db.getMedias().get(0).MEDIA_FILE_PATH);
        assertEquals(b.MEDIA_ID, db.getMedias().get(1).MEDIA_ID);
        assertEquals(a.MEDIA_ID, db.getMedia("a.mp3").MEDIA_ID);

        a.MEDIA_FILE_PATH = "renamed.mp3";
        assertEquals(1, db.updateMedia(a));
        assertEquals(a.MEDIA_ID, db.getMedia("renamed.mp3").MEDIA_ID);
        assertEquals(0, db.getMedia("a.mp3").MEDIA_ID);

        assertEquals(1, db.deleteMedia(a));
        assertEquals(1, db.deleteMediaByName("b.mp3"));
        assertTrue(db.getMedias().isEmpty());
    }
}
