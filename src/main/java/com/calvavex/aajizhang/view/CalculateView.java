/*
 * Builds the settlement tab: a list with a header row (type "8"), the rows from CalculateData, a
 * second header (type "9") and the rows from PaymentData, all shown through CalculateListAdapter.
 * Layout, list, adapter and context are static, so getSharepic_calculate always works on the most
 * recently constructed instance. That method renders every row off screen and stacks the rows
 * vertically into Data.top.
 */
package com.calvavex.aajizhang.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvavex.aajizhang.Data.CalculateData;
import com.calvavex.aajizhang.Data.PaymentData;
import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.adapter.CalculateListAdapter;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.util.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalculateView {
    public static LinearLayout ll_total;
    public static ListView listView;
    private List<Map> finalList;
    public static CalculateListAdapter listadpter;
    public static Context context;

    public CalculateView(Context c) {

        context = c;
        LayoutInflater factory = LayoutInflater.from(c);
        View view = factory.inflate(R.layout.caculate, null);
        ll_total = (LinearLayout) view.findViewById(R.id.calculate);
        listView = (ListView) view.findViewById(R.id.calculateList);
        // The layout must be inflated and listView found before caculate, which sets the adapter
        // on it.
        caculate(c);

    }

    /**
     * caculate replaces the adapter with a new one, so the notify call reaches the fresh adapter.
     */
    public void refreshView() {
        caculate(context);
        listadpter.notifyDataSetChanged();
    }

    private void caculate(Context c) {
        CalculateData calculateData = new CalculateData();
        List<Map> calculateList = calculateData.getFinalList();
        PaymentData paymentData = new PaymentData();
        List<Map> paymentList = paymentData.getFinalList();

        finalList = new ArrayList<>();
        // An empty or missing section is replaced by a single placeholder map, type "0" here and
        // "-1" for payments, so each section still shows one row under its header.
        if (calculateList == null || calculateList.size() == 0) {//没有记录
            calculateList = new ArrayList<>();
            Map map = new HashMap();
            map.put("type", "0");
            calculateList.add(map);

        }
        if (paymentList == null || paymentList.size() == 0) {//没有记录
            paymentList = new ArrayList<>();
            Map map = new HashMap();
            map.put("type", "-1");
            paymentList.add(map);
        }
        Map map = new HashMap();//添加第一段的头部ITEM
        map.put("type", "8");
        finalList.add(map);
        for (int i = 0; i < calculateList.size(); i++) {

            finalList.add(calculateList.get(i));
        }
        map = new HashMap();//添加第二段的头部ITEM
        map.put("type", "9");
        finalList.add(map);
        for (int i = 0; i < paymentList.size(); i++) {
            finalList.add(paymentList.get(i));
        }

        listadpter = new CalculateListAdapter(c, finalList);
        listView.setAdapter(listadpter);
    }

    public static LinearLayout listitem;

    /**
     * Needs a constructed CalculateView. When Data.top is already non-null, the rows are stacked
     * onto that existing bitmap rather than starting a new image.
     */
    public static void getSharepic_calculate() {

        int n = listadpter.getCount();
        try {
            // Measures position 1, the first row after the header, with no size limit to set
            // Data.outPicWidth. If that fails, the width keeps its previous value.
            listitem = (LinearLayout) listadpter.getView(1, null, listView);
            listitem.setDrawingCacheEnabled(true);
            listitem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            Data.outPicWidth = listitem.getMeasuredWidth();

        } catch (Exception e) {
        }
        for (int i = 0; i < n; i++) {
            listitem = (LinearLayout) listadpter.getView(i, null, listView);
            listitem.setDrawingCacheEnabled(true);
            listitem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Every row is laid out at the same width, so the stacked bitmaps line up.
            listitem.layout(0, 0, Data.outPicWidth, listitem.getMeasuredHeight());

            Data.list_item = listitem.getDrawingCache();

            //进行照片的拼接
            if (Data.top == null) {
                // The first row's cache becomes Data.top itself; only later rows are recycled
                // after they have been merged in.
                Data.top = Data.list_item;
            } else {
                Data.top = ImageUtil
                        .toConformBitmap(Data.top, Data.list_item);
                Data.list_item.recycle();// 回收
            }

        }

    }

    public View getView(){
        return ll_total;
    }
}
