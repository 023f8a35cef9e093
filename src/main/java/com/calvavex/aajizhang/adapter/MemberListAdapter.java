/*
 * Lists the members of the current bill in a side menu, reading each row directly from the
 * "userInfoArr" array of the shared Data.currentBill. getCount() and getView() both index that
 * array, so the rows follow whichever bill is current when the list redraws. A tap works only when
 * Sqlite.getReadOnlySateByBID returns true for Data.currentZhangdanId: it opens BindingInfo for
 * the "MYSELF" entry, or EditMember with name and phone extras for anyone else. A long press
 * stores the position in Data.deleteChenyuanId and asks MainActivity to delete that member.
 */
package com.calvavex.aajizhang.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.activity.BindingInfo;
import com.calvavex.aajizhang.activity.EditMember;
import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;

import org.json.JSONObject;

//右侧菜单中当前账单的成员列表
public class MemberListAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	private ViewHolder viewholder=null;
	private Context mcontext=null; 
	


	public MemberListAdapter(Context context){  
		   inflater=LayoutInflater.from(context);
		   mcontext = context;
	 }
	
	@Override
	public int getCount() {
		// A missing bill or member array gives 0, so the list shows no rows.
		int size = 0;
		try{
			size = Data.currentBill.getJSONArray("userInfoArr").length();
		}catch(Exception e)
		{
		}
		
		return size;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if(convertView==null)
		{
			convertView=inflater.inflate(R.layout.listitem_rightmenu_chengyuan, null);
			viewholder=new ViewHolder();
			viewholder.chengyuanName=(TextView)convertView.findViewById(R.id.chengyuan_name);
			viewholder.chengyuanDetail=(TextView)convertView.findViewById(R.id.chengyuan_detail);
			convertView.setTag(viewholder);
		}
		else
		{
			viewholder = (ViewHolder) convertView.getTag();
		}
		// If the member's fields cannot be read, the row is left unfilled and no new click
		// listener is attached.
		try {
			JSONObject user = Data.currentBill.getJSONArray("userInfoArr").getJSONObject(position);
			
			viewholder.chengyuanName.setText(user.getString("userName"));
			viewholder.chengyuanDetail.setText(user.getString("phoneNumber"));
			
			
			final String uid = user.getString("userID");
			
			convertView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) 
				{
					if (Sqlite.getReadOnlySateByBID(Data.currentZhangdanId)) {
						Intent i = new Intent();
						if (uid.equals("MYSELF")) {
							i.setClass(mcontext, BindingInfo.class);
						} else {
							i.setClass(mcontext, EditMember.class);
							try {
								// The member is read again by position when clicked, so the extras
								// reflect the array at that time.
								JSONObject user = Data.currentBill.getJSONArray("userInfoArr").getJSONObject(position);
								i.putExtra("MName", user.getString("userName"));
								i.putExtra("MPhone", user.getString("phoneNumber"));
							} catch (Exception e) {
							}
						}
						
						mcontext.startActivity(i);
						((MainActivity)mcontext).overridePendingTransition(R.anim.bottom2top, R.anim.exit_retain);
					}
				}
			});
		} catch (Exception e1) {
		}
		
		
		// Set outside the try, so the long press is attached even when the row's data could not be
		// read.
		convertView.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				Data.deleteChenyuanId = position;
				((MainActivity)mcontext).deleteMember();
				
				return true;
			}
			
		});

		
		return convertView;
	}
 
	class ViewHolder
	{
		TextView chengyuanName; 
		TextView chengyuanDetail;
	}

}
