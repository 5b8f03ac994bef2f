package com.prinevo.shtrihksamu.Fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prinevo.shtrihksamu.IncomingCodesActivity;
import com.prinevo.shtrihksamu.IncomingDocsActivity;
import com.prinevo.shtrihksamu.List.Adapter.SavedDocsListAdapter;
import com.prinevo.shtrihksamu.List.Item.ListItemDocSaved;
import com.prinevo.shtrihksamu.Network.HTTPClient;
import com.prinevo.shtrihksamu.Network.Models.DefaultResponse;
import com.prinevo.shtrihksamu.Network.Models.DocsCodesFact;
import com.prinevo.shtrihksamu.R;
import com.prinevo.shtrihksamu.TSDRequest;
import com.prinevo.shtrihksamu.TSDRequests;
import com.prinevo.shtrihksamu.Utils.Files;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlSerializer;

/**
 * Hosted by IncomingDocsActivity, whose reference from onCreate is used for progress, settings,
 * the sort choice and posting work to the main thread.
 */
public class SavedDocsTabFragment extends Fragment {
    static final String TAG = "SavedDocsTabFragment";
    /**
     * Passed as the request path to HTTPClient for the batch unload POST.
     */
    private static final String SEND_CODES_FACT = "/sendCodesFactTSD";
    /**
     * One worker thread, so a scan, an unload job and the unload progress ticker never overlap;
     * each waits for the job before it to return.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Documents shown in the list; this same list object is handed to the adapter, and items are
     * added to it only from main-thread posts.
     */
    private final ArrayList<ListItemDocSaved> docsSaved = new ArrayList<>();
    /**
     * Checked items in tap order; index 0 is the one the edit button opens. Cleared by every
     * rescan.
     */
    private final ArrayList<ListItemDocSaved> selectedDocs = new ArrayList<>();
    /**
     * Bumped by each checkIsHasDocs; a scan job captures the value and drops its results once a
     * newer scan has started.
     */
    private int scanGeneration = 0;
    private IncomingDocsActivity activity;
    private TextView tvNoData;
    private SwipeRefreshLayout refreshLayout;
    public SavedDocsListAdapter savedDocsListAdapter;
    private LinearLayout linearLayoutActions;
    private ImageButton ibEdit;
    /**
     * Created on the first HTTP unload and then reused, so it keeps the address read at that time.
     */
    private HTTPClient httpClient;

    /**
     * The arguments bundle is empty; the fragment reads everything from disk and from the host
     * activity.
     */
    public static SavedDocsTabFragment newInstance() {
        SavedDocsTabFragment fragment = new SavedDocsTabFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException unless the host is IncomingDocsActivity; the reference is kept
        // for the fragment's whole life.
        activity = (IncomingDocsActivity) requireActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.incoming_docs_tab_saved, container, false);


        linearLayoutActions = view.findViewById(R.id.linearLayoutActions);
        // The action bar stays hidden until at least one item is checked.
        linearLayoutActions.setVisibility(View.GONE);
        ListView listViewDocs = view.findViewById(R.id.listView);

        Button buttonUnload = linearLayoutActions.findViewById(R.id.buttonUnload);
        // Unload goes through preUnloadCheck, which may ask for confirmation before unloadCodes
        // runs.
        buttonUnload.setOnClickListener(view1 -> preUnloadCheck());

        ibEdit = linearLayoutActions.findViewById(R.id.ibEdit);
        // Opens the first selected document; the button is visible only while exactly one item is
        // checked, so index 0 is that item.
        ibEdit.setOnClickListener(view1 -> {
            Intent incomingCodesActivity = new Intent(requireContext(), IncomingCodesActivity.class);
            incomingCodesActivity.putExtra("documentId", selectedDocs.get(0).getDocumentId());
            requireContext().startActivity(incomingCodesActivity);
        });

