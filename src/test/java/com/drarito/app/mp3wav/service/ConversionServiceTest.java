/*
 * Runs the batch conversion end to end. The file manager's result is handed straight to the
 * converter fragment, Convert is clicked, and the storage permission is answered. The test then
 * starts ConversionService from the intent the app recorded. Polling continues until the shared
 * ConversionsList empties and the notifications report the outcome. Outputs are checked on disk,
 * in MediaDB, in the MediaStore insert and through ffprobe. ffmpeg and ffprobe must be on the
 * PATH. Other tests cover stored sampling preferences, a batch that is too small, a refused
 * permission and an unreadable input.
 */
package com.drarito.app.mp3wav.service;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.drarito.app.mp3wav.HomeActivity;
import com.drarito.app.mp3wav.R;
import com.drarito.app.mp3wav.cache.ConversionsList;
import com.drarito.app.mp3wav.db.MediaDB;
import com.drarito.app.mp3wav.model.Conversion;
import com.drarito.app.mp3wav.utility.FileManager;
import com.drarito.app.mp3wav.utility.Utility;
import com.netcompss.loader.LoadJNI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static com.drarito.app.mp3wav.fragment.BatchConverterFragmentTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversionServiceTest {

    HomeActivity home;
    Application app;
    Fragment fragment;

    @Before
    public void start() {
        // The queue singleton is shared with the service and with other test classes, so it is
        // emptied first.
        ConversionsList.instance().conversion.clear();
        home = Robolectric.setupActivity(HomeActivity.class);
        app = home.getApplication();
        fragment = home.getSupportFragmentManager().getFragments().get(0);
    }

    /** Runs ffmpeg or ffprobe and returns what it printed. */
    public static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // stderr is merged into stdout. Reading with the "\A" delimiter returns the whole stream
        // as one token. A non-zero exit fails with that output as the message.
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** A one-second WAV made by ffmpeg. */
    public static String wav(String name) throws Exception {
        // The WAV goes in the external storage root. Names may contain spaces, as "with space"
        // does.
        File f = new File(Environment.getExternalStorageDirectory(), name + ".wav");
        f.getParentFile().mkdirs();
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=duration=1", f.getPath());
        return f.getPath();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        // This polls up to 300 rounds of 100 ms, about 30 s. It idles the main looper each round
        // so callbacks posted from the service's thread run. The final assertion fails if the
        // condition never became true.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    String notificationText(int id) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Hands the fragment the file manager's result, as FilePickerActivity returns it. */
    void pick(String... paths) {
        // At least one path is required. The first builds the ClipData, and the rest are added as
        // items.
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(new File(paths[0])));
        for (int i = 1; i < paths.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(new File(paths[i]))));
        }
        Intent data = new Intent().putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        data.setClipData(clip);
        fragment.onActivityResult(3, Activity.RESULT_OK, data);
    }

    void convert() {
        click(fragment.getView().findViewById(R.id.convert_file));
    }

    void answerPermission(int result) {
        // Robolectric records the permission request as a started activity. Answering it with the
        // names and results arrays delivers the grant or denial to the app.
        PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void convertsTheBatchToMp3sInTheMusicFolder() throws Exception {
        pick(wav("one"), wav("two"));
        convert();
        answerPermission(PackageManager.PERMISSION_GRANTED);

        final List<Conversion> queued = new ArrayList<>(ConversionsList.instance().conversion);
        // Two picks must give exactly two queued conversions, with the second still waiting.
        assertEquals(2, queued.size());
        assertEquals("In Queue. Waiting ...", notificationText(queued.get(1).ID));
        assertTrue(dialogMessage().startsWith("You have little Free Space"));
        // After queuing, the batch list is emptied.
        assertEquals(0, ((RecyclerView) fragment.getView().findViewById(R.id.rv)).getAdapter().getItemCount());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConversionService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not start services on its own, so the service is built from the
        // recorded start intent.
        ConversionService service = Robolectric.buildService(ConversionService.class, started).create().get();
        waitFor(() -> ConversionsList.instance().conversion.isEmpty()
                && "Conversion complete!".equals(notificationText(queued.get(1).ID)));

        MediaDB db = new MediaDB(app);
        for (Conversion c : queued) {
            // Each output name is the selected file's name, an underscore, digits, then ".mp3".
            // Each has a MediaDB row whose id equals the conversion and notification id.
            assertTrue(c.CONVERTED_FILE_NAME.matches(c.SELECTED_FILE_NAME + "_\\d+\\.mp3"));
            assertTrue(new File(FileManager.HOME + c.CONVERTED_FILE_NAME).exists());
            assertEquals(c.ID, db.getMedia(c.CONVERTED_FILE_NAME).MEDIA_ID);
            assertEquals("Conversion complete!", notificationText(c.ID));
        }
        ContentValues record = shadowOf(service.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(FileManager.HOME + queued.get(0).CONVERTED_FILE_NAME, record.getAsString(MediaStore.Audio.Media.DATA));
        assertEquals("1", record.getAsString(MediaStore.Audio.Media.IS_MUSIC));
        String probe = run("ffprobe", "-v", "error", "-show_entries", "stream=sample_rate,channels,bit_rate",
                FileManager.HOME + queued.get(0).CONVERTED_FILE_NAME);
        // The default encoding checked here is 48000 Hz, one channel and 128000 bit/s.
        assertTrue(probe, probe.contains("sample_rate=48000") && probe.contains("channels=1") && probe.contains("bit_rate=128000"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After the queue drains, the service must stop itself and remove the vk.log progress
        // file.
        assertFalse(new File(FileManager.HOME + "vk.log").exists());
    }

    @Test
    public void storedPreferencesChooseTheSamplingRateAndChannels() throws Exception {
        // The stored values are not the output values themselves. Sampling-rate value 7 is
        // expected to give 16000 Hz, and channel value 1 is expected to give 2 channels.
        Utility.savePrefrence(app, Utility.audio_sampling_rate, 7);
        Utility.savePrefrence(app, Utility.audio_number_channel, 1);
        // The conversion is called directly, without the service, on an input path that contains a
        // space. It must report true.
        assertTrue(Utility.convertM4aToMp3(app, new LoadJNI(), wav("with space"), "prefs.mp3"));
        String probe = run("ffprobe", "-v", "error", "-show_entries", "stream=sample_rate,channels", FileManager.HOME + "prefs.mp3");
        assertTrue(probe, probe.contains("sample_rate=16000") && probe.contains("channels=2"));
    }

    @Test
    public void fewerThanTwoFilesOnlyPrompt() throws Exception {
        // A single file must only show the batch prompt. Nothing is queued and no permission is
        // requested.
        pick(wav("alone"));
        convert();
        assertEquals(home.getString(R.string.select_batch_file_prompt), dialogMessage());
        assertTrue(ConversionsList.instance().conversion.isEmpty());
        assertNull(shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void refusedPermissionShowsTheMessageAndQueuesNothingThenAsksAgain() throws Exception {
        pick(wav("one"), wav("two"));
        convert();
        PermissionsRequest first = shadowOf(home).getLastRequestedPermission();
        // A denial must show the no-permission message, queue nothing and start no service.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(home.getString(R.string.error_no_permissions), dialogMessage());
        assertTrue(ConversionsList.instance().conversion.isEmpty());
        assertNull(shadowOf(app).getNextStartedService());

        // With the rationale flag set, a second Convert must show the message again and make a new
        // permission request.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        convert();
        assertEquals(home.getString(R.string.error_no_permissions), dialogMessage());
        assertNotSame(first, shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void anUnreadableInputFailsWithoutStallingTheQueue() throws Exception {
        File bad = new File(Environment.getExternalStorageDirectory(), "bad.wav");
        try (FileWriter w = new FileWriter(bad)) {
            w.write("not audio");
        }
        // The unreadable file is queued first. It must end as "Conversion Failed!", while the good
        // file after it still completes and the queue empties.
        pick(bad.getPath(), wav("good"));
        convert();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        final List<Conversion> queued = new ArrayList<>(ConversionsList.instance().conversion);

        Robolectric.buildService(ConversionService.class, shadowOf(app).getNextStartedService()).create();
        waitFor(() -> ConversionsList.instance().conversion.isEmpty()
                && "Conversion complete!".equals(notificationText(queued.get(1).ID)));
        assertEquals("Conversion Failed!", notificationText(queued.get(0).ID));
    }
}
