/*
 * Lists the currencies available to the open bill as a single-choice list and tracks which one is
 * checked. If Data.currentBill has no exchangeArr, init builds one from each currency's Rate and
 * saves the bill through Sqlite.modifyBill. It then sizes hasChecked to that array and checks the
 * record's currencyType. getCount rereads the bill's exchangeArr on each call. Clicks in getView
 * go through singleSelect, so only one row stays checked.
 */
package com.calvavex.aajizhang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;

import org.json.JSONArray;

public class SelectCurrencyListAdapter extends BaseAdapter {

    private Context mcontext = null;
    private LayoutInflater inflater;

    public SelectCurrencyListAdapter(Context context) {
        mcontext = context;
        inflater = LayoutInflater.from(context);

        init();
    }

    private JSONArray exchangeArr = null;

    public void init() {
        try {
            exchangeArr = Data.currentBill.getJSONArray("exchangeArr");
        } catch (Exception e) {
            exchangeArr = new JSONArray();

            // Each currency's Rate is appended in list order, so that position i in exchangeArr
            // lines up with currency index i, which getView uses for the icon and name.
            for (int i = 0; i < Data.getCurrencyList().length(); i++) {
                try {
                    exchangeArr.put(Data.getCurrencyByIdx(i).getString("Rate"));
                } catch (Exception ee) {

                }
            }

            try {
                Data.currentBill.put("exchangeArr", exchangeArr);

                Sqlite.modifyBill();
            } catch (Exception ee) {

            }
        }

        hasChecked = new boolean[getCount()];
        for (int i = 0; i < getCount(); i++)
            hasChecked[i] = false;

        // When the current record has no currencyType, the first currency is checked by default.
        int cidx = 0;
        try {
            cidx = Data.currentRecord.getInt("currencyType");
        } catch (Exception ee) {

        }
        hasChecked[cidx] = true;
    }

    public int getCount() {
        int size = 0;
        try {
            size = Data.currentBill.getJSONArray("exchangeArr").length();
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * Returns the first checked index, which after init or singleSelect is the only one; it
     * returns 0 when none is checked.
     */
    public int getSelected() {
        for (int i = 0; i < getCount(); i++)
            if (hasChecked[i])
                return i;
        return 0;
    }

    public Object getItem(int position) {
        return null;
    }

    public static class ViewHolder {
        public ImageView img;
        public TextView name;
        public CheckBox check;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public boolean hasChecked[];

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // 获取list_item布局文件的视图
            convertView = inflater.inflate(R.layout.listitem_selectcurrency,
                    parent, false);

            // 获取控件对象
            holder = new ViewHolder();
            holder.img = (ImageView) convertView
                    .findViewById(R.id.currency_avatar);
            holder.name = (TextView) convertView
                    .findViewById(R.id.currency_name);
            holder.check = (CheckBox) convertView.findViewById(R.id.checkItem);

            // 设置控件集到convertView
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            // Icon and label are looked up by position in the currency list, so a currency with
            // Name X and Symbol Y shows as X(Y); if a lookup fails, the recycled view keeps its
            // old content.
            holder.img.setImageResource(Data.getCurrencyIcon(position));
            holder.name.setText(Data.getCurrencyByIdx(position).getString("Name") + "(" + Data.getCurrencyByIdx(position).getString("Symbol") + ")");
        } catch (Exception e) {
        }

        if (hasChecked[position])
            holder.check.setChecked(true);
        else
            holder.check.setChecked(false);

        // Listeners are set on every bind because recycled views move between positions. The
        // captured final position makes a click on either the box or the row select this row, and
        // notifyDataSetChanged redraws the other boxes.
        holder.check.setOnClickListener(new CheckBox.OnClickListener() {
            @Override
            public void onClick(View v) {
                singleSelect(position);

                notifyDataSetChanged();
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                singleSelect(position);

                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Clears every flag before setting one, so afterwards only checkedID is checked.
     */
    public void singleSelect(int checkedID) {
        for (int i = 0; i < getCount(); i++)
            hasChecked[i] = false;

        hasChecked[checkedID] = true;
    }
}
