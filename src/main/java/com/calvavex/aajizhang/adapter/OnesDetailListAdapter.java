/*
 * Feeds a list view from Data.currentOnesDetail, a list of maps loaded for the open bill. Entries
 * whose "section" value is "y" become time header rows, and the rest become bill item rows. The
 * constructor calls refresh, which fills that shared list, and getCount, getItemViewType and
 * getView all index into it. getView inflates a layout for the row's view type and keeps its child
 * views in a holder stored as the view's tag. For a recycled view it only reads that holder back
 * before binding the entry's fields.
 */
package com.calvavex.aajizhang.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.util.ScreenUtil;
import com.calvavex.aajizhang.util.TimeUtil;

import java.text.DecimalFormat;

public class OnesDetailListAdapter extends BaseAdapter {
	private Context mcontext = null;
	private LayoutInflater listContainer;

	/**
	 * View type ids handed to the list's recycler; each must stay below the 3 returned by
	 * getViewTypeCount.
	 */
	public final int TOP_TYPE = 0;
	public final int SECTION_TYPE = 1;
	public final int NORMAL_TYPE = 2;

	public OnesDetailListAdapter(Context context) {
		mcontext = context;
		listContainer = LayoutInflater.from(context);

		refresh();
	}

	public void refresh() {
		try {
			// Loads the open bill into Data.currentOnesDetail. Any exception is
			// dropped, and getCount then reads whatever Data.currentOnesDetail holds.
			Data.getOnesDetail(Data.currentBill.toString());
		} catch (Exception e) {

		}
	}

	@Override
	public int getCount() {
		return Data.currentOnesDetail.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		// The "section" entry must be a String on every entry, or the cast or the equals call
		// fails; any value other than "y" gives a normal item row.
		if (((String) Data.currentOnesDetail.get(position).get("section"))
				.equals("y"))
			return SECTION_TYPE;
		else
			return NORMAL_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder0 {
		public Button btnCode;
		public Button btnReadOnly;
		public TextView billMember;
		public TextView billTotalFeeNum;
	}

	public static class ViewHolder1 {
		public TextView label;
	}

	public static class ViewHolder2 {
		public ImageView type_avatar;
		public TextView item_title;
		public TextView item_time;
		public TextView item_fee;
		public TextView item_payer;
		public LinearLayout mainlist_item;
	}

	/**
	 * Holders are shared fields, not locals; each getView call reassigns the one matching its row
	 * type before binding, so only that one describes the current row.
	 */
	private ViewHolder0 holderTop = null;
	private ViewHolder1 holderSection = null;
	private ViewHolder2 holderNormal = null;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);

		// A fresh view gets its layout and a new holder tagged onto it; a recycled view already
		// carries the holder for its type, since the list reuses views only within the same view
		// type.
		if (convertView == null) {
			switch (type) {
			case TOP_TYPE:
				convertView = listContainer.inflate(R.layout.listitem_maintop,
						parent, false);
				holderTop = new ViewHolder0();
				holderTop.btnCode = (Button) convertView
						.findViewById(R.id.code_number);
				holderTop.btnReadOnly = (Button) convertView
						.findViewById(R.id.readonly_state);

				holderTop.billMember = (TextView) convertView
						.findViewById(R.id.middle_zhangdanMember);
				holderTop.billTotalFeeNum = (TextView) convertView
						.findViewById(R.id.middle_zhangdanTotalFeeNum);

				convertView.setTag(holderTop);

				break;
			case SECTION_TYPE:
				convertView = listContainer.inflate(R.layout.list_section,
						parent, false);
				holderSection = new ViewHolder1();
				holderSection.label = (TextView) convertView
						.findViewById(R.id.label_name);

				convertView.setTag(holderSection);
				break;
			case NORMAL_TYPE:
				// Item rows pick a layout by screen width in dp: 360 gets its own layout, while
				// 320 and every other width use the 320dp one.
				switch (ScreenUtil.getWidthDip(mcontext)) {
				case 320:
					convertView = listContainer.inflate(
							R.layout.listitem_mainlist_320dp, parent, false);
					break;
				case 360:
					convertView = listContainer.inflate(
							R.layout.listitem_mainlist_360dp, parent, false);
					break;
				default:
					convertView = listContainer.inflate(
							R.layout.listitem_mainlist_320dp, parent, false);
					break;
				}

				holderNormal = new ViewHolder2();
				holderNormal.type_avatar = (ImageView) convertView
						.findViewById(R.id.type_avatar);
				holderNormal.item_title = (TextView) convertView
						.findViewById(R.id.item_title);
				holderNormal.item_time = (TextView) convertView
						.findViewById(R.id.item_time);
				holderNormal.item_fee = (TextView) convertView
						.findViewById(R.id.item_fee);
				holderNormal.item_payer = (TextView) convertView
						.findViewById(R.id.item_payer);
				holderNormal.mainlist_item = (LinearLayout) convertView
						.findViewById(R.id.mainlist_item);

				convertView.setTag(holderNormal);
				break;
			}
		} else {
			switch (type) {
			case TOP_TYPE:
				holderTop = (ViewHolder0) convertView.getTag();
				break;
			case SECTION_TYPE:
				holderSection = (ViewHolder1) convertView.getTag();
				break;
			case NORMAL_TYPE:
				holderNormal = (ViewHolder2) convertView.getTag();
				break;
			}
		}

