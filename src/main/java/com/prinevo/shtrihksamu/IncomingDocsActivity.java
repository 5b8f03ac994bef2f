/*
 * Shows incoming documents in two tabs and routes menu choices and scanned document barcodes to
 * the tab fragments. The pager's adapter stores each fragment it creates in a field, and
 * sortLists, the date picker and onDataReceived reach the fragments only through those fields. The
 * filter index is the one piece of shared state: it picks the checked sort item and the sort run
 * on both lists, and getFilter exposes it. ScanerManager gets every resume, pause, activity
 * result, granted permission and leave event from here. The progress, error-dialog and tab helpers
 * post to the UI thread, so any thread may call them.
 */
package com.prinevo.shtrihksamu;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.prinevo.shtrihksamu.Fragment.NewDocsTabFragment;
import com.prinevo.shtrihksamu.Fragment.SavedDocsTabFragment;
import com.prinevo.shtrihksamu.List.Adapter.NewDocsListAdapter;
import com.prinevo.shtrihksamu.List.Adapter.SavedDocsListAdapter;
import com.prinevo.shtrihksamu.Utils.Scan.ProcessNextCode;
import com.prinevo.shtrihksamu.Utils.Scan.ScanReceiverListener;
import com.prinevo.shtrihksamu.Utils.Scan.ScanerManager;
import com.prinevo.shtrihksamu.Utils.Scan.SetIntegratorPrompt;

import java.io.File;
import java.util.TimeZone;

/**
 * Incoming documents of the KSAMU server: tab 0 those on the server (NewDocsTabFragment), tab 1
 * those saved here under documents/ (SavedDocsTabFragment). A scanned document barcode downloads
 * that document by its document id.
 */
public class IncomingDocsActivity extends AppCompatActivity implements ScanReceiverListener, SetIntegratorPrompt {
    private static final String TAG = IncomingDocsActivity.class.getSimpleName();
    // Sort orders 0..5 in the order the fragments' filterData lists them.
    private static final int[] SORT_ITEMS = {R.id.actionSortNumAZ, R.id.actionSortNumZA,
            R.id.actionSortCagentAZ, R.id.actionSortCagentZA, R.id.actionSortDateNew, R.id.actionSortDateOld};

