/*
 * Checks that the pack list screen sends the packs picked in its list to a local KSAMU server and
 * reports the outcome in a dialog. Each test writes Settings.ini and pack files into the app's
 * files directory. unload() then opens a fresh ListPathActivity, selects the rows whose user type
 * matches a given pack name, presses unload and waits for the answer. A started server is stopped
 * after each test.
 */
package com.prinevo.shtrihksamu;

import static com.prinevo.shtrihksamu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import ksamu.KsamuServer;

/** J8: the launcher unloads the selected packs to the KSAMU server by SendTSDS. */
@RunWith(RobolectricTestRunner.class)
public class PackUnloadTest {
    /**
     * The two codes differ only in the serial's last digit, so the server's record shows which
     * pack each one came from.
     */
    private static final String KIZ1 = kiz("04601234567890AbCdEfGh12345");
    private static final String KIZ2 = kiz("04601234567890AbCdEfGh12346");
    private KsamuServer server;

    @After
    public void stopServer() {
        // Null when a test never started a server, as in the no-server case.
        if (server != null) server.stop();
    }

    private static ListPathActivity unload(String... packs) {
        ListPathActivity activity = Robolectric.buildActivity(ListPathActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listAllPack);
        for (int i = 0; i < list.getCount(); i++) {
            if (List.of(packs).contains(((UserAccount) list.getItemAtPosition(i)).getUserType())) shadowOf(list).performItemClick(i);
        }
        click(activity, R.id.buttonListUnload);
        // The button being enabled again marks the end of the unload, so waiting on it lets the
        // worker's answer reach the main looper before the dialog is read.
        waitUntil("the unload's answer", () -> activity.findViewById(R.id.buttonListUnload).isEnabled());
        return activity;
    }

    @Test
    public void selectedPacksReachTheServer() throws Exception {
        server = startServer();
        settings("17", "127.0.0.1", "1");
        write("1.txt", KIZ1, "(00)146012345678900017");
        // The pack name holds a division slash, and the server's map keys it as "2/A" with a plain
        // slash.
        write("2∕A.txt", KIZ2);
        write("3.txt", "not sent");

        unload("1", "2∕A");

        assertEquals("Выбранные пакеты выгруженны!", dialogMessage());
        assertEquals(Map.of("1", List.of(KIZ1, "(00)146012345678900017"), "2/A", List.of(KIZ2)), server.packs);
        assertEquals("17 robolectric", server.packTerminals.get("1"));
    }

    @Test
    public void failuresAreShownWithTheirMarker() throws Exception {
        settings("17", "127.0.0.1", "1");
        write("1.txt", KIZ1);
        write("2.txt", "");

        // With no pack selected, the dialog ends with the not-selected error.
        unload();
        assertTrue(dialogMessage(), dialogMessage().endsWith("Ошибка: Не выбрано"));

        // No server.
        unload("1");
        assertTrue(dialogMessage(), dialogMessage().startsWith("Ошибка выгрузки! Проверьте доступ и настрйки Сервера КСАМУ."));
        assertTrue(dialogMessage(), dialogMessage().endsWith("(*2)"));

        // The server refuses a line without a code.
        server = startServer();
        unload("2");
        assertTrue(dialogMessage(), dialogMessage().endsWith("Строка без кода или имени пакета \n(*falult)"));
        assertTrue(server.packs.isEmpty());
    }
}
