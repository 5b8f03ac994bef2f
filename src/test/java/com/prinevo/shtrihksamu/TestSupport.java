package com.prinevo.shtrihksamu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import ksamu.KsamuServer;

/** What the tests share: files, waiting for worker threads, dialogs, scans and the server. */
final class TestSupport {
    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static File file(String path) {
        return new File(context().getFilesDir(), path);
    }

    static void write(String path, String... lines) throws IOException {
        File file = file(path);
        // Creates missing folders such as documents/D1, so tests can write nested paths directly.
        file.getParentFile().mkdirs();
        // No lines give an empty file; otherwise every line, the last too, ends in a newline, e.g.
        // "a" and "b" become "a\nb\n".
        Files.write(file.toPath(), (String.join("\n", lines) + (lines.length > 0 ? "\n" : "")).getBytes(StandardCharsets.UTF_8));
    }

    static List<String> lines(String path) throws IOException {
        return Files.readAllLines(file(path).toPath());
    }

    static void settings(String number, String ip, String showScanButton) throws IOException {
        write("Settings.ini", number, ip, showScanButton);
    }

    /** A marking code (KIZ) of the format Utils.Codes checks, whose SGTIN is gtin + serial. */
    static String kiz(String sgtin) {
        // Puts "01" before the first 14 characters as the GTIN and "21" before the rest as the
        // serial, so a 27-character SGTIN gives a 13-character serial. The fixed tail follows,
        // with the literal cut to 43 characters and "=" appended.
        return "01" + sgtin.substring(0, 14) + "21" + sgtin.substring(14) + "~91EE10~92"
                + "dGVzdGNyeXB0b3RhaWxmb3JhbWFya2luZ2NvZGUxMjM0" .substring(0, 43) + "=";
    }

    /**
     * Runs the main looper until the condition holds, while worker threads go on; the clock moves
     * on too, for work posted with a delay.
     */
    static void waitUntil(String what, BooleanSupplier condition) {
        // Fifteen seconds of wall-clock time, not looper time, bound the wait.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Each pass advances the main looper's clock by 100 ms and runs what is due, so
            // delayed posts fire; the 20 ms sleep then gives worker threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out waiting for: " + what);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        Dialog dialog = latestDialog();
        // Null when there is no dialog, or when the dialog has no view with the standard message
        // id.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static void waitForDialog(String text) {
        waitUntil("dialog with " + text, () -> {
            Dialog dialog = latestDialog();
            // Requires the dialog to be showing, so an earlier dismissed dialog with the same text
            // does not count.
            return dialog != null && dialog.isShowing() && dialogMessage() != null && dialogMessage().contains(text);
        });
    }

    static void clickDialogButton(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        idle();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails when the view or one of its parents is hidden, so a test cannot press a button a
        // user could not reach.
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    /** A user's pull on a SwipeRefreshLayout: its listener runs. */
    static void pull(SwipeRefreshLayout layout) {
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        idle();
    }

    /** The error sound is played through Robolectric's media player. */
    static void playableSounds() {
        // Every data source reports a 300 ms duration and no preparation delay, so playback can
        // prepare without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Answers the zxing scan screen that the activity opened last with the scanned text. */
    static void answerCameraScan(Activity activity, String contents) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Checks that the request went to the capture screen before answering it.
        assertTrue(request.getComponent().getClassName().endsWith("CaptureAct"));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "DATA_MATRIX"));
        idle();
    }

    /** The receivers registered for a scanner's broadcast action. */
    static List<ShadowApplication.Wrapper> receivers(String action) {
        List<ShadowApplication.Wrapper> found = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(action)) found.add(wrapper);
        }
        return found;
    }

    /** A scanner service is another app: its broadcasts reach only receivers not marked not exported. */
    static void assertTakesOtherAppsBroadcasts(String action) {
        assertFalse(receivers(action).isEmpty());
        // flags holds the value given at registration, and its RECEIVER_NOT_EXPORTED bit must be
        // clear for each matching receiver.
        for (ShadowApplication.Wrapper wrapper : receivers(action)) assertEquals(0, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
    }

    /** Collects what the app writes to Downloads through MediaStore: file name to content. */
    static final class Downloads {
        private final ShadowContentResolver resolver;
        private final List<ByteArrayOutputStream> streams = new ArrayList<>();

        Downloads(Context context) {
            resolver = shadowOf(context.getContentResolver());
            // Ids start at 1 to match the URIs registered below, so the n-th insert writes into
            // the n-th stream.
            resolver.setNextDatabaseIdForInserts(1);
            // Up to five saved files are captured, under ids 1 to 5.
            for (int id = 1; id <= 5; id++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                streams.add(out);
                resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id), out);
            }
        }

        Map<String, String> files() {
            Map<String, String> files = new TreeMap<>();
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            // Relies on the inserts getting ids in order from 1, so insert i wrote into
            // streams.get(i).
            for (int i = 0; i < inserts.size(); i++) {
                ContentValues values = inserts.get(i).getContentValues();
                // Each saved file must be placed in the Downloads folder.
                assertEquals(Environment.DIRECTORY_DOWNLOADS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
                files.put(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), streams.get(i).toString(StandardCharsets.UTF_8));
            }
            return files;
        }
    }

    /** The KSAMU stand-in on this machine, with the documents shipped beside it or given ones. */
    static KsamuServer startServer() throws IOException {
        // The documents file path is resolved against the directory the tests run in.
        return startServer(new File("stubs/server/documents.json"));
    }

    static KsamuServer startServer(File documents) throws IOException {
        KsamuServer server = new KsamuServer(documents.toPath());
        // Binds to the same loopback address the tests write into Settings.ini.
        server.start("127.0.0.1", KsamuServer.JSON_PORT, KsamuServer.SOAP_PORT);
        return server;
    }
}
