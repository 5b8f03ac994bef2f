/*
 * Backs a ListView of documents with an ArrayAdapter. Each row shows the document's subject title,
 * its number, its date with the code total, and a check mark when the item is checked. The sort
 * methods reorder docsList in place and call notifyDataSetChanged. The same list is given to the
 * ArrayAdapter constructor, so the adapter's count and items follow the new order.
 */
package com.prinevo.shtrihksamu.List.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinevo.shtrihksamu.List.Item.ListItemDocNew;
import com.prinevo.shtrihksamu.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class NewDocsListAdapter extends ArrayAdapter<ListItemDocNew> {

	private static final String TAG = "NewDocsListAdapter";
	private final LayoutInflater inflater;
	private final ArrayList<ListItemDocNew> docsList;
	private final int layout;

	public NewDocsListAdapter(Context context, ArrayList<ListItemDocNew> docs, int layout) {
		super(context, layout, docs);
		this.docsList = docs;
		this.layout = layout;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		NewDocView docView;
		if (convertView != null) {
			view = inflater.inflate(layout, parent, false);
		} else {
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}

		docView = new NewDocView(view);
		view.setTag(docView);

		final ListItemDocNew item = docsList.get(position);

		docView.cagentName.setText(item.getDoc().getSubject_id_title());
		docView.docNum.setText(item.getDoc().getDoc_num());

		int codes_total = item.getDoc().getCodes_total();

		String strItogo = String.valueOf(codes_total);

		// Totals in the thousands get a dot separator: 12345 becomes "12.345" and 1234 becomes
		// "1.234". Totals below 1000 or from 100000 up are shown unchanged.
		if (codes_total >= 10000 && codes_total < 100000) {
			strItogo = strItogo.substring(0, 2) + "." + strItogo.substring(2);
		}
		// This tests the number, not the already reformatted string, so it never applies after the
		// branch above.
		if (codes_total >= 1000 && codes_total < 10000) {
			strItogo = strItogo.charAt(0) + "." + strItogo.substring(1);
		}

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(item.getDoc().getDoc_date()).append(" | ").append(strItogo).append(" кодов");

		docView.docDate.setText(stringBuilder);

		if (item.getChecked()) {
			docView.checkView.setVisibility(View.VISIBLE);
		} else {
			docView.checkView.setVisibility(View.GONE);
		}

		return view;
	}

	public void filterNum_AZ() {
		// String.compareTo is case-sensitive and orders by character code; a null number or title
		// would throw NullPointerException.
		Collections.sort(docsList, (i1, i2) -> i1.getDoc().getDoc_num().compareTo(i2.getDoc().getDoc_num()));
		notifyDataSetChanged();
	}

	public void filterNum_ZA() {
		Collections.sort(docsList, (i1, i2) -> i2.getDoc().getDoc_num().compareTo(i1.getDoc().getDoc_num()));
		notifyDataSetChanged();
	}

	public void filterCA_AZ() {
		Collections.sort(docsList, (i1, i2) -> i1.getDoc().getSubject_id_title().compareTo(i2.getDoc().getSubject_id_title()));
		notifyDataSetChanged();
	}

	public void filterCA_ZA() {
		Collections.sort(docsList, (i1, i2) -> i2.getDoc().getSubject_id_title().compareTo(i1.getDoc().getSubject_id_title()));
		notifyDataSetChanged();
	}

	/**
	 * Dates are parsed as dd.MM.yyyy. A date that does not parse, such as the "-" of a missing one,
	 * counts as the oldest.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

	public void filterDateFirstNew() {

		// A smaller time for i2 than for i1 gives -1, so i1 with the later date comes first and
		// the newest documents lead.
		Collections.sort(docsList, (i1, i2) -> {

			long l1 = time(i2.getDoc().getDoc_date());
			long l2 = time(i1.getDoc().getDoc_date());

			return l1 < l2 ? -1 : l1 == l2 ? 0 : 1;
		});


		notifyDataSetChanged();

	}

	public void filterDateFirstOld() {

		// Here an earlier date for i1 gives -1, so the oldest documents lead, with unparsable
		// dates (time 0) at the very front.
		Collections.sort(docsList, (i1, i2) -> {

			long l2 = time(i1.getDoc().getDoc_date());
			long l1 = time(i2.getDoc().getDoc_date());

			return l2 < l1 ? -1 : l2 == l1 ? 0 : 1;
		});


		notifyDataSetChanged();

	}

	/**
	 * The result is epoch milliseconds in the default time zone.
	 */
	private long time(String date) {
		try {
			return sdf.parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Keeps the row's four views, looked up once for each inflated row and stored as the view's
	 * tag.
	 */
	private static class NewDocView {
		ImageView checkView;
		TextView docDate;
		TextView docNum;
		TextView cagentName;

		NewDocView(View view) {
			this.checkView = view.findViewById(R.id.ivCheck);
			this.docDate = view.findViewById(R.id.tvDocDate);
			this.docNum = view.findViewById(R.id.tvDocTitle);
			this.cagentName = view.findViewById(R.id.tvCagentName);
		}
	}


}
