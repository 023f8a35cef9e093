/*
 * Builds the left drawer: inflates its layout, attaches a BillListAdapter to the bill list, and
 * exposes the login button, the progress image, the sync time and version texts, and the two
 * bottom panels for the caller to update. refreshView reloads the bill list through
 * Sqlite.loadBilllist before notifying the adapter, so the list redraws after the reload.
 */
package com.calvavex.aajizhang.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.adapter.BillListAdapter;
import com.calvavex.aajizhang.constant.Sqlite;

public class LeftMenuView {
    public Button login;
    public ImageView progressimg;
    private ListView listview;
    private BillListAdapter listadapter;
    private Context mainActivity;
    private View view;
    public TextView tv_version;
    public TextView tv_synTime;
    public RelativeLayout bottomLogin;
    public LinearLayout bottomNoLogin;

    public LeftMenuView(Context context) {
        mainActivity = context;
        // The adapter is created before inflation and attached in createView.
        listadapter = new BillListAdapter(mainActivity);
        LayoutInflater inflater = LayoutInflater.from(mainActivity);
        view = inflater.inflate(R.layout.leftmenu, null);
        createView();
    }

    /**
     * Calling this again finds the same views in the already inflated layout and sets the same
     * adapter again.
     */
    public void createView() {
        listview = (ListView) view.findViewById(R.id.leftmenu_zhangdanlist);
        listview.setAdapter(listadapter);

        login = (Button) view.findViewById(R.id.login);
        bottomNoLogin = (LinearLayout) view.findViewById(R.id.bottomNoLogin);
        bottomLogin = (RelativeLayout) view.findViewById(R.id.bottomLogin);
        progressimg = (ImageView) view.findViewById(R.id.leftMenuprogressImg);
        tv_synTime = (TextView) view.findViewById(R.id.leftmenuSynText);
        tv_version = (TextView) view.findViewById(R.id.leftMenuVersion);
    }

    public void refreshView() {
        Sqlite.loadBilllist();
        listadapter.notifyDataSetChanged();
    }

    public View getView() {
        return view;
    }
}
