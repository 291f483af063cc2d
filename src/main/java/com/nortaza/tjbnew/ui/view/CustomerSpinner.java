/*
 * Turns a button into a drop-down: each tap inflates formcustomspinner, fills its ListView with
 * the current list and shows it in a new Dialog. Choosing a row dismisses the dialog and passes
 * that row's text to the listener, if one is set.
 */
package com.nortaza.tjbnew.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.nortaza.tjbnew.R;

import java.util.ArrayList;

/**
 * Drop-down button: a tap lists its items (layout formcustomspinner) and the chosen text goes to
 * the textChangeLisnter.
 */
public class CustomerSpinner extends Button implements View.OnClickListener {

	public interface textChangeLisnter {
		void onclickSpinnerItem(String text);
	}

	/**
	 * Starts empty, so a tap before setList shows an empty list; setList keeps the caller's list
	 * object, so later changes to it show on the next tap.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	private textChangeLisnter mtextchangelis;
	private Dialog dialog;

	public CustomerSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setList(ArrayList<String> list) {
		this.list = list;
	}

	public void setMtextchangelis(textChangeLisnter mtextchangelis) {
		this.mtextchangelis = mtextchangelis;
	}

	@Override
	public void onClick(View v) {
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.formcustomspinner, null);
		ListView listView = (ListView) layout.findViewById(R.id.formcustomspinner_list);
		listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// dialog is assigned below before show, so by the time a row can be clicked it
				// holds the dialog that lists it.
				dialog.dismiss();
				if (mtextchangelis != null) {
					mtextchangelis.onclickSpinnerItem(list.get(position));
				}
			}
		});
		dialog = new Dialog(getContext(), R.style.Dialog);
		dialog.setContentView(layout);
		dialog.show();
	}
}
