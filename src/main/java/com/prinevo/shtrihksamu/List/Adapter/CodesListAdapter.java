/*
 * Binds the scanned-code list to card rows on top of the selection state kept by
 * SelectableAdapter, highlighting the last row and greying fixed parts of recognised codes. The
 * list is used as given, not copied, so its owner must call the matching notify method after
 * changing it. Row clicks and long clicks go to the ClickListener passed in. removeItems takes
 * positions, removes them from the highest down in runs of consecutive positions, and then clears
 * the selection.
 */
package com.prinevo.shtrihksamu.List.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.prinevo.shtrihksamu.List.Item.ListItemCode;
import com.prinevo.shtrihksamu.R;
import com.prinevo.shtrihksamu.Utils.Codes;

import java.util.Collections;
import java.util.List;

public class CodesListAdapter extends SelectableAdapter<CodesListAdapter.ViewHolder> {

	private static final String TAG = "CodesListAdapter";

	private final LayoutInflater inflater;
	private final List<ListItemCode> items;
	private final ViewHolder.ClickListener clickListener;
	private final Context context;

	public CodesListAdapter(Context context, List<ListItemCode> items, ViewHolder.ClickListener clickListener) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
	}

	@NonNull
	@Override
	public CodesListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
		View view = inflater.inflate(R.layout.list_item_code, viewGroup, false);
		return new ViewHolder(view, clickListener);
	}

	@Override
	public void onBindViewHolder(CodesListAdapter.ViewHolder holder, int position) {
		ListItemCode item = items.get(position);

		String code = item.getCode();

		// Only the last row, when not in ERROR, gets the tertiary-container text colour; every
		// other row starts black.
		int textColor = Color.BLACK;

		if (position == items.size() - 1 && item.getCodeState() != ListItemCode.CodeState.ERROR) {
			textColor = context.getResources().getColor(R.color.colorOnTertiaryContainer);
		}

		// The spans reach index 85, so a code accepted here must have at least 85 characters or
		// setSpan throws IndexOutOfBoundsException. Characters 0-2, 16-18 and 31-85 are drawn grey
		// at 80% size.
		if (Codes.checkCodeKIZ(code) && item.getCodeState() != ListItemCode.CodeState.ERROR) {
			holder.textView.setTextColor(textColor);

			SpannableString spannableString = new SpannableString(code);
			spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), 16, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new RelativeSizeSpan(0.8f), 16, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), 31, 85, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new RelativeSizeSpan(0.8f), 31, 85, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.textView.setText(spannableString);


		} else if (Codes.checkCodeSSCC(code) && item.getCodeState() != ListItemCode.CodeState.ERROR) {
			holder.textView.setTextColor(textColor);

			SpannableString spannableString = new SpannableString(code);
			spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new RelativeSizeSpan(0.8f), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			holder.textView.setText(spannableString);
		} else {
			holder.textView.setTextColor(item.getCodeState() == ListItemCode.CodeState.ERROR ?
					context.getResources().getColor(R.color.error) : textColor);

			// The lookbehind matches after every character, so "AB1" becomes A, zero-width space,
			// B, zero-width space, 1, zero-width space. This lets a long code wrap at any
			// character.
			code = code.replaceAll("(?<=.)", "\u200B");
			holder.textView.setText(code);
		}

		// Holders are recycled, so the white background is reset on every bind before the last row
		// re-applies its own colour.
		holder.cardView.setCardBackgroundColor(Color.WHITE);

		if (position == items.size() - 1) {
			holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorTertiaryContainer));
		}

		holder.checkImage.setVisibility(isSelected(position) ? View.VISIBLE : View.GONE);

	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return items != null && !items.isEmpty() ? items.size() : 0;
	}

	/**
	 * The condition below holds only when the removed row was the last one and at least one row
	 * remains.
	 */
	public void removeItem(int position) {
		items.remove(position);
		notifyItemRemoved(position);
		// The new last row gets its highlight.
		if (position == items.size() && position > 0) notifyItemChanged(position - 1);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener {

		final TextView textView;
		ImageView checkImage;
		CardView cardView;
		private final ClickListener listener;

		public ViewHolder(View itemView, ClickListener listener) {
			super(itemView);
			textView = itemView.findViewById(R.id.text1);
			checkImage = itemView.findViewById(R.id.ivCheck);
			cardView = itemView.findViewById(R.id.cardView);
			this.listener = listener;
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public boolean onLongClick(View v) {
			if (listener != null) {
				// getLayoutPosition is the position as currently laid out, which can differ from
				// the adapter position while an update is still pending.
				return listener.onItemLongClicked(getLayoutPosition());
			}
			return false;
		}

		@Override
		public boolean onLongClickUseDefaultHapticFeedback(View v) {
			return View.OnLongClickListener.super.onLongClickUseDefaultHapticFeedback(v);
		}

		@Override
		public void onClick(View view) {

			if (listener != null) {
				listener.onItemClicked(getLayoutPosition());
			}
		}

		/**
		 * Both callbacks receive layout positions. The long-click result tells the view whether
		 * the press was consumed.
		 */
		public interface ClickListener {
			void onItemClicked(int position);

			boolean onItemLongClicked(int position);

		}
	}

	/**
	 * The selection list is sorted and emptied in place. For example, [7,3,4,5,1] sorts to
	 * [7,5,4,3,1]: 7 is removed alone, then 5,4,3 form a run and removeRange(3, 3) drops them,
	 * then 1 is removed. Going from high to low means each removal shifts only rows after it,
	 * never a lower position still waiting.
	 */
	public void removeItems(List<Integer> selection) {

		Collections.sort(selection, (integer, t1) -> t1 - integer); // Отсортировали по убыванию
		List<Integer> subList;

		while (!selection.isEmpty()) {
			if (selection.size() == 1) {
				removeItem(selection.get(0));
				selection.remove(0);

			} else {
				int count = 1;
				// The run grows while each next entry is exactly one less than the entry before
				// it.
				while (selection.size() > count && selection.get(count).equals(selection.get(count - 1) - 1)) {
					++count;
				}

				if (count == 1) {
					removeItem(selection.get(0));
				} else {
					// The last entry of the run is its smallest position, and removing count rows
					// there covers the whole run.
					removeRange(selection.get(count - 1), count);
				}

				if (count > 0) {
					subList = selection.subList(0, count);
					// Clearing the subList view removes the handled entries from selection itself.
					subList.clear();
				}
			}
		}

		// After removal the stored selected positions no longer match the rows, so they are
		// cleared.
		clearSelection();

	}

	/**
	 * Removing at positionStart repeatedly takes the rows that shift down into that index. For
	 * example, (3, 3) removes the rows first at 3, 4 and 5, then sends one range notification and
	 * the same last-row rebind as removeItem.
	 */
	private void removeRange(int positionStart, int itemCount) {
		for (int i = 0; i < itemCount; ++i) {
			items.remove(positionStart);
		}
		notifyItemRangeRemoved(positionStart, itemCount);
		if (positionStart == items.size() && positionStart > 0) notifyItemChanged(positionStart - 1);
	}

}
