/*
 * Gathers barcode scans from several sources and feeds them one at a time to a
 * ScanReceiverListener. The sources are vendor scanner broadcasts, a ScanManager decode service,
 * and the ZXing camera scanner as a fallback. The owning activity must forward its onResume,
 * onPause, onBack, activity results and permission results here. onResume registers receivers
 * chosen by Build.MODEL, and onPause unregisters most of them. Each receiver turns its payload
 * into a string, runs it through Codes.findCodesInString and hands the list to processCodes. A
 * callback chain then lets the listener decide when the next code is delivered, while the shared
 * isLockScan flag drops scans that arrive while it is set.
 */
package com.prinevo.shtrihksamu.Utils.Scan;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.prinevo.shtrihksamu.CaptureAct;
import com.prinevo.shtrihksamu.Utils.Codes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class ScanerManager {

    private static final String TAG = ScanerManager.class.getSimpleName();

    private final Activity context;
    private final ScanReceiverListener listener;
    private final SetIntegratorPrompt integratorPrompt;

    /**
     * Intent extras and actions for the vendor data collection service; ACTION_BARCODE_DATA is the
     * action claimScanner asks that service to use, so barcodeDataReceiver hears it.
     */
    private static final String EXTRA_SCAN           = "com.honeywell.aidc.extra.EXTRA_SCAN";
    private static final String EXTRA_SCANNER        = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    private static final String EXTRA_PROFILE        = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    private static final String EXTRA_PROPERTIES     = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
    private static final String ACTION_CLAIM_SCANNER   = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    private static final String ACTION_RELEASE_SCANNER   = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
    private static final String ACTION_BARCODE_DATA    = "com.honeywell.sample.action.BARCODE_DATA";
    private static final String EXTRA_CONTROL    = "com.honeywell.aidc.action.ACTION_CONTROL_SCANNER";

    private static final String ACTION_BARCODE_DATAU  = "android.intent.ACTION_DECODE_DATA";
    private static final String SCAN_ACTION = "urovo.rcv.message";//扫描结果广播

    //Наш Атол продаётся под разными именами. Разделяем их.
    HashSet<String> atols = new HashSet<>(
            Arrays.asList("ATOL Smart.Lite",
                    "Smart_Slim_Plus",
                    "Smart.Lite",
                    "Smart.Lite.Full"
            )
    );
    /**
     * Created lazily in onResume for the models in atols; it stays registered until onBack, not
     * onPause, and is reset to null there so the next onResume builds it again.
     */
    private BroadcastReceiver m_Receiver;

    /**
     * Stays null unless initScan ran, which happens only for the model list in onResume; many
     * branches below use null here to mean "no decode service".
     */
    private ScanManager scanManager;
    private final BroadcastReceiver barcodeDataReceiver;
    private final BroadcastReceiver m3Receiver;
    private final BroadcastReceiver mScanReceiver;

    private static final int REQUEST_CODE_CAMERA = 1;

    private static final String SCANNERSERVICE_BROADCAST = "com.android.server.scannerservice.broadcast";

    public ScanerManager(Activity context, ScanReceiverListener listener, SetIntegratorPrompt integratorPrompt) {
        this.context = context;
        this.listener = listener;
        this.integratorPrompt = integratorPrompt;
        // Handles the action set up by claimScanner; a missing "version" extra defaults to 0 and
        // the broadcast is ignored, and the bytes are decoded with the platform default charset.
        barcodeDataReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action != null) {
                    if(action.equals(ACTION_BARCODE_DATA)) {
                        int version = intent.getIntExtra("version", 0);
                        if(version >= 1) {
                            byte[] dataBytes = intent.getByteArrayExtra("dataBytes");
                            String code = new String(dataBytes);
                            ArrayList<String> codes = Codes.findCodesInString(code);
                            processCodes(codes, 2);
                        }
                    }
                }
            }
        };

        // Registered only on the M3SL20K model; the code string is read from the "m3scannerdata"
        // extra of the broadcast bundle.
        m3Receiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if(action != null) {
                    if(action.equals(SCANNERSERVICE_BROADCAST)) {
                        Bundle bundle = intent.getExtras();
                        String code = bundle.getString("m3scannerdata");
                        ArrayList<String> codes = Codes.findCodesInString(code);
                        processCodes(codes, 1);
                    }
                }
            }
        };

        // Registered only when scanManager exists; only the first "length" bytes of the array form
        // the code.
        mScanReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                byte[] barocode = intent.getByteArrayExtra("barocode");
                int barocodelen = intent.getIntExtra("length", 0);
                //For UROVO platform device
                String temp = new String(barocode, 0, barocodelen);
                // Marks the (91) and (92) application identifiers with '~', then strips
                // backslashes, brackets, parentheses and braces; for example "(01)123(91)ab"
                // becomes "(01)123~(91)ab" and then "01123~91ab".
                String result = temp.replaceAll("\\(91\\)", "~\\(91\\)").replaceAll("\\(92\\)", "~\\(92\\)");
                result = result.replaceAll("[\\\\\\[\\](){}]","");
                // Character 29 is the group separator; turning it into '~' here is why this
                // receiver passes vid 2, which makes processNextCode skip the same replacement.
                result = result.replaceAll(Character.toString((char) 29), "~");
                ArrayList<String> codes = Codes.findCodesInString(result);
                processCodes(codes, 2);
            }
        };

        init();
    }


    /**
     * Checked in onClickScan and processCodes only: new scans are dropped while it is true, but a
     * batch already being walked keeps going through its callbacks.
     */
    private boolean isLockScan = false;

    public void setLockScan(boolean lockScan) {
        isLockScan = lockScan;
    }

    /**
     * Always broadcasts a scanner trigger; the decode service and the camera fallback are further
     * branches that depend on whether scanManager exists and on the device model.
     */
    public void onClickScan() {
        if (!isLockScan) {
            Intent sbIntent = new Intent();
            sbIntent.setAction(EXTRA_CONTROL);
            sbIntent.putExtra(EXTRA_SCAN, true);
            context.sendBroadcast(sbIntent);

            // Restarts decoding with stop, a 100 ms pause and start; the sleep blocks the calling
            // thread.
            if (scanManager != null) {
                context.sendBroadcast(new Intent(ACTION_BARCODE_DATAU));
                scanManager.stopDecode();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getLocalizedMessage() != null? e.getLocalizedMessage() : "");
                }
                scanManager.startDecode();
            }
            if (scanManager == null )
                if (!scanSupportingBuildModels.contains(Build.MODEL))
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                    {
                        context.requestPermissions(new String[]{Manifest.permission.CAMERA},REQUEST_CODE_CAMERA);
                    }
                    else {

                        IntentIntegrator integrator = new IntentIntegrator(context);
                        integrator.setCaptureActivity(CaptureAct.class);
                        integrator.setOrientationLocked(false);
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                        integrator.setPrompt("Сканирование штрих-кода");
                        integrator.setBeepEnabled(false);
                        integrator.initiateScan();
                    }
        }
    }

    /**
     * Takes no grant result and repeats the camera-fallback conditions before launching ZXing with
     * the prompt from integratorPrompt.
     */
    public void onRequestPermissionResult(){
        if (scanManager == null )
            if (!scanSupportingBuildModels.contains(Build.MODEL))
            {
                IntentIntegrator integrator = new IntentIntegrator(context);
                integrator.setCaptureActivity(CaptureAct.class);
                integrator.setOrientationLocked(false);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setPrompt(integratorPrompt.getPrompt());
                integrator.setBeepEnabled(false);
                integrator.initiateScan();
        }
    }

    /**
     * Must be paired with onPause, since onPause unregisters barcodeDataReceiver unconditionally
     * and Android throws when unregistering a receiver that is not registered.
     */
    public void onResume() {

        ArrayList<String> urovoModels = new ArrayList<String>(Arrays.asList("i6200A", "UROVO", "DT30","urovo","dt30","i6300", "RT40", "rt40"));
        if(urovoModels.contains(Build.MODEL)){
            try{
                // Sets scanManager for these models; any failure is logged so the remaining
                // registrations still run.
                initScan();
            }
            catch (Exception e){
                Log.d(TAG, e.toString());
            }

        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_ACTION);


        // On Android 13 and later an export flag is passed so broadcasts from the scanner service,
        // another app, can reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA),
                Context.RECEIVER_EXPORTED);
        else
            context.registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA));

        if (Build.MODEL.equals("M3SL20K")) {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.registerReceiver(m3Receiver, new IntentFilter(SCANNERSERVICE_BROADCAST),
                        Context.RECEIVER_EXPORTED);
            else
                context.registerReceiver(m3Receiver, new IntentFilter(SCANNERSERVICE_BROADCAST));
        }

        // This if guards the whole following if/else, so mScanReceiver is registered only when
        // initScan produced a scanManager.
        if (scanManager != null)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.registerReceiver(mScanReceiver, filter,
                        Context.RECEIVER_EXPORTED);
            else
                context.registerReceiver(mScanReceiver, filter);

        // Sent on every resume whatever the model, and matched by releaseScanner in onPause.
        claimScanner();

        if (atols.contains(Build.MODEL)) {
            if (m_Receiver == null) {
                m_Receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            String action = intent.getAction();
                            if (action != null) {
                                switch (action) {
                                    case "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST": {
                                        String content = intent.getStringExtra("EXTRA_BARCODE_DECODING_DATA");
                                        Log.d(TAG, Build.MODEL + " gives me " + content);
                                        ArrayList<String> codes = Codes.findCodesInString(content);
                                        processCodes(codes, 1);
                                        break;
                                    }
                                    case "org.innovait.action.NEW_KEY_UP": {
                                        //Нажатие кнопки
                                        break;
                                    }
                                }
                            }
                        }
                    }
                };

                // These actions are added to the same filter that already holds SCAN_ACTION; the
                // switch in m_Receiver ignores any action it does not list.
                filter.addAction("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST");
                filter.addAction("org.innovait.action.NEW_KEY_UP");
                context.registerReceiver(m_Receiver, filter);
            }
        }
    }

    /**
     * True when a hardware scan path exists, either a ScanManager instance or a model in
     * scanSupportingBuildModels.
     */
    public boolean isButtonScanShouldBeVisible(){
        if (scanManager != null)
            return true;
        if (scanSupportingBuildModels.contains(Build.MODEL))
            return true;
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled scans give null contents and are ignored; otherwise the trimmed text is
        // processed with vid 1, so group separators become '~'.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result.getContents() != null) {
            ArrayList<String> codes = Codes.findCodesInString(result.getContents().trim());
            processCodes(codes, 1);
        }
    }

    /**
     * Undoes onResume except for m_Receiver, which is unregistered only in onBack.
     */
    public void onPause() {
        context.unregisterReceiver(barcodeDataReceiver);

        if (Build.MODEL.equals("M3SL20K"))
            context.unregisterReceiver(m3Receiver);

        releaseScanner();
        if (scanManager != null) {
            context.unregisterReceiver(mScanReceiver);
            scanManager.stopDecode();
        }
    }

    public void onBack(){
        if (atols.contains(Build.MODEL)) {
            if (m_Receiver != null) {
                Log.d(TAG, "unregister");
                context.unregisterReceiver(m_Receiver);
                m_Receiver = null;
            }
        }
    }

    private void init() {
    }


    /**
     * Reuses an existing ScanManager and only reopens it; exceptions are logged, so scanManager
     * may be non-null even if opening failed.
     */
    private void initScan() {
        try {
            if (scanManager == null) scanManager = new ScanManager();
            scanManager.openScanner();
            scanManager.switchOutputMode(0);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }



    /**
     * Asks the data collection package to deliver decoded data as a broadcast with action
     * ACTION_BARCODE_DATA, using the imager scanner and the DEFAULT profile.
     */
    public void claimScanner() {
        Bundle properties = new Bundle();
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);
        context.sendBroadcast(new Intent(ACTION_CLAIM_SCANNER)
            .setPackage("com.intermec.datacollectionservice")
            .putExtra(EXTRA_SCANNER, "dcs.scanner.imager")
            .putExtra(EXTRA_PROFILE, "DEFAULT")
            .putExtra(EXTRA_PROPERTIES, properties));

    }

    private void releaseScanner() {
        context.sendBroadcast(
                new Intent(ACTION_RELEASE_SCANNER)
                        .setPackage("com.intermec.datacollectionservice"));
    }

    /**
     * Models treated as having a hardware scanner: for them the camera fallback is never launched,
     * and the scan button is shown.
     */
    public static final HashSet<String> scanSupportingBuildModels = new HashSet<>(
        Arrays.asList("EDA50K",
            "EDA50k-0",
            "EDA50k-1",
            "EDA50k",
            "EDA70",
            "EDA50",
            "EDA61K",
            "EDA51",
            "EDA60K",
            "CT60",
            "CT40",
            "CN80",
            "CK65",
            "ATOL Smart.Lite",
            "Smart_Slim_Plus",
            "i6200A",
            "UROVO",
            "DT30",
            "urovo",
            "dt30",
            "i6300",
                "RT40",
            "rt40",
            "Smart.Lite",
                "M3SL20K",
                "Smart.Lite.Full"
            )
        );

    /**
     * vid selects separator handling in processNextCode: 1 replaces group separators, any other
     * value leaves the code as given.
     */
    private void processCodes(ArrayList<String> codes, int vid){
        if(!isLockScan) {
            processNextCode(codes.iterator(), vid );
        }
    }

    /**
     * Walks the iterator one code at a time: the listener gets a callback and must call
     * processNext to receive the next code, so a listener that never calls it stops the batch.
     * Empty codes are skipped by recursing directly. When the iterator is exhausted on a device
     * with no scanManager and no listed model, ZXing is launched again, which gives continuous
     * camera scanning. An empty list goes straight to that step.
     */
    private void processNextCode(final Iterator<String> iterator, final int vid) {
        if (!iterator.hasNext()) {
            if (scanManager == null)
                if (!scanSupportingBuildModels.contains(Build.MODEL)) {
                    IntentIntegrator integrator = new IntentIntegrator(context);
                    integrator.setCaptureActivity(CaptureAct.class);
                    integrator.setOrientationLocked(false);
                    integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                    integrator.setPrompt(integratorPrompt.getPrompt());
                    integrator.setBeepEnabled(false);
                    integrator.initiateScan();
                }
            return;
        }

        String code = iterator.next();
        // Group separator (0x1D) is replaced with '~'
        if(vid == 1){
            code = code.replaceAll(Character.toString((char) 29), "~");
        }
        if (code.isEmpty()) {
            processNextCode(iterator, vid);
            return;
        }

        // The lambda captures the same iterator, so each call continues from the current position
        // rather than restarting the list.
        ProcessNextCode nextCodeCallback = () -> processNextCode(iterator, vid);

        listener.onDataReceived(code, nextCodeCallback);


    }

}
