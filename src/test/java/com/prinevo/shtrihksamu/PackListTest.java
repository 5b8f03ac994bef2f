/*
 * Exercises ListPathActivity, the launcher that lists pack files, under Robolectric. Each test
 * writes .txt packs (and other files) with write, starts the activity, checks rows with select and
 * then verifies the list, the intents for editing or a new pack, deletion, and copies to
 * Downloads. select toggles a row as a tap does, so calling it twice on one pack clears it. rows
 * sorts the row texts, so assertions do not depend on list order.
 */
package com.prinevo.shtrihksamu;

import static com.prinevo.shtrihksamu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The launcher's pack list: J1 list, J3 edit, J6 delete, J9 save. */
@RunWith(RobolectricTestRunner.class)
public class PackListTest {

    /**
     * Each call builds a fresh activity, which lists the pack files present at that moment.
     */
    private ListPathActivity start() {
        return Robolectric.buildActivity(ListPathActivity.class).setup().get();
    }

    /**
     * Row text comes from each item's toString, and sorting removes any dependence on the
     * adapter's order.
     */
    private static List<String> rows(ListPathActivity activity) {
        ListView list = activity.findViewById(R.id.listAllPack);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) rows.add(list.getItemAtPosition(i).toString());
        rows.sort(null);
        return rows;
    }

    /** Checks the row of the pack, as a tap does. */
    private static void select(ListPathActivity activity, String pack) {
        ListView list = activity.findViewById(R.id.listAllPack);
        for (int i = 0; i < list.getCount(); i++) {
            // Items are UserAccount objects whose getUserType holds the pack name; only the first
            // match is clicked.
            if (((UserAccount) list.getItemAtPosition(i)).getUserType().equals(pack)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Fails the test when no row carries that pack name.
        throw new AssertionError("no pack " + pack);
    }

    @Test
    public void listsEachTxtPackWithItsLineCount() throws Exception {
        write("1.txt", "a", "b");
        // The name uses the division slash ∕ rather than '/', which a file name cannot contain,
        // and the row shows it unchanged.
        write("7∕2.txt", "a", "b", "c");
        // Not a .txt file, so no row is expected for it.
        write("Settings.ini", "5", "127.0.0.1", "1");

        assertEquals(List.of("Пакет № 1 Кол-во: 2", "Пакет № 7∕2 Кол-во: 3"), rows(start()));
    }

    @Test
    public void editOpensTheOneSelectedPack() throws Exception {
        write("1.txt", "a");
        write("2.txt", "b");
        ListPathActivity activity = start();

        click(activity, R.id.buttonListEdit);
        // With nothing checked, the edit button only shows a toast.
        assertEquals("Необходимо выбрать!!!", ShadowToast.getTextOfLatestToast());

        select(activity, "1");
        select(activity, "2");
        click(activity, R.id.buttonListEdit);
        // With two packs checked, edit is refused.
        assertEquals("Необходимо выбрать один элемент!!!", ShadowToast.getTextOfLatestToast());

        // A second tap on 1 unchecks it and leaves only pack 2, which the edit intent then
        // carries.
        select(activity, "1");
        click(activity, R.id.buttonListEdit);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("numberPack"));
        assertEquals("Edit", intent.getStringExtra("actionPack"));
    }

    @Test
    public void newTakesTheNextFreePackNumber() throws Exception {
        write("1.txt", "a");
        write("3.txt", "b");
        ListPathActivity activity = start();

        click(activity, R.id.buttonListNew);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The new number is one past the highest, not the first gap: with 1 and 3 present it is 4.
        assertEquals("4", intent.getStringExtra("numberPack"));
        assertEquals("New", intent.getStringExtra("actionPack"));
    }

    @Test
    public void deleteRemovesTheSelectedPackFiles() throws Exception {
        write("1.txt", "a");
        write("2.txt", "b");
        write("3.txt", "c");
        ListPathActivity activity = start();
        select(activity, "1");
        select(activity, "3");

        click(activity, R.id.buttonListDelet);
        // Files are removed only after the confirm dialog's positive button.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertFalse(file("1.txt").exists());
        assertTrue(file("2.txt").exists());
        assertFalse(file("3.txt").exists());
        // The list is rebuilt right away, leaving pack 2 with its one line.
        assertEquals(List.of("Пакет № 2 Кол-во: 1"), rows(activity));
    }

    @Test
    public void saveCopiesTheSelectedPacksToDownloads() throws Exception {
        write("1.txt", "code1", "code2");
        write("2.txt", "code3");
        ListPathActivity activity = start();
        Downloads downloads = new Downloads(activity);

        click(activity, R.id.buttonUnload);
        // With no pack checked, only a toast appears.
        assertEquals("Для сохранения пакета, необходимо его выбрать!", ShadowToast.getTextOfLatestToast());

        select(activity, "1");
        click(activity, R.id.buttonUnload);
        // The message counts the saved files, one here.
        assertTrue(dialogMessage().startsWith("Файлы (1) сохранены в"));
        // Each line is written with a trailing newline, so two codes give "code1\ncode2\n".
        assertEquals(Map.of("1.txt", "code1\ncode2\n"), downloads.files());

        // Below Android 10 the pack is written to Downloads directly; where it can't be (here a
        // folder stands in its place) that is told, and the button works again.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "1.txt").mkdirs();
        // SDK_INT is forced to 28 for this one click and reset in finally; the reset value is 35
        // whatever it was before.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            click(activity, R.id.buttonUnload);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // The toast names the file that failed, followed by a newline and the reason.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Файл не сохранен: 1.txt\n"));
        // The unload button is enabled again after the failure.
        assertTrue(activity.findViewById(R.id.buttonUnload).isEnabled());
    }
}
