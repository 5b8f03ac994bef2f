/*
 * Dialog that filters one tab's codes as the user types. The tab index travels in the arguments
 * and only picks the title. The code list is kept by reference and searched again on every edit.
 * Matches go into a single found list that the adapter was built on, so clearing and refilling it
 * and then calling notifyDataSetChanged redraws both the results and the count.
 */
package com.prinevo.shtrihksamu.Fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.prinevo.shtrihksamu.List.Adapter.DocCodesListAdapter;
import com.prinevo.shtrihksamu.List.Item.ListItemCode;
import com.prinevo.shtrihksamu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Search over the codes of one tab of IncomingCodesActivity (0 scanned, 1 document): shows the
 * codes that contain the typed text.
 */
public class ModalSearchFragment extends DialogFragment {

	private static final String ARG_TAB = "tab";

	private List<ListItemCode> list = new ArrayList<>();
	private final List<ListItemCode> found = new ArrayList<>();

	public static ModalSearchFragment newInstance(int tab, List<ListItemCode> list) {
		ModalSearchFragment fragment = new ModalSearchFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TAB, tab);
		fragment.setArguments(args);
		fragment.list = list;
		return fragment;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.modal_search, container, false);
		TextView tvTitle = view.findViewById(R.id.tvTitle);
		// Tab 0 titles the dialog with the scan tab's text; any other value uses the document
		// tab's.
		tvTitle.setText(requireArguments().getInt(ARG_TAB) == 0 ? R.string.tab_text_scan : R.string.tab_text_doc);

		RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
		DocCodesListAdapter adapter = new DocCodesListAdapter(requireContext(), found);
		recyclerView.setAdapter(adapter);
		TextView tvFound = view.findViewById(R.id.tvFound);

		EditText etSearch = view.findViewById(R.id.etSearch);
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Surrounding spaces are dropped; an empty or blank query clears the results and
				// shows a count of 0.
				String text = s.toString().trim();
				found.clear();
				if (!text.isEmpty()) {
					for (ListItemCode item : list) {
						// This is a case-sensitive substring match. For codes
						// 046012345678<i>AbCdEfGh123<i> with i from 10 to 39, the query
						// AbCdEfGh1233 matches only i from 30 to 39, giving 10 rows.
						if (item.getCode().contains(text)) found.add(item);
					}
				}
				adapter.notifyDataSetChanged();
				tvFound.setText(getString(R.string.found_placeholder, found.size()));
			}
		});
		return view;
	}
}
