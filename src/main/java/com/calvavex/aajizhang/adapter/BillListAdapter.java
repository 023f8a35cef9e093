/*
 * Builds the left-menu list of bills directly from Data.billList, parsing each row's jsonData for
 * the title, first member, creation date, member count and a read-only marker. Tapping a row makes
 * that bill current through Data.leftIndex and Data.currentZhangdanId, slides the menu closed and
 * refreshes MainActivity's three views. A long press passes the bill id to
 * MainActivity.deleteBill. The context must be a MainActivity because both listeners cast it to
 * that type.
 */
package com.calvavex.aajizhang.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Holds the holder of the row currently being bound; it is only used inside getView.
	 */
	private ViewHolder1 viewholder1=null;
	private Context mcontext = null;

	public BillListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		mcontext = context;
	}

	@Override
	public int getCount() {
		return  Data.billList.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_leftmenu_zhangdan,
					null);
			viewholder1 = new ViewHolder1();
			viewholder1.zhangdanTitle = (TextView) convertView
					.findViewById(R.id.zhangdanTitle);
			viewholder1.zhangdanMember = (TextView) convertView
					.findViewById(R.id.zhangdanMember);
			viewholder1.zhangdanDate = (TextView) convertView
					.findViewById(R.id.zhangdanDate);
			viewholder1.zhangdanNumber = (TextView) convertView
					.findViewById(R.id.zhangdanNumber);
			viewholder1.zhangdanState = (TextView) convertView
					.findViewById(R.id.readonlyState);
			convertView.setTag(viewholder1);

		} else {
			viewholder1 = (ViewHolder1) convertView.getTag();
		}
		try {
			final JSONObject jsonData = new JSONObject(Data.billList.get(position)
					.get("jsonData"));
			
			String bid = jsonData.getString("billID");
			// The readonlyState label is shown when getReadOnlySateByBID returns false for this
			// bill and hidden otherwise.
			if(!Sqlite.getReadOnlySateByBID(bid))
			{
				viewholder1.zhangdanState.setVisibility(View.VISIBLE);
			}
			else {
				viewholder1.zhangdanState.setVisibility(View.GONE);
			}

			// Only the first member's name is listed, followed by the suffix; an empty userInfoArr
			// drops msize to 0 and shows the no-members text instead. For example, three members
			// A, B, C show A with the suffix and a count of 3.
			int msize = 1;
			JSONArray member = jsonData.getJSONArray("userInfoArr");
			if (member.length() < 1)
				msize = member.length();
			String member_str = "";
			for (int i = 0; i < msize; i++) {
				if (i > 0)
					member_str += ",";
				member_str += member.getJSONObject(i).getString("userName");
			}
			if(member_str.equals(""))
				member_str="无成员";
			else
				member_str += "等";
			viewholder1.zhangdanTitle.setText(jsonData.getString("billName"));
			// The currently selected bill's title is drawn blue, and the others grey.
			if(Data.leftIndex==position)
			{
				viewholder1.zhangdanTitle.setTextColor(Color.rgb(0x4c, 0x94, 0xcd));
			}
			else {
				viewholder1.zhangdanTitle.setTextColor(Color.rgb(0x85, 0x82, 0x7d));
			}
			viewholder1.zhangdanMember.setText(member_str);
			
			String date_str = jsonData.getString("creationTime");
			// Takes characters 0-3, 5-6 and 8-9 of creationTime as year, month and day; a shorter
			// string throws, and the catch below leaves the row as it was.
			date_str = date_str.substring(0, 4) + "年" + date_str.substring(5, 7) + "月"
				+ date_str.substring(8, 10) + "日";
			viewholder1.zhangdanDate.setText(date_str);
			viewholder1.zhangdanNumber.setText("共" + member.length() + "个成员");
			
			// Listeners are attached again on every bind so that a recycled view acts on its new
			// position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index and id are set before the refreshes, which read them, and
					// target.saveIdx is called last.
					Data.leftIndex = position;
					Data.currentZhangdanId = Data.billList.get(position).get("id");
					MainActivity target = ((MainActivity) mcontext);
					target.smoothMoveTo(0);
					MainActivity.resetFlag = true;
					MainActivity.leftMenuView.refreshView();
					MainActivity.middleItemView.refreshView();
					MainActivity.rightMenuView.refreshView();
					target.saveIdx();
				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The id goes through Data.deleteZhangdanId, which deleteBill reads, then
					// saveIdx runs.
					Data.deleteZhangdanId = Data.billList.get(position).get("id");
					((MainActivity) mcontext).deleteBill();
					((MainActivity) mcontext).saveIdx();
					return true;
				}
			});
		} catch (Exception e) {
		}

		return convertView;
	}

	class ViewHolder1 {
		TextView zhangdanTitle;
		TextView zhangdanMember;
		TextView zhangdanDate;
		TextView zhangdanNumber;
		TextView zhangdanState;
	}
}
