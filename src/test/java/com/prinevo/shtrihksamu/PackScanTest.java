/*
 * Runs MainActivity, the pack scanning screen, under Robolectric. Codes arrive from the camera
 * through answerCameraScan, or from hardware scanner broadcasts chosen by the device model set
 * with ShadowBuild, and the tests check the status line, row colors and the pack file. Packs are
 * opened through the launcher (open) or with an Edit intent for an existing file (openOn and
 * direct intents). A rename takes effect on leaving the screen, while a delete rewrites the file
 * the screen was opened with; deleteChecked also answers the storage permission request that the
 * rewrite waits on.
 */
package com.prinevo.shtrihksamu;

import static com.prinevo.shtrihksamu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

/** Scanning a pack in MainActivity: J2 new pack, J4 rename, J5 delete codes, J20 scanners. */
@RunWith(RobolectricTestRunner.class)
public class PackScanTest {
    /**
     * Built from arguments that differ only in the last character, so the two codes are distinct.
     */
    static final String KIZ1 = kiz("04601234567890AbCdEfGh12345");
    static final String KIZ2 = kiz("04601234567890AbCdEfGh12346");
    /**
     * Sent and expected back exactly as written, parentheses included.
     */
    static final String SSCC = "(00)146012345678900017";
    /**
     * Character 29 is the ASCII group separator; replace('~', GS) puts it in place of each '~' to
     * send a code the way a scanner does.
     */
    static final char GS = 29;

    @Before
    public void sounds() {
        playableSounds();
    }

    /** Opens MainActivity the way the launcher's button does. */
    private static MainActivity open(int button) {
        // Clicks the given launcher button and replays the intent it started, so MainActivity gets
        // the launcher's own extras.
        ListPathActivity list = Robolectric.buildActivity(ListPathActivity.class).setup().get();
        click(list, button);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void grantCamera(MainActivity activity) {
        // Takes the last permission request the activity made, which must be for the camera.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The permission is granted to the application and also reported through the result
        // callback, so later permission checks and the waiting scan flow agree.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.textViewShtrih)).getText().toString();
    }

    private static ListView rows(MainActivity activity) {
        return activity.findViewById(R.id.listShtrih);
    }

    private static int rowColor(MainActivity activity, int position) {
        ListView list = rows(activity);
        // Builds a fresh row view with no recycled view and reads its text color.
        return ((TextView) list.getAdapter().getView(position, null, list)).getCurrentTextColor();
    }

    @Test
    public void cameraScansFillANewPack() throws Exception {
        MainActivity activity = open(R.id.buttonListNew);
        click(activity, R.id.buttonShtrih);
        grantCamera(activity);

        // One scan with two codes, the group separators as the camera gives them.
        answerCameraScan(activity, KIZ1.replace('~', GS) + " " + SSCC);
        // KIZ1 and SSCC, separated by a space in one scan, give two codes.
        assertEquals("Количество = 2", status(activity));
        // The same code again is refused.
        answerCameraScan(activity, KIZ1.replace('~', GS));
        // The refusal shows the code as the constant KIZ1, not in the separator form that was
        // sent.
        assertEquals(KIZ1 + "\nУже отсканирован!", status(activity));

        // A code failing the format check sounds and asks; "Да" keeps it in red.
        answerCameraScan(activity, "04601234567890");
        // The failed format check plays the warning sound along with the question.
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals("04601234567890\nСохранить код?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // "Нет" drops it.
        answerCameraScan(activity, "123");
        // The same question is expected for "123", and this time it is declined.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        // Three rows: KIZ1, SSCC and the kept 14-digit code; the duplicate and "123" are absent.
        assertEquals(3, rows(activity).getCount());
        // The kept code that failed the check is red, a valid one is black.
        assertEquals(Color.RED, rowColor(activity, 2));
        assertEquals(Color.BLACK, rowColor(activity, 0));
        // On a camera-only device the next scan opens again.
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName().endsWith("CaptureAct"));
        // Leaving at once, renamed: the codes are in the pack under its new name.
        ((EditText) activity.findViewById(R.id.editTextScanPack)).setText("1A");
        // Going back with a new name writes the codes to 1A.txt and removes 1.txt.
        activity.onBackPressed();
        assertEquals(List.of(KIZ1, SSCC, "04601234567890"), lines("1A.txt"));
        assertFalse(file("1.txt").exists());
    }

    @Test
    public void editLoadsThePackAndRenamesItOnBack() throws Exception {
        // The second line fails the format check, so it loads in red.
        write("2.txt", KIZ1, "bad");
        ListPathActivity list = Robolectric.buildActivity(ListPathActivity.class).setup().get();
        // Only one pack exists, so row 0 is pack 2.
        shadowOf((ListView) list.findViewById(R.id.listAllPack)).performItemClick(0);
        click(list, R.id.buttonListEdit);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();

        assertEquals("Количество = 2", status(activity));
        assertEquals(Color.RED, rowColor(activity, 1));

        ((EditText) activity.findViewById(R.id.editTextScanPack)).setText("2/A");
        // A typed '/' is replaced by the division slash ∕ in the field itself.
        assertEquals("2∕A", ((EditText) activity.findViewById(R.id.editTextScanPack)).getText().toString());
        activity.onBackPressed();

        assertFalse(file("2.txt").exists());
        // The renamed file keeps the codes in their order.
        assertEquals(List.of(KIZ1, "bad"), lines("2∕A.txt"));
    }

    @Test
    public void renameNeverOverwritesAnExistingPack() throws Exception {
        write("2.txt", KIZ1);
        write("5.txt", KIZ2);
        Intent intent = new Intent(context(), MainActivity.class).putExtra("numberPack", "2").putExtra("actionPack", "Edit");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.editTextScanPack)).setText("5");
        // The up button saves as back does; 5.txt already exists, so both files stay as they were.
        activity.onSupportNavigateUp();

