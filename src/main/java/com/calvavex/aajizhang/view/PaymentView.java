/*
 * Builds the settlement screen from the caculate layout and fills its ListView with a
 * PaymentListAdapter over the list from PaymentData. When that list is null or empty, a single
 * hint entry takes its place. The root view, list, context and adapter are static, so refreshView,
 * getView and getSharepic_payment act on the most recently constructed instance.
 * getSharepic_payment renders every row off-screen and stitches their bitmaps into Data.middle.
 */
package com.calvavex.aajizhang.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvavex.aajizhang.Data.PaymentData;
import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.adapter.PaymentListAdapter;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.util.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentView {

	private List<Map> finalList;
	public static LinearLayout ll_total;
	public static ListView listView;

	public static Context context;
	public static PaymentListAdapter listadpter;

	public PaymentView(Context context){
		this.context = context;
		View v = LayoutInflater.from(context).inflate(R.layout.caculate, null);
		ll_total = (LinearLayout) v.findViewById(R.id.calculate);
		listView = (ListView) v.findViewById(R.id.calculateList);
		
		caculate(context);
	}


	/**
	 * 重新计算并刷新列表
	 */
	public void refreshView(){
		// caculate sets a fresh adapter on the list, so the notify call goes to that new adapter.
		caculate(context);	
		listadpter.notifyDataSetChanged();
	}
	/**
	 * 计算所有数据
	 * 
	 */
	private void caculate(Context context){
		//算法实现
		PaymentData pd = new PaymentData();
		//获得算法结果
		finalList = pd.getFinalList();

        // A lone map with type "0" makes the adapter show the hint row, so the list is never
        // empty.
        if (finalList==null || finalList.size() == 0 ) {
			finalList = new ArrayList<>();
			Map map1 = new HashMap();
			map1.put("type", "0");
			finalList.add(map1);
		}
		listadpter = new PaymentListAdapter(context, finalList);
		listView.setAdapter(listadpter);	
	}



	/**
	 * 得到转账图片
	 */
	public static LinearLayout listitem;
	/**
	 * Needs a PaymentView to have been constructed first. Each row is inflated fresh, measured at
	 * its natural size and laid out at the origin so getDrawingCache can produce a bitmap. The
	 * adapter's result is cast to LinearLayout, so both row layouts need that root. Data.middle is
	 * not cleared here, so rows are appended to whatever bitmap it already holds.
	 */
	public static void getSharepic_payment(){
		int count = listadpter.getCount();
		for (int position = 0; position < count ; position ++) {

			listitem = (LinearLayout) listadpter.getView(position,null, listView);
			listitem.setDrawingCacheEnabled(true);

			int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			listitem.measure(widthSpec, heightSpec);
			listitem.layout(0, 0, listitem.getMeasuredWidth(), listitem.getMeasuredHeight());
			Data.list_item = listitem.getDrawingCache();

			if (Data.middle == null){
				Data.middle = Data.list_item;
			}
			else{
				Data.middle = ImageUtil.toConformBitmap(Data.middle, Data.list_item);
				// Only a merged-in row bitmap is recycled; the first row's bitmap stays as
				// Data.middle.
				Data.list_item.recycle();
			}
		}

	}
	
	public View getView(){
		return ll_total;
	}
}
