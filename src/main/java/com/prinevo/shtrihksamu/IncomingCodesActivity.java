/*
 * Runs the incoming-goods check for one document: the codes listed in the document are compared
 * with the codes the user scans, and the result is shown on a scan tab and a document tab.
 * loadContent runs on a single-thread executor and fills two set/list pairs. The fixed pair comes
 * from doc_codes.txt and the mutable pair from codes_fact.txt. Input arrives from several sources:
 * Honeywell, M3, Urovo and ATOL scanner broadcasts, or the camera activity. Every source funnels
 * into processCodes, which checks, stores and appends each accepted code to codes_fact.txt. On
 * leaving, the first line of doc_info.txt is rewritten with the overall comparison result.
 */
package com.prinevo.shtrihksamu;

import static com.prinevo.shtrihksamu.List.Item.ListItemCode.CodeState.ERROR;
import static com.prinevo.shtrihksamu.List.Item.ListItemCode.CodeState.NONE;
import static com.prinevo.shtrihksamu.List.Item.ListItemCode.CodeState.SUCCESS;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.prinevo.shtrihksamu.Fragment.DocCodesTabFragment;
import com.prinevo.shtrihksamu.Fragment.IncomingCodesPagerAdapter;
import com.prinevo.shtrihksamu.Fragment.ModalSearchFragment;
import com.prinevo.shtrihksamu.Fragment.ScanCodesTabFragment;
import com.prinevo.shtrihksamu.List.Item.ListItemCode;
import com.prinevo.shtrihksamu.Utils.Codes;
import com.prinevo.shtrihksamu.Utils.FileWriterHelper;
import com.prinevo.shtrihksamu.Utils.Files;
import com.prinevo.shtrihksamu.Utils.ProgressEstimator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IncomingCodesActivity extends AppCompatActivity {
    private static final String TAG = IncomingCodesActivity.class.getSimpleName();

    /**
     * Document folder name taken from the launching intent. It is static, so every instance of
     * this activity in the process shares it, and every file path below is built from it.
     */
    private static String ID;
    /**
     * Queue writer bound to codes_fact.txt of this document; accepted codes are appended through
     * addToQueue, and it is stopped in onDestroy.
     */
    private FileWriterHelper fileWriteHelper;
    /**
     * ATOL receiver; null means it is not registered, which stops onResume from registering it a
     * second time and stops the exit paths from unregistering it twice.
     */
    private BroadcastReceiver m_Receiver;
    // Модели устройств со встроенным сканером
    public static final HashSet<String> scanSupportingBuildModels = new HashSet<>(Arrays.asList("EDA50K",
            "EDA50k-0", "EDA50k-1", "EDA50k", "EDA70", "EDA50", "EDA61K", "EDA51", "EDA60K", "CT60", "CT40",
            "CN80", "CK65", "ATOL Smart.Lite", "Smart_Slim_Plus", "i6200A", "UROVO", "DT30", "urovo",
            "dt30", "i6300", "RT40", "rt40", "Smart.Lite", "M3SL20K", "Smart.Lite.Full"));
    /**
     * Static so the fragments and the background tasks reach the same adapter; it is replaced each
     * time the first onResume of an instance finishes loading.
     */
    private static IncomingCodesPagerAdapter stateAdapter;
    /**
     * Number of lines in doc_codes.txt, set by loadContent; it is static, so it is shared by all
     * instances.
     */
    private static int docCodesCount = 0;
    /**
     * Starts as the line count of codes_fact.txt and is incremented for each stored scan;
     * removeCode resets it to the size of mutableSet.
     */
    private static int codesFactCount = 0;
    /**
     * Device models that get the ATOL broadcast receiver in onResume.
     */
    HashSet<String> atols = new HashSet<>(Arrays.asList("ATOL Smart.Lite", "Smart_Slim_Plus",
            "Smart.Lite", "Smart.Lite.Full"));
    /**
     * Error sound, played when a scanned code fails a check; it is released in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    Button buttonScan;
    TabLayout tabLayout;
    ViewPager2 viewPager2;
    TextView textViewCodesCount;
    TextView textViewNoData;
    View progressLayout;
    TextView progressDescription;
    /**
     * Scanned codes used for duplicate checks and comparison: Codes.getSGTIN of a code that
     * matches the document, otherwise the stored code string itself.
     */
    private final HashSet<String> mutableSet = new HashSet<>();
    /**
     * Raw lines of doc_codes.txt. The compare state is SUCCESS only when this set equals
     * mutableSet exactly.
     */
    private final HashSet<String> fixedSet = new HashSet<>();
    /**
     * Items shown on the scan tab, in scan order; fragments reach it through getMutableList.
     */
    private final List<ListItemCode> mutableList = new ArrayList<>();
    /**
     * Items shown on the document tab; loadContent replaces it with a list presized to the
     * document's line count.
     */
    private List<ListItemCode> fixedList = new ArrayList<>();
    /**
     * Last counter text in the "fact/doc" form built from R.string.slash_placeholder.
     */
    private String codesCount = "";
    /**
     * While true, scan input, the scan button and the menu actions are ignored; it is set by
     * showProgress and while an error dialog is open, and cleared by hideProgress and by the
     * dialog callbacks.
     */
    private boolean isLockScan = false;
    /**
     * One worker thread, so loadContent, refreshFixedList and removeCode never run concurrently
     * with each other.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Makes the content load happen only on the first onResume, not after every pause.
     */
    private boolean isLoaded = false;
    /**
     * Status shown in the camera prompt for the next scan: the last duplicate or error message, or
     * the running count.
     */
    private String integratorTextStatus = "";
    // Код запроса разрешения на камеру
    private static final int REQUEST_CODE_CAMERA = 1;

    /**
     * Binds the views and the scan button, opens the fact-file writer and locks scanning behind
     * the progress overlay until onResume has loaded the document.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_codes);

        // All document files live under documents/<ID>/ in internal storage.
        ID = getIntent().getStringExtra("documentId");
        File file = new File(getFilesDir(), "documents/" + ID + "/doc_info.txt");
        // The line Files.getLine returns for index 1 of doc_info.txt becomes the action-bar
        // subtitle; index 0 holds the compare state written on exit.
        String docDate = Files.getLine(1, file);

        buttonScan = findViewById(R.id.buttonScan);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager2 = findViewById(R.id.viewPager2);
        textViewCodesCount = findViewById(R.id.tvCodesCount);
        progressLayout = findViewById(R.id.progressLayout);
        progressDescription = progressLayout.findViewById(R.id.tvProgressDescription);
        textViewNoData = findViewById(R.id.tvNoData);
        mediaPlayer = MediaPlayer.create(this,
                R.raw.error_sound);

        // The button is hidden only when the setting is "0" and the device model has a built-in
        // scanner; camera-only devices keep it whatever the setting is.
        if (Objects.equals(Files.getSetting(Files.Settings.SHOW_SCAN_BUTTON, this), "0") && scanSupportingBuildModels.contains(Build.MODEL)) {
            buttonScan.setVisibility(View.GONE);
        }

        fileWriteHelper = new FileWriterHelper(Files.FileLocations.DOCS, ID + "/codes_fact.txt", this);

        // One button serves every source: it sends the Honeywell trigger broadcast and, for Urovo,
        // restarts decoding. On devices with neither a Urovo manager nor a known built-in scanner,
        // it starts the camera scanner.
        buttonScan.setOnClickListener(view -> {
            if (!isLockScan) {
                sendBroadcast(new Intent(ACTION_CONTROL_SCANNER).putExtra(EXTRA_SCAN, true));
                if (scanManager != null) {
                    // метод для Urovo
                    sendBroadcast(new Intent(ACTION_BARCODE_DATAU));
                    // Stopping, pausing 100 ms and starting again restarts a decode that may still
                    // be running; the sleep blocks the UI thread for that time.
                    scanManager.stopDecode();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
                    }
                    scanManager.startDecode();
                }
                if (scanManager == null && !scanSupportingBuildModels.contains(Build.MODEL)) {
                    // From API 23 on, the camera scanner is opened in onRequestPermissionsResult
                    // once the permission is granted; older versions grant it at install time, so
                    // it opens at once.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                REQUEST_CODE_CAMERA);
                    } else {
                        IntentIntegrator integrator = new IntentIntegrator(this);
                        integrator.setCaptureActivity(CaptureAct.class);
                        integrator.setOrientationLocked(false);
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                        integrator.setPrompt("Сканирование штрих-кода");
                        integrator.setBeepEnabled(false);
                        integrator.initiateScan();
                    }
                }
            }
        });

        // Shows the overlay with no text and sets isLockScan, so scans arriving before loadContent
        // finishes are dropped.
        showProgress("");

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        SpannableString ss = new SpannableString(getResources().getString(R.string.app_name) + "    V. 0.971");
        // Characters from index 9 to the end of the title are drawn at 70% size, which shrinks the
        // version suffix as long as the app name is shorter than 9 characters.
        ss.setSpan(new RelativeSizeSpan(0.7f), 9, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(docDate);
            getSupportActionBar().setTitle(ss);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.codes_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // While scanning is locked, search and scroll are not handled and every item goes to the
        // default handling.
        if (!isLockScan) {
            int id = item.getItemId();
            if (id == R.id.actionOpenSearch) {
                openSearch();
                return true;
            }
            if (id == R.id.actionScrollBottom) {
                scrollToBottom();
                return true;
            }
            if (id == R.id.actionScrollTop) {
                scrollToTop();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the document once, then on every resume sets up the scanner source that fits the
     * device model and registers its receivers; onPause undoes the per-resume parts.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!isLoaded) {
            isLoaded = true;
            // Posting to the content view delays the load until the view is attached; the file
            // reading then runs on the executor, and the views are touched back on the UI thread.
            findViewById(android.R.id.content).post(() -> executor.submit(() -> {
                loadContent();
                runOnUiThread(() -> {
                    // The counter is coloured only when both counts are non-zero; for example, 0
                    // document codes leaves the default colour even if the sets are equal.
                    if (docCodesCount != 0 && codesFactCount != 0) {
                        if (mutableSet.equals(fixedSet))
                            textViewCodesCount.setTextColor(getResources().getColor(R.color.success));
                        else textViewCodesCount.setTextColor(getResources().getColor(R.color.error));
                    }

                    // Работаем с табами и фрагментами
                    stateAdapter = new IncomingCodesPagerAdapter(this);
                    // The adapter is created only after loadContent, so the tab fragments see the
                    // filled lists from the start.
                    viewPager2.setAdapter(stateAdapter);

                    tabLayout = findViewById(R.id.tabLayout);

                    new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> {
                        List<String> tabTextList = Arrays.asList(getString(R.string.tab_text_scan),
                                getString(R.string.tab_text_doc));
                        // Position 0 is the scan tab and position 1 is the document tab; any other
                        // position keeps an empty label.
                        if (position == 0 || position == 1) tab.setText(tabTextList.get(position));
                    }).attach();

                    hideProgress();
                });
            }));
        }

        // Urovo-type models get a ScanManager. Whether scanManager is non-null decides the Urovo
        // branches in the button handler, in the receiver registration and in onPause.
        if (new ArrayList<>(Arrays.asList("i6200A", "UROVO", "DT30", "urovo", "dt30",
                "i6300", "RT40", "rt40")).contains(Build.MODEL)) {
            try {
                initScan();
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }

        // This filter carries the Urovo action; for ATOL models it later also gets the ATOL
        // actions.
        IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_ACTION);

        // From API 33 the overload with an export flag is used, because these broadcasts come from
        // the scanner service, which runs outside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA),
                    Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA));
        }

        if (Build.MODEL.equals("M3SL20K")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(m3Receiver, new IntentFilter(SCANNERSERVICE_BROADCAST),
                        Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(m3Receiver, new IntentFilter(SCANNERSERVICE_BROADCAST));
            }
        }

        if (scanManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mScanReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(mScanReceiver, filter);
            }
        }

        // Claims the Honeywell scanner on every resume; releaseScanner in onPause gives it back.
        claimScanner();

        // Обработчик для ATOL
        if (atols.contains(Build.MODEL) && m_Receiver == null) {
            m_Receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Key-up events are accepted and ignored; only decode broadcasts carry a
                    // barcode, which is split into codes and processed with GS replaced by "~".
                    if (intent == null || intent.getAction() == null) return;
                    String action = intent.getAction();
                    switch (action) {
                        case "org.innovait.action.NEW_KEY_UP":
                            break;
                        case "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST":
                            String barcodeStr = intent.getStringExtra("EXTRA_BARCODE_DECODING_DATA");
                            ArrayList<String> scannedData = Codes.findCodesInString(barcodeStr);
                            processCodes(scannedData, 1);
                            break;
                    }
                }
            };
            filter.addAction("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST");
            filter.addAction("org.innovait.action.NEW_KEY_UP");
            registerReceiver(m_Receiver, filter);
        }
    }

    /**
     * Undoes the per-resume registrations in the same conditions used to make them; the ATOL
     * receiver stays registered until the activity is left or destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(barcodeDataReceiver);
        if (Build.MODEL.equals("M3SL20K")) {
            unregisterReceiver(m3Receiver);
        }
        releaseScanner();

        // scanManager is set only in onResume, before mScanReceiver is registered, so a non-null
        // manager here means the receiver was registered.
        if (scanManager != null) {
            unregisterReceiver(mScanReceiver);
            scanManager.stopDecode();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fileWriteHelper != null) {
            fileWriteHelper.stop();
        }
        if (m_Receiver != null) unregisterReceiver(m_Receiver);
        if (mediaPlayer != null) mediaPlayer.release();
        // Interrupts any running load or removal task, because the activity is going away.
        executor.shutdownNow();
    }

    /**
     * Leaves the screen and writes the compare result into doc_info.txt: NOT_SCANNED when nothing
     * was scanned, SUCCESS when the scanned set equals the document set, and ERROR otherwise.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (atols.contains(Build.MODEL) && m_Receiver != null) {
            unregisterReceiver(m_Receiver);
            m_Receiver = null;
        }

        // Stops the worker before the sets are read, so no background task changes them during the
        // comparison.
        executor.shutdownNow();

        final String compareState;
        File docInfoFile = new File(getFilesDir().getPath() + "/documents/" + ID + "/doc_info.txt");
        // Example: fixedSet {A,B} with mutableSet {A} gives ERROR, {A,B} gives SUCCESS, and an
        // empty mutableSet gives NOT_SCANNED whatever the document holds.
        if (mutableSet.isEmpty()) {
            compareState = "NOT_SCANNED";
        } else if (mutableSet.equals(fixedSet)) {
            compareState = "SUCCESS";
        } else {
            compareState = "ERROR";
        }

        Log.d(TAG, "Updating compare state " + compareState);
        // The new file is built in temp_doc_info.txt, the old file is deleted, and the temp file
        // is renamed over it, so a write failure leaves the old file in place.
        File temp = new File(getFilesDir().getPath() + "/documents/" + ID + "/temp_doc_info.txt");
        try {
            if (temp.exists()) {
                // A stale temp file that cannot be removed stops the update, and doc_info.txt is
                // left unchanged.
                if (!temp.delete()) {
                    Log.d(TAG, "Error when trying delete temp");
                    Toast.makeText(this, "При сохранении файла произошла ошибка", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            if (docInfoFile.exists()) {
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(temp));
                // The line at index 0 is replaced by the compare state; every later line is copied
                // as Files.getLine returns it, up to Files.getLinesCount.
                for (int i = 0; i < Files.getLinesCount(docInfoFile); i++) {
                    if (i == 0) {
                        bufferedWriter.write(compareState + "\n");
                    } else {
                        bufferedWriter.write(Files.getLine(i, docInfoFile) + "\n");
                    }
                }
                bufferedWriter.close();
                if (!docInfoFile.delete()) {
                    Log.d(TAG, "Error when trying irrelevant doc info");
                    Toast.makeText(this, "При сохранении файла произошла ошибка", Toast.LENGTH_LONG).show();
                } else {
                    if (!temp.renameTo(docInfoFile)) {
                        Log.d(TAG, "Error when trying rename temp");
                        Toast.makeText(this, "При сохранении файла произошла ошибка", Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (IOException e) {
            Log.d(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
        }
    }

    /**
     * Same compare-state update as onBackPressed for the action-bar up arrow. Here the activity
     * finishes itself, except when the stale temp file cannot be deleted: then false is returned
     * and the screen stays open.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (atols.contains(Build.MODEL) && m_Receiver != null) {
            unregisterReceiver(m_Receiver);
            m_Receiver = null;
        }

        executor.shutdownNow();

        final String compareState;
        File docInfoFile = new File(getFilesDir().getPath() + "/documents/" + ID + "/doc_info.txt");
        if (mutableSet.isEmpty()) {
            compareState = "NOT_SCANNED";
        } else if (mutableSet.equals(fixedSet)) {
            compareState = "SUCCESS";
        } else {
            compareState = "ERROR";
        }

        Log.d(TAG, "Updating compare state " + compareState);
        File temp = new File(getFilesDir().getPath() + "/documents/" + ID + "/temp_doc_info.txt");
        try {
            if (temp.exists()) {
                if (!temp.delete()) {
                    Log.d(TAG, "Error when trying delete temp");
                    Toast.makeText(this, "При сохранении файла произошла ошибка", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            if (docInfoFile.exists()) {
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(temp));
                for (int i = 0; i < Files.getLinesCount(docInfoFile); i++) {
                    if (i == 0) {
                        bufferedWriter.write(compareState + "\n");
                    } else {
                        bufferedWriter.write(Files.getLine(i, docInfoFile) + "\n");
                    }
                }
                bufferedWriter.close();
                if (!docInfoFile.delete()) {
                    Log.d(TAG, "Error when trying irrelevant doc info");
                    Toast.makeText(this, "При сохранении файла произошла ошибка", Toast.LENGTH_LONG).show();
                } else {
                    if (!temp.renameTo(docInfoFile)) {
                        Log.d(TAG, "Error when trying rename temp");
                        Toast.makeText(this, "При сохранении файла произошла ошибка", Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (IOException e) {
            Log.d(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
        }

        // finish() is reached even when deleting or renaming the doc_info files failed; the toast
        // is the only signal.
        finish();
        return true;
    }

    // Скан через модуль камеры
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the camera capture activity; its text is trimmed and split into codes, which
        // are processed with GS replaced by "~".
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // getContents is null when the capture was cancelled, and then nothing is processed.
        if (result.getContents() != null) {
            ArrayList<String> scannedCodes = Codes.findCodesInString(result.getContents().trim());
            processCodes(scannedCodes, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a granted camera permission opens the capture screen; a denial leaves the screen as
        // it is.
        if (requestCode == REQUEST_CODE_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (scanManager == null && !scanSupportingBuildModels.contains(Build.MODEL)) {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setCaptureActivity(CaptureAct.class);
                integrator.setOrientationLocked(false);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setPrompt("Сканирование штрих-кода \n");
                integrator.setBeepEnabled(false);
                integrator.initiateScan();
            }
        }
    }

    /**
     * Returns the list object itself, not a copy, so the caller and this activity change the same
     * list.
     */
    public List<ListItemCode> getMutableList() {
        return mutableList;
    }

    public List<ListItemCode> getFixedList() {
        return fixedList;
    }

    /**
     * Compares the value Codes.getSGTIN returns for the code with the raw document lines in
     * fixedSet.
     */
    public boolean isContainsCode(String code) {
        return fixedSet.contains(Codes.getSGTIN(code));
    }

    public void changeVisibilityNoData(int visibility) {
        textViewNoData.setVisibility(visibility);
    }

    /**
     * Brings the document-tab states in line with mutableSet on the worker thread. SUCCESS items
     * no longer scanned become NONE, ERROR or NONE items now scanned become SUCCESS, and each
     * change is reported by position.
     */
    public void refreshFixedList() {
        executor.submit(() -> {
            DocCodesTabFragment docCodesFrgmt = stateAdapter.getSecondFragment();
            for (int i = 0; i < fixedList.size(); i++) {
                ListItemCode item = fixedList.get(i);
                // Example: a document code whose scan was removed through removeCode is SUCCESS
                // but absent from mutableSet, so it drops back to NONE.
                if (item.getCodeState() == SUCCESS && !mutableSet.contains(item.getCode())) {
                    item.setCodeState(NONE);
                    docCodesFrgmt.notifyItemChanged(i);
                }
                if ((item.getCodeState() == ERROR || item.getCodeState() == NONE) && mutableSet.contains(item.getCode())) {
                    item.setCodeState(SUCCESS);
                    docCodesFrgmt.notifyItemChanged(i);
                }
            }
            // Called after the loop in every case, so the fragment's refresh indicator ends even
            // when nothing changed.
            docCodesFrgmt.stopRefreshing();
        });
    }

    /**
     * Removes the scan-tab items at the given positions from mutableSet and from the fragment. It
     * then rewrites codes_fact.txt without their codes, with scanning locked behind the progress
     * overlay until it is done.
     */
    public void removeCode(List<Integer> positions) {
        // The description starts at 0 of positions.size(); it is not updated while the removal
        // runs.
        showProgress(getString(R.string.remove_progress_description, 0, positions.size()));
        executor.submit(() -> {
            HashSet<String> removedCodes = new HashSet<>();
            for (int position : positions) {
                // Items are read before removeItems runs, so every position refers to the list as
                // it was when the call was made.
                ListItemCode item = mutableList.get(position);
                removedCodes.add(item.getCode());
                // ERROR items were added to mutableSet as their stored code, and the others as
                // Codes.getSGTIN of it, so each is removed in the same form it was added.
                if (item.getCodeState() == ERROR) {
                    mutableSet.remove(item.getCode());
                } else {
                    mutableSet.remove(Codes.getSGTIN(item.getCode()));
                }
            }
            stateAdapter.getFirstFragment().removeItems(positions);

            File tempFile = new File(getFilesDir().getPath() + "/documents/" + ID + "/codes_fact_temp.txt");
            File codesFactFile = new File(getFilesDir().getPath() + "/documents/" + ID + "/codes_fact.txt");
            // Same temp-file swap as for doc_info.txt: filtered lines go to codes_fact_temp.txt,
            // which then replaces codes_fact.txt.
            try {
                if (tempFile.exists() && !tempFile.delete()) {
                    Log.e(TAG, "Error when trying delete temp codes file");
                    runOnUiThread(() -> {
                        Toast.makeText(this, "При сохранении файла произошла ошибка", Toast.LENGTH_LONG).show();
                        hideProgress();
                    });
                    // On this early exit mutableSet and the fragment have already changed, but the
                    // file and the counter stay as they were.
                    return;
                }

                if (codesFactFile.exists()) {
                    BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));
                    BufferedReader reader = new BufferedReader(new FileReader(codesFactFile));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Drops every line equal to a removed code, duplicates included; for
                        // example, removing X from the lines X, Y, X leaves only Y.
                        if (!removedCodes.contains(line)) {
                            writer.write(line + "\n");
                        }
                    }
                    writer.close();
                    reader.close();

                    if (!codesFactFile.delete()) {
                        Log.e(TAG, "Error when trying irrelevant codes");
                        runOnUiThread(() -> Toast.makeText(this, "При сохранении файла произошла ошибка", Toast.LENGTH_LONG).show());
                    } else {
                        if (!tempFile.renameTo(codesFactFile)) {
                            Log.e(TAG, "Error when trying rename temp codes");
                            runOnUiThread(() -> Toast.makeText(this, "При сохранении файла произошла ошибка", Toast.LENGTH_LONG).show());
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
            }

            runOnUiThread(() -> {
                // The counter becomes the number of distinct codes left in mutableSet, not a count
                // of file lines.
                codesFactCount = mutableSet.size();
                String countText = getString(R.string.slash_placeholder, codesFactCount,
                        docCodesCount, "");
                textViewCodesCount.setText(countText);

                if (mutableSet.equals(fixedSet))
                    textViewCodesCount.setTextColor(getResources().getColor(R.color.success));
                else textViewCodesCount.setTextColor(getResources().getColor(R.color.error));

                hideProgress();
            });
        });
    }

    /**
     * Сканирование Honeywell с помощью широковещательного приемника
     */
    private final BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(ACTION_BARCODE_DATA)) {
                if (intent.getIntExtra("version", 0) >= 1) {
                    byte[] barcodeData = intent.getByteArrayExtra("dataBytes");
                    // The bytes are decoded with the platform default charset, and the codes are
                    // processed with scanSource 2, so no GS replacement happens.
                    String barcodeStr = new String(barcodeData);
                    ArrayList<String> scannedData = Codes.findCodesInString(barcodeStr);
                    processCodes(scannedData, 2);
                }
            }
        }
    };

    /**
     * Сканирование m3 с помощью широковещательного приемника
     */
    private final BroadcastReceiver m3Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null
                    && intent.getAction().equals(SCANNERSERVICE_BROADCAST)
            ) {
                Bundle bundle = intent.getExtras();
                bundle = Objects.requireNonNull(bundle);
                String barcodeStr = bundle.getString("m3scannerdata");
                ArrayList<String> scannedData = Codes.findCodesInString(barcodeStr);
                processCodes(scannedData, 1);
            }
        }
    };

    /**
     * Сканирование Urovo с помощью широковещательного приемника
     */
    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] barcode = intent.getByteArrayExtra("barocode");
            int barocodelen = intent.getIntExtra("length", 0);
            String barcodeStr = new String(barcode, 0, barocodelen);
            // Puts "~" before the (91) and (92) groups, strips the characters \ [ ] ( ) { }, and
            // turns the GS character (code 29) into "~". Example: "(01)123(21)AB(91)XY" becomes
            // "0112321AB~91XY".
            barcodeStr = barcodeStr.replaceAll("\\(91\\)", "~\\(91\\)")
                    .replaceAll("\\(92\\)", "~\\(92\\)")
                    .replaceAll("[\\\\\\[\\](){}]", "")
                    .replaceAll(Character.toString((char) 29), "~");
            ArrayList<String> scannedCodes = Codes.findCodesInString(barcodeStr);
            processCodes(scannedCodes, 2);
        }
    };

    /**
     * Intent actions and extras for the Honeywell data-collection service, then the Urovo, ATOL
     * and M3 broadcast actions that the receivers above filter on.
     */
    private static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    private static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
    private static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    private static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    private static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
    private static final String EXTRA_SCAN = "com.honeywell.aidc.extra.EXTRA_SCAN";
    private static final String ACTION_CONTROL_SCANNER = "com.honeywell.aidc.action.ACTION_CONTROL_SCANNER";
    private static final String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";
    private static final String ACTION_BARCODE_DATAU = "android.intent.ACTION_DECODE_DATA";
    private static final String NEW_KEY_UP = "org.innovait.action.NEW_KEY_UP";
    // SCANNERSERVICE_BROADCAST в дев. m3
    private static final String SCANNERSERVICE_BROADCAST = "com.android.server.scannerservice.broadcast";
    private static final String SCAN_ACTION = "urovo.rcv.message";
    /**
     * Set only for Urovo-type models; a non-null value switches the button, the receiver
     * registration and onPause to the Urovo path.
     */
    private ScanManager scanManager;

    // Urovo start init
    private void initScan() {
        // scanManager is assigned before openScanner, so it stays non-null even when opening or
        // switching the output mode throws; the error is only logged.
        try {
            if (scanManager == null) scanManager = new ScanManager();
            scanManager.openScanner();
            scanManager.switchOutputMode(0);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    // Honeywell
    private void releaseScanner() {
        // Sent only to the Honeywell service package; it pairs with claimScanner from onResume.
        sendBroadcast(new Intent(ACTION_RELEASE_SCANNER).setPackage("com.intermec.datacollectionservice"));
    }

    // Honeywell
    private void claimScanner() {
        // Asks the Honeywell imager to deliver scans as broadcasts with ACTION_BARCODE_DATA, the
        // action barcodeDataReceiver listens for, using the DEFAULT profile.
        Bundle properties = new Bundle();
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);
        sendBroadcast(new Intent(ACTION_CLAIM_SCANNER).setPackage("com.intermec.datacollectionservice")
                .putExtra(EXTRA_SCANNER, "dcs.scanner.imager")
                .putExtra(EXTRA_PROFILE, "DEFAULT")
                .putExtra(EXTRA_PROPERTIES, properties)
        );
    }

    /**
     * Проверяет наличие блокировки и запускает цикл обработки полученных кодов
     *
     * @param codes      - список кодов
     * @param scanSource - 1 - символ GS заменяется на «~», 2 - без замены
     */
    private void processCodes(@NonNull ArrayList<String> codes, int scanSource) {
        // While scanning is locked, for example during loading, removal or an open error dialog,
        // the whole batch is dropped, not queued.
        if (!isLockScan) {
            processNextCode(codes.iterator(), scanSource);
        }
    }

    /**
     * Handles the codes one at a time through recursion on the shared iterator. An error pauses
     * the loop in a dialog whose buttons continue it, so the codes of one barcode are handled
     * strictly in order.
     */
    private void processNextCode(@NonNull Iterator<String> iterator, int scanSource) {
        if (!iterator.hasNext()) {
            // When the batch is done on a device with no Urovo manager and no known built-in
            // scanner, the camera is opened again at once. The prompt then shows the last status
            // and the scanned count, which gives continuous camera scanning.
            if (scanManager == null && !scanSupportingBuildModels.contains(Build.MODEL)) {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setCaptureActivity(CaptureAct.class);
                integrator.setOrientationLocked(false);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setPrompt("Сканирование штрих-кода\n" + integratorTextStatus +
                        "\nКоличество = " + mutableSet.size());
                integrator.setBeepEnabled(false);
                integrator.initiateScan();
            }
            return;
        }

        String code = iterator.next();

        // Sources marked 1 deliver the GS separator raw; it is turned into "~", the form that
        // Codes and mutableSet work with.
        if (scanSource == 1) {
            code = code.replaceAll(Character.toString((char) 29), "~");
        }

        // Empty fragments from the split are skipped and do not reset the status.
        if (code.isEmpty()) {
            processNextCode(iterator, scanSource);
            return;
        }

        integratorTextStatus = "";
        // Both the getSGTIN form and the raw form are checked, because matching codes are stored
        // by getSGTIN and accepted error codes by their own string.
        if (mutableSet.contains(Codes.getSGTIN(code)) || mutableSet.contains(code)) {
            // A duplicate only turns the counter red with a warning; nothing is stored, and the
            // next code is processed.
            codesCount = getString(R.string.slash_placeholder, codesFactCount, docCodesCount, "\nУже отсканирован!");
            textViewCodesCount.setText(codesCount);
            textViewCodesCount.setTextColor(getResources().getColor(R.color.error));
            integratorTextStatus = code + "\nУже отсканирован!";
            processNextCode(iterator, scanSource);
            return;
        }

        String errorText = "";
        boolean isError = false;
        // Both checks run, so a code that fails the FLC check and is also missing from the
        // document shows both messages in the dialog.
        if (!Codes.checkCodeFLC(code)) {
            isError = true;
            errorText = "Несоответствие ФЛК\n";
        }
        if (!fixedSet.contains(Codes.getSGTIN(code))) {
            isError = true;
            errorText = errorText + "Кода нет в накладной";
        }

        if (!isError) {
            ListItemCode tempItem = new ListItemCode();
            // For SSCC codes the getSGTIN form is what is listed and written to the file; other
            // codes are kept whole.
            if (Codes.checkCodeSSCC(code)) {
                tempItem.setCode(Codes.getSGTIN(code));
            } else {
                tempItem.setCode(code);
            }

            mutableSet.add(Codes.getSGTIN(code));
            mutableList.add(tempItem);

            ScanCodesTabFragment scanCodesTabFragment = stateAdapter.getFirstFragment();
            scanCodesTabFragment.notifyChanges();
            scanCodesTabFragment.scrollToLastItem();
            // The pre-increment makes the counter text show the new total; for example, 3/10
            // becomes 4/10.
            codesCount = getString(R.string.slash_placeholder, ++codesFactCount, docCodesCount, "");
            textViewCodesCount.setText(codesCount);

            // codesFactCount is non-zero after the increment, so this in effect checks only that
            // the document has codes.
            if (docCodesCount != 0 && codesFactCount != 0) {
                if (mutableSet.equals(fixedSet))
                    textViewCodesCount.setTextColor(getResources().getColor(R.color.success));
                else textViewCodesCount.setTextColor(getResources().getColor(R.color.error));
            }

            integratorTextStatus = "Отсканировано\nКол-во: " + codesFactCount + "\n";
            if (Codes.checkCodeSSCC(code)) {
                fileWriteHelper.addToQueue(Codes.getSGTIN(code));
            } else {
                fileWriteHelper.addToQueue(code);
            }

            processNextCode(iterator, scanSource);
        } else {
            // Подготовка диалога
            if (mediaPlayer.isPlaying()) mediaPlayer.seekTo(0);
            else mediaPlayer.start();

            // Locks scanning before the dialog opens, so other scanner broadcasts are dropped
            // until the user decides.
            isLockScan = true;
            showDecisionDialog(iterator, code, errorText, scanSource);
        }
    }

    /**
     * Asks whether to keep a code that failed a check. Each way out, Yes, No or cancelling the
     * dialog, unlocks scanning and resumes the same iterator; only Yes stores the code.
     */
    private void showDecisionDialog(Iterator<String> iterator, String code, String errorText, int scanSource) {
        new AlertDialog.Builder(this)
                .setTitle("Ошибка")
                .setMessage(code + "\n" + errorText + "\nСохранить код?")
                .setNegativeButton("Нет", (dialog, which) -> {
                    isLockScan = false;
                    processNextCode(iterator, scanSource);
                })
                .setPositiveButton("Да", (dialog, which) -> {
                    ListItemCode tempItem = new ListItemCode();
                    if (Codes.checkCodeSSCC(code)) {
                        tempItem.setCode(Codes.getSGTIN(code));
                    } else tempItem.setCode(code);

                    // Kept codes are marked ERROR and added to mutableSet in their stored form,
                    // which keeps the sets unequal unless they are removed later.
                    tempItem.setCodeState(ERROR);
                    mutableSet.add(tempItem.getCode());
                    mutableList.add(tempItem);
                    ScanCodesTabFragment scanCodesTabFragment = stateAdapter.getFirstFragment();
                    scanCodesTabFragment.notifyChanges();
                    scanCodesTabFragment.scrollToLastItem();
                    codesCount = getString(R.string.slash_placeholder, ++codesFactCount, docCodesCount, "");
                    textViewCodesCount.setText(codesCount);
                    // The counter turns red at once, because an error code means the scan cannot
                    // match the document.
                    textViewCodesCount.setTextColor(getResources().getColor(R.color.error));
                    integratorTextStatus = code + "\n" + errorText;
                    if (Codes.checkCodeSSCC(code)) {
                        fileWriteHelper.addToQueue(Codes.getSGTIN(code));
                    } else {
                        fileWriteHelper.addToQueue(code);
                    }
                    isLockScan = false;
                    processNextCode(iterator, scanSource);
                })
                .setOnCancelListener(dialog -> {
                    isLockScan = false;
                    processNextCode(iterator, scanSource);
                })
                .show();
    }

    /**
     * Загрузка данных из файлов фиксированной накладной, отсканированных кодов
     */
    private void loadContent() {
        File docCodes = new File(getFilesDir(), "documents/" + ID + "/doc_codes.txt");
        File factCodes = new File(getFilesDir(), "documents/" + ID + "/codes_fact.txt");


        if (docCodes.exists()) {
            docCodesCount = Files.getLinesCount(docCodes);
        } else {
            docCodesCount = 0;
        }

        if (factCodes.exists()) {
            // Starts the count at the number of file lines; duplicate lines are counted here, but
            // not in mutableSet.
            codesFactCount = Files.getLinesCount(factCodes);
        } else {
            codesFactCount = 0;
            // Creates an empty codes_fact.txt so later appends and rewrites find the file; a
            // failure is only logged.
            try {
                //noinspection ResultOfMethodCallIgnored
                factCodes.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
            }
        }

        codesCount = getString(R.string.slash_placeholder, codesFactCount, docCodesCount, "");
        runOnUiThread(() -> textViewCodesCount.setText(codesCount));

        // Считывание кодов из накладной
        long start = new Date().getTime();
        Log.d(TAG, "Codes count " + docCodesCount);
        Log.d(TAG, "Fact count" + codesFactCount);
        if (docCodesCount > 0) {
            int linesCount = Files.getLinesCount(docCodes);
            fixedList = new ArrayList<>(linesCount);
            // Estimates the remaining time from the lines read so far; its result is shown only
            // when it is non-empty.
            ProgressEstimator estimator = new ProgressEstimator(linesCount, 2400);

            Log.d(TAG, "Pre reading codes");
            if (docCodes.exists()) {
                Log.d(TAG, "Start reading codes");
                String line;
                try {
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(docCodes));
                    int index = 0;
                    while ((line = bufferedReader.readLine()) != null) {
                        if (index != 0) {
                            String estimate = estimator.step(index);
                            // The progress text is posted once every 1000 lines to limit UI
                            // updates; for example, 3500 lines give updates at 1000, 2000 and
                            // 3000.
                            if (!estimate.isEmpty() && index % 1000 == 0) {
                                // Copies the index into a variable the lambda can capture, since
                                // index keeps changing.
                                int step = index;
                                runOnUiThread(() -> progressDescription.setText(getString(R.string.load_data_description,
                                        "Загрузка кодов из накладной:\n", step, linesCount, estimate)));
                            }
                        }

                        // Document lines are stored exactly as read; the comparisons use these raw
                        // strings.
                        fixedSet.add(line);
                        ListItemCode tempItem = new ListItemCode();
                        tempItem.setCode(line);
                        fixedList.add(tempItem);
                        index++;
                    }
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
                }
                Log.d(TAG, "All codes readed");
            }
        }
        long end = new Date().getTime();
        Log.d(TAG, "time to load " + String.format(Locale.getDefault(), "%.2f", ((double) (end - start)) / 1000) + " s.");

        // Считывание отсканированных кодов
        if (codesFactCount > 0) {
            String line;
            int linesCount = Files.getLinesCount(factCodes);
            ProgressEstimator estimator = new ProgressEstimator(linesCount, 2400);
            if (factCodes.exists()) {
                try {
                    boolean isError;
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(factCodes));

                    int index = 0;
                    while ((line = bufferedReader.readLine()) != null) {
                        if (index != 0) {
                            String estimate = estimator.step(index);
                            if (!estimate.isEmpty() && index % 1000 == 0) {
                                int step = index;
                                runOnUiThread(() -> progressDescription.setText(getString(R.string.load_data_description,
                                        "Загрузка отсканированных кодов:\n", step, linesCount, estimate)));
                            }
                        }

                        // A fact line whose getSGTIN form is in the document is stored in
                        // mutableSet by that form. Any other line is stored whole and marked
                        // ERROR, which mirrors how processNextCode stores codes.
                        String code = Codes.getSGTIN(line);
                        isError = true;
                        if (fixedSet.contains(code)) {
                            isError = false;
                            mutableSet.add(code);
                        } else {
                            mutableSet.add(line);
                        }

                        ListItemCode tempItem = new ListItemCode();
                        tempItem.setCode(line);
                        if (isError) tempItem.setCodeState(ERROR);

                        mutableList.add(tempItem);
                        index++;
                    }
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
                }
            }
        }

        // Marks each document item SUCCESS if its raw code is in mutableSet and NONE otherwise, so
        // the document tab opens with current states.
        for (ListItemCode listItemCode : fixedList) {
            listItemCode.setCodeState((mutableSet.contains(listItemCode.getCode())) ? SUCCESS : NONE);
        }
    }

    /**
     * Also unlocks scanning; it is public so the fragments can end a wait started here.
     */
    public void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        isLockScan = false;
    }

    /**
     * Locks scanning together with showing the overlay, so no codes are processed while the lists
     * are being changed.
     */
    private void showProgress(String description) {
        progressLayout.setVisibility(View.VISIBLE);
        progressDescription.setText(description);
        isLockScan = true;
    }

    /**
     * Opens the search sheet over the list of the selected tab: scanned codes for tab 0 and
     * document codes for tab 1; any other position does nothing.
     */
    private void openSearch() {
        FragmentManager fm = getSupportFragmentManager();

        switch (tabLayout.getSelectedTabPosition()) {
            case 0: {
                ModalSearchFragment modalSearchFragment = ModalSearchFragment.newInstance(0, mutableList);
                modalSearchFragment.show(fm, modalSearchFragment.getTag());
                break;
            }
            case 1: {
                ModalSearchFragment modalSearchFragment = ModalSearchFragment.newInstance(1, fixedList);
                modalSearchFragment.show(fm, modalSearchFragment.getTag());
                break;
            }
        }
    }

    /**
     * Sends the scroll to the fragment of the selected tab through the shared static adapter.
     */
    private void scrollToTop() {
        switch (tabLayout.getSelectedTabPosition()) {
            case 0: {
                stateAdapter.getFirstFragment().scrollToTop();
                break;
            }
            case 1: {
                stateAdapter.getSecondFragment().scrollToTop();
                break;
            }
        }
    }

    /**
     * The scan tab uses scrollToLastItem, the same call used after each new scan; the document tab
     * has its own scrollToBottom.
     */
    private void scrollToBottom() {
        switch (tabLayout.getSelectedTabPosition()) {
            case 0: {
                stateAdapter.getFirstFragment().scrollToLastItem();
                break;
            }
            case 1: {
                stateAdapter.getSecondFragment().scrollToBottom();
                break;
            }
        }
    }
}
