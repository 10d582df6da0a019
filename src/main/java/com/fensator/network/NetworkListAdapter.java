/*
 * Shows NetworkRestart.NetworkList items in a list view, filling the platform's two-line row with
 * each item's title on the first line and its summary on the second.
 */
package com.fensator.network;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** Shows each NetworkList row as its title over its summary. */
public class NetworkListAdapter extends ArrayAdapter<NetworkRestart.NetworkList> {

	public NetworkListAdapter(Context context, List<NetworkRestart.NetworkList> list) {
		super(context, android.R.layout.simple_list_item_2, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, because every row has the same two-line layout.
		// Otherwise a new row is inflated without being attached, since the list view attaches it
		// itself.
		View row = convertView != null ? convertView : LayoutInflater.from(getContext())
				.inflate(android.R.layout.simple_list_item_2, parent, false);
		NetworkRestart.NetworkList item = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(item.title);
		((TextView) row.findViewById(android.R.id.text2)).setText(item.summary);
		return row;
	}
}
