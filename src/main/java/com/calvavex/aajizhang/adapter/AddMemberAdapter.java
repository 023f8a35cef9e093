/*
 * Backs a sectioned member-picking list: rows whose "section" is "y" show a header label, and the
 * other rows show an avatar, name, phone and a check box. The constructor pre-checks rows already
 * in Data.currentBill's userInfoArr, matching by id when AddMember.addType is 0 and by phone
 * against phoneNumber otherwise, and writes the count into the given TextView. hasChecked is
 * indexed by list position and sized once from the list, so the list must keep its size while the
 * adapter is in use. Tapping a row or its box goes through checkedChange, which flips one entry
 * and updates the count label.
 */
package com.calvavex.aajizhang.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.activity.AddMember;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class AddMemberAdapter extends BaseAdapter {
	private Context mcontext = null;
	private LayoutInflater listContainer;
	private ListView listView;
	private List<Map> listItems;
	/**
	 * Kept in step with the true entries of hasChecked by the constructor and checkedChange.
	 */
	public int selectedCount = 0;
	/**
	 * isAllSelected reports true only when this equals 1.
	 */
	public int all_Flag = 0;
	/**
	 * Returned by getItemViewType; they must stay within 0 to getViewTypeCount()-1 for the list's
	 * view recycling.
	 */
	public final int SECTION_TYPE =0;
	public final int NORMAL_TYPE=1;
	private TextView textView=null;
	public boolean[] hasChecked;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private int deviceWidth;

	public AddMemberAdapter(Context context, List<Map> listItems, ListView lv,
			TextView tv,int w) {
		this.mcontext = context;
		listContainer = LayoutInflater.from(context);
		listView = lv;
		this.listItems = listItems;
		// Sized from getCount, so listItems has to be assigned first.
		hasChecked = new boolean[this.getCount()];
		try {
			if (AddMember.addType == 0) {
				for (int i = 0; i < listItems.size(); i++) {
					// For each list row, every member of the current bill is compared; each match
					// marks the row and adds one to the count.
					for (int j = 0; j < Data.currentBill.getJSONArray("userInfoArr")
							.length(); j++) {
						if (listItems
								.get(i)
								.get("id")
								.equals(
										Data.currentBill
												.getJSONArray("userInfoArr")
												.getJSONObject(j).getString(
														"userID"))) {
							hasChecked[i] = true;
							selectedCount++;
						}
					}
				}
			} else {
				JSONArray userArr = Data.currentBill
						.getJSONArray("userInfoArr");
				int userSize = userArr.length();
				for (int i = 0; i < listItems.size(); i++) {
					for (int j = 0; j < userSize; j++) {
						if (listItems
								.get(i)
								.get("phone")
								.equals(
										userArr.getJSONObject(j).getString(
												"phoneNumber"))) {
							hasChecked[i] = true;
							selectedCount++;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		textView = tv;
		textView.setText("已选择:" + selectedCount + "人");
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.small_avatar)
				.cacheInMemory().cacheOnDisc().build();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		this.deviceWidth = w;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Each row map must hold a String "section"; "y" marks a header row.
		return ((String) listItems.get(position).get("section")).equals("y") ? SECTION_TYPE : NORMAL_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public static class ViewHolder1{
		public TextView label;
	}	

	public static class ViewHolder2{
		public ImageView avatar;
		public TextView name;
		public TextView phone;
		public CheckBox check;
		public RelativeLayout invitebar;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder1 holder1=null;
		ViewHolder2 holder2=null;
		final int selectID = position;
		final int type = this.getItemViewType(position);
		// Fresh views are inflated for their type and their holder is stored in the tag; recycled
		// views only have the holder read back, which works because the list hands back views of
		// the same view type.
		if (convertView == null) {
			switch (type) {
			case SECTION_TYPE:
				convertView = listContainer.inflate(R.layout.list_section, parent, false);
				holder1 = new ViewHolder1();
				holder1.label = (TextView) convertView.findViewById(R.id.label_name);				
				convertView.setTag(holder1);
				break;
			case NORMAL_TYPE:
				convertView = listContainer.inflate(R.layout.listitem_addmember, parent, false);
				holder2 = new ViewHolder2();
				holder2.avatar = (ImageView) convertView
						.findViewById(R.id.person_avatar);
				holder2.name = (TextView) convertView
						.findViewById(R.id.person_name);
				holder2.phone = (TextView) convertView
						.findViewById(R.id.person_phone);
				holder2.check = (CheckBox) convertView
						.findViewById(R.id.checkItem);
				holder2.invitebar = (RelativeLayout) convertView.findViewById(R.id.invite_item);
				convertView.setTag(holder2);
				break;
			}
			
		}  
		
		else{
			switch (type) {
			case SECTION_TYPE:
				holder1 = (ViewHolder1) convertView.getTag();
				break;
			case NORMAL_TYPE:
				holder2 = (ViewHolder2) convertView.getTag();
				break;
				
			}
		}
		switch (type) {
		case SECTION_TYPE:
			holder1.label.setText((String)listItems.get(position).get("label"));
			break;
		case NORMAL_TYPE:
			final ViewHolder2 holder = holder2;
			// The stub avatar shows while loading; once the image arrives, its drawable is
			// replaced by a rounded copy from ImageUtil.
			imageLoader.displayImage((String)listItems.get(position).get("avatar"), holder2.avatar, options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted() {
				}
				
				@Override
				public void onLoadingFailed(FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete() {
					// 位图处理
					BitmapDrawable drawable = (BitmapDrawable)holder.avatar.getDrawable();
					Bitmap bitmap = drawable.getBitmap();
					holder.avatar.setImageBitmap(ImageUtil.toRoundCorner(bitmap));
				}
				
				@Override
				public void onLoadingCancelled() {
				}
			});
			holder2.name.setText(listItems.get(position).get("name")
					.toString());
			holder2.phone.setText(listItems.get(position).get("phone")
					.toString());
			// On screens wider than 480 px the check box is moved to 80% of the width, e.g. a
			// width of 720 gives a left margin of 576.
			if (deviceWidth > 480) {
				RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = deviceWidth * 8 / 10;
				holder2.check.setLayoutParams(lp);
			}
			// Set from hasChecked on every bind because a recycled row may still show another
			// position's state.
			if (hasChecked[position]) {
				holder2.check.setChecked(true);
			} else {
				holder2.check.setChecked(false);
			}
			// A tap on the row flips the state and pushes it into the box; a tap on the box flips
			// only the state, since the box has already toggled its own display.
			holder2.invitebar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					checkedChange(selectID);
					holder.check.setChecked(hasChecked[selectID]);
				}
			});
			holder2.check.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					checkedChange(selectID);
					
				}
			});
			break;
		}
		return convertView;
	}

	/**
	 * Flips one position and moves the count by one, e.g. a count of 2 becomes 3 when an unchecked
	 * row is tapped.
	 */
	public void checkedChange(int checkedID) {
		if (hasChecked[checkedID]) {
			hasChecked[checkedID] = false;
			selectedCount--;
		} else {
			hasChecked[checkedID] = true;
			selectedCount++;
		}
		textView.setText("已选择:" + selectedCount + "人");
	}

	public boolean isAllSelected() {
		if (all_Flag == 1)
			return true;
		return false;
	}

	public boolean hasChecked(int checkedID) {
		return hasChecked[checkedID];
	}
	

}
