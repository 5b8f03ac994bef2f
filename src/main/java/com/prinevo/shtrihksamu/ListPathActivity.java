/*
 * Lists the numbered ".txt" packs kept in the app's private files directory and acts on those the
 * user ticks. Each pack is a plain text file with one scanned code per line. Ticked packs can be
 * edited, deleted, copied to the public Downloads folder, or sent to a SOAP service in the
 * background. The host for that service and the device number come from lines of "Settings.ini".
 * List_file backs the list adapter, and each entry's active flag mirrors its checkbox. LoadPack
 * rebuilds the list and clears every tick, and runs on create, on resume and after a delete.
 */
package com.prinevo.shtrihksamu;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ListPathActivity extends AppCompatActivity {
    private final static int LONG_DELAY = 3500;
    private String NAMESPACE = "http://tempuri.org/";
    public static final String TAG = "ListViewItems";
    /**
     * Outcome of the last send, written by SendPacksTask.doInBackground and read by onPostExecute;
     * ErrorOpis carries the failure text shown to the user.
     */
    private boolean isSend;
    private String ErrorOpis;
    ProgressDialog dialog;
    TextView textViewVersion;
    Button buttonListUnload,buttonListEdit,buttonListDelete,buttonListNew,buttonListSetting;
    ListView listAllPack;
    ImageButton buttonUnload, buttonLoadDocs;
    /**
     * Same list instance the adapter was built on, so it is mutated in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private ArrayList<UserAccount> List_file = new ArrayList<>();
    private ArrayAdapter<UserAccount> myAdapter;

    /**
     * Rebuilds List_file from the files directory, for example "5.txt" with 3 lines becomes the
     * label "Пакет № 5 Кол-во: 3" with "5" as the second argument, which getUserType() later
     * returns as the file base name.
     */
    void LoadPack(){
        List_file.clear();
        String PathDir = this.getFilesDir().toString();
        File[] files = new File(PathDir).listFiles();
        for (int i = 0; i < files.length; i++) {
            if(files[i].isFile())
                if (files[i].getName().substring(files[i].getName().lastIndexOf(".")).contains("txt")) {
                    UserAccount i1 = new UserAccount("Пакет № "+files[i].getName().substring(0,files[i].getName().lastIndexOf("."))+" Кол-во: " + GetCountPack(files[i].getName()).toString(), files[i].getName().substring(0,files[i].getName().lastIndexOf(".")));
                    // New entries start unticked so the model matches the row states cleared just
                    // below.
                    i1.setActive(false);
                    List_file.add(i1);
                }
        }
        myAdapter.notifyDataSetChanged();
        // ListView keeps its own checked positions independent of the model; clearing them keeps
        // rows and active flags in step after a reload.
        for (int i = 0; i<listAllPack.getCount();i++) listAllPack.setItemChecked(i, false);
    }

    /**
     * Counts lines by reading to end of file, so one line equals one code; on a read error it logs
     * and returns the count reached so far, 0 if the file could not be opened.
     */
    Integer GetCountPack(String NameFIle){
        Integer a = 0;
        File fil = new File(getFilesDir().toString(), NameFIle);
        try {
            BufferedReader reader =
                    new BufferedReader(new FileReader(fil));
            while( reader.readLine() != null) {
                a++;
            }
            reader.close();
        } catch (IOException e) {
            Log.w("1", e.getMessage());
        }
        return a;
    }
    /**
     * Returns the number of pack files plus one as the first candidate number for a new pack, e.g.
     * three packs give 4.
     */
    Integer GetPack(){
        Integer i1 = 1;
        String PathDir = this.getFilesDir().toString();
        File[] files = new File(PathDir).listFiles();
        for (int i = 0; i < files.length; i++) {
            if(files[i].isFile())
                if (files[i].getName().substring(files[i].getName().lastIndexOf(".")).contains("txt")) {
                    i1++;
                }
        }
        return i1;
    }

    /**
     * The delete result is not checked; the list is reloaded afterwards, so a file that survives
     * simply reappears.
     */
    void DeleteFile(String _file){
        new File(getFilesDir().toString(), _file).delete();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        LoadPack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_path);
        SpannableString s = new SpannableString(getResources().getString(R.string.app_name) + "    V. 0.971");
        // Characters from index 9 to the end of the title are drawn at 70% size, shrinking the
        // appended version text.
        s.setSpan(new RelativeSizeSpan(0.7f), 9, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(s);
        }

        buttonLoadDocs = findViewById(R.id.buttonLoadDocs);
        buttonLoadDocs.setOnClickListener(v -> {
            Intent intent = new Intent(ListPathActivity.this, IncomingDocsActivity.class);
            startActivity(intent);
        });

        textViewVersion = findViewById(R.id.textViewVersion);
        textViewVersion.setText("V. 0.971");
        buttonListNew = findViewById(R.id.buttonListNew);
        buttonListNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ListPathActivity.this, MainActivity.class);
                // GetPack only counts files, so gaps from deleted packs can leave its number
                // taken; the loop below steps upward until no file of that name exists, e.g. packs
                // 1, 2 and 4 give 4, which is taken, then 5.
                Integer z =GetPack();
                File fil = new File(ListPathActivity.this.getFilesDir().toString(), z.toString()+".txt");
                while (fil.exists()){
                    z++;
                    fil = new File(ListPathActivity.this.getFilesDir().toString(), z.toString()+".txt");
                }
                // MainActivity receives the pack number as a string together with the "New"
                // action.
                intent.putExtra("numberPack", z.toString());
                intent.putExtra("actionPack", "New");
                startActivity(intent);
            }
        });

        buttonListSetting = findViewById(R.id.buttonListSetting);
        buttonListSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ListPathActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });

        buttonListDelete = findViewById(R.id.buttonListDelet);
        buttonListDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ListPathActivity.this);
                builder.setMessage("Вы действительно хотите удалить?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Every ticked pack's file is removed before a single reload,
                                // which also clears all ticks.
                                for (int i = 0; i < List_file.size(); i++)
                                    if (List_file.get(i).isActive())
                                        DeleteFile(List_file.get(i).getUserType()+".txt");
                                LoadPack();
                            }
                        })
                        .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });

        buttonListEdit = findViewById(R.id.buttonListEdit);
        buttonListEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ListPathActivity.this, MainActivity.class);
                String FileName = "";
                Integer CountCheck = 0;
                // Scans every entry, keeping the last ticked name and the tick count; an empty
                // name means nothing is ticked, and a count other than one is refused.
                for (int i = 0; i < List_file.size(); i++)
                    if (List_file.get(i).isActive()){
                        FileName = List_file.get(i).getUserType();
                        CountCheck++;
                    }
                if (FileName.isEmpty()) {
                    Toast toast = Toast.makeText(getApplicationContext(), "Необходимо выбрать!!!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                        // Editing opens exactly one pack, passed by number with the "Edit" action.
                        if (CountCheck == 1){
                            intent.putExtra("numberPack", FileName);
                            intent.putExtra("actionPack", "Edit");
                            startActivity(intent);
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), "Необходимо выбрать один элемент!!!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                }
            }
        });


        listAllPack = findViewById(R.id.listAllPack);
        myAdapter = new ArrayAdapter<UserAccount>(this, android.R.layout.simple_list_item_checked, List_file);
        listAllPack.setAdapter(myAdapter);
        // Multiple choice lets the list toggle a row's checked state before the click listener
        // runs.
        listAllPack.setChoiceMode( AbsListView.CHOICE_MODE_MULTIPLE );
        listAllPack.setOnItemClickListener((parent, itemClicked, position, id) -> {
            CheckedTextView textView = (CheckedTextView) itemClicked;
            // The row's checked state has already been flipped by the list, so it is copied into
            // the entry's active flag, which the delete, edit, export and send paths read.
            boolean s1 = textView.isChecked();
            UserAccount u = (UserAccount) listAllPack.getItemAtPosition(position);
            u.setActive(s1);
        });

        buttonListUnload = findViewById(R.id.buttonListUnload);
        buttonListUnload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendSelectPack();
            }
        });

        buttonUnload = findViewById(R.id.buttonUnload);
        buttonUnload.setOnClickListener(v -> {
            try {
                SaveFileToDisk();
            } catch (IOException e) {
                // SaveFileToDisk lets stream-opening errors escape; the click handler rethrows
                // them unchecked.
                throw new RuntimeException(e);
            }
        });

        LoadPack();
    }

    String OpenSettings(Integer snum){
        File fc = new File(getFilesDir().toString(),"Settings.ini" );
        String rez = "";
        try {
            Integer nnum = 0;
            BufferedReader reader =
                    new BufferedReader(new FileReader(fc));
            String line = null;
            while((line = reader.readLine()) != null) {
                if (nnum == snum) rez = line;
                nnum++;
            }
            reader.close();
        } catch (IOException e) {
            Log.w("1", e.getMessage());
        }
        return rez;
    }

    private void SendSelectPack(){
        // The button stays disabled until SendPacksTask.onPostExecute re-enables it, which blocks
        // overlapping sends.
        buttonListUnload.setEnabled(false);
        new ListPathActivity.SendPacksTask().execute();
    }

    /**
     * Copies each ticked pack to the public Downloads folder under the same file name.
     * file_session counts files attempted minus failures, and file_failed counts failures. For
     * example, three ticked packs with one failing copy give file_session 2 and file_failed 1, and
     * the summary reports 2 files.
     */
    private void SaveFileToDisk() throws IOException {
        buttonUnload.setEnabled(false);
        buttonUnload.setAlpha(0.5F);

        Integer file_session = 0;
        Integer file_failed = 0;
        for (int i = 0; i < List_file.size(); i++) {

            if (List_file.get(i).isActive()) {

                // From Android 10 the copy goes through MediaStore into Downloads; older versions
                // write the file path directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    file_session++;
                    InputStream inputStream = Files.newInputStream(Paths.get(this.getApplication().getFilesDir().toString()+"/"+List_file.get(i).getUserType()+".txt"));
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, List_file.get(i).getUserType()+".txt");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                    // insert returns the new entry's Uri or null; on null the input is closed and
                    // nothing is written for this pack.
                    Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                    if (uri != null) {
                        try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                            if (outputStream != null) {
                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = inputStream.read(buffer)) > 0) {
                                    outputStream.write(buffer, 0, length);
                                }
                                outputStream.flush();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed copy is moved from the success count to the failure count
                            // before the next pack.
                            file_session--;
                            file_failed++;
                            Toast.makeText(getApplicationContext(), "Файл не сохранен: " + List_file.get(i).getUserType() + ".txt\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        } finally {
                            inputStream.close();
                        }
                    } else inputStream.close();
                } else {
                    file_session++;
                    FileInputStream fis = new FileInputStream(this.getApplication().getFilesDir().toString() + "/" + List_file.get(i).getUserType() + ".txt");
                    try {
                        FileOutputStream fos = new FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + List_file.get(i).getUserType() + ".txt");
                        try {
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = fis.read(buf)) > 0) {
                                fos.write(buf, 0, len);
                            }
                            // On the direct-path branch each successful copy also gets its own
                            // toast with the full target path.
                            Toast toast = Toast.makeText(getApplicationContext(), "Файл сохранен: " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + List_file.get(i).getUserType() + ".txt", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } finally {
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException e) {
                        file_session--;
                        file_failed++;
                        Toast.makeText(getApplicationContext(), "Файл не сохранен: " + List_file.get(i).getUserType() + ".txt\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    } finally {
                        fis.close();
                    }
                }
            }
        }
        // Shows a summary only when something was saved; when nothing was saved and nothing
        // failed, nothing was ticked, so the user is asked to select a pack.
        if (file_session != 0) {
            // Below Android 11 the result is a toast; from Android 11 it is an alert dialog.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                Toast toast = Toast.makeText(getApplicationContext(), "Файлы (" + file_session + ") сохранены в " + "\n'" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/'", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ListPathActivity.this);
                builder.setMessage("Файлы (" + file_session + ") сохранены в " + "\n'" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/'")
                        .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        } else if (file_failed == 0) {
            Toast toast = Toast.makeText(getApplicationContext(), "Для сохранения пакета, необходимо его выбрать!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        buttonUnload.setAlpha(1);
        buttonUnload.setEnabled(true);
    }

    /**
     * Sends every line of the ticked packs as one SOAP request off the UI thread and reports the
     * outcome on it. The result travels through isSend and ErrorOpis, not the returned String,
     * which is always null.
     */
    private class SendPacksTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread and re-enables the button that SendSelectPack disabled.
            buttonListUnload.setEnabled(true);
            super.onPostExecute(s);
            String itog;
            // The markers "(*1)" to "(*5)" in ErrorOpis identify which step failed: reading a
            // pack, transport I/O, response parsing, other call errors, or building the request.
            if (isSend) {
                itog = "Выбранные пакеты выгруженны!";
            } else {
                itog = "Ошибка выгрузки! Проверьте доступ и настрйки Сервера КСАМУ. Ошибка: " + ErrorOpis;
                Log.d("SendTSDS",ErrorOpis);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                Toast toast = Toast.makeText(getApplicationContext(), itog, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ListPathActivity.this);
                builder.setMessage(itog)
                        .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            List<TSDRequest> request = new ArrayList<>();
            for (int i = 0; i < List_file.size(); i++) {
                if (List_file.get(i).isActive()) {
                    File fc = new File(getApplication().getFilesDir().toString(),  List_file.get(i).getUserType()+".txt");
                    try (BufferedReader reader = new BufferedReader(new FileReader(fc))) {
                        String line = null;
                        while((line = reader.readLine()) != null) {
                            TSDRequest _r = new TSDRequest();
                            _r.setkiz(line);
                            _r.setpachage_name(List_file.get(i).getUserType());
                            _r.settitle_tsd(Build.MODEL);
                            _r.setnumber_tsd(OpenSettings(0));
                            request.add(_r);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        isSend = false;
                        ErrorOpis = e.getLocalizedMessage() + " \n(*1)";
                        return null;
                    }
                }
            }
            // An empty request means no pack was ticked or every ticked pack was empty, and this
            // is reported as nothing selected.
            if(request.isEmpty()){
                isSend = false;
                ErrorOpis = "Не выбрано";
                return null;
            }
            try {
                // The envelope nests a SendTSDS root, one TSDRequest container and one TSDRequest
                // child per code; the attributes add namespace declarations and SOAP-encoding type
                // hints the service expects.
                SoapObject RM = new SoapObject("urn:TSDIntf-ITSDGate", "SendTSDS");

                // Добавление всех атрибутов в корневой тег
                RM.addAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
                RM.addAttribute("soapenv:encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
                RM.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                RM.addAttribute("xmlns:soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
                RM.addAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

                SoapObject RM1 = new SoapObject("urn:TSDIntf", "TSDRequest");

                // Добавление всех атрибутов к тегу TSDRequest
                RM1.addAttribute("xmlns:xs", "http://www.w3.org/2000/XMLSchema-instance");
                RM1.addAttribute("xmlns:urn", "urn:TSDIntf");
                RM1.addAttribute("xsi:type", "urn:TSDRequests");
                RM1.addAttribute("xs:type", "type:TSDRequests");

                for (TSDRequest _obj: request){
                    SoapObject Rec1 = new SoapObject("urn:TSDIntf", "TSDRequest");

                    Rec1.addAttribute("xmlns:xn", "http://www.w3.org/2000/xmlns/");
                    Rec1.addAttribute("xn:type", "urn:TSDIntf");
                    Rec1.addAttribute("xsi:type", "urn:Array_Of_TSDRequest");
                    Rec1.addAttribute("soapenc:arrayType", "urn:TSDRequest[]");

                    // Characters from 0x00 to 0x1F, such as tabs or carriage returns left by the
                    // scanner, are removed from each code before sending.
                    Rec1.addProperty(createProperty("kiz", _obj.getkiz().replaceAll("[\\x00-\\x1F]","")));
                    Rec1.addProperty(createProperty("number_tsd", _obj.getnumber_tsd()));
                    Rec1.addProperty(createProperty("title_tsd", _obj.gettitle_tsd()));
                    String textPack = _obj.getpachage_name();
                    // A pack name holding the division-slash character '∕' is sent with it turned
                    // into an ordinary '/'.
                    if (textPack.contains("∕")) {
                        Rec1.addProperty(createProperty("pachage_name", textPack.replace('∕','/')));
                    } else {
                        Rec1.addProperty(createProperty("pachage_name", _obj.getpachage_name()));
                    }
                    RM1.addSoapObject(Rec1);
                }

                RM.addSoapObject(RM1);

                // SOAP 1.1 with dotNet off and implicitTypes on, so the properties are written
                // without per-element xsi:type attributes.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); // for simple requests
                envelope.dotNet = false;
                envelope.implicitTypes = true;
                envelope.setOutputSoapObject(RM);

                envelope.addMapping("urn:TSDIntf", "TSDRequest", TSDRequests.class);
                envelope.addMapping("urn:TSDIntf", "TSDRequest", TSDRequest.class);

                String Url = "http://"+OpenSettings(1) +":267/soap/ITSDGate";

                HttpTransportSE t = new HttpTransportSE(Url);
                // The envelope is first serialised into a string only for the debug log; this has
                // its own catch, so a logging failure does not stop the real call.
                try {
                    XmlSerializer serializer = Xml.newSerializer();
                    StringWriter writer = new StringWriter();
                    serializer.setOutput(writer);
                    envelope.write(serializer); // Записываем конверт в XML
                    serializer.flush();
                    Log.d("SendTSDS", writer.toString()); // Выводим сгенерированный XML в лог
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("SendTSDS", e.getLocalizedMessage());
                }
                try {
                    // The call uses an empty SOAPAction; a SoapFault body counts as failure, and
                    // any other body counts as success without being inspected further.
                    t.call("", envelope);
                    if (envelope.bodyIn instanceof SoapFault) {
                        SoapFault fault = (SoapFault) envelope.bodyIn;
                        isSend = false;
                        ErrorOpis = fault.getMessage() + " \n(*falult)";
                    }else {
                        SoapObject response = (SoapObject) envelope.bodyIn;
                        isSend = true;
                        ErrorOpis = "";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    isSend = false;
                    ErrorOpis = e.getLocalizedMessage() + " \n(*2)";
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    isSend = false;
                    ErrorOpis = e.getLocalizedMessage() + " \n(*3)";
                } catch (Exception e){
                    e.printStackTrace();
                    isSend = false;
                    ErrorOpis = e.getLocalizedMessage() + " \n(*4)";
                }
            } catch (Exception e) {
                e.printStackTrace();
                isSend = false;
                ErrorOpis = e.getLocalizedMessage() + " \n(*5)";
            }
            return null;
        }

        /**
         * Builds a named property with only a name and a string value, leaving the type to the
         * envelope's implicit-type setting.
         */
        private PropertyInfo createProperty(String name, String value) {
            PropertyInfo propertyInfo = new PropertyInfo();
            propertyInfo.setName(name);
            propertyInfo.setValue(value);
            return propertyInfo;
        }

        /**
         * Writes the given text to Downloads as "SOAP_Request_" plus the current time in
         * milliseconds, through MediaStore from Android 10 or a direct file before that. Bytes use
         * the platform default charset, and errors are only printed.
         */
        private void saveRequestToFile(String requestContent) {
            String fileName = "SOAP_Request_" + System.currentTimeMillis() + ".txt"; // Файл с меткой времени

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Используем MediaStore для Android 10+
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS); // Сохраняем в папку Downloads

                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                if (uri != null) {
                    try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                        if (outputStream != null) {
                            outputStream.write(requestContent.getBytes());
                            outputStream.flush();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Сохраняем в папку Download для Android < 10
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File file = new File(downloadDir, fileName);

                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(requestContent.getBytes());
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
