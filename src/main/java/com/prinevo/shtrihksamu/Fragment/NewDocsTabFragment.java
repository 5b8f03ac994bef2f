/*
 * Lists incoming documents fetched from a server over HTTP for a chosen date range and saves the
 * ones the user picks as local folders. The docs list is shared by reference with
 * NewDocsListAdapter, selectedDocs mirrors the items whose checked flag is set, and the host
 * IncomingDocsActivity supplies progress, the sort filter and error dialogs. loadDocs fills the
 * list, leaving out documents whose folder already exists under files/documents. loadDocsContent
 * and loadDocByDocId download content that saveDocsById or saveDocsByDocId write as doc_info.txt
 * and doc_codes.txt. onCreateView must bind the views before onViewCreated uses them.
 */
package com.prinevo.shtrihksamu.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prinevo.shtrihksamu.IncomingDocsActivity;
import com.prinevo.shtrihksamu.List.Adapter.NewDocsListAdapter;
import com.prinevo.shtrihksamu.List.Item.ListItemDocNew;
import com.prinevo.shtrihksamu.Network.HTTPClient;
import com.prinevo.shtrihksamu.Network.Models.IncomingDocs;
import com.prinevo.shtrihksamu.Network.Models.IncomingDocsContentRequest;
import com.prinevo.shtrihksamu.Network.Models.IncomingDocsContentResponse;
import com.prinevo.shtrihksamu.Network.Models.IncomingDocsRequest;
import com.prinevo.shtrihksamu.R;
import com.prinevo.shtrihksamu.Utils.Files;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class NewDocsTabFragment extends Fragment  {

    private static final String TAG = "NewDocsTabFragment";
    /**
     * Both endpoint paths are appended to the base URL that the HTTPClient is built with, and both
     * are sent as POST.
     */
    private static final String GET_INCOMING_DOCS_TSD = "/getIncomingDocsTSD";
    private static final String GET_INCOMING_DOC_CONTENT = "/getIncomingDocContentTSD";

    /**
     * The adapter holds this same list, so every change here must be followed by
     * notifyDataSetChanged or an adapter sort call to reach the screen.
     */
    private final ArrayList<ListItemDocNew> docs = new ArrayList<>();
    /**
     * Holds exactly the items of docs whose checked flag is true; the download button is visible
     * only while it is non-empty.
     */
    private final ArrayList<ListItemDocNew> selectedDocs = new ArrayList<>();

    public NewDocsListAdapter newDocsListAdapter;
    private HTTPClient httpClient;
    private ListView listView;
    private FloatingActionButton fabDownloadDocs;
    private SwipeRefreshLayout refreshLayout;
    private TextView tvNoData;
    private TextView tvDates;
    private Toast toast;
    /**
     * Epoch milliseconds; onCreateView sets both to the current time, so the first request covers
     * only today.
     */
    private Long startDate;
    private Long endDate;
    /**
     * Compared with getResult() of both response types; any other value takes the error branch.
     */
    private static final int RESULT_SUCCESS = 1;
    private IncomingDocsActivity activity;
    /**
     * Used both for the on-screen range and for the dates sent in IncomingDocsRequest, so the
     * server receives day.month.year strings.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    /**
     * The title string is what the content request sends as its type: BY_ID pairs with server ids
     * from getId(), BY_DOCUMENT_ID with a document_id.
     */
    private enum ContentRequestTypes {
        BY_ID("by_id"),
        BY_DOCUMENT_ID("by_document_id");

        private final String title;

        ContentRequestTypes(String title) {
            this.title = title;
        }
    }

    public static NewDocsTabFragment newInstance() {
        NewDocsTabFragment fragment = new NewDocsTabFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every other method depends on this host reference; the cast throws ClassCastException if
        // the fragment is attached to any other activity.
        activity = (IncomingDocsActivity) requireActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the activity's current sort when returning to the fragment, since the filter
        // may have changed meanwhile; an empty list needs no sorting.
        if(!docs.isEmpty()) filterData();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        newDocsListAdapter = new NewDocsListAdapter(requireActivity(), docs, R.layout.list_item_docs);
        listView.setAdapter(newDocsListAdapter);

        // At this point docs is still empty unless the fragment was recreated, so this mostly sets
        // the adapter's sort mode before data arrives.
        filterData();

        // Updating selectedDocs before flipping the flag keeps the two in step: the first tap adds
        // the item and checks it, a second tap removes and unchecks it.
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            ListItemDocNew item = docs.get(position);
            if (item.getChecked()) selectedDocs.remove(item);
            else selectedDocs.add(item);
            item.setChecked(!item.getChecked());
            newDocsListAdapter.notifyDataSetChanged();
            fabDownloadDocs.setVisibility(selectedDocs.isEmpty() ? View.GONE : View.VISIBLE);
        });
        // Returning true consumes the long press, so the same touch does not also toggle the
        // selection.
        listView.setOnItemLongClickListener((parent, view12, position, id) -> {
            showDocInfoDialog(position);
            return true;
        });
        fabDownloadDocs.setOnClickListener(v-> loadDocsContent());
        loadDocs();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.incoming_docs_tab_new, container, false);

        fabDownloadDocs = view.findViewById(R.id.fabDownloadDocs);
        fabDownloadDocs.setVisibility(View.GONE);

        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // The swipe spinner is stopped at once because the activity's progress display covers the
        // request from here on.
        refreshLayout.setOnRefreshListener(()-> {
            activity.showProgress("Загрузка списка документов");
            loadDocs();
            refreshLayout.setRefreshing(false);
        });

        tvNoData = view.findViewById(R.id.tvNoData);

        tvDates = view.findViewById(R.id.tvDates);

        startDate = new Date().getTime();
        endDate = new Date().getTime();
        String startDateString = sdf.format(startDate);
        String endDateString = sdf.format(endDate);
        tvDates.setText("С " + startDateString + " по " + endDateString);


        listView = view.findViewById(R.id.newDocsList);

        return view;
    }


    /**
     * Reads the server IP setting, clears the current list and selection, and posts the date
     * range; the response handler keeps only documents that have no local folder yet.
     */
    private void loadDocs() {
        String ip = Files.getSetting(Files.Settings.IP, requireContext());
        if ((ip == null) || ip.isEmpty()) {
            activity.hideProgress();
            activity.showIpError();
            return;
        }

        // The client is built once with the IP read at that moment and reused afterwards; later
        // calls only check that some IP is set.
        if (httpClient == null) httpClient = new HTTPClient("http://" + ip + ":55055/TSD", activity);
        // A non-empty list is cleared together with the selection; with an empty list only the
        // no-data label is hidden until the response decides it again.
        if (!docs.isEmpty()){
            docs.clear();
            newDocsListAdapter.notifyDataSetChanged();
            if (!selectedDocs.isEmpty()) selectedDocs.clear();
        } else tvNoData.setVisibility(View.GONE);

        fabDownloadDocs.setVisibility(View.GONE);
        IncomingDocsRequest request = new IncomingDocsRequest(
                sdf.format(new Date(startDate)),
                sdf.format(new Date(endDate))
        );
        httpClient.performRequest(HTTPClient.Method.POST,
                GET_INCOMING_DOCS_TSD,
                request,
                IncomingDocs.class,
                response -> {
                    if (response.getResult() == RESULT_SUCCESS) {
                        // Skip documents that already have a local folder
                        HashSet<String> loadedDocIds = new HashSet<>();
                        // The save methods name each folder after the document's document_id, so
                        // the folder names listed here are compared with getDocument_id() below.
                        File documentsFolder = new File(activity.getFilesDir() + "/documents");

                        if (documentsFolder.exists() && (documentsFolder.listFiles() != null)) {
                            for (File file: documentsFolder.listFiles()) loadedDocIds.add(file.getName());
                        }

                        activity.setProgressDescription("Обработка результата");
                        ArrayList<IncomingDocs.IncomingDocEntity> responseDocs = response.getDocs();

                        if (responseDocs == null || responseDocs.isEmpty()) showToast("0 документов получено");
                        else {
                            for (IncomingDocs.IncomingDocEntity doc: responseDocs) {
                                // For example, with folders A1 and B2 present, a response of A1,
                                // C3 adds only C3 to the list.
                                if (!loadedDocIds.contains(doc.getDocument_id())) {
                                    ListItemDocNew listItemDocNew = new ListItemDocNew(doc);
                                    docs.add(listItemDocNew);
                                }
                            }
                            // Sorting through the adapter also refreshes the list view.
                            activity.runOnUiThread(this::filterData);
                        }
                        activity.hideProgress();
                    } else {
                        String error = (response.getError() != null) ? response.getError() : "Неизвестная ошибка";
                        activity.hideProgress();
                        activity.runOnUiThread(()-> showRequestError("При обращении к серверу произошла ошибка\n" + error));
                    }
                    // Runs after both the success and the failure branch, so the no-data label
                    // always reflects the final list.
                    activity.runOnUiThread(()-> tvNoData.setVisibility(docs.isEmpty() ? View.VISIBLE : View.GONE));
                },
                e -> {
                    activity.hideProgress();
                    activity.runOnUiThread(()-> {
                        showRequestError(e.getLocalizedMessage());
                        tvNoData.setVisibility(View.VISIBLE);
                    });
                }
        );
    }

    /**
     * Maps the activity's filter index 0 to 5 onto the adapter's sort calls; any other value
     * leaves the current order untouched.
     */
    private void filterData() {
        switch (activity.getFilter()) {
            case 0:
                newDocsListAdapter.filterNum_AZ();
                break;
            case 1:
                newDocsListAdapter.filterNum_ZA();
                break;
            case 2:
                newDocsListAdapter.filterCA_AZ();
                break;
            case 3:
                newDocsListAdapter.filterCA_ZA();
                break;
            case 4:
                newDocsListAdapter.filterDateFirstNew();
                break;
            case 5:
                newDocsListAdapter.filterDateFirstOld();
                break;
        }
    }

    /**
     * Sends the server ids of all selected documents in one request; saveDocsById handles the
     * response.
     */
    private void loadDocsContent() {
        activity.showProgress("Загрузка документов");
        String ip = Files.getSetting(Files.Settings.IP, requireContext());
        if ((ip == null) || ip.isEmpty()) {
            activity.hideProgress();
            activity.showIpError();
            return;
        }

        if (httpClient == null) httpClient = new HTTPClient("http://" + ip + ":55055/TSD", activity);
        if (selectedDocs.isEmpty()) {
            activity.hideProgress();
            showToast("Не выбраны документы");
            return;
        }
        // The loop works on a copy so that selection changes made while building the id list do
        // not affect it.
        List<ListItemDocNew> copySelected = new ArrayList<>(selectedDocs);
        ArrayList<String> idList = new ArrayList<>();
        for (ListItemDocNew itemDoc: copySelected) {
            String docId = itemDoc.getDoc().getId();

            // Items with a null server id are left out; if that leaves nothing to send, the
            // request is not made.
            if (docId == null) continue;
            idList.add(docId);
        }
        if (idList.isEmpty()) {
            activity.hideProgress();
            showToast("Ошибка. Не переданы ID документов");
            return;
        }
        IncomingDocsContentRequest request = new IncomingDocsContentRequest(idList, ContentRequestTypes.BY_ID.title);
        activity.setProgressDescription("Загрузка документов\n1. Ожидание ответа сервера...");
        httpClient.performRequest(HTTPClient.Method.POST,
                GET_INCOMING_DOC_CONTENT,
                request,
                IncomingDocsContentResponse.class,
                this::saveDocsById,
                error -> {
                    activity.hideProgress();
                    activity.runOnUiThread(()-> showRequestError("При обращении к серверу произошла ошибка\n" + error.getLocalizedMessage()));
                }
        );
    }

    private void showRequestError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder.setTitle("Ошибка");
        builder.setMessage(error);

        builder.setPositiveButton("Ok", (dialogInterface, i) -> {});
        builder.show();
    }

    /**
     * Cancelling the previous toast makes a new message replace the old one instead of waiting in
     * line behind it.
     */
    private void showToast(String message) {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(requireContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Public entry point for a new date range; it needs the view already created, because tvDates
     * is set in onCreateView. It relabels the range and reloads the list.
     */
    public void updateDatesRange(Long startDate, Long endDate) {
        this.startDate = startDate;
        this.endDate = endDate;

        String startDateString = sdf.format(new Date(this.startDate));
        String endDateString = sdf.format(new Date(this.endDate));
        tvDates.setText(startDateString + " - " + endDateString);
        activity.showProgress("Загрузка документов");
        loadDocs();
    }

    /**
     * The position is used directly as an index into docs, the same list the adapter shows.
     */
    private void showDocInfoDialog(int position) {
        ListItemDocNew item = docs.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder.setTitle("Документ № " + item.getDoc().getDoc_num());
        builder.setMessage(getDocInfoBuilder(item));

        builder.setPositiveButton("Ok", (dialog, which) -> {});
        builder.show();
    }

    private static StringBuilder getDocInfoBuilder(ListItemDocNew item) {
        return new StringBuilder().append("Id документа: ").append(item.getDoc().getDocument_id()).append("\n")
                .append("Дата документа: ").append(item.getDoc().getDoc_date()).append("\n")
                .append("Дата операции: ").append(item.getDoc().getOperation_date()).append("\n")
                .append("Контрагент: ").append(item.getDoc().getSubject_id_title()).append("\n")
                .append("Кодов в накладной: ").append(item.getDoc().getCodes_total());
    }

    /**
     * Downloads one document by its document_id, for example one entered by the user; nothing is
     * requested if a folder with that name already exists.
     */
    public void loadDocByDocId(String docId) {
        File docFile = new File(activity.getFilesDir() + "/documents/" + docId);
        if (docFile.exists()) {
            showToast("Файл уже был загружен");
            activity.hideProgress();
            return;
        }
        tvNoData.setVisibility(View.GONE);
        activity.showProgress("Загрузка документа\n" + docId);
        String ip = Files.getSetting(Files.Settings.IP, requireContext());
        if ((ip == null) || ip.isEmpty()) {
            activity.hideProgress();
            // Restores the no-data label hidden above when no request will be made and the list is
            // empty.
            if (docs.isEmpty()) tvNoData.setVisibility(View.VISIBLE);
            activity.showIpError();
            return;
        }

        if (httpClient == null) httpClient = new HTTPClient("http://" + ip + ":55055/TSD", activity);
        ArrayList<String> idList = new ArrayList<>();
        idList.add(docId);
        IncomingDocsContentRequest request = new IncomingDocsContentRequest(idList, ContentRequestTypes.BY_DOCUMENT_ID.title);
        activity.setProgressDescription("Загрузка документа\n" + docId + "\n1. Ожидание ответа сервера...");
        httpClient.performRequest(HTTPClient.Method.POST,
                GET_INCOMING_DOC_CONTENT,
                request,
                IncomingDocsContentResponse.class,
                response -> saveDocsByDocId(response, docId),
                error -> {
                    activity.hideProgress();
                    showRequestError(error.getLocalizedMessage());
                }
        );
    }

    /**
     * Only the first entry of the response is used, and it must carry a non-empty id and a
     * document_id equal to the one requested before anything is written.
     */
    private void saveDocsByDocId(IncomingDocsContentResponse response, String docId) {
        if (response.getResult() == RESULT_SUCCESS) {
            activity.setProgressDescription("Загрузка документа\n" + docId + "\n1. Ответ получен ✔\n2. Сохранение документа...");
            if (response.getDocsCodes() == null || response.getDocsCodes().isEmpty()) {
                showContentLoadError("0 документов получено");
                return;
            }
            IncomingDocsContentResponse.IncomingDocCodes responseDoc = response.getDocsCodes().get(0);
            String id = responseDoc.getId();
            if (id == null || id.isEmpty()) {
                showContentLoadError("Не передан id");
                return;
            }
            String documentId = responseDoc.getDocument_id();
            if (documentId == null || documentId.isEmpty()) {
                showContentLoadError("Не передан id документа");
                return;
            }
            if (!documentId.equals(docId)) {
                showContentLoadError("Несоответствие id документов");
                return;
            }

            File newFile = new File(activity.getFilesDir() + "/documents/" + docId);
            // Rejects ids that would put the folder anywhere but directly inside documents: "../x"
            // resolves outside it, and "a/b" resolves to a parent of documents/a.
            if (!isInDocumentsFolder(newFile)) {
                showContentLoadError("Некорректный id документа");
                Log.e(TAG, "Некорректный id документа " + docId);
                return;
            }
            if (newFile.exists()) {
                showContentLoadError("Документ уже был загружен");
                return;
            }
            try {
                ArrayList<String> docCodes = responseDoc.getCodes();
                if (docCodes == null || docCodes.isEmpty()) {
                    showContentLoadError("Не удалось получить состав документа");
                    return;
                }
                // File.mkdir creates only the last directory level, so this also fails when the
                // documents folder itself does not exist yet.
                if (!newFile.mkdir()) {
                    showContentLoadError("Не удалось создать директорию");
                    Log.e(TAG, "Не удалось создать директорию " + newFile.getPath());
                    return;
                }
                File infoFile = new File(newFile, "doc_info.txt");

                // createNewFile fails if the file exists. After a failure from here on the new
                // folder is deleted, so that a later attempt does not see it as already loaded.
                if (!infoFile.createNewFile()) {
                    Files.deleteFile(Files.FileLocations.DOCS, activity, docId);
                    showContentLoadError("Не удалось создать файл 1*");
                    Log.e(TAG, "Не удалось создать файл " + infoFile.getPath());
                    return;
                }
                // getNewDocInfoWriter has already written all the lines; closing here flushes them
                // to disk.
                BufferedWriter writer = getNewDocInfoWriter(infoFile, responseDoc);
                writer.close();

                File codesFile = new File(newFile, "doc_codes.txt");

                if(!codesFile.createNewFile()) {
                    Files.deleteFile(Files.FileLocations.DOCS, activity, docId);
                    showContentLoadError("Не удалось создать файл 2*");
                    Log.e(TAG, "Не удалось создать файл " + codesFile.getPath());
                    return;
                }
                // The file was just created empty, so append mode writes from its start; one code
                // per line, and try-with-resources closes the writer even if a write throws.
                try (BufferedWriter codesWriter = new BufferedWriter(new FileWriter(codesFile, true))) {
                    for (String code: docCodes) codesWriter.write(code + "\n");
                }
            } catch (Exception e) {
                // A folder left by a failed write is deleted so that loadDocs and later attempts
                // do not treat the document as loaded.
                if (newFile.exists()) Files.deleteFile(Files.FileLocations.DOCS, activity, docId);
                String error = (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : e.toString();
                Log.e(TAG, error);
                showContentLoadError(error);
                return;
            }
            activity.hideProgress();
            // Removes the matching list item, if shown, by document_id and drops it from the
            // selection, hiding the download button when no selection remains.
            activity.runOnUiThread(()-> {
                if (!docs.isEmpty()) {
                    for (ListItemDocNew itemDoc : docs) {
                        String docDocId = itemDoc.getDoc().getDocument_id();
                        if (docDocId != null && docDocId.equals(docId)) {
                            if (itemDoc.getChecked()) {
                                selectedDocs.remove(itemDoc);
                                if (selectedDocs.isEmpty()) fabDownloadDocs.setVisibility(View.GONE);
                            }
                            // Removing while iterating is only safe because the break right after
                            // it ends the loop at once. Without that break, the next step of the
                            // iterator would throw ConcurrentModificationException.
                            docs.remove(itemDoc);
                            // Re-sorting also notifies the adapter of the removal.
                            newDocsListAdapter.filterNum_AZ();
                            break;
                        }
                    }
                }

                tvNoData.setVisibility(docs.isEmpty() ? View.VISIBLE : View.GONE);
                showToast("Документ загружен");
            });

            // Switches the activity to tab index 1 once the document is saved.
            activity.moveToTab(1);
            return;
        }

        // A null error text is replaced with a generic message inside showContentLoadError.
        showContentLoadError(response.getError());
    }

    /**
     * Saves each valid entry of a batch response. An entry is skipped if it lacks id, document_id
     * or codes, fails the folder check, or already exists. successCount counts the saved entries.
     */
    private void saveDocsById(IncomingDocsContentResponse response) {
        if (response.getResult() == RESULT_SUCCESS) {
            activity.setProgressDescription("Загрузка документов\n1. Ответ получен ✔\n2. Сохранение документов...");
            int successCount;
            if ((response.getDocsCodes() == null) || (response.getDocsCodes().isEmpty())) {
                showBatchLoadError("0 документов получено");
                return;
            }
            HashSet<String> loadedDocsIds = new HashSet<>();
            successCount = 0;
            for (IncomingDocsContentResponse.IncomingDocCodes docInfo: response.getDocsCodes()) {
                String id = docInfo.getId();
                String docId = docInfo.getDocument_id();

                if (id == null || id.isEmpty()) {
                    Log.d(TAG, "id is null or empty; continue");
                    continue;
                }

                if (docId == null || docId.isEmpty()) {
                    Log.d(TAG, "document id is null or empty; continue");
                    continue;
                }

                ArrayList<String> docCodes = docInfo.getCodes();
                if (docCodes == null || docCodes.isEmpty()) {
                    Log.d(TAG, "doc codes is null or empty; continue");
                    continue;
                }
                // Same folder layout and path check as saveDocsByDocId, so both download paths
                // produce folders that loadDocs recognises.
                File newFile = new File(activity.getFilesDir() + "/documents/" + docId);
                if (!isInDocumentsFolder(newFile)) {
                    Log.e(TAG, "Invalid document id " + docId);
                    continue;
                }
                if (newFile.exists()) {
                    Log.e(TAG, "File is already exists " + newFile.getPath());
                    continue;
                }
                try {
                    // A failed step just skips this document, and a folder created before the
                    // failure is deleted. An exception, by contrast, aborts the whole batch.
                    if (!newFile.mkdir()) {
                        Log.e(TAG, "Не удалось создать директорию " + newFile.getPath());
                        continue;
                    }
                    File infoFile = new File(newFile, "doc_info.txt");
                    if (!infoFile.createNewFile()) {
                        Files.deleteFile(Files.FileLocations.DOCS, activity, docId);
                        Log.e(TAG, "Не удалось создать файл " + infoFile.getPath());
                        continue;
                    }
                    getNewDocInfoWriter(infoFile, docInfo).close();

                    // Create codes file
                    File codesFile = new File(newFile, "doc_codes.txt");
                    if(!codesFile.createNewFile()) {
                        Files.deleteFile(Files.FileLocations.DOCS, activity, docId);
                        Log.d("TAG", "Не удалось создать файл " + codesFile.getPath());
                        continue;
                    }

                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(codesFile, true))) {
                        for (String code: docCodes) writer.write(code + "\n");
                    }
                } catch (Exception e) {
                    // The return stops the remaining entries; entries saved before the exception
                    // stay on disk, and the next loadDocs hides them from the list.
                    if (newFile.exists()) Files.deleteFile(Files.FileLocations.DOCS, activity, docId);
                    String error = (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : e.toString();
                    Log.e(TAG, error);
                    showBatchLoadError(error);
                    return;
                }

                // Records the server id rather than document_id, because the UI update below
                // matches selected items by getDoc().getId().
                loadedDocsIds.add(id);
                successCount++;
            }

            // Reached when every entry was skipped, for example when all requested documents
            // already had folders.
            if (successCount == 0) {
                showBatchLoadError("Не удалось сохранить документы");
                return;
            }

            int finalSuccessCount = successCount;
            activity.runOnUiThread(()-> {
                // When the number of saved ids equals the list size, the list is cleared whole;
                // for example, 3 shown and 3 saved empties the list and shows the no-data label.
                if (loadedDocsIds.size() == docs.size()) {
                    selectedDocs.clear();
                    docs.clear();
                    newDocsListAdapter.notifyDataSetChanged();
                    tvNoData.setVisibility(View.VISIBLE);
                } else {
                    // Iterating selectedDocs while removing from docs is fine because the two are
                    // separate lists; unsaved selected items are just unchecked.
                    for (ListItemDocNew docItem: selectedDocs) {
                        docItem.setChecked(false);
                        if (loadedDocsIds.contains(docItem.getDoc().getId())) docs.remove(docItem);
                    }
                    selectedDocs.clear();
                    // The sort call refreshes the view after the removals and unchecks.
                    newDocsListAdapter.filterNum_AZ();
                }
                fabDownloadDocs.setVisibility(View.GONE);
                showToast(finalSuccessCount + " документов загружено");
            });
            activity.hideProgress();
            return;
        }
        showBatchLoadError(response.getError());
    }

    /**
     * Unlike showBatchLoadError, also refreshes the no-data label; the label update runs on the UI
     * thread, while the dialog is shown directly from the calling thread.
     */
    private void showContentLoadError(String errorMessage) {
        activity.hideProgress();
        activity.runOnUiThread(()-> tvNoData.setVisibility(docs.isEmpty() ? View.VISIBLE : View.GONE));
        showRequestError(errorMessage == null ? "Неизвестная ошибка" : errorMessage);
    }

    /**
     * Canonical paths resolve "." and ".." segments and symbolic links, so the test compares real
     * locations; any IOException counts as outside.
     */
    private boolean isInDocumentsFolder(File file) {
        try {
            File folder = new File(activity.getFilesDir() + "/documents").getCanonicalFile();
            return folder.equals(file.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    private void showBatchLoadError(String errorMessage) {
        activity.hideProgress();
        showRequestError(errorMessage == null ? "Неизвестная ошибка" : errorMessage);
    }

    /**
     * Writes a fixed line layout: a NOT_SCANNED marker, document date, counterparty title,
     * document number, operation date, and the server id with no trailing newline. Null fields
     * become empty lines so each value keeps its position. The writer is returned open, and the
     * caller must close it.
     */
    private static BufferedWriter getNewDocInfoWriter(File infoFile, IncomingDocsContentResponse.IncomingDocCodes docInfo) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(infoFile, true));
        writer.write("NOT_SCANNED\n");
        writer.write((docInfo.getDoc_date() != null ? docInfo.getDoc_date() : "") + "\n");
        writer.write((docInfo.getSubject_id_title() != null ? docInfo.getSubject_id_title() : "") + "\n");
        writer.write((docInfo.getDoc_num() != null ? docInfo.getDoc_num() : "") + "\n");
        writer.write((docInfo.getOperation_date() != null ? docInfo.getOperation_date() : "") + "\n");
        // getId() is not null-checked here; both callers reject a null or empty id first.
        writer.write(docInfo.getId());
        return writer;
    }
}
