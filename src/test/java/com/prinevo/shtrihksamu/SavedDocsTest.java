/*
 * Exercises the saved-documents tab of IncomingDocsActivity against a local KSAMU server, which is
 * started before each test with Settings.ini pointing at 127.0.0.1. saveDoc writes document
 * folders under the files directory, and openSaved opens the screen and switches to the second
 * tab. The tests then select rows, use the unload button or the tab's popup menu, and check what
 * the server received, the files on disk and the statuses shown. Helpers from IncomingDocsTest
 * open the screen, tap rows and wait for the progress indicator.
 */
package com.prinevo.shtrihksamu;

import static com.prinevo.shtrihksamu.IncomingDocsTest.openDocs;
import static com.prinevo.shtrihksamu.IncomingDocsTest.savedDocs;
import static com.prinevo.shtrihksamu.IncomingDocsTest.tapRow;
import static com.prinevo.shtrihksamu.IncomingDocsTest.waitForProgress;
import static com.prinevo.shtrihksamu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ksamu.KsamuServer;

/** Tab "saved" of IncomingDocsActivity: J12 list, J16 unload, J17 unload as pack, J18 save, J19 delete. */
@RunWith(RobolectricTestRunner.class)
public class SavedDocsTest {
    /**
     * Bare SGTINs, a 14-character GTIN followed by the serial, written to the document files
     * without the marking-code framing that kiz() adds.
     */
    static final String SGTIN1 = "04601234567890AbCdEfGh12345";
    static final String SGTIN2 = "04601234567890AbCdEfGh12346";
    private KsamuServer server;

    @Before
    public void startKsamu() throws Exception {
        server = startServer();
        settings("17", "127.0.0.1", "1");
    }

    @After
    public void stopServer() {
        // @Before always starts a server, so no null check is needed here.
        server.stop();
    }

    /** A document folder as NewDocsTabFragment writes it, with the scanned codes and state. */
    static void saveDoc(String documentId, String state, String number, String id, List<String> docCodes, List<String> codesFact) throws Exception {
        // doc_info.txt holds six lines: the state, a date, a name, the document number, a second
        // date and the document id. An unload appends a seventh line, UNLOADED, which the tests
        // check by line count and at index 6.
        write("documents/" + documentId + "/doc_info.txt", state, "01.12.2026", "ООО Ромашка", number, "02.12.2026", id);
        write("documents/" + documentId + "/doc_codes.txt", docCodes.toArray(new String[0]));
        // Null leaves codes_fact.txt out, as for a document that was never scanned.
        if (codesFact != null) write("documents/" + documentId + "/codes_fact.txt", codesFact.toArray(new String[0]));
    }

    static IncomingDocsActivity openSaved() {
        IncomingDocsActivity activity = openDocs();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        waitForProgress(activity);
        return activity;
    }

