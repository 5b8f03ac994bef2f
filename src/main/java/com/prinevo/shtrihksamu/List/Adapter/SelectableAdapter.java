package com.prinevo.shtrihksamu.List.Adapter;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter that keeps a set of selected positions; each change redraws the rows it
 * touches.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	private final SparseBooleanArray selectedItems = new SparseBooleanArray();

	public boolean isSelected(int position) {
		return selectedItems.get(position, false);
	}

	public void toggleSelection(int position) {
		if (selectedItems.get(position, false)) selectedItems.delete(position);
		else selectedItems.put(position, true);
		notifyItemChanged(position);
	}

	public void clearSelection() {
		List<Integer> selection = getSelectedItems();
		selectedItems.clear();
		for (Integer position : selection) notifyItemChanged(position);
	}

	public int getSelectedItemsCount() {
		return selectedItems.size();
	}

	/**
	 * A new list in ascending order, which the caller may sort and empty.
	 */
	public List<Integer> getSelectedItems() {
		List<Integer> items = new ArrayList<>(selectedItems.size());
		for (int i = 0; i < selectedItems.size(); i++) items.add(selectedItems.keyAt(i));
		return items;
	}
}
