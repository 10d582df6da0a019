/*
 * Fills the sliding menu's list with three entries and maps each tapped position to an action: the
 * pro dialog, this package's store page, or the offer wall.
 */
package com.fensator.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The sliding menu's entries. */
public class SampleListFragment extends ListFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, new String[] {
						getString(R.string.menu_pro), getString(R.string.menu_rate),
						getString(R.string.menu_more) }));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions follow the order of the array built in onActivityCreated, so reordering that
		// array means changing these cases too. Any other position does nothing.
		switch (position) {
		case 0:
			NetworkRestart.ShowPro(getActivity());
			break;
		case 1:
			LaunchGP(getActivity(), "com.fensator.network");
			break;
		case 2:
			NetworkRestart.ShowOfferWall(getActivity());
			break;
		}
	}

	/** Opens the store's page of the package. */
	public static void LaunchGP(Context c, String packageName) {
		c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
				+ packageName)));
	}
}