    private static List<String> statuses(IncomingDocsActivity activity) {
        ListView list = activity.findViewById(R.id.listView);
        List<String> statuses = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row view is built through the adapter so its status text can be read, including
            // rows that are not laid out on screen.
            statuses.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvStatus)).getText().toString());
        }
        return statuses;
    }

    /** Picks an item of the saved tab's "more" popup menu. */
    private static void popup(IncomingDocsActivity activity, int itemId) {
        click(activity, R.id.ibManage);
        // The popup's content is a ListView of MenuItems, so an item is found by its id and
        // clicked through that list.
        PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) window.getContentView();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Fails the test when the menu lacks the id, instead of the click silently doing nothing.
        throw new AssertionError("no menu item " + itemId);
    }

    @Test
    public void listsSavedDocumentsWithTheirState() throws Exception {
        saveDoc("D1", "SUCCESS", "Н-2", "101", List.of(SGTIN1, SGTIN2), List.of(SGTIN1, SGTIN2));
        // One fact code against two document codes gives the "1 / 2" mismatch status of the first
        // row.
        saveDoc("D2", "ERROR", "Н-1", "102", List.of(SGTIN1, SGTIN2), List.of("bad"));
        saveDoc("D3", "NOT_SCANNED", "Н-3", "99", List.of(SGTIN1), null);
        // D4 has codes but no doc_info.txt, which makes it the damaged folder reported below.
        write("documents/D4/doc_codes.txt", SGTIN1);
        IncomingDocsActivity activity = openDocs();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();

        // A folder without doc_info.txt is reported and its files deleted on request.
        waitForDialog("Часть документов не удалось отобразить, файлы повреждены:\nid: D4\n");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForProgress(activity);
        assertFalse(file("documents/D4").exists());

        assertEquals(List.of("Н-1", "Н-2", "Н-3"), savedDocs(activity));
        assertEquals(List.of("Несоответствие накладной 1 / 2", "Все коды отсканированы 2 / 2", "Не сканировано 0 / 1"), statuses(activity));

        ListView list = activity.findViewById(R.id.listView);
        // Position 1 is D1 (Н-2) in the order asserted above; a long press shows its details
        // dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        assertTrue(dialogMessage().startsWith("id документа: D1\nДата документа: 01.12.2026"));

        // Pull to refresh picks up what changed on disk; one of them has no date ("-").
        saveDoc("D5", "SUCCESS", "Н-0", "101", List.of(SGTIN1), List.of(SGTIN1));
        write("documents/D6/doc_info.txt", "NOT_SCANNED", "-", "ООО Ромашка", "Н-4", "-", "104");
        pull(activity.findViewById(R.id.refreshLayout));
        waitForProgress(activity);
        // Polls instead of asserting, because the refresh reloads on a worker thread.
        waitUntil("D5 listed", () -> savedDocs(activity).equals(List.of("Н-0", "Н-1", "Н-2", "Н-3", "Н-4")));

        // Newest first: the document without a date is the oldest.
        shadowOf(activity).clickMenuItem(R.id.actionSortDateNew);
        // Five documents are listed, so index 4 is the last row.
        assertEquals("Н-4", savedDocs(activity).get(4));
        shadowOf(activity).clickMenuItem(R.id.actionSortDateOld);
        assertEquals("Н-4", savedDocs(activity).get(0));
    }

    @Test
    public void scannedCodesAreUnloadedAndTheDocumentMarked() throws Exception {
        saveDoc("D1", "SUCCESS", "УТ-101", "101", List.of(SGTIN1, SGTIN2), List.of(SGTIN1, SGTIN2));
        saveDoc("D2", "ERROR", "УТ-099", "99", List.of(SGTIN1), List.of("bad"));
        saveDoc("D3", "NOT_SCANNED", "УТ-102", "102", List.of(SGTIN1), null);
        IncomingDocsActivity activity = openSaved();

        // Row 1 is D1 (УТ-101), since УТ-099 comes before it in the list.
        tapRow(activity, R.id.listView, 1);
        click(activity, R.id.buttonUnload);
        waitUntil("unloaded", () -> "Выбранные документы выгружены".equals(ShadowToast.getTextOfLatestToast()));
        // The server records the received codes under the document id from doc_info.txt, here 101,
        // not under the folder name D1.
        assertEquals(Map.of("101", List.of(SGTIN1, SGTIN2)), server.codesFact);
        // Index 6 is the seventh line, the one the unload appends.
        assertEquals("UNLOADED", lines("documents/D1/doc_info.txt").get(6));
        pull(activity.findViewById(R.id.refreshLayout));
        waitForProgress(activity);
        // After a refresh, D1's status shows it as unloaded with its 2 / 2 count.
        assertEquals("Выгружено 2 / 2", statuses(activity).get(1));

        // With errors, not scanned and already unloaded: a warning first; not scanned ones are skipped.
        for (int i = 0; i < 3; i++) tapRow(activity, R.id.listView, i);
        click(activity, R.id.buttonUnload);
        assertEquals("Подтвердите выгрузку документов.\n\nВыбрано документов: 3\nС ошибками: 1\nУже выгружены: 1\n"
                + "Не сканировано, будут пропущены: 1", dialogMessage());
        // Cleared so that the size check below counts only this second unload.
        server.codesFact.clear();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Two entries, because D1 and D2 are sent again while D3 is skipped as not scanned.
        waitUntil("unloaded again", () -> server.codesFact.size() == 2);
        assertEquals(List.of("bad"), server.codesFact.get("99"));
        // The file may be read mid-write while polling, so a read error counts as not yet marked.
        waitUntil("marked", () -> {
            try {
                return lines("documents/D2/doc_info.txt").size() == 7;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("UNLOADED", lines("documents/D1/doc_info.txt").get(6));
        assertEquals("UNLOADED", lines("documents/D2/doc_info.txt").get(6));
    }

    @Test
    public void aDocumentTheServerRefusesShowsItsError() throws Exception {
        saveDoc("D1", "SUCCESS", "УТ-555", "555", List.of(SGTIN1), List.of(SGTIN1));
        IncomingDocsActivity activity = openSaved();
        tapRow(activity, R.id.listView, 0);
        click(activity, R.id.buttonUnload);
        // Id 555 is not among the server's documents, so the server refuses it and the dialog
        // shows that message.
        waitForDialog("Документ не найден: 555");
        // Still six lines: a refused document gets no UNLOADED line.
        assertEquals(6, lines("documents/D1/doc_info.txt").size());
    }

    @Test
    public void documentsAreUnloadedAsPacksNamedByTheirNumber() throws Exception {
        saveDoc("D1", "SUCCESS", "УТ-101", "101", List.of(SGTIN1, SGTIN2), List.of(SGTIN1, SGTIN2));
        // Packs are named by document number, not by id, and a document with errors is still sent
        // as a pack.
        saveDoc("D2", "ERROR", "УТ-099", "99", List.of(SGTIN1), List.of("146500000000120025"));
        IncomingDocsActivity activity = openSaved();
        // Rows 0 and 1 are D2 (УТ-099) and D1 (УТ-101).
        tapRow(activity, R.id.listView, 0);
        tapRow(activity, R.id.listView, 1);

        popup(activity, R.id.item_unload_as_pack);
        waitUntil("packs unloaded", () -> "Пакеты выгружены (2)".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Map.of("УТ-101", List.of(SGTIN1, SGTIN2), "УТ-099", List.of("146500000000120025")), server.packs);
        // The terminal string the server records begins with the number 17 from Settings.ini.
        assertEquals("17 robolectric", server.packTerminals.get("УТ-101"));
    }

    @Test
    public void scannedCodesAreSavedToDownloads() throws Exception {
        saveDoc("D1", "SUCCESS", "УТ-101", "101", List.of(SGTIN1, SGTIN2), List.of(SGTIN1, SGTIN2));
        saveDoc("D2", "NOT_SCANNED", "УТ-102", "102", List.of(SGTIN1), null);
        IncomingDocsActivity activity = openSaved();
        // Created before the save so its output streams are already registered for the MediaStore
        // rows the save inserts.
        Downloads downloads = new Downloads(activity);
        tapRow(activity, R.id.listView, 0);
        tapRow(activity, R.id.listView, 1);

        popup(activity, R.id.item_save_codes);
        // Only one of the two selected documents is saved, because D2 was never scanned and has no
        // codes file.
        assertEquals("Файлы сохранены (1)", ShadowToast.getTextOfLatestToast());
        // The file is named by the document number plus .txt and holds one code per line, the last
        // followed by a newline too.
        assertEquals(Map.of("УТ-101.txt", SGTIN1 + "\n" + SGTIN2 + "\n"), downloads.files());
    }

    @Test
    public void removeDeletesTheSelectedDocuments() throws Exception {
        saveDoc("D1", "SUCCESS", "УТ-101", "101", List.of(SGTIN1), List.of(SGTIN1));
        saveDoc("D2", "NOT_SCANNED", "УТ-102", "102", List.of(SGTIN1), null);
        IncomingDocsActivity activity = openSaved();
        // Row 1 is D2 (УТ-102).
        tapRow(activity, R.id.listView, 1);

        popup(activity, R.id.item_remove);
        assertEquals("Вы действительно хотите удалить выбранные документы (1)?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForProgress(activity);

        // D2's whole folder is removed while D1's files stay.
        assertFalse(file("documents/D2").exists());
        assertTrue(file("documents/D1/doc_info.txt").exists());
        assertEquals(List.of("УТ-101"), savedDocs(activity));
    }

    @Test
    public void editOpensTheSelectedDocumentsCodes() throws Exception {
        saveDoc("D1", "SUCCESS", "УТ-101", "101", List.of(SGTIN1), List.of(SGTIN1));
        IncomingDocsActivity activity = openSaved();
        tapRow(activity, R.id.listView, 0);
        click(activity, R.id.ibEdit);
        // Edit starts IncomingCodesActivity with the folder name D1 as documentId, not the
        // document id 101.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IncomingCodesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("D1", intent.getStringExtra("documentId"));
    }
}
