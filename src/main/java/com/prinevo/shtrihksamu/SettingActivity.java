/*
 * Shows the three settings read through Files.getSetting. On save, it overwrites Settings.ini in
 * the app's files directory with one value per line: number, then IP, then the scan-button flag.
 * The screen closes only after a successful write.
 */
package com.prinevo.shtrihksamu;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prinevo.shtrihksamu.Utils.Files;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Objects;

/**
 * Settings screen: terminal number, KSAMU server IP and whether the scan button is shown on
 * terminals with a scanner. Settings.ini keeps one value a line, in the order of Files.Settings.
 */
public class SettingActivity extends AppCompatActivity {

    EditText editTextNumberTsd, editTextIp;
    CheckBox checkBoxShowScanButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editTextNumberTsd = findViewById(R.id.editTextNumberTsd);
        editTextIp = findViewById(R.id.editTextIp);
        checkBoxShowScanButton = findViewById(R.id.checkBoxShowScanButton);

        String number = Files.getSetting(Files.Settings.NUMBER_TSD, this);
        String ip = Files.getSetting(Files.Settings.IP, this);
        // A missing setting shows as an empty field rather than the text null.
        editTextNumberTsd.setText(number != null ? number : "");
        editTextIp.setText(ip != null ? ip : "");
        // Only a stored value of exactly 0 unchecks the box, so a missing setting leaves the scan
        // button shown.
        checkBoxShowScanButton.setChecked(!Objects.equals(Files.getSetting(Files.Settings.SHOW_SCAN_BUTTON, this), "0"));

        Button buttonSave = findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(v -> {
            // FileWriter replaces the whole file; try-with-resources closes it even when a write
            // throws.
            try (FileWriter writer = new FileWriter(new File(getFilesDir(), "Settings.ini"))) {
                writer.write(editTextNumberTsd.getText().toString().trim() + "\n");
                writer.write(editTextIp.getText().toString().trim() + "\n");
                // The flag is written as 1 or 0, the value the check above reads back.
                writer.write((checkBoxShowScanButton.isChecked() ? "1" : "0") + "\n");
                Toast.makeText(this, "Настройки сохранены", Toast.LENGTH_SHORT).show();
                finish();
            } catch (IOException e) {
                // On failure the screen stays open with the entered values, so the user can try
                // again.
                Toast.makeText(this, "Не удалось сохранить настройки: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
