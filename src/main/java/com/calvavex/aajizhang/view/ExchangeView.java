/*
 * Builds the exchange tab by inflating the shared middle-list layout and filling its list from
 * ExchangeData's final list through an ExchangeListAdapter. The fields are static, so they hold
 * the most recently built instance.
 */
package com.calvavex.aajizhang.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvavex.aajizhang.Data.ExchangeData;
import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.adapter.ExchangeListAdapter;

import java.util.List;
import java.util.Map;

public class ExchangeView {
    public static LinearLayout ll_total;
    public static ListView listView;
    private List<Map> finalList;
    public static ExchangeListAdapter listadpter;
    public static Context context;

    public ExchangeView(Context c) {

        context = c;
        LayoutInflater factory = LayoutInflater.from(c);
        View view = factory.inflate(R.layout.middlelist, null);
        ll_total = (LinearLayout) view.findViewById(R.id.mainboard);
        listView = (ListView) view.findViewById(R.id.mainlist);
        caculate(c);

    }

    /**
     * caculate fetches new data and sets a new adapter, so the notify reaches the fresh one.
     */
    public void refreshView() {
        caculate(context);
        listadpter.notifyDataSetChanged();
    }

    private void caculate(Context c) {
        finalList = new ExchangeData().getFinalList();
        listadpter = new ExchangeListAdapter(c, finalList);
        listView.setAdapter(listadpter);
    }

    public View getView(){
        return ll_total;
    }

}
