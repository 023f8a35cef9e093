/*
 * Shows exchange rates as a list whose first row is a fixed header and whose other rows each show
 * a currency icon, a name prefixed with "100", and a yuan rate. Row data comes from two sources
 * keyed by the same position: the name and icon from Data, and the rate text from the map at that
 * position in listItems, so index 0 of both lines up with the header row. Tapping a currency row
 * stores its position in Data.currentExchangeIDX and calls MainActivity.modifyRate, which requires
 * the context to be a MainActivity.
 */
package com.calvavex.aajizhang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.constant.Data;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ExchangeListAdapter extends BaseAdapter {
    private Context mcontext;

    private List<Map> listItems;

    private LayoutInflater inflater;

    public final int TOP_TYPE = 0;
    public final int NORMAL_TYPE = 1;

    @Override
    public int getViewTypeCount() {
        // Two kinds, header and currency row, so a recycled view always matches the kind of the
        // row it is reused for.
        return 2;
    }

    public ExchangeListAdapter(Context context, List<Map>
            list) {
        mcontext = context;
        this.inflater = LayoutInflater.from(context);
        this.listItems = list;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The kind depends on position alone, not on map contents, so listItems needs an entry at
        // index 0 for the header to be counted, though that entry is never read.
        return position == 0 ? TOP_TYPE : NORMAL_TYPE;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder0 holder0 = null;
        ViewHolder1 holder1 = null;
        int type = getItemViewType(position);
        // A new view is inflated and tagged for its kind; a recycled one already matches the kind,
        // so its tag is cast directly.
        if (convertView == null) {
            switch (type) {
                case TOP_TYPE:
                    convertView = inflater.inflate(R.layout.mainlist_section, parent, false);
                    holder0 = new ViewHolder0();
                    holder0.label = (TextView) convertView.findViewById(R.id.label_name);
                    convertView.setTag(holder0);
                    break;
                case NORMAL_TYPE:
                    convertView = inflater.inflate(R.layout.listitem_exchange_record, parent, false);
                    holder1 = new ViewHolder1();
                    holder1.img = (ImageView) convertView.findViewById(R.id.currencyAvatar);
                    holder1.name = (TextView) convertView.findViewById(R.id.record_exchange_name);
                    holder1.rate = (TextView) convertView.findViewById(R.id.record_exchange_rate);
                    convertView.setTag(holder1);
                    break;
            }
        } else
            switch (type) {
                case TOP_TYPE:
                    holder0 = (ViewHolder0) convertView.getTag();
                    break;
                case NORMAL_TYPE:
                    holder1 = (ViewHolder1) convertView.getTag();
                    break;
            }


        switch (type) {
            case TOP_TYPE:
                holder0.label.setText("设置人民币汇率（会影响结算结果）");
                break;
            case NORMAL_TYPE:
                try {
                    // The same position indexes both Data's currency table and listItems. For
                    // example, position 3 shows Data currency 3 with the Rate from listItems entry
                    // 3. Any exception leaves the row showing its earlier contents.
                    JSONObject item = Data.getCurrencyByIdx(position);
                    holder1.img.setImageResource(Data.getCurrencyIcon(position));
                    holder1.name.setText("100" + item.getString("Name"));
                    holder1.rate.setText("￥" + listItems.get(position).get("Rate").toString());

                } catch (Exception e) {
                }
                // Only currency rows get a listener, and it is reset on each call because recycled
                // views change position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selected index goes into the shared field before modifyRate is
                        // called.
                        Data.currentExchangeIDX = position;
                        ((MainActivity) mcontext).modifyRate();
                    }
                });

                break;


        }
        return convertView;
    }


    public static class ViewHolder0 {
        public TextView label;
    }

    public static class ViewHolder1 {
        public ImageView img;
        public TextView name;
        public TextView rate;
    }
}
