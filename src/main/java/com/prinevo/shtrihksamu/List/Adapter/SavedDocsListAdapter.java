/*
 * Binds saved-document items to list rows and reorders the backing list in place. getView inflates
 * a row, gathers its child views in a holder, then picks a status line, a tint and an icon from
 * the item's unloaded flag, compare state and checked flag. Each sort method reorders the same
 * list the base ArrayAdapter was given, then calls notifyDataSetChanged so the list redraws. The
 * date sorts turn strings into epoch milliseconds through time, which uses the one shared
 * formatter.
 */
package com.prinevo.shtrihksamu.List.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.prinevo.shtrihksamu.List.Item.ListItemDocSaved;
import com.prinevo.shtrihksamu.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class SavedDocsListAdapter extends ArrayAdapter<ListItemDocSaved> {

    /**
     * Shared by the date sorts; dates are in day.month.year form.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    private static final String TAG = "SavedDocsListAdapter";

    /**
     * The list passed to the base class; the sorts reorder it in place, so a position in getView
     * always reads the current order.
     */
    private final ArrayList<ListItemDocSaved> docsList;

    /**
     * Layout resource id inflated for every row.
     */
    private final int layout;

    private final LayoutInflater inflater;
    private final Context context;

    public SavedDocsListAdapter(Context context, ArrayList<ListItemDocSaved> docsList, int resource) {
        super(context, resource, docsList);
        this.docsList = docsList;
        this.layout = resource;

        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view;
        // Both branches inflate a new row from the layout, so each call builds fresh views, and
        // the holder stored as the tag is not read back here.
        if(convertView!=null){
            view = inflater.inflate(this.layout, parent, false);
        }
        else{
            view = LayoutInflater.from(getContext()).inflate(this.layout, parent, false);
        }

        SavedDocView savedDocView = new SavedDocView(view);
        view.setTag(savedDocView);

        ListItemDocSaved docSaved = docsList.get(position);

        StringBuilder title = new StringBuilder();

        // For docs not yet unloaded, the tint and text follow the compare state: SUCCESS with 5 of
        // 5 scanned gives "Все коды отсканированы 5 / 5" in the success colour, while NONE shows
        // only "-" with no counts. The compare state must be set before display, since switching
        // on a null enum throws.
        if(!docSaved.isUnloaded()) {
            switch (docSaved.getCompareState()) {
                case SUCCESS:
                    savedDocView.statusAndCheckView.setColorFilter(context.getResources().getColor(R.color.success));
                    title.append("Все коды отсканированы ").append(docSaved.getScannedCount()).append(" / ").append(docSaved.getCodesCount());
                    break;
                case ERROR:
                    savedDocView.statusAndCheckView.setColorFilter(context.getResources().getColor(R.color.error));
                    title.append("Несоответствие накладной ").append(docSaved.getScannedCount()).append(" / ").append(docSaved.getCodesCount());
                    break;
                case NONE:
                    savedDocView.statusAndCheckView.setColorFilter(Color.GRAY);
                    title.append("-");
                    break;
                case NOT_SCANNED:
                    savedDocView.statusAndCheckView.setColorFilter(Color.GRAY);
                    title.append("Не сканировано ").append(docSaved.getScannedCount()).append(" / ").append(docSaved.getCodesCount());
                    break;
            }
        }
        else{
            // Unloaded docs get the success colour only for SUCCESS; every other state, null
            // included, gets the error colour.
            savedDocView.statusAndCheckView.setColorFilter(context.getResources().getColor(
                    docSaved.getCompareState() == ListItemDocSaved.CompareState.SUCCESS ? R.color.success : R.color.error));
            title.append("Выгружено ").append(docSaved.getScannedCount()).append(" / ").append(docSaved.getCodesCount());
        }

        int resId;
        // Unloaded docs use cloud icons and the rest use circle icons, each with a checked variant
        // when the item is selected.
        if(docSaved.isUnloaded()){
            resId = docSaved.isChecked() ? R.drawable.outline_cloud_done_24 : R.drawable.twotone_cloud_upload_24;
        }
        else{
            resId = docSaved.isChecked() ? R.drawable.outline_check_circle_24 : R.drawable.baseline_circle_24;
        }

        savedDocView.statusAndCheckView.setImageResource(resId);

        savedDocView.docStatus.setText(title);

        // getDocNum gives "-" for a missing number, so the placeholder always gets a string.
        String docTitle = getContext().getString(R.string.num_placeholder, docSaved.getDocNum());
        savedDocView.docNum.setText(docTitle);

        savedDocView.cagentName.setText(docSaved.getCagentName());

        return view;
    }

    /**
     * Holds the four child views of a row, looked up once per inflated view.
     */
    private static class SavedDocView {

        ImageView statusAndCheckView;

        TextView docStatus;

        TextView docNum;

        TextView cagentName;

        @SuppressLint("NonConstantResourceId")
        SavedDocView(View view){

            statusAndCheckView = view.findViewById(R.id.ivCheckAndStatus);

            docStatus = view.findViewById(R.id.tvStatus);

            docNum = view.findViewById(R.id.tvDocTitle);

            cagentName = view.findViewById(R.id.tvCagentName);
        }
    }

    /**
     * Compares document numbers as plain strings, so "10" sorts before "9"; getDocNum never
     * returns null, so the comparator meets no null.
     */
    public void filterNum_AZ(){
        Collections.sort(docsList, (saved, t1) -> saved.getDocNum().compareTo(t1.getDocNum()));
        notifyDataSetChanged();
    }

    /**
     * Same string order as the A-Z sort, with the operands swapped to reverse it.
     */
    public void filterNum_ZA(){
        Collections.sort(docsList, (saved, t1) -> t1.getDocNum().compareTo(saved.getDocNum()));

        notifyDataSetChanged();
    }

    /**
     * Sorts by getCagentName as a string, so missing names sort as "-".
     */
    public void filterCA_AZ(){
        Collections.sort(docsList, (saved, t1) -> saved.getCagentName().compareTo(t1.getCagentName()));
        notifyDataSetChanged();
    }

    public void filterCA_ZA(){
        Collections.sort(docsList, (saved, t1) -> t1.getCagentName().compareTo(saved.getCagentName()));

        notifyDataSetChanged();
    }


    /**
     * Newest first by comparing t1 before saved; unparseable dates become 0 and sink to the end.
     */
    public void filterDateFirstNew(){
        Collections.sort(docsList, (saved, t1) -> Long.compare(time(t1.getDocDate()), time(saved.getDocDate())));
        notifyDataSetChanged();
    }

    /**
     * Oldest date first; same parsing rules as the newest-first sort.
     */
    public void filterDateFirstOld(){
        Collections.sort(docsList, (saved, t1) -> Long.compare(time(saved.getDocDate()), time(t1.getDocDate())));
        notifyDataSetChanged();
    }

    /**
     * A date that fails to parse, such as the "-" stored for a missing date, counts as the oldest.
     */
    private long time(String date) {
        try {
            // Gives midnight of the parsed day in the default time zone, in epoch milliseconds.
            return sdf.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
