/*
 * Feeds a ListView with the main screen's rows: a bill summary header at position 0, followed by
 * date section labels and individual payment records, all read from the static list
 * Data.currentMainList, with the header filled from Data.currentBill. The constructor and
 * refresh() call Data.getMainList() before the list is counted or drawn. getItemViewType() picks
 * one of three layouts per row, and getView() inflates or reuses that layout through a holder
 * stored in the view's tag, then fills it. Tapping a record opens its edit screen, and a long
 * press deletes it, but both act only when MainActivity.now_state is 0. The record id is handed
 * over through Data.currentRecordIDX, not passed as an argument.
 */
package com.calvavex.aajizhang.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.activity.Cloud;
import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.activity.Prepay;
import com.calvavex.aajizhang.activity.Xiaofei;
import com.calvavex.aajizhang.activity.Zhuankuan;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;
import com.calvavex.aajizhang.util.ScreenUtil;
import com.calvavex.aajizhang.util.TimeUtil;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainListAdapter extends BaseAdapter {
	private Context mcontext; 

	private LayoutInflater inflater;
	/**
	 * View type values must lie in 0..getViewTypeCount()-1, which is why the three types are 0, 1
	 * and 2.
	 */
	public final int TOP_TYPE = 0;
	public final int SECTION_TYPE = 1;
	public final int NORMAL_TYPE = 2;
	
	/**
	 * These holder fields are overwritten on every getView() call, so each one refers only to the
	 * row being bound at that moment; a listener that needs a holder later has to capture a local
	 * copy, as topHolderRef does.
	 */
	private ViewHolder0 topHolder = null;
	private ViewHolder1 sectionHolder = null;
	private ViewHolder2 itemHolder = null;
	
	
	public MainListAdapter(Context context){
		this.mcontext = context;
		this.inflater = LayoutInflater.from(context);
		Data.getMainList();
	}
	
	/**
	 * If Data.getMainList() throws, the exception is swallowed and notifyDataSetChanged() is
	 * skipped, so the list keeps showing its previous rows.
	 */
	public void refresh()
	{
		try{
			Data.getMainList();
    		this.notifyDataSetChanged(); 
		}catch(Exception e)
		{
			 
		}
	}

	@Override
	public int getCount() { 
		// The count includes the header, so the list must hold an entry at index 0 even though the
		// header's content comes from Data.currentBill.
		return Data.currentMainList.size();
	}

	@Override
	public Object getItem(int position) { 
		// Row data is never served through getItem(); callers read Data.currentMainList by
		// position instead.
		return null;
	}

	@Override
	public long getItemId(int position) { 
		return position;
	}
	
	@Override
	public int getItemViewType(int position) 
	{
	    // 第一项为顶部汇总，其余按section字段区分分组标题和普通记录
	    int type = SECTION_TYPE;
	    // Position 0 is the header whatever its map holds; every other row needs a String
	    // "section" value, and only "y" marks a date label.
	    if (position == 0) {  
	        type = TOP_TYPE;
	    } else {
	        String ptype = (String) Data.currentMainList.get(position).get("section");
	        if (ptype.equals("y"))
	    		type = SECTION_TYPE;
	        else
	        	type = NORMAL_TYPE;
	    }
		return type;
	}

	// 返回View的种类数目  
	@Override  
	public int getViewTypeCount() {  
	    // Must stay equal to the number of type constants above, or recycled views could be handed
	    // to the wrong row type.
	    return 3;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) { 
		// The click listeners below use this position to read the record's "id" from
		// Data.currentMainList when clicked, so they see the list as it is at that time.
		final int selectID = position;
		// 记录view类型  
	    int type = getItemViewType(position); 
		
	    // 创建ViewHolder模式，如果convertView为null才创建一个布局作为view  
	    if (convertView == null) {  
	    	
	        // A new layout is inflated only when no view is recycled; ListView reuses views of the
	        // same type only, so the tag cast in the else branch matches the holder class.
	        switch(type) {//根据不同的类型实例化不同的view  

	            case  TOP_TYPE:
	            	convertView = inflater.inflate(R.layout.listitem_maintop, parent, false);
		            
		            
		            topHolder = new ViewHolder0(); 
		            topHolder.btnCode = (Button)convertView.findViewById(R.id.code_number);
		            topHolder.btnReadOnly = (Button)convertView.findViewById(R.id.readonly_state); 
		            topHolder.billMember = (TextView)convertView.findViewById(R.id.middle_zhangdanMember);
		            topHolder.billTotalFeeNum = (TextView)convertView.findViewById(R.id.middle_zhangdanTotalFeeNum);
	                              
	                convertView.setTag(topHolder);  
	                break;  
	            case SECTION_TYPE: 
	            	convertView = inflater.inflate(R.layout.mainlist_section, parent, false);
	            	sectionHolder = new ViewHolder1(); 
	            	sectionHolder.label = (TextView)convertView.findViewById(R.id.label_name);

	                convertView.setTag(sectionHolder);  
	                break;  
	            case NORMAL_TYPE:

	            	// Only a width of exactly 360 dp gets the 360dp layout; 320 dp and any other
	            	// width, for example 411 dp, fall back to the 320dp layout.
	            	int widthDip = ScreenUtil.getWidthDip(mcontext);
	                switch(widthDip)
	                {
	                	case(320):
	                		convertView = inflater.inflate(R.layout.listitem_mainlist_320dp, parent, false);
	                		break;
	                	case(360):
	                		convertView = inflater.inflate(R.layout.listitem_mainlist_360dp, parent, false);
	                		break; 
	                	default: 
	                		convertView = inflater.inflate(R.layout.listitem_mainlist_320dp, parent, false);
	                		break; 

	                }
	                
	        		itemHolder = new ViewHolder2();
	        		itemHolder.type_avatar = (ImageView)convertView.findViewById(R.id.type_avatar);
	                itemHolder.item_title = (TextView)convertView.findViewById(R.id.item_title);
	                itemHolder.item_time = (TextView)convertView.findViewById(R.id.item_time);
	                itemHolder.item_fee = (TextView)convertView.findViewById(R.id.item_fee);

	                itemHolder.item_payer = (TextView)convertView.findViewById(R.id.item_payer);
	                itemHolder.mainlist_item = (LinearLayout)convertView.findViewById(R.id.mainlist_item);

	                convertView.setTag(itemHolder);  
	                break; 
	                      
	        }
	    }  
	    else {  
	        // 通过判断显示类型，来确定显示的View  
	        switch(type) {  
	            case TOP_TYPE:  
		            topHolder = (ViewHolder0)convertView.getTag(); 
	                break;  
	            case SECTION_TYPE: 
		            sectionHolder = (ViewHolder1)convertView.getTag();  
	                break;  
	            case NORMAL_TYPE: 
		            itemHolder = (ViewHolder2)convertView.getTag(); 
	                break;  
	                              
	        }
	    }
	    switch(type) {  

	        case TOP_TYPE:
	        	
	        	// The header branch requires the adapter's context to be MainActivity, for its
	        	// settings and transitions.
	        	MainActivity main = (MainActivity) mcontext;
	            TextPaint tp = topHolder.billTotalFeeNum.getPaint();
	        	tp.setFakeBoldText(true);

	            // With no bills, the header shows a zero total and an invitation to add members,
	            // and the current bill id becomes the text "null".
	            if (Data.billList.size() == 0)
	            {
	            	topHolder.billTotalFeeNum.setText("￥0.00");
	            	topHolder.billMember.setText("暂无成员，赶快添加吧");
	            	Data.currentZhangdanId = "null";
	            } else {
	            	
	            	// An index past the end resets to 0; for example, with 3 bills and leftIndex 5
	            	// it becomes 0. The header itself is filled from Data.currentBill.
	            	if (Data.leftIndex > Data.billList.size() - 1) {
	            		Data.leftIndex = 0;
	            	}
					try {
						
						JSONObject jsonData = Data.currentBill;
				        Data.currentZhangdanId = jsonData.getString("billID");
				        
			            try {
							// A missing key throws and a JSON null comes back from getString as
							// the text "null", so both cases show the sync-to-cloud label.
							String showID = jsonData.getString("ShowID");
							if (showID.equals("null")) {
								topHolder.btnCode.setText("同步到云端");
							} else {
					            topHolder.btnCode.setText("编号：" +  showID);
							}
						} catch (Exception e) {
							topHolder.btnCode.setText("同步到云端");
						}
			            
			            // The read-only button is shown when the lookup for the current bill
			            // returns false and hidden when it returns true.
			            if(!Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
			            	topHolder.btnReadOnly.setVisibility(View.VISIBLE);
			            }else {
			            	topHolder.btnReadOnly.setVisibility(View.GONE);
			            }
			            
			            
			            // The sync listener is set only when the stored token is empty, and it
			            // checks the button text when clicked, so Cloud opens only while the label
			            // still asks to sync. With a token, the listener is cleared so a recycled
			            // header cannot keep an old one.
			            final String token = main.setting.getString("Token", "");
			            final ViewHolder0 topHolderRef = topHolder;
			        	if (token.equals("")) 
			        	{
				            topHolder.btnCode.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) 
								{
									
									if (topHolderRef.btnCode.getText().toString().equals("同步到云端")) 
									{
										Intent intent = new Intent(mcontext, Cloud.class);
										mcontext.startActivity(intent);
										main.overridePendingTransition(R.anim.bottom2top, R.anim.exit_retain);
									}
								}
				            });
			        	} else {
			        		topHolder.btnCode.setOnClickListener(null);
			        	}

			            // Runs on every header bind, so the title follows whichever bill is
			            // current.
			            MainActivity.middleItemView.setTitle();
			            
			            topHolder.billTotalFeeNum.setText(Data.getTotalfee(jsonData));
			            
			            topHolder.billMember.setText("");
						JSONArray member = jsonData.getJSONArray("userInfoArr");
						int msize = 0;
						// Up to two names are shown, followed by the full count. For example,
						// members A, B and C give "A,B等 共3人参与", and an empty array gives "无成员".
						if (member.length() < 2) {
							msize = member.length();
						} else {
							msize = 2;
						}
						String member_str = "";
						
						for (int i = 0; i < msize; i++) {
							if (i>0) {
								member_str += ",";
							}
							member_str += member.getJSONObject(i).getString("userName");
						}
						if (member_str.equals("")) {
							member_str = "无成员";
						}else {
							member_str = member_str + "等 共" + member.length() +"人参与";
						}
						
						topHolder.billMember.setText(member_str);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
	            }
	            break;  
	                              
	        case SECTION_TYPE: 
	        	// Section rows show their "theTime" value as the label.
	        	sectionHolder.label.setText((String) Data.currentMainList.get(position).get("theTime"));

	        	
	            break;  
	            
	        case NORMAL_TYPE: 
				
				// 设定图标 标题 明细 时间
				int billType = Integer.parseInt(Data.currentMainList.get(position).get("takeBillItemType").toString());
				// Records with a "billItemType" are purchases and get red amounts; if reading it
				// throws, the catch treats the row as a transfer or prepayment.
				try {
					String typeSTR = Data.currentMainList.get(position).get("billItemType").toString();
			        if (typeSTR.equals("餐饮费")) {
			        	itemHolder.type_avatar.setBackgroundResource(R.drawable.type_food);
			        } else if (typeSTR.equals("交通费")) {
			        	itemHolder.type_avatar.setBackgroundResource(R.drawable.type_car);
			        } else if (typeSTR.equals("住宿费")) {
			        	itemHolder.type_avatar.setBackgroundResource(R.drawable.type_bed);
			        } else if (typeSTR.equals("门票费")) {
			        	itemHolder.type_avatar.setBackgroundResource(R.drawable.type_ticket);
			        } else if (typeSTR.equals("娱乐费")) {
			        	itemHolder.type_avatar.setBackgroundResource(R.drawable.type_fun);
			        } else if (typeSTR.equals("其他")) {
			        	itemHolder.type_avatar.setBackgroundResource(R.drawable.type_extra);
			        }
			        // An alpha of 140 out of 255 makes the icon partly transparent.
			        itemHolder.type_avatar.getBackground().setAlpha(140);
			        
			        String des = Data.currentMainList.get(position).get("billDescription").toString();
			        if (des.equals("")) {
			        	des = typeSTR;
			        }
			        itemHolder.item_title.setText(des);
			        
			        itemHolder.item_fee.setTextColor(Color.RED);
			        
				} catch (Exception e) {
					
					// 没有消费类型的记录为转款或预付
					itemHolder.type_avatar.setBackgroundResource(R.drawable.type_income);
			        itemHolder.type_avatar.getBackground().setAlpha(140);
			        
			        String des = Data.currentMainList.get(position).get("billDescription").toString();
			        String typeSTR = "";
			        // Opaque green for money moving between members, in contrast to the red used
			        // for purchases.
			        itemHolder.item_fee.setTextColor(0xFF18BD02);
			        // Types not listed leave the label empty, so an empty description then gives
			        // an empty title.
			        switch(billType) {
						case Data.BillItemType_PayBack:
							typeSTR = "转款";
							
							break;
						case Data.BillItemType_PayInAdvance:
							typeSTR = "预付";
							
							break;
						case Data.BillItemType_Borrow:
							typeSTR = "转款";
							
							break;
					}
			        if (des.equals("")) {
			        	des = typeSTR;
			        }
			        itemHolder.item_title.setText(des);
				}

				// Characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" timestamp are the hour and
				// minute; for example, "… 14:05:00" gives "14:05", which TimeUtil then prefixes.
				String time = Data.currentMainList.get(position).get("billCreationTime").toString().substring(11, 16);
				time = TimeUtil.getTimeFlagOfDate(time) + time;
		        itemHolder.item_time.setText(time);

		        TextPaint tp_cost = itemHolder.item_fee.getPaint();
		        tp_cost.setFakeBoldText(true);
		        // The amount must parse as a double, otherwise getView() throws.
		        Double showfee = Double.parseDouble(Data.currentMainList.get(position).get("billItemAmount").toString());
		        
		        // Always shows two decimals. For example, 12.5 becomes "12.50" and 0 becomes
		        // "0.00". If "currencyType" is missing or not numeric, the amount shows in RMB.
		        DecimalFormat df = new DecimalFormat("0.00");
		        try {
			        int cidx = Integer.parseInt(Data.currentMainList.get(position).get("currencyType").toString());
			        itemHolder.item_fee.setText(Data.getCurrencySymbol(cidx) + df.format(showfee));
		        } catch (Exception e) {
			        itemHolder.item_fee.setText(Data.getCurrencySymbol(0) + df.format(showfee));
		        }
		        
				
		        // Shows the payer text followed by "支付", with no further formatting.
		        String paidUser = Data.currentMainList.get(position).get("paidUserInfo").toString();
		        itemHolder.item_payer.setText(paidUser + " 支付");
		        
		        // A long press stores the record id in Data.currentRecordIDX before deleteRecord()
		        // runs, then starts a syncBillList task on MainActivity.
		        convertView.setOnLongClickListener(new View.OnLongClickListener(){

					@Override
					public boolean onLongClick(View v) {
						
						
						if (MainActivity.now_state == 0) {
							Data.currentRecordIDX = Integer.parseInt(Data.currentMainList.get(selectID).get("id").toString());
							((MainActivity)mcontext).deleteRecord();
							((MainActivity)mcontext).new syncBillList().execute();
						}
						return true;
					}

		        });

		        // Opens the edit screen for this record's type; consumption records (type 1) open
		        // Xiaofei.
		        convertView.setOnClickListener(new View.OnClickListener(){ 
					@Override
					public void onClick(View v) {
						
						
						if (MainActivity.now_state == 0) {
							Intent intent = new Intent();
							// Type 3 opens Prepay. Transfers (types 2 and 4) open Zhuankuan with TYPE.
							switch(billType) {
								case Data.BillItemType_Consume:
									intent.setClass(mcontext, Xiaofei.class);
									break;
								case Data.BillItemType_PayInAdvance:
									intent.setClass(mcontext, Prepay.class);

									break;
								case Data.BillItemType_PayBack:
								case Data.BillItemType_Borrow:
									intent.setClass(mcontext, Zhuankuan.class);
									intent.putExtra("TYPE", billType);
									break;
							}
							// Every screen gets ACTION=EDIT, and the record id is set in
							// Data.currentRecordIDX just before the activity starts.
							intent.putExtra("ACTION", "EDIT");
							Data.currentRecordIDX = Integer.parseInt(Data.currentMainList.get(selectID).get("id").toString());
							mcontext.startActivity(intent);
							((MainActivity)mcontext).overridePendingTransition(R.anim.bottom2top, R.anim.exit_retain);
						}
		            	
					}
		        });
		        

	            break;  
	    }  
	    return convertView;  
	    
	}  

	/**
	 * Holds the header's views: the bill code button, the read-only marker, the member summary and
	 * the total amount.
	 */
	public static class ViewHolder0 {

		public Button btnCode;
		public Button btnReadOnly;
		public TextView billMember;
		public TextView billTotalFeeNum;


    }
	
	/**
	 * Holds the single label of a date section row.
	 */
	public static class ViewHolder1 {

		public TextView label;
 


    }
	
	
	/**
	 * Holds a record row's icon, title, time, amount and payer views.
	 */
	public static class ViewHolder2 {

		public LinearLayout mainlist_item;
		public ImageView type_avatar;
		public TextView item_title;
		public TextView item_time;
		public TextView item_fee;
		public TextView item_payer;

    }
}
