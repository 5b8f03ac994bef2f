/*
 * Shows codes as plain text rows, colouring those in the SUCCESS state with R.color.success and
 * all others black. It has no selection or click handling and uses the given list directly, so its
 * owner must call a notify method after changing the list.
 */
package com.prinevo.shtrihksamu.List.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prinevo.shtrihksamu.List.Item.ListItemCode;
import com.prinevo.shtrihksamu.R;

import java.util.List;

public class DocCodesListAdapter extends RecyclerView.Adapter<DocCodesListAdapter.ViewHolder> {

	private static final String TAG = "DocCodesListAdapter";

	private final LayoutInflater inflater;
	private final List<ListItemCode> items;
	private final Context context;

	public DocCodesListAdapter(Context context, List<ListItemCode> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@NonNull
	@Override
	public DocCodesListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
		View view = inflater.inflate(R.layout.list_item_code, viewGroup, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(DocCodesListAdapter.ViewHolder holder, int position) {
		ListItemCode itemCode = items.get(position);
		// The colour is set on every bind because a recycled holder would otherwise keep the
		// previous row's colour.
		holder.textView.setTextColor(itemCode.getCodeState() == ListItemCode.CodeState.SUCCESS ? context.getResources().getColor(R.color.success) : Color.BLACK);
		holder.textView.setText(itemCode.getCode());
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return items != null && !items.isEmpty() ? items.size() : 0;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		/**
		 * The row layout is the same one CodesListAdapter uses, but only text1 is filled here.
		 */
		final TextView textView;

		public ViewHolder(View itemView) {
			super(itemView);
			textView = itemView.findViewById(R.id.text1);
		}

	}

}
