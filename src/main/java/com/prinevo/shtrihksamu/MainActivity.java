/*
 * Collects scanned codes for one named pack, shows them in a checkable list and stores them in a
 * text file named after the pack. Codes come from camera scans through ZXing, from several
 * hardware scanner broadcasts, or from a scan manager, and each path ends in processCodes, which
 * walks the codes one at a time. Each code is checked against the list for duplicates and against
 * Codes.checkCodeFLC, then added to the list and queued to filesHelper. Receivers are registered
 * in onResume and unregistered in onPause, except m_Receiver, which lives until the screen is left
 * or destroyed. Deleting checked rows rewrites the file from the unchecked lines and reloads the
 * list from it.
 */
package com.prinevo.shtrihksamu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.device.ScanManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.prinevo.shtrihksamu.Utils.Codes;
import com.prinevo.shtrihksamu.Utils.FileWriterHelper;
import com.prinevo.shtrihksamu.Utils.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

/**
 * The pack name and mode arrive as the "numberPack" and "actionPack" extras. Any actionPack
 * containing "New" makes the name editable and skips loading the existing file.
 */
public class MainActivity extends AppCompatActivity
{
    Button buttonShtrih, buttonDelOneShtrih;
    TextView TextViewShtrih;

    ListView listShtrih;

    private final static String TAG = "IntentApiSample ";
    private static final String NEW_KEY_UP = "org.innovait.action.NEW_KEY_UP";
    MediaPlayer mediaPlayer;
    private ScanManager mScanManager;
    /**
     * Action that mScanReceiver is registered for whenever mScanManager exists.
     */
    private static final String SCAN_ACTION = "urovo.rcv.message";
    private FileWriterHelper filesHelper;
    /**
     * Models in this set get m_Receiver for the xcheng broadcasts; it is unregistered when leaving
     * the screen, or at the latest when the screen is destroyed.
     */
    HashSet<String>atols = new HashSet<>( Arrays.asList("ATOL Smart.Lite","Smart_Slim_Plus","Smart.Lite","Smart.Lite.Full"));
    EditText editTextScanPack;
    private String numberPack, actionPack;
    /**
     * Lines kept by saveAfterCheck; it holds them until the storage permission callback (request
     * code 3) writes them back.
     */
    private ArrayList<String> TempForSave;
    /**
     * Number of codes in the list. readFromFile and processNextCode increment it, and
     * saveAfterCheck resets it before a reload.
     */
    private int countZap=0;
    private final StringBuilder text = new StringBuilder();
    /**
     * Backing list for myAdapter. Row i is expected to match line i of the pack file, and
     * saveAfterCheck relies on that.
     */
    private final ArrayList<UserAccountExtended> List_file = new ArrayList<>();
    private ArrayAdapter<UserAccountExtended> myAdapter; // Адаптер для таблицы


    private final static String SCANNERSERVICE_BROADCAST = "com.android.server.scannerservice.broadcast";
    private static final String ACTION_BARCODE_DATAU = "android.intent.ACTION_DECODE_DATA";
    /**
     * Set true when a decode starts and false when mScanReceiver gets a result or the screen
     * pauses.
     */
    private boolean isScaning = false;

    private BroadcastReceiver m_Receiver;


// Activity context
    private final Context activityContext = this;
    /**
     * Count of checked rows, kept by the item click listener. It drives whether the delete button
     * is visible.
     */
    private int selected = 0;

//--------------------------------------------------------------------------------
    /*
    Declare variables for the Intent API
    */
    private final static String TAG2 = "IntentApiSample: ";
    private final static String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    private final static String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
    private final static String EXTRA_CONTROL = "com.honeywell.aidc.action.ACTION_CONTROL_SCANNER";
    private final static String EXTRA_SCAN = "com.honeywell.aidc.extra.EXTRA_SCAN";
    private final static String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";
    private final static String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    private final static String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    private final static String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
    /**
     * Status of the last code handled, shown in the next camera prompt. processNextCode clears it
     * for each non-empty code.
     */
    private String integratorTextStatus = "";
    /**
     * Exact model names treated as having a built-in scanner. Camera scanning is offered only when
     * the model is not listed and mScanManager is null.
     */
    public static final HashSet<String> scanSupportingBuildModels = new HashSet<>( Arrays.asList("EDA50K","EDA50k-0","EDA50k-1","EDA50k","EDA70","EDA50","EDA61K","EDA51","EDA60K", "CT60", "CT40", "CN80", "CK65", "ATOL Smart.Lite", "Smart_Slim_Plus", "i6200A", "UROVO", "DT30", "urovo", "dt30","i6300","RT40","rt40",
            "Smart.Lite", "M3SL20K", "Smart.Lite.Full"));
    private static final String KEY_CODE = "KEY_CODE";



