/*
 * Binds a list of string maps to list rows, one row per map. Each row shows the map's "name", one
 * action text shared by all rows, and the map's "value" twice: to two decimals in an editable
 * field, and with thousands separators and a currency symbol in a display text. getView reuses
 * rows through a ViewHolder stored as the row's tag, and getShowMoney builds the display string
 * from the edit field's text. The currency symbol comes from the type stored in
 * Data.currentRecord.
 */
package com.calvavex.aajizhang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * 消费明细界面用的adapter
 *
 */
public class XiaofeiMingxiAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Map<String, String>> listitems;
    public int action=0;
    private String act;
    public XiaofeiMingxiAdapter(Context context,
                                ArrayList<Map<String, String>> listitems,int action,String act) {
        this.inflater = LayoutInflater.from(context);
        this.listitems = listitems;
        this.act=act;
    }

    @Override
    public int getCount() {
        return listitems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_xiaofeimingxi_record, null);

            holder = new ViewHolder();

            holder.consumer_name = (TextView) convertView
                    .findViewById(R.id.consumer_name);
            holder.consumer_action = (TextView) convertView
                    .findViewById(R.id.consumer_action);
            holder.consumer_fee = (TextView) convertView
                    .findViewById(R.id.record_showmoney);
            holder.consumer_et = (EditText) convertView
                    .findViewById(R.id.record_money);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each map must hold "name" and "value" entries for its row to bind.
        holder.consumer_name.setText(listitems.get(position).get("name"));
        holder.consumer_action.setText(act);
        // A missing or non-numeric "value" makes parseDouble throw, so getView fails for that row.
        double v = Double.parseDouble(listitems.get(position).get("value"));

        // US symbols keep the decimal separator a dot, which getShowMoney searches for; 1234.5
        // becomes "1234.50".
        DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        holder.consumer_et.setText(df.format(v));
        // The display text is derived from the edit field's text, not from v, so both always start
        // from the same string.
        holder.consumer_fee.setText(getShowMoney(holder.consumer_et.getText().toString()));
        return convertView;
    }

    public class ViewHolder {
        public TextView consumer_name;
        public TextView consumer_action;
        public TextView consumer_fee;
        public EditText consumer_et;
    }
    private String getChar(String input, int idx) {
        return input.substring(idx, idx + 1);
    }

    /**
     * Pads the decimals to two digits, inserts a comma every three integer digits and prefixes the
     * currency symbol. For example, "1234567.5" gives idx 7, commas before digits 4 and 1 give
     * "1,234,567.5", and the single decimal digit is padded to "1,234,567.50".
     */
    private String getShowMoney(String now) {
        // Empty input is treated as "0", so it yields "0.00" with the symbol.
        if (now.equals("")) {
            now = "0";
        }

        int dotCount = 0;
        for (int i = 0; i < now.length(); i++) {
            if (getChar(now, i).equals(".")) {
                dotCount++;
            }
        }

        if (dotCount > 1) {// 如果有两个小数点，去除最后一个字符
            now = now.substring(0, now.length() - 1);
        }
        String finalstr = now;
        // With no dot, "1234" becomes "1234.00" before the commas are inserted.
        if (dotCount == 0) {
            finalstr += ".00";
        }
        if (dotCount == 1) {
            if (getChar(finalstr, finalstr.length() - 1).equals(".")) {
                finalstr += "00";
            }// 小数点在最后一位，强制添加00
        }
        // 以下处理逗号
        int idx = finalstr.indexOf(".");
        String num = "";
        int k = 0;
        // Walks the integer digits right to left, prepending each one and then a comma after every
        // third, except when the third digit is the first character.
        for (int i = idx - 1; i >= 0; i--) {
            k++;
            num = getChar(finalstr, i) + num;
            if (k == 3) {
                k = 0;
                if (i != 0) {
                    num = "," + num;
                }
            }
        }
        finalstr = num + finalstr.substring(idx, finalstr.length());

        int idx1 = finalstr.indexOf(".");
        // Exactly one digit after the dot gets a trailing zero, e.g. "12.5" becomes "12.50".
        if (idx1 == finalstr.length() - 2) {
            finalstr += "0";
        }
        // Falls back to type 0 when the record lacks "currencyType" or the value is not an
        // integer, because the exception is swallowed.
        int currencyType=0;
        try {
            currencyType=Integer.parseInt(Data.currentRecord.getString("currencyType"));
        }catch (Exception e){}
        return Data.getCurrencySymbol(currencyType)+finalstr;
    }
}
