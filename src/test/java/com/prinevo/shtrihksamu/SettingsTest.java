/*
 * Checks the settings screen reached from the pack list. It starts with the scan-button box
 * checked, saves the number, the IP and the box as three lines of Settings.ini, finishes, and
 * shows the saved values when reopened. It also checks that Files.getSetting returns null for
 * lines missing from the file. It checks as well that MainActivity hides its scan button only for
 * the scanner model set to 0.
 */
package com.prinevo.shtrihksamu;

import static com.prinevo.shtrihksamu.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.prinevo.shtrihksamu.Utils.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

/** J7: the settings screen, Settings.ini and the scan button it hides. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingActivity openSettings() {
        ListPathActivity list = Robolectric.buildActivity(ListPathActivity.class).setup().get();
        click(list, R.id.buttonListSetting);
        // The settings screen is built from the Intent the list screen started, so it gets the
        // same extras as in the app.
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @Test
    public void savesAndShowsTheSettings() throws Exception {
        SettingActivity activity = openSettings();
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxShowScanButton)).isChecked());
        ((EditText) activity.findViewById(R.id.editTextNumberTsd)).setText("17");
        ((EditText) activity.findViewById(R.id.editTextIp)).setText("127.0.0.1");
        ((CheckBox) activity.findViewById(R.id.checkBoxShowScanButton)).setChecked(false);
        click(activity, R.id.buttonSave);

        assertTrue(activity.isFinishing());
        // The unchecked box is stored as "0" in the third line.
        assertEquals(List.of("17", "127.0.0.1", "0"), lines("Settings.ini"));
        assertEquals("127.0.0.1", Files.getSetting(Files.Settings.IP, context()));

        activity = openSettings();
        assertEquals("17", ((EditText) activity.findViewById(R.id.editTextNumberTsd)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.editTextIp)).getText().toString());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBoxShowScanButton)).isChecked());
    }

    @Test
    public void settingLinesThatAreMissingReadAsNull() throws Exception {
        // With no Settings.ini at all, the setting reads as null.
        assertNull(Files.getSetting(Files.Settings.NUMBER_TSD, context()));
        write("Settings.ini", "17");
        assertEquals("17", Files.getSetting(Files.Settings.NUMBER_TSD, context()));
        // A one-line file has a number but no third line, so the scan-button setting is null.
        assertNull(Files.getSetting(Files.Settings.SHOW_SCAN_BUTTON, context()));
    }

    private static int scanButtonVisibility(String model, String showScanButton) throws Exception {
        // Set before MainActivity is built, so whatever the activity reads of the model during
        // setup is this value.
        ShadowBuild.setModel(model);
        settings("1", "127.0.0.1", showScanButton);
        // An empty pack file 9.txt gives the Edit intent below an existing pack to open.
        write("9.txt");
        Intent intent = new Intent(context(), MainActivity.class).putExtra("numberPack", "9").putExtra("actionPack", "Edit");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.buttonShtrih).getVisibility();
    }

    @Test
    public void scanButtonIsHiddenOnlyOnScannerModelsSetTo0() throws Exception {
        // The scanner model with setting "0" is the only case here that hides the button.
        assertEquals(View.GONE, scanButtonVisibility("EDA50K", "0"));
        assertEquals(View.VISIBLE, scanButtonVisibility("EDA50K", "1"));
        // A camera-only device keeps its button whatever the setting.
        assertEquals(View.VISIBLE, scanButtonVisibility("Pixel", "0"));
    }
}
