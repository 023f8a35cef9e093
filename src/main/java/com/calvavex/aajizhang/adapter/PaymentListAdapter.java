/*
 * Binds a list of maps, one per settlement entry, to list rows. A map whose "type" is "0" shows a
 * hint row. Any other map shows a record row: the names for the indices in "selfidx" and
 * "otherPeople", a 收取/支付 label and the unsigned fee to two decimals. Tapping a record row writes a
 * confirmation sentence, the fee and the payer and benefiter indices into static fields of Data,
 * then calls MainActivity.clearItem. The context passed in must therefore be a MainActivity for
 * clicks to work.
 */
package com.calvavex.aajizhang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.util.ScreenUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PaymentListAdapter extends BaseAdapter{

	/**
	 * These values must stay between 0 and getViewTypeCount() minus 1, or ListView recycling
	 * breaks.
	 */
	public final int EMPTY_TYPE = 0;
	public final int NORMAL_TYPE = 1;
	private Context mcontext;
	private LayoutInflater inflater;
	private List<Map> listItems;
	public PaymentListAdapter(Context mcontext, List<Map> listItems){
		this.mcontext = mcontext;
		this.inflater = LayoutInflater.from(mcontext);
		this.listItems = listItems;
	}
	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Every map needs a "type" entry, or toString throws. Only the string "0" selects the hint
		// row; any other value selects a record row.
		if (listItems.get(position).get("type").toString().equals("0"))
			return EMPTY_TYPE;
		else
			return NORMAL_TYPE;
	}
	
	@Override
	public int getViewTypeCount() {
		// Two types give ListView separate recycle pools, so a recycled convertView always carries
		// the holder class of its own type.
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		int type = getItemViewType(position);
		ViewHolder1 holder1 = null;
		ViewHolder2 holder2 = null;

    	switch (type){
    	case EMPTY_TYPE:
    		if (convertView == null)
    		{
    			convertView = inflater.inflate(R.layout.listitem_calculatehint, arg2, false);
    			holder1 = new ViewHolder1();
    			convertView.setTag(holder1);
    		}
    		else
    			holder1 = (ViewHolder1) convertView.getTag();
    		break;
    	case NORMAL_TYPE:
    		if (convertView == null)
    		{
    			// The layout is picked by screen width in dp: 360 uses the 360dp layout, while 320
    			// and every other width fall back to the 320dp layout.
    			switch (ScreenUtil.getWidthDip(mcontext))
    			{
        		case 320:
        			convertView = inflater.inflate(R.layout.listitem_calculaterecord_320dp, arg2, false);
        			break;
				case 360:
					convertView = inflater.inflate(R.layout.listitem_calculaterecord_360dp, arg2, false);
					break;
    			default:
    				convertView = inflater.inflate(R.layout.listitem_calculaterecord_320dp, arg2, false);
    				break;
    			}
    			holder2 = new ViewHolder2();
    			holder2.self = (TextView)convertView.findViewById(R.id.self_name);
    			holder2.name = (TextView)convertView.findViewById(R.id.person_name);
    			holder2.fee = (TextView)convertView.findViewById(R.id.item_fee);
    			holder2.action = (TextView)convertView.findViewById(R.id.item_action);
    			convertView.setTag(holder2);
    		}
    		else
    			holder2 = (ViewHolder2) convertView.getTag();
    		break;
    	}
    	
    	switch (type){
    	case EMPTY_TYPE:
    		break;
    	case NORMAL_TYPE:
    		// Locale.US symbols keep a dot as the decimal separator on any device locale, so 12.5
    		// formats as "12.50".
    		final DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
    		// Any exception while parsing or looking up names is swallowed, so a bad entry leaves
    		// whatever text the possibly recycled row already showed.
    		try {
    			String userName = Data.getNameByIdx(Integer.parseInt(listItems.get(position).get("otherPeople").toString()));
    			holder2.name.setText(userName);
    			
    			String selfName = Data.getNameByIdx(Integer.parseInt(listItems.get(position).get("selfidx").toString()));
    			holder2.self.setText(selfName);
    			
    			final Double fee =  Double.parseDouble(
    	    			listItems.get(position).get("fee").toString());
    			holder2.fee.getPaint().setFakeBoldText(true);   
    			// A positive fee means self receives. Zero or a negative fee is labelled as a
    			// payment and negated for display, so -30 shows 支付 ￥30.00.
    			if (fee > 0) { 
    				holder2.action.setText("收取");
    				holder2.fee.setText("￥" + df.format(fee));
    			}
    			else { 
    				holder2.action.setText("支付");
    				holder2.fee.setText("￥" + df.format(-fee));
    			}
    	    } catch (Exception e) {}
    		
			// The listener is replaced on every bind so it captures the position this row now
			// shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Data.clearItemStr = "";
					Data.clearItemStr = Data.getNameByIdx(Integer.parseInt(listItems.get(position).get("selfidx").toString()));
					Data.currentClearPayerIdx = Integer.parseInt(listItems.get(position).get("selfidx").toString());
					Data.currentClearBenefiterIdx = Integer.parseInt(listItems.get(position).get("otherPeople").toString());
					
					Data.clearItemStr += " 已经向 ";
					Data.clearItemStr += Data.getNameByIdx(Integer.parseInt(listItems.get(position).get("otherPeople").toString()));

					final Double fee =  Double.parseDouble(
			    			listItems.get(position).get("fee").toString());
					// Example: selfidx 1, otherPeople 2 and fee 30 build "name1 已经向 name2 收取
					// 30.00？".
					Data.clearItemStr += fee > 0 ? " 收取 " : " 支付 ";
					Data.clearItemStr += df.format(Math.abs(fee));
					// The fee is stored unsigned; the direction travels only in the order of payer
					// and benefiter.
					Data.currentClearFee = df.format(Math.abs(fee));
					Data.clearItemStr += "？";
					
					// A positive fee means the other person pays self, so the indices are swapped.
					// With the example above, the payer becomes 2 and the benefiter 1.
					if (fee > 0) {
						int temp = Data.currentClearPayerIdx;
						Data.currentClearPayerIdx = Data.currentClearBenefiterIdx;
						Data.currentClearBenefiterIdx = temp;
					}
					((MainActivity)mcontext).clearItem();
				}
			});

    		break;
    	}
		return convertView;
	}


	/**
	 *
	 * 空的viewHolder
	 * 
	 */
	public static class ViewHolder1{
		
	}
	/**
	 *
	 * list视图的viewholder
	 * 
	 */
	public static class ViewHolder2{
		
		/**
		 * Holder fields cache findViewById results, so each lookup runs once per inflated row
		 * instead of on every bind.
		 */
		public TextView self;
		
		public TextView name;
		
		public TextView fee;
		
		public TextView action;
	}
	


}