        ImageButton ibManage = linearLayoutActions.findViewById(R.id.ibManage);
        ibManage.setOnClickListener(view1 -> {
            PopupMenu popup = new PopupMenu(activity, view1);
            MenuInflater inflater1 = popup.getMenuInflater();
            inflater1.inflate(R.menu.doc_manage_popup_menu, popup.getMenu());
            popup.setForceShowIcon(true);
            // Each handled item returns true to consume the click; unknown ids return false.
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case (R.id.item_remove): {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
                        alertDialog.setTitle("Удалить документы")
                                .setNegativeButton("Отмена", (dialog, which) -> {
                                })
                                .setPositiveButton("Да", (dialog, which) -> {
                                    // Deletes each selected document by its id through
                                    // Files.deleteFile, then rescans, and the rescan hides the
                                    // progress started here.
                                    activity.showProgress("Удаление файлов");
                                    for (ListItemDocSaved itemDocSaved : selectedDocs) {
                                        Files.deleteFile(Files.FileLocations.DOCS, requireContext(), itemDocSaved.getDocumentId());
                                    }
                                    checkIsHasDocs();
                                });
                        // The count is taken when the dialog is built, e.g. three checked
                        // documents give (3) in the message.
                        alertDialog.setMessage("Вы действительно хотите удалить выбранные документы (" + selectedDocs.size() + ")?");
                        alertDialog.show();
                        return true;
                    }
                    case (R.id.item_unload_as_pack): {
                        // Sends the selection as SOAP packs rather than through the HTTP unload.
                        unloadPacks();
                        return true;
                    }
                    case (R.id.item_save_codes): {
                        // Copies the selection's scanned codes to Downloads, then rescans.
                        saveToDisc();
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            });
            popup.show();
        });

        ImageButton ibRemove = linearLayoutActions.findViewById(R.id.ibRemove);
        ibRemove.setOnClickListener(view1 -> {
        });

        refreshLayout = view.findViewById(R.id.refreshLayout);
        // The swipe spinner is stopped at once; progress is shown by the activity instead until
        // the rescan hides it.
        refreshLayout.setOnRefreshListener(() -> {
            activity.showProgress("Обновление...");
            checkIsHasDocs();
            refreshLayout.setRefreshing(false);
        });

        // The adapter receives docsSaved itself, so adds made by the scan reach the list without
        // copying.
        savedDocsListAdapter = new SavedDocsListAdapter(requireActivity(), docsSaved, R.layout.list_item_docs_saved);
        listViewDocs.setAdapter(savedDocsListAdapter);

        listViewDocs.setOnItemClickListener((adapterView, view12, i, l) -> {
            ListItemDocSaved listItemDocSaved = docsSaved.get(i);

            // Membership is changed before the flag is flipped, so the check reads the old state:
            // an unchecked item is added, a checked one removed.
            if (listItemDocSaved.isChecked())
                selectedDocs.remove(listItemDocSaved);
            else
                selectedDocs.add(listItemDocSaved);


            listItemDocSaved.setChecked(!listItemDocSaved.isChecked());

            filterData();

            linearLayoutActions.setVisibility(selectedDocs.isEmpty() ? View.GONE : View.VISIBLE);
            // Edit shows for zero or one item, and with the bar hidden at zero it is visible only
            // for exactly one; checking a second item hides it.
            ibEdit.setVisibility(selectedDocs.size() <= 1 ? View.VISIBLE : View.GONE);
        });

        // Returning true consumes the long press, so the tap listener does not also toggle the
        // item.
        listViewDocs.setOnItemLongClickListener((adapterView, view13, i, l) -> {
            showDocInfoDialog(i);
            return true;
        });
        tvNoData = view.findViewById(R.id.tvNoData);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescans on every resume, so counts changed in IncomingCodesActivity show on return.
        activity.showProgress("Проверка документов");
        checkIsHasDocs();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts the running job and drops queued ones, such as a pending scan or the unload
        // ticker.
        executor.shutdownNow();
    }

    /**
     * Resets the list, selection and action bar before touching the disk, then shows the empty
     * state or hands the entries to processFiles. Expects the caller to have shown progress.
     */
    private void checkIsHasDocs() {
        selectedDocs.clear();
        docsSaved.clear();
        // Queued adds from any earlier scan will see a newer value and be dropped.
        scanGeneration++;
        savedDocsListAdapter.clear();
        savedDocsListAdapter.notifyDataSetChanged();
        linearLayoutActions.setVisibility(View.GONE);

        File folder = new File(requireContext().getFilesDir().toString(), "documents");
        File[] files = folder.listFiles();
        // listFiles returns null when documents does not exist or cannot be read, so a first run
        // with no saved documents ends here too.
        if (files == null || files.length == 0) {
            activity.hideProgress();
            tvNoData.setVisibility(View.VISIBLE);
            Log.d(TAG, "Docs dir has no files");
            return;
        }

        processFiles(files);
    }

    /**
     * Reads each document directory on the executor, builds a list item from doc_info.txt and the
     * line counts of the other two files, and posts each valid item to the main thread.
     * Directories that cannot be listed or lack doc_info.txt are collected and offered for
     * deletion in a dialog.
     */
    private void processFiles(File[] files) {
        // The adds of an earlier scan that are still queued are dropped.
        int generation = scanGeneration;
        executor.submit(() -> {
            ArrayList<String> corruptedDirectories = new ArrayList<>();
            for (File file : files) {
                // Plain files at the top level of documents are skipped without being reported.
                if (file.isDirectory()) {
                    ListItemDocSaved listItemDocSaved = new ListItemDocSaved();
                    listItemDocSaved.setDocumentId(file.getName());
                    File[] docFiles = file.listFiles();

                    // A directory whose contents cannot be listed is reported as corrupted.
                    if (docFiles == null) {
                        corruptedDirectories.add(file.getName());
                        continue;
                    }

                    boolean hasDocInfo = false;
                    for (File docFile : docFiles) {
                        // Only doc_info.txt decides validity; codesCount and scannedCount stay at
                        // the item's defaults when their files are absent.
                        if (docFile.isFile()) {
                            if (docFile.getName().equals("doc_info.txt")) {
                                hasDocInfo = true;
                                // doc_info.txt line order: 0 compare state, 1 document date, 2
                                // cagent name, 3 document number, 4 operation date, 5 id, 6 the
                                // UNLOADED mark written by setStateUnloaded.
                                listItemDocSaved.setCompareState(getFileCompareState(Files.getLine(0, docFile)));
                                listItemDocSaved.setDocDate(Files.getLine(1, docFile));
                                listItemDocSaved.setCagentName(Files.getLine(2, docFile));
                                listItemDocSaved.setDocNum(Files.getLine(3, docFile));
                                listItemDocSaved.setOperationDate(Files.getLine(4, docFile));
                                listItemDocSaved.setId(Files.getLine(5, docFile));
                                // Any line-6 value other than exactly UNLOADED, including a null
                                // from getLine, counts as not unloaded.
                                listItemDocSaved.setUnloaded(Objects.equals(Files.getLine(6, docFile), "UNLOADED"));
                            }

                            // The line count of doc_codes.txt is the number of expected codes;
                            // codes_fact.txt holds one scanned code per line, as unloadCodes reads
                            // it.
                            if (docFile.getName().equals("doc_codes.txt"))
                                listItemDocSaved.setCodesCount(Files.getLinesCount(docFile));

                            if (docFile.getName().equals("codes_fact.txt"))
                                listItemDocSaved.setScannedCount(Files.getLinesCount(docFile));
                        }
                    }

                    if (!hasDocInfo) corruptedDirectories.add(file.getName());
                    else activity.runOnUiThread(() -> {
                        if (generation == scanGeneration) docsSaved.add(listItemDocSaved);
                    });
                }

            }
            // Runs after the loop; runOnUiThread posts from this worker queue in order, so the
            // dialog and the final list update run after every add of this scan.
            if (!corruptedDirectories.isEmpty()) {
                StringBuilder ids = new StringBuilder();
                for (String id : corruptedDirectories) {
                    ids.append("id: ").append(id).append("\n");
                }
                // Example message: directories 17 and 42 without doc_info.txt are listed as id: 17
                // and id: 42 on separate lines.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
                alertDialog.setTitle("Ошибка")
                        .setNegativeButton("Отмена", (dialog, which) -> {
                            // Cancel leaves the corrupted directories on disk and shows what the
                            // scan found.
                            activity.hideProgress();
                            activity.runOnUiThread(() -> {
                                if (!docsSaved.isEmpty()) {
                                    filterData();
                                    tvNoData.setVisibility(View.GONE);
                                } else {
                                    tvNoData.setVisibility(View.VISIBLE);
                                }
                            });
                        })
                        .setPositiveButton("Удалить файлы", (dialog, which) -> {
                            // Deletes only the ids still present as directories at the moment of
                            // the tap; the list is not rescanned, since corrupted documents were
                            // never added to it.
                            activity.showProgress("Удаление повреждённых файлов");
                            File folder = new File(requireContext().getFilesDir().toString(), "documents");
                            File[] filesInFolder = folder.listFiles();

                            for (String id : corruptedDirectories) {
                                for (File docDirectory : filesInFolder) {
                                    if (docDirectory.isDirectory()) {
                                        if (docDirectory.getName().equals(id)) {
                                            Files.deleteFile(Files.FileLocations.DOCS, requireContext(), id);
                                        }
                                    }
                                }
                            }

                            activity.hideProgress();
                            activity.runOnUiThread(() -> {
                                if (!docsSaved.isEmpty()) {
                                    filterData();
                                    tvNoData.setVisibility(View.GONE);
                                } else {
                                    tvNoData.setVisibility(View.VISIBLE);
                                }
                            });
                        });
                alertDialog.setMessage("Часть документов не удалось отобразить, файлы повреждены:\n" + ids);
                // Only showing the dialog is posted; it is built on the worker.
                activity.runOnUiThread(alertDialog::show);
            } else {
                activity.hideProgress();
                activity.runOnUiThread(() -> {
                    if (!docsSaved.isEmpty()) {
                        filterData();
                        tvNoData.setVisibility(View.GONE);
                    } else {
                        tvNoData.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Maps the activity's sort choice 0 to 5 to an adapter sort: number ascending and descending,
     * cagent ascending and descending, newest date first and oldest first. Any other value leaves
     * the order as it is.
     */
    private void filterData() {
        switch (activity.getFilter()) {
            case 0:
                savedDocsListAdapter.filterNum_AZ();
                break;
            case 1:
                savedDocsListAdapter.filterNum_ZA();
                break;

            case 2: {
                savedDocsListAdapter.filterCA_AZ();
                break;
            }
            case 3: {
                savedDocsListAdapter.filterCA_ZA();
                break;
            }
            case 4: {
                savedDocsListAdapter.filterDateFirstNew();
                break;
            }
            case 5: {
                savedDocsListAdapter.filterDateFirstOld();
                break;
            }
        }
    }

    /**
     * Reads the selected documents' state from disk, not from the list items, and counts three
     * kinds of problem before unloading. Returns without any message when the documents directory
     * is missing or empty.
     */
    private void preUnloadCheck() {
        File dirDocuments = new File(this.activity.getFilesDir(), "documents");
        if (!dirDocuments.exists())
            return;

        File[] docsDirs = dirDocuments.listFiles();
        if (docsDirs == null || docsDirs.length == 0)
            return;

        // Ids in a set for matching against directory names; a selected id with no directory is
        // simply not counted.
        Set<String> docs = new HashSet<>(selectedDocs.size());
        for (ListItemDocSaved itemDocSaved : selectedDocs) {
            docs.add(itemDocSaved.getDocumentId());
        }
        int errorCount = 0;
        int noScannedCount = 0;
        int unloadedCount = 0;
        for (File docDir : docsDirs) {
            if (docDir.isDirectory()) {
                if (docs.contains(docDir.getName())) {
                    File docInfo = new File(docDir, "doc_info.txt");
                    if (docInfo.exists()) {
                        ListItemDocSaved.CompareState state = getFileCompareState(Files.getLine(0, docInfo));
                        // The branches are exclusive in this order, so an ERROR document also
                        // marked UNLOADED counts only as an error, and the mark is checked only
                        // for other states such as SUCCESS.
                        if (state == ListItemDocSaved.CompareState.ERROR) {
                            errorCount++;
                        } else if (state == ListItemDocSaved.CompareState.NONE || state == ListItemDocSaved.CompareState.NOT_SCANNED) {
                            noScannedCount++;
                        } else if (Objects.equals(Files.getLine(6, docInfo), "UNLOADED")) {
                            unloadedCount++;
                        }
                    }
                }
            }
        }

        // Any non-zero count asks for confirmation; e.g. counts 0, 0, 0 unload at once, while one
        // already unloaded document shows the warning.
        if (errorCount > 0 || noScannedCount > 0 || unloadedCount > 0) {
            showUnloadWarning(errorCount, noScannedCount, unloadedCount);
        } else {
            unloadCodes();
        }
    }

    /**
     * Confirming runs unloadCodes on the selection as it then stands; cancelling does nothing.
     */
    private void showUnloadWarning(int error, int noScanned, int unloaded) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
        alertDialog.setTitle("Выгрузить");
        alertDialog.setMessage(getWarningStringBuilder(error, noScanned, unloaded));
        alertDialog.setPositiveButton("Выгрузить", (dialog, which) -> {
            unloadCodes();
        });
        alertDialog.setNegativeButton("Отмена", (dialog, which) -> {
        });

        alertDialog.show();
    }

    @NonNull
    private StringBuilder getWarningStringBuilder(int error, int noScanned, int unloaded) {
        StringBuilder warning = new StringBuilder();
        warning.append("Подтвердите выгрузку документов.\n\nВыбрано документов: ")
                .append(selectedDocs.size()).append("\n");
        if (error > 0) warning.append("С ошибками: ").append(error).append("\n");
        if (unloaded > 0) warning.append("Уже выгружены: ").append(unloaded).append("\n");
        if (noScanned > 0)
            warning.append("Не сканировано, будут пропущены: ").append(noScanned);
        return warning;
    }

    /**
     * Builds one DocsCodesFact with the scanned codes of each selected document on the executor,
     * then sends it from the main thread through httpClient and marks the sent documents unloaded
     * when the reply's result is 1.
     */
    private void unloadCodes() {
        String ip = Files.getSetting(Files.Settings.IP, requireContext());
        // Without a stored address the activity reports the IP error and nothing is built or sent.
        if (ip == null || ip.isEmpty()) {
            activity.hideProgress();
            activity.showIpError();
            return;
        }

        // Base URL is http on port 55055 with path /TSD.
        if (httpClient == null) httpClient = new HTTPClient("http://" + ip + ":55055/TSD", activity);

        activity.showProgress("Выгрузка" + "\n" + "1. Формирование запроса");
        // Both lists are filled in step, so index n of each refers to the same document;
        // itemDocsSaved is used later to mark documents unloaded.
        ArrayList<DocsCodesFact.DocCodesFact> docs = new ArrayList<>();
        ArrayList<ListItemDocSaved> itemDocsSaved = new ArrayList<>();
        // The job walks its own copy, since the selection changes on the main thread.
        ArrayList<ListItemDocSaved> selected = new ArrayList<>(selectedDocs);

        executor.submit(() -> {
            for (ListItemDocSaved itemDocSaved : selected) {
                // Uses the state the list item got at scan time; NONE and NOT_SCANNED documents
                // are left out, which the warning reports as skipped.
                if (itemDocSaved.getCompareState() == ListItemDocSaved.CompareState.NONE
                        || itemDocSaved.getCompareState() == ListItemDocSaved.CompareState.NOT_SCANNED)
                    continue;

                DocsCodesFact.DocCodesFact doc = new DocsCodesFact.DocCodesFact();
                doc.setId(itemDocSaved.getId());

                ArrayList<String> codesFact = new ArrayList<>();
                File codesFacts = new File(activity.getFilesDir() + "/documents/" + itemDocSaved.getDocumentId() + "/codes_fact.txt");
                // A missing codes_fact.txt skips only this document with a toast; the others are
                // still sent.
                if (!codesFacts.exists()) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, "Ошибка. Файл не существует", Toast.LENGTH_LONG).show());
                    Log.e(TAG, "Выгрузка. Файл не существует" + codesFacts.getPath());
                    continue;
                }

                BufferedReader bufferedReader;
                try {
                    bufferedReader = new BufferedReader(new FileReader(codesFacts));

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        codesFact.add(line);
                    }
                    bufferedReader.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
                }

                if (codesFact.isEmpty()) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, "Ошибка. Нет отсканированных кодов", Toast.LENGTH_LONG).show());
                    continue;
                }

                doc.setCodes_fact(codesFact);

                docs.add(doc);
                itemDocsSaved.add(itemDocSaved);
            }

            activity.runOnUiThread(() -> {
                // Empty when every selected document was skipped, e.g. all NOT_SCANNED or all
                // without codes.
                if (docs.isEmpty()) {
                    Toast.makeText(activity, "Ошибка. Не удалось сформировать запрос", Toast.LENGTH_LONG).show();
                    activity.hideProgress();
                } else {
                    DocsCodesFact docsCodesFactSelectedNew = new DocsCodesFact();
                    docsCodesFactSelectedNew.setDocs_codes_fact(docs);
                    activity.setProgressDescription("Выгрузка" + "\n" + "1. Запрос сформирован ✔" + "\n" + "2. Ожидание ответа сервера (timeout 20s)");

                    // Set by either callback, and it stops the ticker below.
                    AtomicBoolean isAnswered = new AtomicBoolean(false);
                    // Both callbacks hide progress and set isAnswered; success is decided by
                    // getResult() equal to 1.
                    httpClient.performRequest(HTTPClient.Method.POST, SEND_CODES_FACT,
                            docsCodesFactSelectedNew,
                            DefaultResponse.class,
                            response -> {
                                activity.hideProgress();
                                isAnswered.set(true);
                                if (response.getResult() == 1) {
                                    // Only documents included in the request are marked, by
                                    // rewriting their doc_info.txt; the items on screen keep their
                                    // old state until the next rescan.
                                    for (ListItemDocSaved docSaved : itemDocsSaved) {
                                        setStateUnloaded(docSaved.getDocumentId());
                                    }
                                    activity.runOnUiThread(() ->
                                            Toast.makeText(activity, "Выбранные документы выгружены", Toast.LENGTH_LONG).show());
                                } else {
                                    // A null error text is replaced by a generic message so the
                                    // dialog still has content.
                                    String error = response.getError() != null ? response.getError() : "Неизвестная ошибка";
                                    activity.runOnUiThread(() -> showRequestError(error));
                                }
                            },
                            error -> {
                                activity.hideProgress();
                                isAnswered.set(true);
                                activity.runOnUiThread(() -> showRequestError("При обращении к серверу произошла ошибка\n" + error.getLocalizedMessage()));
                            });

                    // Progress ticker on the same executor, starting once the build job above has
                    // returned. While no answer has come it shows the elapsed seconds 0, 1, 2 and
                    // so on, sleeping a second each pass for up to 21 passes; once isAnswered is
                    // set the remaining passes do nothing.
                    executor.submit(() -> {
                        for (int i = 0; i <= 20; i++) {
                            if (!isAnswered.get()) {
                                activity.setProgressDescription("Выгрузка" + "\n" + "1. Запрос сформирован  ✔" + "\n" + "2. Ожидание ответа сервера " + i + "c (timeout 20s)");
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                        }
                    });
                }
            });
        });
    }

    /**
     * Copies each selected document's codes_fact.txt to the public Downloads folder as the
     * document number plus .txt, through MediaStore on Android 10 (Q) and later and by direct file
     * write before that. Runs on the main thread and ends with a toast of the count and a rescan,
     * which clears the selection.
     */
    private void saveToDisc() {
        int count = 0;

        try {
            for (ListItemDocSaved item : selectedDocs) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    File file = new File(activity.getFilesDir(), "documents/" + item.getDocumentId() + "/codes_fact.txt");
                    // Documents with no codes_fact.txt are skipped and not counted.
                    if (!file.exists()) continue;
                    InputStream in = java.nio.file.Files.newInputStream(file.toPath());
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.getDocNum() + ".txt");
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    // insert returns null when the entry cannot be created; then nothing is
                    // written and the input is closed.
                    Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        try (OutputStream stream = activity.getContentResolver().openOutputStream(uri)) {
                            if (stream != null) {
                                // Transfer bytes from in to out
                                byte[] buf = new byte[1024];
                                int len;
                                // Copies in 1024-byte blocks until read returns -1 at end of file.
                                while ((len = in.read(buf)) > 0) {
                                    stream.write(buf, 0, len);
                                }
                                stream.flush();
                            }
                        } catch (IOException e) {
                            Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
                        } finally {
                            // in is opened outside the try-with-resources, so it is closed here
                            // whether the copy succeeds or fails.
                            in.close();
                        }
                        // Counted once the Downloads entry exists, whether or not the copy
                        // finished.
                        count += 1;
                    } else in.close();
                } else {
                    File file = new File(activity.getFilesDir().toString(), "documents/" + item.getDocumentId() + "/codes_fact.txt");
                    if (!file.exists()) continue;

                    try (InputStream in = new FileInputStream(file)) {
                        // If the target cannot be opened, the FileNotFoundException is caught
                        // below and the item is not counted.
                        OutputStream out = new FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                + "/" + item.getDocNum() + ".txt");
                        try {
                            // Transfer bytes from in to out
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } finally {
                            out.flush();
                            out.close();
                            // In the finally block, so a copy that stops part way is still
                            // counted.
                            count += 1;
                        }
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
                    } catch (IOException e) {
                        Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
                    }
                }
            }
            Toast toast = Toast.makeText(activity.getApplicationContext(),
                    "Файлы сохранены (" + count + ")", Toast.LENGTH_SHORT);

            // setGravity is applied only below Android 11 (R), where text toasts still honour it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            activity.showProgress("Обновление...");
            checkIsHasDocs();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
        }
    }

    /**
     * Shown on the main thread by every caller, which post it with runOnUiThread when they run on
     * the worker.
     */
    private void showRequestError(String error) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
        alertDialog.setTitle("Ошибка");
        alertDialog.setMessage(error);
        alertDialog.setPositiveButton("Ok", (dialog, which) -> {

        });

        alertDialog.show();
    }

    /**
     * pos is the ListView row, used as an index into docsSaved, the list the adapter was built on.
     */
    private void showDocInfoDialog(int pos) {
        ListItemDocSaved listItemDocSaved = docsSaved.get(pos);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext());
        alertDialog.setTitle("Документ № " + listItemDocSaved.getDocNum())
                .setMessage(getDocInfoBuilder(listItemDocSaved))
                .setPositiveButton("Ok", (dialog, which) -> {
                }).show();
    }

    @NonNull
    private static StringBuilder getDocInfoBuilder(ListItemDocSaved listItemDocSaved) {
        return new StringBuilder().append("id документа: ").append(listItemDocSaved.getDocumentId()).append("\n")
                .append("Дата документа: ").append(listItemDocSaved.getDocDate()).append("\n")
                .append("Дата операции: ").append(listItemDocSaved.getOperationDate()).append("\n")
                .append("Контрагент: ").append(listItemDocSaved.getCagentName()).append("\n")
                .append("Кодов в накладной: ").append(listItemDocSaved.getCodesCount()).append("\n")
                .append("Кодов отсканировано: ").append(listItemDocSaved.getScannedCount()).append("\n");
    }

    /**
     * Sends every scanned code of the selected documents as one SOAP SendTSDS call, one TSDRequest
     * per code with the document number as pachage_name. Works on a copy of the selection on the
     * executor; a failure hides progress and shows its message in a dialog, and success shows a
     * toast with the number of packs.
     */
    private void unloadPacks() {
        activity.showProgress("Выгрузка пакетов.\nПожалуйта, дождитесь окончания выгрузки, не закрывайте приложение.");
        ArrayList<ListItemDocSaved> selected = new ArrayList<>(selectedDocs);

        executor.submit(() -> {
            ArrayList<TSDRequest> requests = new ArrayList<>();
            int packCount = 0;
            for (ListItemDocSaved item : selected) {
                String packNum = item.getDocNum();
                String id = item.getDocumentId();
                // Documents without a number or id are skipped silently and add no pack.
                if (packNum == null || packNum.isEmpty() || id == null || id.isEmpty()) continue;

                try {
                    // Checked before each file and each line, so a finishing activity ends the job
                    // without further UI calls.
                    if (activity == null || activity.isFinishing()) return;

                    File sourceFile = new File(activity.getFilesDir(), "documents/" + item.getDocumentId() + "/codes_fact.txt");
                    if (!sourceFile.exists()) continue;

                    BufferedReader bufferedReader = new BufferedReader(new FileReader(sourceFile));
                    String line;
                    int itemsCount = 0;
                    while ((line = bufferedReader.readLine()) != null) {
                        TSDRequest request = new TSDRequest();
                        request.setkiz(line);
                        request.setpachage_name(packNum);
                        request.settitle_tsd(Build.MODEL);

                        if (activity == null || activity.isFinishing()) {
                            bufferedReader.close();
                            return;
                        }
                        // Read for every line; when no number is stored, the device model is used
                        // for number_tsd as well.
                        String savedNumber = Files.getSetting(Files.Settings.NUMBER_TSD, activity);
                        request.setnumber_tsd(savedNumber != null ? savedNumber : Build.MODEL);

                        requests.add(request);
                        itemsCount += 1;
                    }
                    bufferedReader.close();

                    // A pack counts only if its file had at least one line; e.g. two documents,
                    // one with 5 codes and one empty, give packCount 1 and 5 requests.
                    if (itemsCount != 0) {
                        packCount += 1;
                    }
                } catch (Exception e) {
                    String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                    Log.d(TAG, message);
                    if (activity != null && !activity.isFinishing()) {
                        activity.hideProgress();
                        activity.runOnUiThread(() -> showRequestError(message));
                    }
                    return;
                }
            }

            // Reached when every selected document was skipped or empty.
            if (packCount == 0) {
                activity.hideProgress();
                activity.runOnUiThread(() -> showRequestError("Не удалось сформировать ни одного пакета"));
                return;
            }

            try {
                // Body shape: a SendTSDS element holding one TSDRequest container, which holds one
                // TSDRequest child per code.
                SoapObject nameSendTSDS = new SoapObject("urn:TSDIntf-ITSDGate", "SendTSDS");
                SoapObject tsdRequests = new SoapObject("urn:TSDIntf", "TSDRequest");
                for (TSDRequest request : requests) {
                    SoapObject tsdRequest = new SoapObject("urn:TSDIntf", "TSDRequest");
                    // Characters 0x00 to 0x1F, such as a carriage return or tab, are removed from
                    // each code before sending.
                    tsdRequest.addProperty("kiz", request.getkiz().replaceAll("[\\x00-\\x1F]", ""));
                    tsdRequest.addProperty("number_tsd", request.getnumber_tsd());
                    tsdRequest.addProperty("title_tsd", request.gettitle_tsd());
                    tsdRequest.addProperty("pachage_name", request.getpachage_name());
                    tsdRequests.addSoapObject(tsdRequest);
                }

                nameSendTSDS.addSoapObject(tsdRequests);

                // SOAP 1.1, with implicitTypes set so elements are written without xsi:type
                // attributes.
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = false;
                envelope.implicitTypes = true;
                envelope.setOutputSoapObject(nameSendTSDS);

                // Both classes are registered under the same urn:TSDIntf TSDRequest name.
                envelope.addMapping("urn:TSDIntf", "TSDRequest", TSDRequests.class);
                envelope.addMapping("urn:TSDIntf", "TSDRequest", TSDRequest.class);

                if (activity == null || activity.isFinishing()) return;
                // The address is read only after the envelope is built; a missing one reports the
                // IP error and sends nothing.
                String ip = Files.getSetting(Files.Settings.IP, requireContext());
                if (ip == null || ip.isEmpty()) {
                    activity.hideProgress();
                    activity.showIpError();
                    return;
                }

                // Port 267 with path /soap/ITSDGate, unlike the HTTP unload on port 55055.
                String URL = "http://" + ip + ":267/soap/ITSDGate";

                // Empty SOAP action passed to call.
                String NAMESPACE = "";
                HttpTransportSE httpTransportSE = new HttpTransportSE(URL);
                try {
                    // The envelope is serialized into a string only to log it; a serialization
                    // failure stops the unload before the call.
                    XmlSerializer xml = Xml.newSerializer();
                    StringWriter writer = new StringWriter();
                    xml.setOutput(writer);
                    envelope.write(xml);
                    xml.flush();
                    Log.d("SendTSDS", writer.toString());
                } catch (Exception e) {
                    String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                    Log.d(TAG, message);
                    if (activity != null && !activity.isFinishing()) {
                        activity.hideProgress();
                        activity.runOnUiThread(() -> showRequestError(message));
                    }
                    return;
                }

                SoapObject SendTSDSResult;
                try {
                    // попытка вызвать метод веб-сервиса
                    httpTransportSE.call(NAMESPACE, envelope);
                    // A server fault arrives as bodyIn rather than as an exception; its message is
                    // shown with a suffix marking it as a fault.
                    if (envelope.bodyIn instanceof SoapFault) {
                        String faultMsg = ((SoapFault) envelope.bodyIn).getMessage() + " \n(*falult)";
                        if (activity != null && !activity.isFinishing()) {
                            activity.hideProgress();
                            activity.runOnUiThread(() -> showRequestError(faultMsg));
                        }
                        return;
                    } else {
                        // Any body other than a fault is treated as success.
                        SendTSDSResult = (SoapObject) envelope.bodyIn;
                    }
                } catch (Exception e) {
                    String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                    Log.d(TAG, message);
                    if (activity != null && !activity.isFinishing()) {
                        activity.hideProgress();
                        activity.runOnUiThread(() -> showRequestError(message));
                    }
                    return;
                }

            } catch (Exception e) {
                String message = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                Log.d(TAG, message);
                if (activity != null && !activity.isFinishing()) {
                    activity.hideProgress();
                    activity.runOnUiThread(() -> showRequestError(message));
                }
                return;
            }

            if (activity != null && !activity.isFinishing()) {
                // Copied to an effectively final local so the lambda can use it.
                int finalPackCount = packCount;
                activity.runOnUiThread(() -> {
                    Log.d(TAG, "unloaded");
                    Toast toast = Toast.makeText(activity.getApplicationContext(),
                            "Пакеты выгружены (" + finalPackCount + ")", Toast.LENGTH_SHORT);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    activity.hideProgress();
                });
            }
        });
    }


    /**
     * Rewrites doc_info.txt through temp_doc_info.txt in the same directory: writes the kept lines
     * plus UNLOADED to the temp file, deletes the original, then renames the temp into place. Does
     * nothing when doc_info.txt is missing; an IOException is only logged.
     */
    private void setStateUnloaded(String docId) {
        File docInfo = new File(activity.getFilesDir().getPath() + "/documents/" + docId + "/doc_info.txt");
        File tempInfo = new File(activity.getFilesDir().getPath() + "/documents/" + docId + "/temp_doc_info.txt");
        try {
            // A leftover temp file is removed first; if that fails, the method stops before
            // doc_info.txt is touched.
            if (tempInfo.exists()) {
                if (!tempInfo.delete()) {
                    Log.d(TAG, "Error when trying delete temp");
                    Toast.makeText(activity, "При сохранении файла произошла ошибка", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if (docInfo.exists()) {
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(tempInfo));

                // The loop runs from 0 to the line count inclusive, so a file of 6 lines still
                // reaches index 6, and stops there, so an unloaded document stays unloaded. Line
                // 6 is written without a trailing newline.
                for (int i = 0; i <= Math.min(Files.getLinesCount(docInfo), 6); i++) {
                    if (i == 6) {
                        bufferedWriter.write("UNLOADED");
                    } else {
                        bufferedWriter.write(Files.getLine(i, docInfo) + "\n");
                    }
                }

                bufferedWriter.close();

                // The original is deleted before the rename, and each failing step logs and shows
                // a toast.
                if (docInfo.delete()) {
                    if (!tempInfo.renameTo(docInfo)) {
                        Log.d(TAG, "Error when trying rename temp");
                        Toast.makeText(activity, "При сохранении файла произошла ошибка", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Log.d(TAG, "Error when trying irrelevant doc info");
                    Toast.makeText(activity, "При сохранении файла произошла ошибка", Toast.LENGTH_LONG).show();
                }
            }
        } catch (IOException e) {
            Log.d(TAG, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
        }
    }

    private ListItemDocSaved.CompareState getFileCompareState(String pref) {
        if (pref == null) pref = "";
        switch (pref) {
            case "SUCCESS": {
                return ListItemDocSaved.CompareState.SUCCESS;
            }
            case "ERROR": {
                return ListItemDocSaved.CompareState.ERROR;
            }
            default:
            case "NONE": {
                return ListItemDocSaved.CompareState.NONE;
            }

            case "NOT_SCANNED": {
                return ListItemDocSaved.CompareState.NOT_SCANNED;
            }
        }
    }
}
