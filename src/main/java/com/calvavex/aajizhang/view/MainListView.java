/*
 * Builds the main list tab from the middle-list layout with a MainListAdapter, keeping the views
 * and adapter in static fields. Unlike the other tabs, refreshView keeps the same adapter and asks
 * it to refresh itself.
 */
package com.calvavex.aajizhang.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.adapter.MainListAdapter;

public class MainListView {
	public static LinearLayout ll_total;
	public static ListView listView;
	public static MainListAdapter listadapter;
	public static Context context;

	public MainListView(Context c) {

		context = c;
		LayoutInflater factory = LayoutInflater.from(c);
		View view = factory.inflate(R.layout.middlelist, null);
		ll_total = (LinearLayout) view.findViewById(R.id.mainboard);
		listView = (ListView) view.findViewById(R.id.mainlist);

		listadapter = new MainListAdapter(c);
		listView.setAdapter(listadapter);
	}

	public void refreshView() {
		listadapter.refresh();
	}

	public View getView() {
		return ll_total;
	}

}
