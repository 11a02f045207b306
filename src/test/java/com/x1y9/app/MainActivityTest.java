/*
 * Drives MainActivity under Robolectric to check its memo text box, sending the text as
 * notifications (whole, or in chunks through a range dialog), file loading and saving on pause. A
 * shadow NotificationManager records every post and can block the sending thread, so a test can
 * act in the middle of a send. SendTask is moved onto a single-thread executor the test owns, so
 * finishSend can wait for the background posts and then drain the main looper to run the screen
 * updates. Settings are written straight into App's shared preferences before clicking, and all
 * static recorder state is reset before each test.
 */
package com.x1y9.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.x1y9.band.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingNotifications.class)
public class MainActivityTest {

    /** Keeps every posted notification in order, and can hold the sender after each one. */
    @Implements(NotificationManager.class)
    public static class RecordingNotifications extends ShadowNotificationManager {
        /**
         * A copy-on-write list, because notify runs on the executor thread while the test thread
         * reads and clears the list.
         */
        static final List<Notification> posted = new CopyOnWriteArrayList<>();
        /**
         * Starts at count zero, so await returns at once; a test swaps in a count of one to stop
         * the sender after its first post.
         */
        static CountDownLatch hold = new CountDownLatch(0);

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            super.notify(tag, id, notification);
            posted.add(notification);
            try {
                // The boolean result is ignored, so after ten seconds the sender carries on even
                // if the latch was never released.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private ExecutorService executor;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The recorder's fields are static and outlive each test, so they are emptied and the
        // latch reopened here.
        RecordingNotifications.posted.clear();
        RecordingNotifications.hold = new CountDownLatch(0);
        newExecutor();
    }

    /** SendTask runs on an executor of the test's own, so a test can wait until it is done. */
    private void newExecutor() {
        executor = Executors.newSingleThreadExecutor();
        // From here on, AsyncTask work runs on this executor instead of Robolectric's paused one.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private EditText edit() {
        return activity.findViewById(R.id.main_edit);
    }

