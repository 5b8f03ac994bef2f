/*
 * Tells DiffUtil that two ListItemCode entries are the same item, with the same contents, exactly
 * when their code strings are equal, with two null codes counting as equal. A change only in other
 * fields, such as the code state, is therefore not reported as a content change.
 */
package com.prinevo.shtrihksamu.List.Adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.prinevo.shtrihksamu.List.Item.ListItemCode;

import java.util.Objects;

public class ItemDiffCallback extends DiffUtil.ItemCallback<ListItemCode> {

	@Override
	public boolean areItemsTheSame(@NonNull ListItemCode oldItem, @NonNull ListItemCode newItem) {
		return Objects.equals(oldItem.getCode(), newItem.getCode());
	}

	@Override
	public boolean areContentsTheSame(@NonNull ListItemCode oldItem, @NonNull ListItemCode newItem) {
		return Objects.equals(oldItem.getCode(), newItem.getCode());
	}

}
