/*
 * Shows the codes scanned into the host IncomingCodesActivity as a selectable list and lets the
 * user delete them. The list comes from the activity in onCreate and goes unchanged to a
 * CodesListAdapter in onViewCreated, so the activity and the adapter work on the same list object.
 * Taps toggle selection and show the delete button while anything is selected, and a long press on
 * an ERROR code opens a dialog giving the reasons. Deletion goes through activity.removeCode, and
 * the AdapterInteract methods let the activity refresh, scroll and remove rows.
 */
package com.prinevo.shtrihksamu.Fragment;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prinevo.shtrihksamu.IncomingCodesActivity;
import com.prinevo.shtrihksamu.List.Adapter.CodesListAdapter;
import com.prinevo.shtrihksamu.List.Item.ListItemCode;
import com.prinevo.shtrihksamu.R;
import com.prinevo.shtrihksamu.Utils.Codes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanCodesTabFragment extends Fragment
        implements CodesListAdapter.ViewHolder.ClickListener, AdapterInteract {

	private static final String TAG = "ScanCodesTabFragment";

	RecyclerView recyclerView;
	List<ListItemCode> list;
	CodesListAdapter mutableAdapter;
	IncomingCodesActivity activity;

	FloatingActionButton fabRemove;

	public ScanCodesTabFragment() {
	}

	public static ScanCodesTabFragment newInstance() {
		ScanCodesTabFragment fragment = new ScanCodesTabFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast expects the host to be IncomingCodesActivity; any other host throws
		// ClassCastException here.
		activity = (IncomingCodesActivity) getActivity();
		list = activity.getMutableList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.incoming_codes_tab_scan, container, false);

		recyclerView = view.findViewById(R.id.recycler_view);

		fabRemove = view.findViewById(R.id.fabRemove);
		// mutableAdapter is read when the button is clicked, not now, so creating it later in
		// onViewCreated is enough.
		fabRemove.setOnClickListener(view1 -> showRemoveDialog(mutableAdapter.getSelectedItems()));

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
		});

		return view;
	}

	/**
	 * Cancel and dismissal both toggle each selected position once more, which unselects it, and
	 * hide the button. Delete leaves the selection as it is and hands the positions to the
	 * activity.
	 */
	private void showRemoveDialog(List<Integer> selectedItems) {

		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

		builder.setTitle("Удалить коды");
		builder.setMessage("Удалить выбранные коды (" + selectedItems.size() + ")?");
		builder.setNegativeButton("Отмена",
				(dialogInterface, i) -> {
					for (int position : selectedItems) {
						mutableAdapter.toggleSelection(position);
						fabRemove.setVisibility(View.GONE);
					}
				});
		builder.setPositiveButton("Удалить", (dialogInterface, i) -> {
			fabRemove.setVisibility(View.GONE);
			activity.removeCode(selectedItems);
		});

		// Back or an outside tap dismisses the dialog without calling the negative handler, so the
		// selection has to be undone here as well.
		builder.setOnCancelListener(dialog -> {
			for (int position : selectedItems) {
				mutableAdapter.toggleSelection(position);
				fabRemove.setVisibility(View.GONE);
			}
		});

		builder.create().show();

	}

	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The button starts hidden, and onItemClicked shows it once at least one row is selected.
		fabRemove.setVisibility(View.GONE);

		mutableAdapter = new CodesListAdapter(getActivity(), list, this);

		recyclerView.setAdapter(mutableAdapter);

	}

	@Override
	public void onItemClicked(int position) {
		mutableAdapter.toggleSelection(position);
		// For example, selecting one row makes the count 1 and shows the button, and toggling that
		// row off brings the count back to 0 and hides it.
		fabRemove.setVisibility(mutableAdapter.getSelectedItemsCount() != 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onItemLongClicked(int position) {

		ListItemCode item = list.get(position);
		ListItemCode.CodeState codeState = item.getCodeState();

		if (codeState == ListItemCode.CodeState.ERROR) {

			TextView title = new TextView(requireContext());
			title.setText(item.getCode());
			title.setTextSize(16);
			title.setTextIsSelectable(true);
			title.setPadding(24, 16, 24, 0);
			title.setTypeface(null, Typeface.BOLD);
			title.setTextColor(Color.BLACK);

			// The message gets one line for each reason, and it stays empty if both checks pass.
			String text = "";

			if (!Codes.checkCodeFLC(item.getCode())) {
				text += "Несоответствие ФЛК \n";
			}

			if (!activity.isContainsCode(item.getCode())) {
				text += "Нет в накладной";
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
			builder.setCustomTitle(title);
			builder.setMessage(text);
			builder.setNegativeButton("Отмена",
					(dialogInterface, i) -> mutableAdapter.toggleSelection(position));
			builder.setPositiveButton("Удалить",
					(dialogInterface, i) -> activity.removeCode(Collections.singletonList(position)));
			builder.setOnCancelListener(dialog -> mutableAdapter.toggleSelection(position));
			builder.create().show();

		}

		// Returning false leaves the long press unconsumed, so the view also performs a click on
		// release and onItemClicked toggles this row. The dialog's Cancel and dismiss handlers
		// then toggle it back.
		return false;
	}

	@Override
	public void notifyChanges() {
		if (mutableAdapter.getItemCount() > 0) {
			// After a code is appended, the row that used to be last must lose its highlight. With
			// 5 rows this rebinds position 3.
			mutableAdapter.notifyItemChanged(mutableAdapter.getItemCount() - 2);
		}
	}

	@Override
	public void scrollToLastItem() {
		// Posting the call makes the scroll run after the pending layout, when the new last row
		// exists.
		recyclerView.post(() -> recyclerView.scrollToPosition(mutableAdapter.getItemCount() - 1));
	}

	/**
	 * IncomingCodesActivity calls this from its worker thread, so the list changes on the UI
	 * thread. The adapter sorts and empties the list it gets, so it gets a copy of its own.
	 */
	@Override
	public void removeItems(List<Integer> items) {
		List<Integer> positions = new ArrayList<>(items);
		recyclerView.post(() -> mutableAdapter.removeItems(positions));
	}

	public void scrollToTop() {
		recyclerView.scrollToPosition(0);
	}

}
