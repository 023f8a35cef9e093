/*
 * Shows a checkable member list and returns the checked positions to the caller as an array string
 * in the "Member" extra, with the incoming "TYPE" extra as the result code. An add dialog offers
 * three member kinds, and each opens AddMember. onResume refreshes the list adapter, so members
 * added there appear on return.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.adapter.SelectMemberListAdapter;
import com.calvavex.aajizhang.constant.Data;

public class SelectMember extends Activity {
	
	private ListView listView;
	private Button btnAddMember;						//添加成员
	private Button btnCancel;
	private Button btnSure;
	/**
	 * Also passed to setResult as the result code.
	 */
	private int type;									//标记打开Activity的位置
	private final int DIALOG_ADD=0;
	private Dialog dialog;
	private SelectMemberListAdapter listadapter;
	
	public static int selectType=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectmember);
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the adapter's data each time the screen comes back to the foreground, for
		// example after AddMember closes.
		listadapter.refresh();
		listadapter.notifyDataSetChanged();
	}
	
	//按钮组件
	private void initView(){
		listView = (ListView) findViewById(R.id.list_body);
		type = getIntent().getIntExtra("TYPE", Data.SINGLE_TYPE);	
		 listadapter = new  SelectMemberListAdapter(this,type);
		listView.setAdapter(listadapter);		
		
		//返回
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();			
			}			
		});
		
		//确定
		btnSure = (Button)findViewById(R.id.btnSure);
		btnSure.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				MainActivity.restartFlag = 992;//设置刷新列表显示
				
				Intent intent = new Intent();
				String backSTR = getJson();  
				// getJson returns exactly "[]" when no row is checked; in that case the screen
				// stays open and shows a toast instead of returning.
				if(backSTR.equals("[]")){															//检测是否已选择成员												
					Toast.makeText(SelectMember.this,"您还未选择任何成员",Toast.LENGTH_SHORT).show(); 
				}
				else{
					intent.putExtra("Member", backSTR);										
					SelectMember.this.setResult(type,intent);										//把结果传回原页面
					finish();
				}					
			}			
		});
		
		//添加
		btnAddMember = (Button)findViewById(R.id.btnAddMember);
		btnAddMember.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// On its first call showDialog runs onCreateDialog, which assigns dialog, so the
				// field is set before the width is changed below; later calls reuse the dialog the
				// Activity already created.
				showDialog(DIALOG_ADD); 
				
				//获取屏幕大小和Dialog大小关系并设置长  
				WindowManager windowManager = getWindowManager();  
				Display display = windowManager.getDefaultDisplay();  
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  
				// Stretches the dialog to the full display width.
				lp.width = display.getWidth();          //设置宽度  			  
				dialog.getWindow().setAttributes(lp);
			}		
		});
	}
	
	//构造已选择成员id的Json
	private String getJson(){
		// Builds a bracketed, comma-separated list of checked row positions: rows 0 and 2 checked
		// give "[0,2]". The flag keeps a comma off the first entry.
		String res = "[";
		boolean flag = false;
		for(int i=0;i<listadapter.getCount();i++){
			// hasChecked is indexed by list position, so the returned numbers are adapter
			// positions.
			if(listadapter.hasChecked[i]){
				if(!flag){
				res += Integer.toString(i);
				flag=true;}
				else{
					res +=",";
					res += Integer.toString(i);		
				}
					
			}		
		}
		return res + "]";		
	}
	
	/** 创建添加成员的对话框，由showDialog调用 */  
	@Override  
	protected Dialog onCreateDialog(int id) {  
		// DIALOG_ADD is the only id handled; any other id still gets a dialog from the bare
		// builder, with no content.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  		  
		 
	    switch (id) { 
	    case DIALOG_ADD:
	    	LayoutInflater inflater = LayoutInflater.from(this);
	        View view =  inflater.inflate(R.layout.dialog_addmember, null);
	        builder.setView(view);
	        
	    	Button btnAdd0 = (Button)view.findViewById(R.id.btnAddType0);  
	    	Button btnAdd1 = (Button)view.findViewById(R.id.btnAddType1);  
	    	Button btnAdd2 = (Button)view.findViewById(R.id.btnAddType2);  
	    	Button cancel = (Button)view.findViewById(R.id.btnCancel);
	    	
	    	btnAdd0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addMember(0);
				}
			});
	    	
	    	btnAdd1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addMember(1);
				}
			});
	    	
	    	btnAdd2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addMember(2);
				}
			});
	        
	        cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});	        

	        break;
	    }
	    dialog = builder.create(); 
	    return dialog; 
	}
	//跳转到addMember页面
	private void addMember(int id){
		Intent intent = new Intent();
		intent.setClass(this, AddMember.class);			
		intent.putExtra("addType", id);  				
		dialog.dismiss();							

		startActivity(intent);															//跳转
		overridePendingTransition(R.anim.bottom2top, R.anim.exit_retain);				//实现动画效果
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen without calling setResult, so the caller gets no Member extra.
		if (keyCode == KeyEvent.KEYCODE_BACK)
        {
			finish();
        }
		return super.onKeyDown(keyCode, event);
	}
	
	
}