    /**
     * Index into SORT_ITEMS and into the sort runnables of sortLists; 0 is the first entry,
     * actionSortNumAZ.
     */
    private int filter = 0;
    private ViewPager2 viewPager2;
    private View progressLayout;
    private TextView progressDescription;
    private NewDocsTabFragment newDocsTabFragment;
    private SavedDocsTabFragment savedDocsTabFragment;
    private ScanerManager scanerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_docs);

        SpannableString title = new SpannableString(getResources().getString(R.string.app_name) + "    V. 0.971");
        // The appended suffix alone is 12 characters, so index 9 always lies inside the title.
        // From there to the end the text is drawn at 70% size.
        title.setSpan(new RelativeSizeSpan(0.7f), 9, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        // The fragments create each document's folder with mkdir, which needs documents/ itself.
        File documents = new File(getFilesDir(), "documents");
        // A failed mkdirs is only logged; the screen still opens.
        if (!documents.exists() && !documents.mkdirs()) Log.e(TAG, "Не удалось создать " + documents);

        progressLayout = findViewById(R.id.progressLayout);
        progressDescription = progressLayout.findViewById(R.id.tvProgressDescription);

        viewPager2 = findViewById(R.id.viewPager2);
        viewPager2.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // The assignment both stores and returns the fragment. Until the pager creates a
                // page, its field stays null, which sortLists checks for.
                if (position == 0) return newDocsTabFragment = NewDocsTabFragment.newInstance();
                return savedDocsTabFragment = SavedDocsTabFragment.newInstance();
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        new TabLayoutMediator(tabLayout, viewPager2, (tab, position) ->
                tab.setText(position == 0 ? R.string.tab_text_new : R.string.tab_text_saved)).attach();

        // This activity is passed three times; it implements both ScanReceiverListener and
        // SetIntegratorPrompt.
        scanerManager = new ScanerManager(this, this, this);
        findViewById(R.id.buttonScan).setOnClickListener(v -> scanerManager.onClickScan());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.incoming_docs_menu, menu);
        // Recreating the menu re-checks the item of the current sort order.
        menu.findItem(SORT_ITEMS[filter]).setChecked(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.actionDates) {
            // Example: in a zone at UTC+3, a picked day's UTC midnight minus 3 hours is that day's
            // local midnight, and updateDatesRange receives this for both ends.
            MaterialDatePicker<Pair<Long, Long>> picker = MaterialDatePicker.Builder.dateRangePicker()
                    .setTitleText("Период документов").build();
            // The picker gives UTC midnights; the fragment formats dates in the local zone.
            picker.addOnPositiveButtonClickListener(range -> newDocsTabFragment.updateDatesRange(
                    range.first - TimeZone.getDefault().getOffset(range.first),
                    range.second - TimeZone.getDefault().getOffset(range.second)));
            picker.show(getSupportFragmentManager(), "dates");
            return true;
        }
        // A sort item's position in SORT_ITEMS becomes the new filter; any other item falls
        // through to the superclass.
        for (int i = 0; i < SORT_ITEMS.length; i++) {
            if (item.getItemId() == SORT_ITEMS[i]) {
                filter = i;
                item.setChecked(true);
                sortLists();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void sortLists() {
        // A tab whose fragment or adapter does not exist yet is skipped.
        if (newDocsTabFragment != null && newDocsTabFragment.newDocsListAdapter != null) {
            NewDocsListAdapter a = newDocsTabFragment.newDocsListAdapter;
            // The array order matches SORT_ITEMS, so filter 4 runs filterDateFirstNew for
            // actionSortDateNew.
            new Runnable[]{a::filterNum_AZ, a::filterNum_ZA, a::filterCA_AZ, a::filterCA_ZA,
                    a::filterDateFirstNew, a::filterDateFirstOld}[filter].run();
        }
        if (savedDocsTabFragment != null && savedDocsTabFragment.savedDocsListAdapter != null) {
            SavedDocsListAdapter a = savedDocsTabFragment.savedDocsListAdapter;
            new Runnable[]{a::filterNum_AZ, a::filterNum_ZA, a::filterCA_AZ, a::filterCA_ZA,
                    a::filterDateFirstNew, a::filterDateFirstOld}[filter].run();
        }
    }

    public int getFilter() {
        return filter;
    }

    /**
     * These helpers post through runOnUiThread, so the fragments may call them from background
     * threads.
     */
    public void showProgress(String description) {
        runOnUiThread(() -> {
            progressDescription.setText(description);
            progressLayout.setVisibility(View.VISIBLE);
        });
    }

    public void hideProgress() {
        runOnUiThread(() -> progressLayout.setVisibility(View.GONE));
    }

    public void setProgressDescription(String description) {
        runOnUiThread(() -> progressDescription.setText(description));
    }

    public void showIpError() {
        // The OK button only closes the dialog.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle("Ошибка")
                .setMessage("Не указан IP сервера КСАМУ. Укажите его в настройках.")
                .setPositiveButton("Ок", (dialog, which) -> {
                })
                .show());
    }

    public void moveToTab(int tab) {
        runOnUiThread(() -> viewPager2.setCurrentItem(tab));
    }

    // A scanned document barcode is its document id.
    @Override
    public void onDataReceived(String code, ProcessNextCode nextCodeCallback) {
        // The whole scanned string is used as the document id; processNext is then called once
        // loadDocByDocId returns, so scanning can continue.
        newDocsTabFragment.loadDocByDocId(code);
        nextCodeCallback.processNext();
    }

    @Override
    public String getPrompt() {
        return "Сканирование штрих-кода документа";
    }

    @Override
    protected void onResume() {
        super.onResume();
        scanerManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanerManager.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed on to ScanerManager unfiltered.
        scanerManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and a denial is not forwarded.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            scanerManager.onRequestPermissionResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onBack runs on destroy as well as on back and up, so leaving by any path goes through
        // it.
        scanerManager.onBack();
    }

    @Override
    public void onBackPressed() {
        scanerManager.onBack();
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        scanerManager.onBack();
        finish();
        return true;
    }
}
