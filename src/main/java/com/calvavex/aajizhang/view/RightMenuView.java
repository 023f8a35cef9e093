/*
 * Builds the right-hand menu showing the current bill's members and their count. The constructor
 * inflates the menu, list body and header layouts, then createView joins them. refreshView later
 * re-reads the count from Data.currentBill and tells the adapter to redraw.
 */
package com.calvavex.aajizhang.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.adapter.MemberListAdapter;
import com.calvavex.aajizhang.constant.Data;

/*RightMenuView类用来生成右侧菜单的全部内容（显示账本全部成员及总览）*/
public class RightMenuView {
	
	/**
	 * Static, so every new instance replaces the context held for all instances.
	 */
	private static Context mainActivity;//应用上下文环境
	private View view;//右侧菜单布局
	private View list_body,list_header;//列表正文和列表头部
	private MemberListAdapter listadapter;//列表适配器
	private TextView chengyuanNum;//成员个数
	private  ListView listView;//成员列表
	
	public RightMenuView(Context context) {
		mainActivity = context;
		listadapter=new MemberListAdapter(mainActivity);
		view= LayoutInflater.from(mainActivity).inflate(R.layout.rightmenu,null);
		list_body=LayoutInflater.from(mainActivity).inflate(R.layout.rightmenu_listbody, null);
		list_header=LayoutInflater.from(mainActivity).inflate(R.layout.rightmenu_listheader,null);
		createView();
	}
	
	//初始化右侧菜单子布局主要内容
	public void createView(){
		listView = (ListView) list_body.findViewById(R.id.rightmenu_chengyuanlist);
		// The header is added before setAdapter, which older ListView versions require; false
		// keeps the header from being selected.
		listView.addHeaderView(list_header, null, false);//加载并添加列表头部
        listView.setAdapter(listadapter);
        chengyuanNum=(TextView) list_header.findViewById(R.id.rightmenu_chengyuannumber);
        int chengyuanCount=0;
        // Any failure here, such as no current bill or no "userInfoArr" array, leaves the count at
        // 0.
        try{
        	chengyuanCount=Data.currentBill.getJSONArray("userInfoArr").length();
        }catch(Exception e){}
        chengyuanNum.setText("该账本共有"+Integer.toString(chengyuanCount)+"个成员");
        RelativeLayout container=(RelativeLayout) (view.findViewById(R.id.right_container));
        container.addView(list_body);
	}
	
	//更新右侧菜单所有内容
	public void refreshView(){
		int chengyuanCount=0;
        try{
        	chengyuanCount=Data.currentBill.getJSONArray("userInfoArr").length();
        }catch(Exception e){}
        chengyuanNum.setText("该账本共有"+Integer.toString(chengyuanCount)+"个成员");
        // Makes the list redraw from the adapter's current data.
        listadapter.notifyDataSetChanged();
	}
	
	//返回右侧菜单子布局
	public View getView(){
		return view;
	}

}