    private void clickSend() {
        activity.findViewById(R.id.main_send).performClick();
        // Idling the main looper runs whatever the click posted, such as showing a dialog or
        // starting the task.
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for SendTask's background work, then runs what it handed back to the screen. */
    private void finishSend() throws InterruptedException {
        // After shutdown the executor takes no new work, so awaitTermination returns once the
        // running send is done; a fresh executor is then installed for the next send.
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        // Runs the results the background work posted back to the main thread, such as progress
        // updates and dismissing the dialog.
        shadowOf(getMainLooper()).idle();
        newExecutor();
    }

    private AlertDialog sendDialog() {
        clickSend();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String field(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void type(AlertDialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private List<String> posted(String extra) {
        List<String> result = new ArrayList<>();
        for (Notification n : RecordingNotifications.posted) {
            result.add(n.extras.getString(extra));
        }
        return result;
    }

    private void setting(String key, String value) {
        // commit writes synchronously, so the value is already stored when the next click reads
        // it.
        App.getAppPreferences().edit().putString(key, value).commit();
    }

    @Test
    public void startShowsHowWorkAndCreatesChannel() {
        launch();
        assertEquals(activity.getString(R.string.how_work), edit().getText().toString());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("memo"));
    }

    @Test
    public void sendPostsWholeTextAndNothingWhenEmpty() throws Exception {
        launch();
        // A split setting of "0" and an empty one are both expected to send the whole text as a
        // single post titled "Memo 0".
        for (String split : new String[]{"0", ""}) {
            RecordingNotifications.posted.clear();
            setting("msg_split", split);
            edit().setText("hello band");
            clickSend();
            finishSend();
            assertEquals(Arrays.asList("hello band"), posted(Notification.EXTRA_TEXT));
            assertEquals(Arrays.asList("Memo 0"), posted(Notification.EXTRA_TITLE));
        }
        RecordingNotifications.posted.clear();
        // Empty text must post nothing at all.
        edit().setText("");
        clickSend();
        finishSend();
        assertTrue(RecordingNotifications.posted.isEmpty());
    }

    @Test
    public void sendInChunksThroughTheDialog() throws Exception {
        launch();
        // Ten characters in chunks of three give four chunks: "abc", "def", "ghi", "j", which
        // matches the count 4 in the dialog's description.
        setting("msg_split", "3");
        setting("msg_title", "Part #1");
        edit().setText("abcdefghij");
        AlertDialog dialog = sendDialog();
        assertEquals(Arrays.asList("1", "10", "50", activity.getString(R.string.send_desc, 4)), Arrays.asList(
                field(dialog, R.id.send_from), field(dialog, R.id.send_items), field(dialog, R.id.item_delay), field(dialog, R.id.send_desc)));
        ok(dialog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        finishSend();
        assertEquals(Arrays.asList("abc", "def", "ghi", "j"), posted(Notification.EXTRA_TEXT));
        // The configured title "Part #1" is expected to become "Part 1" to "Part 4", one title per
        // chunk.
        assertEquals(Arrays.asList("Part 1", "Part 2", "Part 3", "Part 4"), posted(Notification.EXTRA_TITLE));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Four posts but one active notification, so every chunk reuses the same tag and id.
        assertEquals(1, shadowOf(manager).size());
        // The progress message is expected to read the chunk total of 4 and a second value of 0
        // once the send has finished.
        assertEquals(activity.getString(R.string.sending_msg, 4, 0), shadowOf(progress).getMessage().toString());
    }

    @Test
    public void chunkRangeIsClampedAndStoredForNextTime() throws Exception {
        launch();
        setting("msg_split", "3");
        edit().setText("abcdefghij");
        AlertDialog dialog = sendDialog();
        // A start of 0 is expected to behave like chunk 1, so one item sends just "abc".
        type(dialog, R.id.send_from, "0");
        type(dialog, R.id.send_items, "1");
        ok(dialog);
        finishSend();
        assertEquals(Arrays.asList("abc"), posted(Notification.EXTRA_TEXT));

        RecordingNotifications.posted.clear();
        dialog = sendDialog();
        // The range entered last time is shown again, not the defaults of "1" and "10".
        assertEquals(Arrays.asList("0", "1"), Arrays.asList(field(dialog, R.id.send_from), field(dialog, R.id.send_items)));
        type(dialog, R.id.send_from, "3");
        // Starting at chunk 3, only two chunks remain, so asking for 5 sends just "ghi" and "j",
        // titled "Memo 3" and "Memo 4".
        type(dialog, R.id.send_items, "5");
        type(dialog, R.id.item_delay, "0");
        ok(dialog);
        finishSend();
        assertEquals(Arrays.asList("ghi", "j"), posted(Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("Memo 3", "Memo 4"), posted(Notification.EXTRA_TITLE));
        // The delay typed into the dialog is stored as an int under "page_delay".
        assertEquals(0, App.getAppPreferences().getInt("page_delay", -1));
    }

    @Test
    public void cancelStopsTheChunksNotYetSent() throws Exception {
        launch();
        setting("msg_split", "3");
        edit().setText("abcdefghij");
        // With a count of one, the sender blocks inside notify right after its first post.
        RecordingNotifications.hold = new CountDownLatch(1);
        ok(sendDialog());
        // Polls for up to ten seconds (1000 rounds of 10 ms) until the first chunk has been
        // posted.
        for (int i = 0; i < 1000 && RecordingNotifications.posted.isEmpty(); i++) Thread.sleep(10);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Releases the blocked sender only after the cancel click has been handled, so the
        // remaining chunks must see the cancel and be skipped.
        RecordingNotifications.hold.countDown();
        finishSend();
        assertEquals(Arrays.asList("abc"), posted(Notification.EXTRA_TEXT));
    }

    private void choose(int resultCode, Uri uri) {
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.main_load).performClick();
        // Clicking load must open a chooser for any openable content; the test then feeds back the
        // result, with no data intent when uri is null.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("*/*", chooser.getType());
        assertTrue(chooser.hasCategory(Intent.CATEGORY_OPENABLE));
        shadow.receiveResult(chooser, resultCode, uri == null ? null : new Intent().setData(uri));
    }

    private Uri file(String name, byte[] data) {
        Uri uri = Uri.parse("content://files/" + name);
        // The shadow content resolver returns these bytes when the activity opens this URI.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        return uri;
    }

    @Test
    public void loadReplacesTheTextDecodingUtf8BomOrGbk() {
        launch();
        String chinese = "中文记事";
        // The UTF-8 byte-order mark, put in front of the UTF-8 bytes so the second file starts
        // with it.
        byte[] bom = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
        byte[] utf8 = chinese.getBytes(StandardCharsets.UTF_8);
        byte[] withBom = new byte[bom.length + utf8.length];
        System.arraycopy(bom, 0, withBom, 0, bom.length);
        System.arraycopy(utf8, 0, withBom, bom.length, utf8.length);
        byte[][] files = {utf8, withBom, chinese.getBytes(Charset.forName("GBK"))};
        for (int i = 0; i < files.length; i++) {
            edit().setText("");
            choose(Activity.RESULT_OK, file("f" + i, files[i]));
            // The message names the failing file: 0 is plain UTF-8, 1 is UTF-8 with the mark, 2 is
            // GBK.
            assertEquals("file " + i, chinese, edit().getText().toString());
        }
    }

    @Test
    public void unreadableFileOrCancelledChooserKeepsTheText() {
        launch();
        edit().setText("kept");
        Uri broken = Uri.parse("content://files/broken");
        shadowOf(activity.getContentResolver()).registerInputStream(broken, new InputStream() {
            @Override
            public int read() throws IOException {
                // Every read fails, so loading must keep the current text and show the load_error
                // message.
                throw new IOException("unreadable");
            }
        });
        choose(Activity.RESULT_OK, broken);
        assertEquals("kept", edit().getText().toString());
        ShadowAlertDialog message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.load_error), message.getMessage().toString());

        choose(Activity.RESULT_CANCELED, null);
        assertEquals("kept", edit().getText().toString());
    }

    @Test
    public void changedTextIsSavedOnPauseAndShownAtNextStart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.pause();
        // Pausing without an edit is expected to leave the "main_edit" key unwritten.
        assertFalse(App.getAppPreferences().contains("main_edit"));
        first.resume();
        ((EditText) first.get().findViewById(R.id.main_edit)).setText("my memo");
        first.pause().stop().destroy();
        launch();
        assertEquals("my memo", edit().getText().toString());
    }
}
