/*
 * Builds a dialog with a title and a single-choice list. The Builder collects the title, items,
 * initially checked row and listener; create inflates single_selection_dialog, binds the items to
 * the ctvListItem view of layout item, and sends each row click to the listener with the dialog
 * and position. A click does not dismiss the dialog; that is left to the listener.
 */
package com.nortaza.tjbnew.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nortaza.tjbnew.R;

/**
 * Dialog with a title and a single-choice list (layout single_selection_dialog).
 */
public class SingleSelectionDialog extends Dialog {

	public SingleSelectionDialog(Context context) {
		super(context, R.style.Dialog);
	}

	public static class Builder {
		private final Context context;
		private String title;
		private String[] items;
		private int checkedItem;
		private DialogInterface.OnClickListener listener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setSingleChoiceItems(String[] items, int checkedItem,
				DialogInterface.OnClickListener listener) {
			this.items = items;
			this.checkedItem = checkedItem;
			this.listener = listener;
			return this;
		}

		public SingleSelectionDialog create() {
			final SingleSelectionDialog dialog = new SingleSelectionDialog(context);
			View layout = LayoutInflater.from(context).inflate(R.layout.single_selection_dialog, null);
			((TextView) layout.findViewById(R.id.title)).setText(title);
			ListView list = (ListView) layout.findViewById(R.id.lvListItem);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setAdapter(new ArrayAdapter<String>(context, R.layout.item, R.id.ctvListItem, items));
			// Marks the initial row only for a valid index, so -1 leaves nothing checked and an
			// index past the end is ignored instead of being passed to the list.
			if (checkedItem >= 0 && items != null && checkedItem < items.length) {
				list.setItemChecked(checkedItem, true);
			}
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (listener != null) {
						// The created dialog is passed as the DialogInterface, so the listener can
						// dismiss it, and the row position as which.
						listener.onClick(dialog, position);
					}
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
