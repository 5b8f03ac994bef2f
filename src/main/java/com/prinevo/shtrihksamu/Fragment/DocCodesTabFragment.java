package com.prinevo.shtrihksamu.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prinevo.shtrihksamu.IncomingCodesActivity;
import com.prinevo.shtrihksamu.List.Adapter.DocCodesListAdapter;
import com.prinevo.shtrihksamu.R;

/**
 * Tab with the document's (invoice's) codes; matched codes are coloured by DocCodesListAdapter.
 * A pull re-marks them through the activity, which calls back from its worker thread, so the
 * calls below post to the UI thread.
 */
public class DocCodesTabFragment extends Fragment {

	private RecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;
	private DocCodesListAdapter adapter;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.incoming_codes_tab_doc, container, false);
		IncomingCodesActivity activity = (IncomingCodesActivity) requireActivity();

		recyclerView = view.findViewById(R.id.recycler_view);
		adapter = new DocCodesListAdapter(activity, activity.getFixedList());
		recyclerView.setAdapter(adapter);

		refreshLayout = view.findViewById(R.id.refreshLayout);
		refreshLayout.setOnRefreshListener(activity::refreshFixedList);
		return view;
	}

	public void notifyItemChanged(int position) {
		recyclerView.post(() -> adapter.notifyItemChanged(position));
	}

	public void stopRefreshing() {
		refreshLayout.post(() -> refreshLayout.setRefreshing(false));
	}

	public void scrollToTop() {
		recyclerView.post(() -> recyclerView.scrollToPosition(0));
	}

	public void scrollToBottom() {
		recyclerView.post(() -> recyclerView.scrollToPosition(adapter.getItemCount() - 1));
	}
}