    //--------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the title, views, list adapter, name watcher and button handlers, then loads the
        // saved codes unless the pack is new. Scanner receivers are not touched here; onResume
        // handles them.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        /////////////////////////////////////////////
        //
        //  Init
        //
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SpannableString s = new SpannableString(getResources().getString(R.string.app_name)+"    V. 0.971");
        // Shrinks the title from index 9 to the end to 70% size, so the text after the app name's
        // leading part looks smaller.
        s.setSpan(new RelativeSizeSpan(0.7f), 9, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(s);
        mediaPlayer = MediaPlayer.create( this,R.raw.error_sound);


        buttonShtrih = findViewById(R.id.buttonShtrih);
        buttonDelOneShtrih = findViewById(R.id.buttonDelOneShtrih);
        TextViewShtrih = findViewById(R.id.textViewShtrih);
        listShtrih =findViewById(R.id.listShtrih);

        // mScanManager is still null here, because initScan runs only from onResume. The model
        // list therefore decides, and the setting value "0" hides the button only on listed
        // models.
        if (Objects.equals(Files.getSetting(Files.Settings.SHOW_SCAN_BUTTON, MainActivity.this), "0"))
            if (mScanManager != null||scanSupportingBuildModels.contains(Build.MODEL))
                buttonShtrih.setVisibility(View.GONE);

        // Models without a built-in scanner always keep the button, since the camera is their only
        // input.
        if (mScanManager == null && !scanSupportingBuildModels.contains(Build.MODEL))
            buttonShtrih.setVisibility(View.VISIBLE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Draws rows whose code failed the check in red and the others in black, all bold at
        // 12dip. Rows are styled every time a view is bound, so recycled views never keep an old
        // colour.
        myAdapter = new ArrayAdapter<UserAccountExtended>(this, android.R.layout.simple_list_item_checked, List_file) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                if ( List_file.get(position).getIsError()) { textView.setTextColor(Color.RED); }
                else { textView.setTextColor(Color.BLACK); }
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                return textView;
            }
        };
        listShtrih.setAdapter(myAdapter);
        listShtrih.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The CheckedTextView is already toggled when this runs, so its state is the new one. The
        // row's active flag and the selected count follow it, and saveAfterCheck later keeps only
        // inactive rows.
        listShtrih.setOnItemClickListener((parent, listOfValues, position, id) -> {
            Log.i(TAG, "onItemClick: " + position);
            boolean checked = ((CheckedTextView)listOfValues).isChecked();
            if (checked)
            {
                // обновляем UserAccount
                UserAccount userAccount = (UserAccount)listShtrih.getItemAtPosition(position);
                userAccount.setActive(true);
                selected++;
            }
            else
            {
                UserAccount userAccount = (UserAccount)listShtrih.getItemAtPosition(position);
                userAccount.setActive(false);
                selected--;
            }
            if (selected>0)
                buttonDelOneShtrih.setVisibility(View.VISIBLE);
            else buttonDelOneShtrih.setVisibility(View.GONE);

        });


        // получаем вызвавший activity объект
        editTextScanPack = findViewById(R.id.editTextScanPack);
        Intent intent = getIntent();
        numberPack = intent.getStringExtra("numberPack");
        actionPack = intent.getStringExtra("actionPack");
        editTextScanPack.setText(numberPack);

        // The writer is bound to the pack name given at start. Later edits to the name field are
        // applied by renaming the file when the screen is left.
        filesHelper = new FileWriterHelper(Files.FileLocations.FILES, numberPack + ".txt", activityContext);