		switch (type) {
		case TOP_TYPE:
			break;
		case SECTION_TYPE:
			holderSection.label.setText((String) Data.currentOnesDetail.get(
					position).get("theTime"));
			break;
		case NORMAL_TYPE:
			// takeBillItemType is parsed before the try so that the catch branch can use it to
			// choose the transfer or prepayment label.
			int billType = Integer.parseInt(Data.currentOnesDetail.get(position)
					.get("takeBillItemType").toString());
			String typeSTR;
			try {

				typeSTR = Data.currentOnesDetail.get(position)
						.get("billItemType").toString();

				// Each known category name selects its icon; an unmatched name leaves whatever
				// background the recycled view had before.
				if (typeSTR.equals("餐饮费")) {
					holderNormal.type_avatar
							.setBackgroundResource(R.drawable.type_food);
				} else if (typeSTR.equals("交通费")) {
					holderNormal.type_avatar
							.setBackgroundResource(R.drawable.type_car);
				} else if (typeSTR.equals("住宿费")) {
					holderNormal.type_avatar
							.setBackgroundResource(R.drawable.type_bed);
				} else if (typeSTR.equals("门票费")) {
					holderNormal.type_avatar
							.setBackgroundResource(R.drawable.type_ticket);
				} else if (typeSTR.equals("娱乐费")) {
					holderNormal.type_avatar
							.setBackgroundResource(R.drawable.type_fun);
				} else if (typeSTR.equals("其他")) {
					holderNormal.type_avatar
							.setBackgroundResource(R.drawable.type_extra);
				}
				// Alpha 140 on the 0 to 255 scale draws the icon partly transparent.
				holderNormal.type_avatar.getBackground().setAlpha(140);

				String des = Data.currentOnesDetail.get(position)
						.get("billDescription").toString();
				// An empty description falls back to the category name as the title.
				if (des.equals("")) {
					des = typeSTR;
				}
				holderNormal.item_title.setText(des);

				holderNormal.item_fee.setTextColor(Color.RED);
			} catch (Exception e) {
				// 如果捕获到异常，说明这是一个转账、预付类型的账目
				holderNormal.type_avatar
						.setBackgroundResource(R.drawable.type_income);
				holderNormal.type_avatar.getBackground().setAlpha(140);

				String des = Data.currentOnesDetail.get(position)
						.get("billDescription").toString();
				typeSTR = "";

				// Fees in this branch get a different color from the red used for expense rows.
				holderNormal.item_fee.setTextColor(0xFF18BD02);

				// PayBack and Borrow share one label and PayInAdvance has another; any other type
				// leaves the label empty, so an empty description then gives a blank title.
				switch (billType) {
				case Data.BillItemType_PayBack:
				case Data.BillItemType_Borrow:
					typeSTR = "转款";
					break;
				case Data.BillItemType_PayInAdvance:
					typeSTR = "预付";
					break;
				}

				if (des.equals("")) {
					des = typeSTR;
				}
				holderNormal.item_title.setText(des);
			}

			// For a timestamp shaped like yyyy-MM-dd HH:mm:ss, characters 11 to 15 are the HH:mm
			// part, which is then prefixed with whatever TimeUtil.getTimeFlagOfDate returns for
			// it; a shorter string makes substring throw.
			String time = Data.currentOnesDetail.get(position)
					.get("billCreationTime").toString().substring(11, 16);
			time = TimeUtil.getTimeFlagOfDate(time) + time;
			holderNormal.item_time.setText(time);

			holderNormal.item_fee.getPaint().setFakeBoldText(true);

			// The amount is parsed from its string form and printed with exactly two decimals
			// after the fixed prefix character, so 12.5 becomes 12.50 and 3 becomes 3.00.
			Double showfee = Double.parseDouble(Data.currentOnesDetail
					.get(position).get("billItemAmount").toString());
			DecimalFormat df = new DecimalFormat("0.00");
			holderNormal.item_fee.setText("\uffe5" + df.format(showfee));

			String paidUser = Data.currentOnesDetail.get(position)
					.get("paidUserInfo").toString();
			holderNormal.item_payer.setText(paidUser + " 支付");

			break;

		}

		return convertView;
	}


}
