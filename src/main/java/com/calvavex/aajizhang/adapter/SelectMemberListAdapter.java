/*
 * Shows the bill's members from the userInfoArr of Data.currentBill, with a check box per row, in
 * one of three selection modes fixed at construction. refresh sizes hasChecked to the member count
 * and seeds it from Data.currentRecord. SINGLE_TYPE checks the index from paidUserIndex or
 * trusteeUserIndex, SINGLE_TYPE2 the indexes in paidUserIndexArr, and MULTI_TYPE the union of
 * benifitUserIndexArr and paidUserIndexArr. getView binds name and phone and wires row and box
 * clicks to singleSelect in both single modes, or to multiSelect in multi mode.
 */
package com.calvavex.aajizhang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectMemberListAdapter extends BaseAdapter {

    private Context mcontext = null;
    private LayoutInflater inflater;

    /**
     * Selection mode, one of Data.SINGLE_TYPE, MULTI_TYPE or SINGLE_TYPE2; it also serves as the
     * view type of every row.
     */
    private int type;

    public SelectMemberListAdapter(Context context, int type) {
        mcontext = context;
        inflater = LayoutInflater.from(context);
        this.type = type;

        refresh();
    }

    /**
     * Must run again after the member list or the current record changes, because hasChecked is
     * sized from getCount at this moment and the init methods index into it.
     */
    public void refresh() {
        hasChecked = new boolean[getCount()];
        for (int i = 0; i < getCount(); i++)
            hasChecked[i] = false;

        if (type == Data.SINGLE_TYPE)
            initBySingle();
        else if (type == Data.MULTI_TYPE)
            initByMulti();
        else if (type == Data.SINGLE_TYPE2)
            initBySingle2();
    }

    /**
     * trusteeUserIndex is read second, so when it is present and numeric it overrides
     * paidUserIndex. With neither key, row 0 is checked. With an empty userInfoArr nothing is
     * checked.
     */
    public void initBySingle() {
        int idx = 0;
        try {
            idx = Integer.parseInt(Data.currentRecord.getString("paidUserIndex"));
        } catch (Exception ee) {

        }

        try {
            idx = Integer.parseInt(Data.currentRecord.getString("trusteeUserIndex"));
        } catch (Exception ee) {

        }
        if (hasChecked.length > 0)
            hasChecked[idx] = true;
    }

    /**
     * Checks every index in paidUserIndexArr. An unreadable entry ends the loop there and keeps
     * the marks already made; a missing array leaves every row unchecked.
     */
    public void initBySingle2() {
        try {
            JSONArray arr = Data.currentRecord.getJSONArray("paidUserIndexArr");
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                int idx = arr.getInt(i);
                hasChecked[idx] = true;
            }
        } catch (Exception ee) {

        }
    }

    /**
     * Marks the union of both arrays: a member listed in both is simply set true twice, and each
     * array's loop stops at its own first unreadable entry.
     */
    public void initByMulti() {
        for (int i = 0; i < getCount(); i++)
            hasChecked[i] = false;

        JSONArray arr;
        try {
            arr = Data.currentRecord.getJSONArray("benifitUserIndexArr");
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                int idx = arr.getInt(i);
                hasChecked[idx] = true;
            }
        } catch (Exception e) {

        }

        try {
            arr = Data.currentRecord.getJSONArray("paidUserIndexArr");
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                int idx = arr.getInt(i);
                hasChecked[idx] = true;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Counts the entries of the bill's userInfoArr, returning 0 when that array can't be read.
     */
    public int getCount() {
        int size = 0;
        try {
            size = Data.currentBill.getJSONArray("userInfoArr").length();
        } catch (Exception e) {
        }
        return size;
    }

    public Object getItem(int position) {
        return null;
    }

    public static class ViewHolder1 {
        public TextView name;
        public TextView phone;
        public CheckBox check;
    }

    public static class ViewHolder2 {
        public TextView name;
        public TextView phone;
        public CheckBox check;
    }

    public static class ViewHolder3 {
        public TextView name;
        public TextView phone;
        public CheckBox check;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the adapter's mode as its view type, so recycled views always carry the
        // holder class created for that mode; the value must be below the 3 from getViewTypeCount.
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public int selectedCount = 0;
    public int all_Flag = 0;

    /**
     * One flag per member row, indexed like userInfoArr; refresh rebuilds it, and singleSelect and
     * multiSelect change it.
     */
    public boolean hasChecked[];

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only the holder that matches the mode is assigned; the three holder classes have the
        // same fields and all use the same row layout.
        ViewHolder1 holderSingle = null;
        ViewHolder2 holderMulti = null;
        ViewHolder3 holderSingle2 = null;

        // The final copy of the position lets the click listeners below select the row this view
        // is bound to now.
        final int selectID = position;
        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
                case Data.SINGLE_TYPE:
                    // 获取list_item布局文件的视图
                    convertView = inflater.inflate(R.layout.listitem_selectmember,
                            parent, false);
                    // 获取控件对象
                    holderSingle = new ViewHolder1();
                    holderSingle.name = (TextView) convertView
                            .findViewById(R.id.person_name);
                    holderSingle.phone = (TextView) convertView
                            .findViewById(R.id.person_phone);
                    holderSingle.check = (CheckBox) convertView
                            .findViewById(R.id.checkItem);
                    // 设置控件集到convertView
                    convertView.setTag(holderSingle);
                    break;
                case Data.MULTI_TYPE:
                    // 获取list_item布局文件的视图
                    convertView = inflater.inflate(R.layout.listitem_selectmember,
                            parent, false);
                    // 获取控件对象
                    holderMulti = new ViewHolder2();
                    holderMulti.name = (TextView) convertView
                            .findViewById(R.id.person_name);
                    holderMulti.phone = (TextView) convertView
                            .findViewById(R.id.person_phone);
                    holderMulti.check = (CheckBox) convertView
                            .findViewById(R.id.checkItem);
                    // 设置控件集到convertView
                    convertView.setTag(holderMulti);
                    break;
                case Data.SINGLE_TYPE2:
                    // 获取list_item布局文件的视图
                    convertView = inflater.inflate(R.layout.listitem_selectmember,
                            parent, false);
                    // 获取控件对象
                    holderSingle2 = new ViewHolder3();
                    holderSingle2.name = (TextView) convertView
                            .findViewById(R.id.person_name);
                    holderSingle2.phone = (TextView) convertView
                            .findViewById(R.id.person_phone);
                    holderSingle2.check = (CheckBox) convertView
                            .findViewById(R.id.checkItem);
                    // 设置控件集到convertView
                    convertView.setTag(holderSingle2);
                    break;
            }
        } else {
            switch (type) {
                case Data.SINGLE_TYPE:
                    holderSingle = (ViewHolder1) convertView.getTag();
                    break;
                case Data.MULTI_TYPE:
                    holderMulti = (ViewHolder2) convertView.getTag();
                    break;
                case Data.SINGLE_TYPE2:
                    holderSingle2 = (ViewHolder3) convertView.getTag();
                    break;
            }
        }

        switch (type) {
            case Data.SINGLE_TYPE:
                try {
                    // If a member lacks userName or phoneNumber, getString throws, and the fields
                    // not yet set keep their text from an earlier bind of this recycled view.
                    JSONObject user = Data.currentBill.getJSONArray("userInfoArr").getJSONObject(position);
                    holderSingle.name.setText(user.getString("userName"));
                    holderSingle.phone.setText(user.getString("phoneNumber"));
                } catch (Exception e) {

                }

                if (hasChecked[position])
                    holderSingle.check.setChecked(true);
                else
                    holderSingle.check.setChecked(false);

                // Row and box clicks both go to singleSelect, which gives a radio-style choice;
                // notifyDataSetChanged then rebinds all rows, so the box checked before clears.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        singleSelect(selectID);

                        notifyDataSetChanged();
                    }
                });

                holderSingle.check.setOnClickListener(new CheckBox.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        singleSelect(selectID);

                        notifyDataSetChanged();
                    }
                });
                break;
            case Data.MULTI_TYPE:
                try {
                    JSONObject user = Data.currentBill.getJSONArray("userInfoArr").getJSONObject(position);
                    holderMulti.name.setText(user.getString("userName"));
                    holderMulti.phone.setText(user.getString("phoneNumber"));
                } catch (Exception e) {

                }

                if (hasChecked[position])
                    holderMulti.check.setChecked(true);
                else
                    holderMulti.check.setChecked(false);

                // In multi mode a click toggles only this row, so any number of members, including
                // none, can be checked.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        multiSelect(selectID);

                        notifyDataSetChanged();
                    }
                });

                holderMulti.check.setOnClickListener(new CheckBox.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        multiSelect(selectID);

                        notifyDataSetChanged();
                    }
                });
                break;
            case Data.SINGLE_TYPE2:
                try {
                    JSONObject user = Data.currentBill.getJSONArray("userInfoArr").getJSONObject(position);
                    holderSingle2.name.setText(user.getString("userName"));
                    holderSingle2.phone.setText(user.getString("phoneNumber"));
                } catch (Exception e) {

                }

                if (hasChecked[position])
                    holderSingle2.check.setChecked(true);
                else
                    holderSingle2.check.setChecked(false);

                // SINGLE_TYPE2 may start with several rows checked from paidUserIndexArr, but the
                // first click reduces the selection to one row through singleSelect.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        singleSelect(selectID);

                        notifyDataSetChanged();
                    }
                });

                holderSingle2.check.setOnClickListener(new CheckBox.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        singleSelect(selectID);

                        notifyDataSetChanged();
                    }
                });
                break;
        }

        return convertView;
    }

    /**
     * Clears all rows, then checks checkedID, so after a call exactly one row is checked;
     * checkedID must be below getCount.
     */
    public void singleSelect(int checkedID) {
        for (int i = 0; i < getCount(); i++)
            hasChecked[i] = false;

        hasChecked[checkedID] = true;
    }

    /**
     * Flips one row: a checked row 2 becomes unchecked, and a second click checks it again.
     */
    public void multiSelect(int checkedID) {
        if (hasChecked[checkedID])
            hasChecked[checkedID] = false;
        else
            hasChecked[checkedID] = true;
    }

    /**
     * True only when all_Flag holds exactly 1; no other value counts.
     */
    public boolean isAllSelected() {
        return all_Flag == 1;
    }

    /**
     * Reads a single row's flag; checkedID must be within 0 to getCount minus 1.
     */
    public boolean hasChecked(int checkedID) {
        return hasChecked[checkedID];
    }
}
