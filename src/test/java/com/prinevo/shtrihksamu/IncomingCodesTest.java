/*
 * Exercises IncomingCodesActivity end to end. Each test writes a document folder with saveDoc,
 * opens the activity on that document id and waits for loading to finish. It then feeds codes
 * through the camera path or through scanner broadcasts. The checks read the count text and its
 * colour, the states of the scanned and document lists, dialog texts, and the codes_fact.txt and
 * doc_info.txt files written under documents/<id>/. Work done on the activity's worker thread is
 * awaited with waitUntil, and idle runs pending UI-thread work before views are read.
 */
package com.prinevo.shtrihksamu;

import static com.prinevo.shtrihksamu.SavedDocsTest.SGTIN1;
import static com.prinevo.shtrihksamu.SavedDocsTest.SGTIN2;
import static com.prinevo.shtrihksamu.SavedDocsTest.saveDoc;
import static com.prinevo.shtrihksamu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.prinevo.shtrihksamu.Fragment.ModalSearchFragment;
import com.prinevo.shtrihksamu.List.Item.ListItemCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

/** Checking a saved document's codes in IncomingCodesActivity: J13, J14, J15, J20. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCodesTest {
    private static final String KIZ1 = kiz(SGTIN1);
    private static final String KIZ2 = kiz(SGTIN2);
    /**
     * The SSCC as scanned, with the (00) prefix; the document lists it as the bare 18 digits, and
     * that is the form stored after a scan.
     */
    private static final String SSCC = "(00)146012345678900017";

    @Before
    public void sounds() {
        playableSounds();
    }

    /**
     * setup takes the activity through create, start and resume. The codes load off the UI thread,
     * so the helper returns only once progressLayout is GONE.
     */
    private static ActivityController<IncomingCodesActivity> open(String documentId) {
        Intent intent = new Intent(context(), IncomingCodesActivity.class).putExtra("documentId", documentId);
        ActivityController<IncomingCodesActivity> controller = Robolectric.buildActivity(IncomingCodesActivity.class, intent).setup();
        waitUntil("codes loaded", () -> controller.get().findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        return controller;
    }

    /**
     * Returns text such as 1 / 3: the scanned-list size over the document code count, with a
     * second line added for a repeated scan.
     */
    private static String count(IncomingCodesActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvCodesCount)).getText().toString();
    }

    /**
     * The count shows the error colour while codes are missing, as at 1 / 3, and the success
     * colour at a full match, as at 3 / 3.
     */
    private static int countColor(IncomingCodesActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvCodesCount)).getCurrentTextColor();
    }

    private static List<ListItemCode.CodeState> states(List<ListItemCode> items) {
        List<ListItemCode.CodeState> states = new ArrayList<>();
        for (ListItemCode item : items) states.add(item.getCodeState());
        return states;
    }

    /**
     * Goes through the camera path: the scan button must ask for CAMERA, the grant is delivered
     * straight to the activity, and answerCameraScan then returns the code as the capture screen's
     * result.
     */
    private static void scan(IncomingCodesActivity activity, String code) {
        click(activity, R.id.buttonScan);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        answerCameraScan(activity, code);
    }

    /**
     * Selecting the tab and running idle lets ViewPager2 create the page. FragmentStateAdapter
     * tags each page f plus its item id, which by default is the position.
     */
    private static RecyclerView list(IncomingCodesActivity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        idle();
        View page = activity.getSupportFragmentManager().findFragmentByTag("f" + tab).requireView();
        return page.findViewById(R.id.recycler_view);
    }

    @Test
    public void scannedCodesAreCheckedAgainstTheDocument() throws Exception {
        // Three document codes with KIZ1 already scanned, so the screen opens at 1 / 3.
        saveDoc("D1", "NOT_SCANNED", "УТ-101", "101", List.of(SGTIN1, SGTIN2, "146012345678900017"), List.of(KIZ1));
        ActivityController<IncomingCodesActivity> controller = open("D1");
        IncomingCodesActivity activity = controller.get();
        assertEquals("01.12.2026", activity.getSupportActionBar().getSubtitle());
        assertEquals("1 / 3", count(activity));
        assertEquals(ContextCompat.getColor(activity, R.color.error), countColor(activity));

        // KIZ2 with a raw group separator is accepted and stored as KIZ2 itself, as the later
        // duplicate message and codes_fact show.
        scan(activity, KIZ2.replace('~', (char) 29));
        scan(activity, SSCC);
        assertEquals("3 / 3", count(activity));
        assertEquals(ContextCompat.getColor(activity, R.color.success), countColor(activity));
        // A repeat adds nothing: the count stays at 3 / 3 and gains the already-scanned line.
        scan(activity, KIZ2);
        assertEquals("3 / 3\nУже отсканирован!", count(activity));

        // The document tab marks matched codes once pulled.
        list(activity, 1);
        // The pull starts the re-mark on the worker thread, so the states are polled until all
        // three are SUCCESS.
        pull(activity.getSupportFragmentManager().findFragmentByTag("f1").requireView().findViewById(R.id.refreshLayout));
        waitUntil("marked", () -> states(activity.getFixedList()).equals(List.of(ListItemCode.CodeState.SUCCESS,
                ListItemCode.CodeState.SUCCESS, ListItemCode.CodeState.SUCCESS)));

        // Not in the document: the sound and the question; "Да" keeps it as an error.
        String other = kiz("04600000000000AbCdEfGh99999");
        scan(activity, other);
        assertEquals(other + "\nКода нет в накладной\nСохранить код?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The kept code raises the count to 4 / 3. In the scanned list the matched codes stay NONE
        // and only the kept one is ERROR.
        assertEquals("4 / 3", count(activity));
        assertEquals(List.of(ListItemCode.CodeState.NONE, ListItemCode.CodeState.NONE, ListItemCode.CodeState.NONE,
                ListItemCode.CodeState.ERROR), states(activity.getMutableList()));

        // Leaving at once: the codes are in codes_fact once the screen is gone.
        activity.onBackPressed();
        // Pausing, stopping and destroying right after back must still leave codes_fact in scan
        // order, with the SSCC as bare digits, and doc_info marked ERROR because of the kept code.
        controller.pause().stop().destroy();
        assertEquals(List.of(KIZ1, KIZ2, "146012345678900017", other), lines("documents/D1/codes_fact.txt"));
        assertEquals("ERROR", lines("documents/D1/doc_info.txt").get(0));
    }

    @Test
    public void leavingWritesTheCompareState() throws Exception {
        // One document code, already scanned: leaving by up writes SUCCESS as the first doc_info
        // line and keeps the other five lines.
        saveDoc("D1", "NOT_SCANNED", "УТ-101", "101", List.of(SGTIN1), List.of(KIZ1));
        open("D1").get().onSupportNavigateUp();
        assertEquals(List.of("SUCCESS", "01.12.2026", "ООО Ромашка", "УТ-101", "02.12.2026", "101"), lines("documents/D1/doc_info.txt"));

        // A SUCCESS document with no scanned codes is written back as NOT_SCANNED on back.
        saveDoc("D2", "SUCCESS", "УТ-102", "102", List.of(SGTIN1), null);
        open("D2").get().onBackPressed();
        assertEquals("NOT_SCANNED", lines("documents/D2/doc_info.txt").get(0));
    }

    @Test
    public void selectedAndErrorCodesAreRemoved() throws Exception {
        String bad = "123";
        // Scanned list KIZ1, 123, KIZ2 against two document codes; 123 fails the format check.
        saveDoc("D1", "ERROR", "УТ-101", "101", List.of(SGTIN1, SGTIN2), List.of(KIZ1, bad, KIZ2));
        IncomingCodesActivity activity = open("D1").get();
        RecyclerView scanned = list(activity, 0);
        View fab = activity.findViewById(R.id.fabRemove);

        // A tap selects row 0 (KIZ1) and shows the remove button. Confirming with button1, the
        // positive button, removes it while the progress layout is shown, leaving 2 / 2.
        scanned.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertEquals("Удалить выбранные коды (1)?", dialogMessage());
        shadowOf(latestDialog()).clickOn(android.R.id.button1);
        waitUntil("removed", () -> activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE && activity.getMutableList().size() == 2);
        assertEquals("2 / 2", count(activity));

        // A long press on an error code says why and offers to remove it.
        idle();
        // Row 0 is now 123; the long-press dialog lists both reasons, and removing it gives 1 / 2.
        scanned.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals("Несоответствие ФЛК \nНет в накладной", dialogMessage());
        shadowOf(latestDialog()).clickOn(android.R.id.button1);
        waitUntil("removed", () -> activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE && activity.getMutableList().size() == 1);
        assertEquals("1 / 2", count(activity));

        // A kept SSCC that is not in the document goes as cleanly; leaving finds all matched.
        scan(activity, KIZ1);
        // KIZ1 matches again, while the SSCC is not in this document; keeping it gives 3 / 2.
        scan(activity, SSCC);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("3 / 2", count(activity));
        // codes_fact is rewritten while the screen is open. Reading it can throw before the file
        // exists, which counts as not yet written.
        waitUntil("codes_fact written", () -> {
            try {
                return lines("documents/D1/codes_fact.txt").equals(List.of(KIZ2, KIZ1, "146012345678900017"));
            } catch (Exception e) {
                return false;
            }
        });
        // idle lets the list lay out its rows after the changes before a view holder is looked up.
        idle();
        // Row 2 is the kept SSCC. Removing it leaves only matched codes, so the colour turns to
        // success, codes_fact drops the SSCC and back writes SUCCESS.
        scanned.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        shadowOf(latestDialog()).clickOn(android.R.id.button1);
        waitUntil("removed", () -> activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE && activity.getMutableList().size() == 2);
        assertEquals("2 / 2", count(activity));
        assertEquals(ContextCompat.getColor(activity, R.color.success), countColor(activity));
        assertEquals(List.of(KIZ2, KIZ1), lines("documents/D1/codes_fact.txt"));
        activity.onBackPressed();
        assertEquals("SUCCESS", lines("documents/D1/doc_info.txt").get(0));
    }

    @Test
    public void searchAndScrollActOnTheCurrentTab() throws Exception {
        List<String> codes = new ArrayList<>();
        // Thirty codes with i from 10 to 39, the number written twice into each; only the first is
        // already scanned.
        for (int i = 10; i < 40; i++) codes.add("046012345678" + i + "AbCdEfGh123" + i);
        saveDoc("D1", "NOT_SCANNED", "УТ-101", "101", codes, List.of(kiz(codes.get(0))));
        IncomingCodesActivity activity = open("D1").get();

        RecyclerView doc = list(activity, 1);
        shadowOf(activity).clickMenuItem(R.id.actionScrollBottom);
        idle();
        // With 30 rows, scrolling to the bottom on the current document tab shows the last index,
        // 29.
        assertEquals(29, ((LinearLayoutManager) doc.getLayoutManager()).findLastVisibleItemPosition());
        shadowOf(activity).clickMenuItem(R.id.actionScrollTop);
        idle();
        assertEquals(0, ((LinearLayoutManager) doc.getLayoutManager()).findFirstVisibleItemPosition());

        shadowOf(activity).clickMenuItem(R.id.actionOpenSearch);
        idle();
        ModalSearchFragment search = (ModalSearchFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ModalSearchFragment).findFirst().get();
        ((EditText) search.requireView().findViewById(R.id.etSearch)).setText("AbCdEfGh1233");
        assertEquals("Найдено: 10", ((TextView) search.requireView().findViewById(R.id.tvFound)).getText().toString());
        assertEquals(10, ((RecyclerView) search.requireView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    private static ActivityController<IncomingCodesActivity> openOn(String model) throws Exception {
        // Each model below is fed by its own broadcast action. The model string also serves as the
        // document id, so every open has its own folder.
        ShadowBuild.setModel(model);
        saveDoc(model, "NOT_SCANNED", "УТ-101", "101", List.of(SGTIN1, SGTIN2, "146012345678900017"), null);
        return open(model);
    }

    @Test
    public void hardwareScannersFeedTheCheck() throws Exception {
        // The third setting, 0, hides the scan button; the values follow the order SettingActivity
        // writes them in.
        settings("17", "127.0.0.1", "0");
        IncomingCodesActivity activity = openOn("EDA50K").get();
        assertEquals(View.GONE, activity.findViewById(R.id.buttonScan).getVisibility());
        // A broadcast carrying the code as bytes is counted like a camera scan, giving 1 / 3.
        activity.sendBroadcast(new Intent("com.honeywell.sample.action.BARCODE_DATA").putExtra("version", 1).putExtra("dataBytes", KIZ1.getBytes()));
        idle();
        assertEquals("1 / 3", count(activity));
        assertTakesOtherAppsBroadcasts("com.honeywell.sample.action.BARCODE_DATA");

        activity = openOn("i6300").get();
        // The same code as KIZ2 in another layout, without brackets around 01 and 21; the activity
        // must store it as exactly KIZ2.
        byte[] urovo = ("01" + SGTIN2.substring(0, 14) + "21" + SGTIN2.substring(14) + "(91)EE10(92)" + KIZ2.substring(41)).getBytes();
        activity.sendBroadcast(new Intent("urovo.rcv.message").putExtra("barocode", urovo).putExtra("length", urovo.length));
        idle();
        assertEquals(KIZ2, activity.getMutableList().get(0).getCode());
        assertTakesOtherAppsBroadcasts("urovo.rcv.message");

        activity = openOn("M3SL20K").get();
        activity.sendBroadcast(new Intent("com.android.server.scannerservice.broadcast").putExtra("m3scannerdata", SSCC));
        idle();
        // An SSCC from this broadcast is also stored as its bare 18 digits.
        assertEquals("146012345678900017", activity.getMutableList().get(0).getCode());
        assertTakesOtherAppsBroadcasts("com.android.server.scannerservice.broadcast");

        ActivityController<IncomingCodesActivity> atol = openOn("Smart.Lite");
        activity = atol.get();
        activity.sendBroadcast(new Intent("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST")
                .putExtra("EXTRA_BARCODE_DECODING_DATA", KIZ1.replace('~', (char) 29)));
        idle();
        // A raw group separator from this scanner is stored in the ~ form.
        assertEquals(KIZ1, activity.getMutableList().get(0).getCode());
        // Destroyed without leaving by back or up, as the system may: the receiver goes too.
        atol.pause().stop().destroy();
        assertTrue(receivers("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST").isEmpty());
    }
}
