/*
 * Drives IncomingDocsActivity under Robolectric against a local test server that serves a JSON
 * documents list, and checks the new-documents tab: loading by date range, sorting, details on
 * long press, refresh, download into a documents folder, error dialogs and scanning a document id.
 * openDocs starts from the launcher as a user would and waits until rows, the empty label or an
 * error dialog appear. Later steps call waitForProgress to wait out each reload. The @After hook
 * stops any server a test left in the field.
 */
package com.prinevo.shtrihksamu;

import static com.prinevo.shtrihksamu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.prinevo.shtrihksamu.List.Item.ListItemDocNew;
import com.prinevo.shtrihksamu.List.Item.ListItemDocSaved;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import ksamu.KsamuServer;

/** The documents on the server, tab "new" of IncomingDocsActivity: J10 list, J11 download. */
@RunWith(RobolectricTestRunner.class)
public class IncomingDocsTest {
    /**
     * Every date in the JSON and on screen uses two-digit day and month and a four-digit year,
     * separated by dots.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Fixed when the class loads; every test date is built relative to it.
     */
    private static final LocalDate TODAY = LocalDate.now();
    private KsamuServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Opens the documents screen from the launcher and waits for the server's list (the first load
     * shows no progress): rows, "no documents" or an error dialog.
     */
    static IncomingDocsActivity openDocs() {
        // The launcher's load button only records an intent under Robolectric, so that captured
        // intent is replayed into a new IncomingDocsActivity.
        ListPathActivity list = Robolectric.buildActivity(ListPathActivity.class).setup().get();
        click(list, R.id.buttonLoadDocs);
        IncomingDocsActivity activity = Robolectric.buildActivity(IncomingDocsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Any one of three things ends the wait: a dialog (an error), the empty label shown, or at
        // least one row; tvNoData is null-checked before its visibility is read.
        waitUntil("documents answered", () -> {
            View noData = activity.findViewById(R.id.tvNoData);
            return latestDialog() != null || (noData != null && (noData.getVisibility() == View.VISIBLE || !newDocs(activity).isEmpty()));
        });
        return activity;
    }

    static void waitForProgress(IncomingDocsActivity activity) {
        // Waits until the progress layout is GONE, the sign that the reload an action started has
        // finished.
        idle();
        waitUntil("progress hidden", () -> activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
    }

    static List<String> newDocs(IncomingDocsActivity activity) {
        ListView list = activity.findViewById(R.id.newDocsList);
        List<String> numbers = new ArrayList<>();
        // Reads each item's document number in adapter order, so assertions on the result also
        // check the sort; an item of another type would fail the cast.
        for (int i = 0; i < list.getCount(); i++) numbers.add(((ListItemDocNew) list.getItemAtPosition(i)).getDoc().getDoc_num());
        return numbers;
    }

    static List<String> savedDocs(IncomingDocsActivity activity) {
        ListView list = activity.findViewById(R.id.listView);
        List<String> numbers = new ArrayList<>();
        // Same for the saved tab's list, whose items give the number directly.
        for (int i = 0; i < list.getCount(); i++) numbers.add(((ListItemDocSaved) list.getItemAtPosition(i)).getDocNum());
        return numbers;
    }

    static void tapRow(IncomingDocsActivity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // Goes through the ListView's item-click path at an adapter position, which the download
        // test uses to select a row before downloading.
        shadowOf(list).performItemClick(position);
        idle();
    }

    /** Documents dated today, on the 1st of this month and 40 days ago. */
    private File documentsAroundToday() throws Exception {
        // Columns map in order onto id, document_id, subject_id_title, doc_num and doc_date, and
        // %5$s reuses doc_date as operation_date; the first document has the highest number but
        // the counterparty that sorts last, so the two sort keys give different orders.
        String[][] docs = {{"1", "DOC-1", "Вектор", "Н-3", TODAY.format(DATE)},
                {"2", "DOC-2", "Альфа", "Н-1", TODAY.withDayOfMonth(1).format(DATE)},
                {"3", "DOC-3", "Бета", "Н-2", TODAY.minusDays(40).format(DATE)}};
        StringBuilder json = new StringBuilder("{\"documents\": [");
        for (String[] doc : docs) {
            json.append(String.format("{\"id\": \"%s\", \"document_id\": \"%s\", \"subject_id_title\": \"%s\", \"doc_num\": \"%s\","
                    + " \"doc_date\": \"%s\", \"operation_date\": \"%5$s\", \"codes\": [\"04601234567890AbCdEfGh12345\"]},", (Object[]) doc));
        }
        File file = File.createTempFile("documents", ".json");
        // Each object ends with a comma; the last one is cut before the array is closed, so three
        // objects give "{...},{...},{...}]}".
        Files.write(file.toPath(), (json.substring(0, json.length() - 1) + "]}").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Chooses the range in the activity's date-range picker, day by day as a user taps. */
    private static void chooseDates(IncomingDocsActivity activity, LocalDate start, LocalDate end) {
        // Opens the picker through the options menu; after idle the fragment is looked up by its
        // "dates" tag.
        shadowOf(activity).clickMenuItem(R.id.actionDates);
        idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dates");
        View root = picker.requireDialog().getWindow().getDecorView();
        // Start then end: a range picker takes the first tap as the start of the range and the
        // second as its end.
        for (LocalDate day : List.of(start, end)) {
            // Day cells are keyed by their UTC-midnight epoch millis, so the local date is
            // converted at UTC start of day before it is compared with the adapter items.
            assertTrue("day " + day + " shown", tapDay(root, day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()));
            idle();
        }
        // The range reaches the activity only when the Material picker's own confirm button is
        // pressed.
        root.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        idle();
    }

    /**
     * Walks the view tree depth-first and clicks the first grid cell whose adapter item equals the
     * day; false means no grid showed that day.
     */
    private static boolean tapDay(View view, long utcDay) {
        if (view instanceof AdapterView) {
            AdapterView<?> grid = (AdapterView<?>) view;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (Long.valueOf(utcDay).equals(grid.getAdapter().getItem(i))) {
                    // The child index is the adapter position minus the first visible one, e.g.
                    // position 10 with 7 first visible clicks child 3; the result says whether a
                    // click listener handled it.
                    return grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, grid.getAdapter().getItemId(i));
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapDay(((ViewGroup) view).getChildAt(i), utcDay)) return true;
            }
        }
        return false;
    }

    @Test
    public void listsTheDocumentsOfTheChosenRange() throws Exception {
        // The three documents are dated today, on the month's 1st and 40 days back; the 40-day one
        // falls outside even the whole-month range, since the 1st is at most 30 days before today.
        server = startServer(documentsAroundToday());
        settings("17", "127.0.0.1", "1");
        IncomingDocsActivity activity = openDocs();
        // Today's range by default.
        assertTrue(newDocs(activity).contains("Н-3"));
        // Only the presence of Н-3 and the absence of Н-2 are checked, because on the 1st of a
        // month DOC-2 is dated today as well.
        assertFalse(newDocs(activity).contains("Н-2"));
        assertEquals("С " + TODAY.format(DATE) + " по " + TODAY.format(DATE), ((TextView) activity.findViewById(R.id.tvDates)).getText().toString());

        chooseDates(activity, TODAY.withDayOfMonth(1), TODAY);
        waitForProgress(activity);
        // The default order puts Н-1 (Альфа) before Н-3 (Вектор).
        assertEquals(List.of("Н-1", "Н-3"), newDocs(activity));
        // Once a range is picked, the label joins start and end with a dash instead of using the
        // default wording.
        assertEquals(TODAY.withDayOfMonth(1).format(DATE) + " - " + TODAY.format(DATE), ((TextView) activity.findViewById(R.id.tvDates)).getText().toString());

        // The activity's sort order: counterparty Z-A.
        shadowOf(activity).clickMenuItem(R.id.actionSortCagentZA);
        // Вектор sorts after Альфа, so Z-A puts Н-3 first.
        assertEquals(List.of("Н-3", "Н-1"), newDocs(activity));

        // Long press: the document's info.
        ListView list = activity.findViewById(R.id.newDocsList);
        // Calls the listener directly with a null view; after the Z-A sort position 0 is Н-3,
        // hence DOC-1 in the info text.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertTrue(dialogMessage().startsWith("Id документа: DOC-1\nДата документа: " + TODAY.format(DATE)));

        // A document saved here is left out; pull to refresh asks again.
        assertTrue(file("documents/DOC-2").mkdirs());
        pull(activity.findViewById(R.id.swipeRefreshLayout));
        waitForProgress(activity);
        // The list must become exactly [Н-3]: DOC-2 dropped and DOC-3 still out of range.
        waitUntil("list reloaded", () -> newDocs(activity).equals(List.of("Н-3")));
    }

    @Test
    public void listErrorsAreShown() throws Exception {
        // No server settings are saved yet, so the first open ends in the missing-IP dialog.
        IncomingDocsActivity activity = openDocs();
        assertEquals("Не указан IP сервера КСАМУ. Укажите его в настройках.", dialogMessage());

        settings("17", "127.0.0.1", "1");
        activity = openDocs();
        waitUntil("connection error", () -> dialogMessage() != null && dialogMessage().contains("Connection refused"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoData).getVisibility());

        // An error status without a body: the status is shown.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", KsamuServer.JSON_PORT), 0);
        bare.createContext("/", exchange -> {
            // A length of -1 sends the status with no body, so the expected message ends right
            // after the colon.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        bare.start();
        try {
            openDocs();
            waitForDialog("HTTP 503");
            assertEquals("HTTP 503: ", dialogMessage());
        } finally {
            // Stopped in finally so the port is free for the next server even if an assertion
            // fails.
            bare.stop(0);
        }

        File broken = File.createTempFile("documents", ".json");
        // 31.02 is not a real date, so parsing the list fails and its message follows the general
        // server-error line.
        Files.write(broken.toPath(), "{\"documents\": [{\"id\": \"1\", \"doc_date\": \"31.02.2026\", \"codes\": []}]}".getBytes(StandardCharsets.UTF_8));
        server = startServer(broken);
        openDocs();
        waitForDialog("При обращении к серверу произошла ошибка\nНеверная дата doc_date: 31.02.2026");
    }

    @Test
    public void selectedDocumentsAreDownloadedAndMoveToSaved() throws Exception {
        server = startServer(documentsAroundToday());
        settings("17", "127.0.0.1", "1");
        IncomingDocsActivity activity = openDocs();
        // A range running from the month's 1st to today lists both Н-1 and Н-3.
        chooseDates(activity, TODAY.withDayOfMonth(1), TODAY);
        waitForProgress(activity);
        assertEquals(List.of("Н-1", "Н-3"), newDocs(activity));

        // Row 0 is Н-1 (DOC-2, Альфа) in the default order.
        tapRow(activity, R.id.newDocsList, 0);
        click(activity, R.id.fabDownloadDocs);
        waitForProgress(activity);

        // Only the downloaded document leaves the new tab.
        assertEquals(List.of("Н-3"), newDocs(activity));
        String first = TODAY.withDayOfMonth(1).format(DATE);
        // doc_info.txt holds a status, the document date, the counterparty, the number, the
        // operation date (the same date here) and the server id "2"; doc_codes.txt holds one code
        // per line.
        assertEquals(List.of("NOT_SCANNED", first, "Альфа", "Н-1", first, "2"), lines("documents/DOC-2/doc_info.txt"));
        assertEquals(List.of("04601234567890AbCdEfGh12345"), lines("documents/DOC-2/doc_codes.txt"));

        // A document without the server's id: nothing is asked for, and the progress goes.
        server.stop();
        File noId = File.createTempFile("documents", ".json");
        Files.write(noId.toPath(), ("{\"documents\": [{\"document_id\": \"DOC-4\", \"doc_num\": \"Н-4\", \"doc_date\": \""
                + TODAY.format(DATE) + "\", \"codes\": [\"04601234567890AbCdEfGh12347\"]}]}").getBytes(StandardCharsets.UTF_8));
        server = startServer(noId);
        pull(activity.findViewById(R.id.swipeRefreshLayout));
        // Waits until the pull-to-refresh shows only Н-4.
        waitUntil("list reloaded", () -> newDocs(activity).equals(List.of("Н-4")));
        tapRow(activity, R.id.newDocsList, 0);
        click(activity, R.id.fabDownloadDocs);
        // The toast about the missing id comes at once, and the progress layout still has to hide
        // afterward.
        assertEquals("Ошибка. Не переданы ID документов", ShadowToast.getTextOfLatestToast());
        waitForProgress(activity);
        ((ViewPager2) activity.findViewById(R.id.viewPager2)).setCurrentItem(1);
        // Tab 1 is the saved list; it holds only Н-1, so nothing was saved for DOC-4.
        waitForProgress(activity);
        assertEquals(List.of("Н-1"), savedDocs(activity));
    }

    @Test
    public void aScannedDocumentIdDownloadsThatDocument() throws Exception {
        // The codes and number asserted below are what this server returns for DOC-2026-0102.
        server = startServer();
        settings("17", "127.0.0.1", "1");
        IncomingDocsActivity activity = openDocs();
        assertTakesOtherAppsBroadcasts("com.honeywell.sample.action.BARCODE_DATA");

        click(activity, R.id.buttonScan);
        // The scan button first asks for the camera, and the grant is fed back through
        // onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The scanned id ends with a newline; the folder name asserted below has none.
        answerCameraScan(activity, "DOC-2026-0102\n");
        waitForProgress(activity);

        assertEquals(List.of("04607000000017Serial0000001", "04607000000017Serial0000002"), lines("documents/DOC-2026-0102/doc_codes.txt"));
        // After the download the pager has switched to the saved tab, index 1.
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.viewPager2)).getCurrentItem());
        waitUntil("saved tab lists it", () -> savedDocs(activity).equals(List.of("УТ-102")));

        // The camera opens again for the next id; one the server does not know: its error text.
        answerCameraScan(activity, "DOC-0000");
        // An unknown id brings up the server's not-found text, and no folder is created for it.
        waitForDialog("Документ не найден: DOC-0000");
        assertFalse(file("documents/DOC-0000").exists());
    }
}