        editTextScanPack.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                // The name becomes a file name, so each '/' is swapped for a look-alike slash
                // character to keep it from acting as a path separator. Calling setText fires this
                // watcher again, but the second pass finds no '/' and stops.
                String stemp = editTextScanPack.getText().toString();
                if (stemp.contains("/"))
                {
                    stemp = stemp.replace('/', '∕' );
                    editTextScanPack.setText(stemp);
                    // Moves the cursor to the end, because setText would otherwise leave it at the
                    // start.
                    editTextScanPack.setSelection(stemp.length());
                }
                // In new-pack mode, scanning stays disabled while the name is empty, and
                // numberPack follows the field. For an existing pack, numberPack keeps its
                // starting value, so the leave handlers can tell whether the name was edited.
                if (actionPack.contains("New")) {
                    buttonShtrih.setEnabled(!editTextScanPack.getText().toString().isEmpty());
                    numberPack =  editTextScanPack.getText().toString();
                }


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                if (actionPack.contains("New")) numberPack =  editTextScanPack.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (actionPack.contains("New")) numberPack =  editTextScanPack.getText().toString();
            }
        });


        ///////////////////////////////////////////////////////////////////////////
        //
        //Honeywell scaner
        //
        buttonShtrih.setOnClickListener(v -> {
            // Asks the data collection service for a software-triggered scan. The broadcast is
            // sent on every click, whatever the device.
            Intent intent2 = new Intent(EXTRA_CONTROL).putExtra(EXTRA_SCAN, true);
            sendBroadcast(intent2);

            // Restarts the scan manager's decode. The 100 ms sleep runs on the UI thread between
            // stopDecode and startDecode.
            if (mScanManager != null) {
                sendBroadcast(new Intent(ACTION_BARCODE_DATAU));
                mScanManager.stopDecode();
                isScaning = true;
                try {
                    Thread.sleep(100);
                } catch(InterruptedException e) {
                    Log.d("InterruptedException", e.getLocalizedMessage()!=null?e.getLocalizedMessage():"");
                }
                mScanManager.startDecode();
            }

            if (mScanManager == null&&!scanSupportingBuildModels.contains(Build.MODEL))
            {
                // Above API 22 the camera permission is requested first (code 2), and the scan
                // starts in onRequestPermissionsResult once it is granted. Older versions start
                // the ZXing capture at once.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 2);

                }
                else {
                    IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
                    integrator.setCaptureActivity(CaptureAct.class);
                    integrator.setOrientationLocked(false);
                    integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                    integrator.setPrompt("Сканирование штрих-кода");
                    integrator.setBeepEnabled(false);
                    integrator.initiateScan();
                }
            }


        });



        // Deletion runs only after the user confirms. saveAfterCheck then rebuilds the file from
        // the unchecked rows.
        buttonDelOneShtrih.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder dlg = new AlertDialog.Builder(MainActivity.this);

                dlg.setMessage("Вы действительно хотите удалить?");

                //  Кнопка ОК
                dlg.setPositiveButton("Да", (dialog, whichButton) -> saveAfterCheck());

                // Кнопка Отмена
                dlg.setNegativeButton("Отмена", (dialog, whichButton) -> {
                    // Пусто
                });

                // Создаем и отображаем диалоговое окно
                dlg.show();
            }
        });


        // An existing pack is loaded from its file. A new pack starts with an empty list and a
        // count of 0.
        if (!actionPack.contains("New"))  readFromFile();

    }


    /**
     * ZXing returns null for request codes that are not its own. Null contents means the user
     * cancelled the capture, which ends the camera scan loop that processNextCode keeps starting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("IntentApiSample: ", "onActivityResult");
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (result != null) {
            if (result.getContents() != null) {

                String stemp = result.getContents().trim();
                Log.d("IntentApiSample: ", stemp);

                ArrayList<String> stats;

                stats = Codes.findCodesInString(stemp);

                // Method 1 tells processNextCode that group separators may still be raw characters
                // and must be replaced.
                processCodes(stats, 1);


            }
        }

    }


    /**
     * Starts the chain over the found codes. Each step either continues at once or waits on a
     * dialog whose buttons resume the same iterator.
     */
    private void processCodes(ArrayList<String> stats, int method) {
        processNextCode(stats.iterator(), method);
    }

    // preprocess each code and act depending on user feedback from dialogs
    private void processNextCode(Iterator<String> stats, int method) {

        // Runs when the chain ends. On camera-only devices it opens the next capture at once, with
        // the last status and the count in the prompt, so scanning repeats until the user cancels
        // a capture.
        if (!stats.hasNext()) {
            //start integrator scan
            if (mScanManager == null&&!scanSupportingBuildModels.contains(Build.MODEL))
            {
                IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
                integrator.setCaptureActivity(CaptureAct.class);
                integrator.setOrientationLocked(false);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setPrompt("Сканирование штрих-кода\n" + integratorTextStatus + "\nКоличество = " + countZap);
                integrator.setBeepEnabled(false);
                integrator.initiateScan();
            }

            return;
        }
        String data = stats.next();
        if (method == 1)
        {


            // Example: "01A" + (char) 29 + "93B" becomes "01A~93B". Method 2 callers have already
            // done this replacement.
            data = data.replaceAll(Character.toString((char) 29), "~"); // разделитель GS заменяется на ~
        }
        // Empty strings are skipped without changing the status or the count.
        if (data.isEmpty())   processNextCode(stats,method);
        else {

            final String dataFinal = data;

            integratorTextStatus = "";
            // check uniqueness
            for (UserAccount account : List_file) {
                if (account.getUserName().equals(data))
                {

                    setText(data + "\nУже отсканирован!");
                    integratorTextStatus = data + "\nУже отсканирован!";
                    // rescan
                    processNextCode(stats,method);

                    return;
                }
            }


            if (!Codes.checkCodeFLC(data)) {
                Log.e("flc", data + " | false");

                // Rewinds the error sound if it is playing, so it is not started twice over
                // itself.
                if (mediaPlayer.isPlaying()) { mediaPlayer.seekTo(0);  }
                else mediaPlayer.start();

                AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.this);
                builder1.setTitle("Несоответствие ФЛК");
                builder1.setMessage(data + "\nСохранить код?");
                // The No button, the Yes button and cancelling each call processNextCode, so the
                // rest of the batch goes on whichever way the dialog is closed. Only Yes stores
                // the code, marked as an error.
                builder1.setNegativeButton("Нет", (dialog, id) -> processNextCode(stats,method));

                builder1.setPositiveButton(
                        "Да",
                        (dialog, id) -> {
                            setText(dataFinal + "\nНесоответствие ФЛК!");
                            integratorTextStatus = dataFinal + "\nНесоответствие ФЛК!";
                            addRowTable(dataFinal, true);
                            countZap++;
                            Log.d("IntentApiSample.data1", dataFinal);
                            filesHelper.addToQueue(dataFinal);
                            processNextCode(stats,method);
                        });


                builder1.setOnCancelListener(
                        dialog -> {
                            processNextCode(stats,method);
                        });

                AlertDialog alert11 = builder1.create();
                alert11.show();

            } else {
                Log.d("flc", data + "flc aproved");
                // A code that passes the check is listed, counted and queued for the file without
                // asking.
                addRowTable(data, false);


                    countZap++;
                setText("Количество = " + countZap);
                Log.d("IntentApiSample.data1", data);
                filesHelper.addToQueue(data);
                processNextCode(stats,method);
            }


        }
    }



    /**
     * Adds a row with its error flag and refreshes the list. The selection is posted so the list
     * scrolls to the new last row after it has laid out.
     */
    void addRowTable(String itemmarking, Boolean iserror)
    {
        Log.d(TAG2, "addRowTable");
        UserAccountExtended account = new UserAccountExtended(itemmarking, itemmarking);
        account.setActive(false);
        account.setIsError(iserror);
        List_file.add(account);
        myAdapter.notifyDataSetChanged();
        listShtrih.post(() -> listShtrih.setSelection(myAdapter.getCount() - 1)); // обработчик если в список добавляется запись

    }


    /**
     * Renames the pack file when codes exist and the name changed or the pack is new. The source
     * is the name from the starting intent, and the target is the current field text.
     */
    @Override
    public boolean onSupportNavigateUp() {
        Log.d(TAG2, "onSupportNavigateUp");
        // The queued codes go into the file before it may be renamed.
        filesHelper.stop();
        if ((countZap != 0)&&(!editTextScanPack.getText().toString().isEmpty())&&(!editTextScanPack.getText().toString().equals(numberPack) || actionPack.equals("New")))
        {
            Intent intent = getIntent();
            File file2  = new File(MainActivity.this.getFilesDir().toString(), intent.getStringExtra("numberPack") + ".txt");
            File file_new  = new File(MainActivity.this.getFilesDir().toString(), editTextScanPack.getText() + ".txt");
            // An existing file with the target name is never overwritten. The codes then stay in
            // the file under the old name.
            if (!file_new.exists()){
                Log.d(TAG,"RENAME--------------"+intent.getStringExtra("numberPack")+"to"+editTextScanPack.getText());
                Files.renameFile(file2, file_new, activityContext);
            }
            }
        // m_Receiver is set to null after unregistering, so onDestroy does not unregister it a
        // second time.
        if (atols.contains(Build.MODEL))
        {
            if (m_Receiver != null) {unregisterReceiver(m_Receiver); m_Receiver = null; }
        }
        finish();
        return true;
    }


    /**
     * mScanManager is assigned once, before openScanner. If opening throws, it stays non-null, and
     * onResume and onPause will still register and unregister mScanReceiver.
     */
    private void initScan() {
        // Reuses the existing manager on later resumes and opens the scanner again each time.
        // switchOutputMode(0) is passed unchanged to the scan manager.
        try {
            if (mScanManager == null) mScanManager = new ScanManager();
            mScanManager.openScanner();
            mScanManager.switchOutputMode(0);
        } catch (Exception e) {
            Log.d("Error: ", e.toString());
        }
    }


    /**
     * Same rename rule as onSupportNavigateUp, but without the count check, so an empty pack is
     * renamed as well. Either way filesHelper is stopped first.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG2, "onBackPressed");
        filesHelper.stop();

        if ((!editTextScanPack.getText().toString().isEmpty())&&(!editTextScanPack.getText().toString().equals(numberPack) || actionPack.equals("New")))
        {
            Intent intent = getIntent();
            File file2  = new File(MainActivity.this.getFilesDir().toString(), intent.getStringExtra("numberPack") + ".txt");
            File file_new  = new File(MainActivity.this.getFilesDir().toString(), editTextScanPack.getText() + ".txt");
            if (!file_new.exists()){
                Log.d(TAG,"RENAME--------------"+intent.getStringExtra("numberPack")+"to"+editTextScanPack.getText());
                Files.renameFile(file2, file_new, activityContext);
            }
        }
        if (atols.contains(Build.MODEL))
        {
            if (m_Receiver != null) {unregisterReceiver(m_Receiver); m_Receiver = null; }
        }

        super.onBackPressed();

    }

    /**
     * Registers every scanner receiver that applies and claims the data collection scanner.
     * onPause undoes each step except m_Receiver.
     */
    @Override
    protected void onResume() {
        super.onResume();

        editTextScanPack.clearFocus();


        Log.d(TAG2, "onResume");


        // The scanner is opened on every resume. Models are matched by substring here, unlike the
        // exact match in scanSupportingBuildModels.
        if (Build.MODEL.contains("i6200A")||Build.MODEL.contains("UROVO")||Build.MODEL.contains("DT30")||Build.MODEL.contains("urovo")||Build.MODEL.contains("dt30")||Build.MODEL.contains("i6300")||Build.MODEL.contains("RT40")||Build.MODEL.contains("rt40"))
        {
            try
            {
                initScan();

            }
            catch (Exception e)
            {
                Log.d("Error: ", e.toString());
            }
        }

        /*
         Honeywell
         */

        // register to receive data from the data collection intent
        IntentFilter filter = new IntentFilter();
        // This filter is used for mScanReceiver and is reused below for m_Receiver. m_Receiver
        // therefore also gets SCAN_ACTION broadcasts, which its switch ignores.
        filter.addAction(SCAN_ACTION);

        // From API 33 the export flag is passed: the scanner service is another app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA), RECEIVER_EXPORTED);
        } else {
            registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA));

        }

        if (Build.MODEL.equals("M3SL20K"))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(m3Receiver, new IntentFilter(SCANNERSERVICE_BROADCAST), RECEIVER_EXPORTED);
            } else {
                registerReceiver(m3Receiver, new IntentFilter(SCANNERSERVICE_BROADCAST));
            }
        }

        // Registered only when initScan has created the manager. onPause tests the same field, so
        // register and unregister stay paired.
        if (mScanManager!= null) {
            registerReceiver(mScanReceiver, filter);
        }

        claimScanner();
        // Created once and kept across pause and resume. The null check stops a second
        // registration when the screen resumes.
        if (atols.contains(Build.MODEL)&&m_Receiver==null) {

            m_Receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent != null && intent.getAction() != null) {
                        String action = intent.getAction();


                        switch (action) {
                            // Codes from this broadcast go through the same chain, with method 1
                            // to replace raw separators.
                            case "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST":
                                String stemp = intent.getStringExtra("EXTRA_BARCODE_DECODING_DATA");
                                Log.d(TAG2,"onResumeonReceive \n" + stemp);
                                ArrayList<String> stats;
                                stats = Codes.findCodesInString(stemp);
                                processCodes(stats, 1);

                                break;


                            case NEW_KEY_UP:
                                String keyCode = intent.getStringExtra(KEY_CODE);

                                break;

                            default:

                        }
                    }
                }
            };

            filter.addAction("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST");
            filter.addAction(NEW_KEY_UP);
            registerReceiver(m_Receiver, filter);
        }




    }

    /**
     * Stops the writer if a leave handler has not already done so, and releases m_Receiver and the
     * media player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (filesHelper != null)
            filesHelper.stop();
        if (m_Receiver != null) unregisterReceiver(m_Receiver);
        if (mediaPlayer != null) mediaPlayer.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the same receivers that onResume registered, under the same model and
        // mScanManager conditions.
        this.unregisterReceiver(barcodeDataReceiver);
        if (Build.MODEL.equals("M3SL20K"))
            this.unregisterReceiver(m3Receiver);
        releaseScanner();

        if (mScanManager!= null) {
            this.unregisterReceiver(mScanReceiver);
            mScanManager.stopDecode();
            isScaning = false;
        }
        Log.d(TAG2, "onPause");
    }
///////////////////////////////////////////////////////////////////////////
    // Methods for the Intent API


    /**
    Sample for Claim scanner
     */
    private void claimScanner() {

        // The properties ask the service to deliver decoded data as a broadcast with
        // ACTION_BARCODE_DATA, which barcodeDataReceiver listens for. The intent is limited to the
        // service package.
        Log.d(TAG2, "claimScanner");

        Bundle properties = new Bundle();
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);
        
        Intent dprIntent = new Intent(ACTION_CLAIM_SCANNER).setPackage("com.intermec.datacollectionservice").putExtra(EXTRA_SCANNER, "dcs.scanner.imager");
        dprIntent.putExtra(EXTRA_PROFILE, "DEFAULT");
        dprIntent.putExtra(EXTRA_PROPERTIES, properties);
        sendBroadcast(dprIntent);
    }

    /**
     * Hands the scanner back to the service on pause. claimScanner takes it again on the next
     * resume.
     */
    private void releaseScanner() {
        Log.d(TAG2, "releaseScanner");
        Intent dprIntent2 = new Intent(ACTION_RELEASE_SCANNER).setPackage("com.intermec.datacollectionservice");

        sendBroadcast(dprIntent2);
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
    * Broadcast receiver for data from the data collection intent
     */
    private final BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
    // Only intents with version 1 or higher are handled. The code text is rebuilt from the byte
    // array, not taken from the "data" extra.
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "barcodeDataReceiverOnReceive");

        if (ACTION_BARCODE_DATA.equals(intent.getAction())) {
            int version = intent.getIntExtra("version", 0);
            if (version >= 1) {

                String aimId = intent.getStringExtra("aimId");
                String charset = intent.getStringExtra("charset");
                String codeId = intent.getStringExtra("codeId");
                String data = intent.getStringExtra("data");
                byte[] dataBytes = intent.getByteArrayExtra("dataBytes");
                int byteIndex = 0;
                // Replaces each group separator byte (29) in place with 126, which is '~' in
                // ASCII. Processing then uses method 2, so it is not replaced again.
                for (byte dataByte : dataBytes)
                {
                    if (dataByte == 29)  //<GS>
                    {
                        dataBytes[byteIndex] = 126;
                    }
                    byteIndex++;
                }
                // The bytes are decoded with the platform default charset; the "charset" extra is
                // not applied.
                data = new String(dataBytes);

                Object timestamp = intent.getStringExtra("timestamp");

                final String barcodeData = String.format(
                        "Data:%s\nCharset:%s\nBytes:%s\nAimId:%s\nCodeId:%s\nTimestamp:%s\n",
                        data,
                        charset,
                        dataBytes.length > 0 ? bytesToHexString(dataBytes) : "",
                        aimId,
                        codeId,
                        timestamp);

                ArrayList<String> stats;
                stats = Codes.findCodesInString(data);
                processCodes(stats, 2);
            }
        }
    }

        // Example: bytes {65, -1} give "[0x41, 0xffffffff]", because a negative byte widens to a
        // negative int before it is turned into hex. The substring drops the trailing ", ". The
        // caller passes only non-empty arrays.
        private String bytesToHexString(byte[] bytes) {
            Log.d(TAG2, "bytesToHexString");
            StringBuilder sb = new StringBuilder("[]");
            if (bytes != null) {
                StringBuilder hex = new StringBuilder("[");
                for (byte data : bytes) {
                    hex.append("0x");
                    hex.append(Integer.toHexString(data)).append(", ");
                }
                sb = new StringBuilder(hex.substring(0, hex.length() - 2) + "]");
            }

            return sb.toString();
        }

    };


    /**
     * Reads the code text from the "m3scannerdata" extra. It uses method 1, so raw separators are
     * replaced later.
     */
    private final BroadcastReceiver m3Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(SCANNERSERVICE_BROADCAST)) {
                Bundle arguments = intent.getExtras();
                assert arguments != null;
                String m3scannerdata = arguments.getString("m3scannerdata");

                ArrayList<String> stats;
                stats = Codes.findCodesInString(m3scannerdata);
                processCodes(stats, 1);
            }
        }
    };




    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isScaning = false;

            Log.d(TAG2, "mScanReceiverOnReceive");
            // The extra key is read as written, "barocode". A missing array ends handling with no
            // change to the list.
            byte[] barcode = intent.getByteArrayExtra("barocode");
            int barcodelen = intent.getIntExtra("length", 0);
            byte temp = intent.getByteExtra("barcodeType", (byte) 0);
            Log.i(TAG, "----codetype--" + temp);
            if (barcode == null) {
                return;
            }
            // Keeps the length inside the array. For example, length 50 with a 40-byte array reads
            // 40 bytes, and a negative length reads none.
            barcodelen = Math.max(0, Math.min(barcodelen, barcode.length));

            String stemp = new String(barcode, 0, barcodelen);
            String groupSeparator = Character.toString((char) 29);
            // Puts '~' before the (91) and (92) markers, then strips backslashes, brackets,
            // parentheses and braces. Example: "0104(91)EE(92)ab" becomes "0104~(91)EE~(92)ab" and
            // then "0104~91EE~92ab".
            String stemp11 = stemp.replaceAll("\\(91\\)", "~\\(91\\)");
            stemp11 = stemp11.replaceAll("\\(92\\)", "~\\(92\\)");
            stemp11 = stemp11.replaceAll("[\\\\\\[\\](){}]","");
            stemp11 = stemp11.replaceAll(groupSeparator, "~");
            ArrayList<String> stats = Codes.findCodesInString(stemp11);
            processCodes(stats, 2);
        }
    };
    ///readFile----------------------------------------------------------------------
    private void readFromFile() {
        // Reads the file named in the starting intent, one code per line in file order, so row i
        // matches line i. Each line is rechecked for the error colour, and the count grows by one
        // per line, so callers reset countZap before a reload.
        Log.d(TAG2, "readFromFile");
        //clear old text.
        text.delete(0, text.length());
        File file = new File(MainActivity.this.getFilesDir().toString(), getIntent().getStringExtra("numberPack") + ".txt");
        String line;
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            while ((line = br.readLine()) != null) {
                Boolean isError = !Codes.checkCodeFLC(line);
                text.append(line);
                addRowTable(line,isError); //добавляем запись в список
                Log.v("fileIO.o", "O |  "+line);
                countZap++;
            }
            br.close();
            setText("Количество = " + countZap);
        } catch (IOException e) {
            Log.e("IOException", e.getLocalizedMessage()!=null?e.getLocalizedMessage():"");
        }

    }

    /**
     * Collects the lines whose row at the same index is unchecked, deletes the file, clears all
     * checks, and writes the kept lines back. Above API 22 the write-back waits for the permission
     * callback with code 3.
     */
    void saveAfterCheck() {
        Log.d(TAG2, "saveAfterCheck");
        TempForSave = new ArrayList<>();
        File file = new File(MainActivity.this.getFilesDir().toString(), getIntent().getStringExtra("numberPack") + ".txt");
        String line;
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            int i = 0;
            while ((line = br.readLine()) != null) {

                for (int j = 0; j < List_file.size(); j++) { //проверка на галочку
                    // Line i is kept only when row i exists and is unchecked. Lines past the end
                    // of the list are dropped.
                    if (!List_file.get(j).isActive() && (i == j)) {
                        TempForSave.add(line);
                    }

                }
                i++;


            }

            br.close();
        } catch (IOException e) {
            Log.e("IOException", e.getLocalizedMessage()!=null?e.getLocalizedMessage():"");
        }
        // The delete button and the selection count reset only if the file was actually deleted.
        if (Files.deleteFile(Files.FileLocations.FILES, MainActivity.this, getIntent().getStringExtra("numberPack") + ".txt"))
        {
            selected = 0;
            buttonDelOneShtrih.setVisibility(View.GONE);
        }
        //снимаем все галочки после удаления

        for (int j = 0; j < listShtrih.getCount(); j++)
        {
            listShtrih.setItemChecked(j,false);
            // обновляем UserAccount
            UserAccount userAccount = (UserAccount)listShtrih.getItemAtPosition(j);
            userAccount.setActive(false);
        }

        //Если массив пустой
        if (TempForSave.isEmpty())
        {
            countZap = 0;
            setText("Количество = " + countZap);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
        else 
        {
            try {
            
                File file3 = new File(MainActivity.this.getFilesDir().toString(), getIntent().getStringExtra("numberPack") + ".txt");
                // Appends to the file that was just deleted, which rebuilds it with only the kept
                // lines, in order.
                FileOutputStream fos = new FileOutputStream(file3, true);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                for (int j = 0; j < TempForSave.size(); j++) {                     //zapisivaem stroki   po kolichestvu v temp
                    outputStreamWriter.append((TempForSave.get(j)) + "\n");
                }
                outputStreamWriter.close();
                fos.close();
            }
            catch (IOException e) {
                Log.e("IOException", e.getLocalizedMessage()!=null?e.getLocalizedMessage():"");
            }
            
            // Clears the list and count before the reload, since readFromFile adds to both.
            List_file.clear();//выводим
            countZap = 0;
            readFromFile();
            myAdapter.notifyDataSetChanged(); //обновляем таблицу
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG2, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case 2:
                // Starts the camera capture only when the permission was granted and the device
                // still has no scanner or scan manager.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && mScanManager == null &&!scanSupportingBuildModels.contains(Build.MODEL)) {

                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.setCaptureActivity(CaptureAct.class);
                    integrator.setOrientationLocked(false);
                    integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                    integrator.setPrompt("Сканирование штрих-кода");
                    integrator.setBeepEnabled(false);
                    integrator.initiateScan();
                }
                break;
            // Rewrites the kept lines whatever the grant result was, opening and closing an append
            // stream for each line. It then reloads the list from the rebuilt file.
            case 3:

                try {

                    File file = new File(MainActivity.this.getFilesDir().toString(), getIntent().getStringExtra("numberPack") + ".txt");
                    for (int j = 0; j < TempForSave.size(); j++) {                     //записываем строки   по количеству в темп
                        FileOutputStream fos = new FileOutputStream(file, true);
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                        outputStreamWriter.append(TempForSave.get(j) + "\n");
                        outputStreamWriter.close();
                        fos.close();
                    }
                } catch (IOException e) {
                    Log.e("IOException", e.getLocalizedMessage()!=null?e.getLocalizedMessage():"");
                }


                List_file.clear();//выводим
                countZap = 0;
                readFromFile();
                myAdapter.notifyDataSetChanged(); //обновляем таблицу

        }
    }
    ///////////////////
    //
    //          Вывод в текст
    //
    private void setText(String text) {
        // Runs the update on the UI thread and does nothing if the view has not been bound.
        Log.d(TAG2, "setText");
        if (TextViewShtrih != null) runOnUiThread(() -> TextViewShtrih.setText(text));
    }




    }