        assertEquals(List.of(KIZ1), lines("2.txt"));
        assertEquals(List.of(KIZ2), lines("5.txt"));
    }

    @Test
    public void deleteRemovesExactlyTheCheckedCodes() throws Exception {
        write("3.txt", KIZ1, SSCC, KIZ2);
        Intent intent = new Intent(context(), MainActivity.class).putExtra("numberPack", "3").putExtra("actionPack", "Edit");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View delete = activity.findViewById(R.id.buttonDelOneShtrih);
        // Hidden until at least one row is checked.
        assertEquals(View.GONE, delete.getVisibility());

        shadowOf(rows(activity)).performItemClick(0);
        shadowOf(rows(activity)).performItemClick(2);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Checked rows 0 and 2 are KIZ1 and KIZ2.
        deleteChecked(activity);

        assertEquals(List.of(SSCC), lines("3.txt"));
        assertEquals(1, rows(activity).getCount());
        assertEquals("Количество = 1", status(activity));
        // Hidden again once no row is checked.
        assertEquals(View.GONE, delete.getVisibility());

        // A new pack renamed before the delete: its codes are still in the file it was opened with.
        ShadowBuild.setModel("M3SL20K");
        // On this model the scanner broadcast sent below adds codes.
        activity = open(R.id.buttonListNew);
        // The new pack's number comes from the launcher's intent.
        String pack = activity.getIntent().getStringExtra("numberPack");
        for (String code : List.of(KIZ1, KIZ2))
            activity.sendBroadcast(new Intent("com.android.server.scannerservice.broadcast").putExtra("m3scannerdata", code));
        idle();
        // Waits until both codes are on disk: each is written with one newline, so the length is
        // the two code lengths plus 2.
        waitUntil("codes written", () -> file(pack + ".txt").length() == KIZ1.length() + KIZ2.length() + 2);
        ((EditText) activity.findViewById(R.id.editTextScanPack)).setText(pack + "A");
        // Renamed in the field only; row 0 (KIZ1) is then deleted.
        shadowOf(rows(activity)).performItemClick(0);
        deleteChecked(activity);
        // The delete rewrote the file under the old name.
        assertEquals(List.of(KIZ2), lines(pack + ".txt"));
        assertEquals("Количество = 1", status(activity));
        activity.onBackPressed();
        // Going back then moves the rewritten content to the new name.
        assertEquals(List.of(KIZ2), lines(pack + "A.txt"));
    }

    private static void deleteChecked(MainActivity activity) {
        // The confirm dialog is answered first, then the permission request it leads to.
        click(activity, R.id.buttonDelOneShtrih);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The rewrite goes on once the storage permission is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static MainActivity openOn(String model) throws Exception {
        // The model is set before the activity is built, since it decides which scanner broadcast
        // the screen takes.
        ShadowBuild.setModel(model);
        // An empty pack 8 to edit.
        write("8.txt");
        Intent intent = new Intent(context(), MainActivity.class).putExtra("numberPack", "8").putExtra("actionPack", "Edit");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void hardwareScannersAddTheirCodes() throws Exception {
        MainActivity activity = openOn("EDA50K");
        // This scanner sends raw bytes, with separators in place of each '~'.
        byte[] honeywell = KIZ1.replace('~', GS).getBytes();
        activity.sendBroadcast(new Intent("com.honeywell.sample.action.BARCODE_DATA").putExtra("version", 1).putExtra("dataBytes", honeywell));
        idle();
        assertEquals("Количество = 1", status(activity));
        // Scanner models open no camera after a scan.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTakesOtherAppsBroadcasts("com.honeywell.sample.action.BARCODE_DATA");

        activity = openOn("i6300");
        // The payload is put together from pieces of KIZ2 with other text between them, and the
        // row must still read as KIZ2.
        byte[] urovo = ("01" + KIZ2.substring(2, 16) + "21" + KIZ2.substring(18, 31) + "(91)EE10(92)" + KIZ2.substring(41)).getBytes();
        // The bytes and their length are sent as separate extras.
        activity.sendBroadcast(new Intent("urovo.rcv.message").putExtra("barocode", urovo).putExtra("length", urovo.length));
        idle();
        assertEquals(KIZ2, rows(activity).getItemAtPosition(0).toString());

        activity = openOn("M3SL20K");
        // This model's scanner sends a plain string extra.
        activity.sendBroadcast(new Intent("com.android.server.scannerservice.broadcast").putExtra("m3scannerdata", SSCC));
        idle();
        assertEquals(SSCC, rows(activity).getItemAtPosition(0).toString());
        assertTakesOtherAppsBroadcasts("com.android.server.scannerservice.broadcast");

        activity = openOn("Smart.Lite");
        activity.sendBroadcast(new Intent("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST")
                .putExtra("EXTRA_BARCODE_DECODING_DATA", KIZ1.replace('~', GS)));
        idle();
        // Sent with separators, and the row shows KIZ1 itself.
        assertEquals(KIZ1, rows(activity).getItemAtPosition(0).toString());
    }
}
