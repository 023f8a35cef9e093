/*
 * Runs a four-digit PIN screen that sets a new PIN, removes it, changes it or guards app start,
 * chosen by the "Type" extra. Taps on a twelve-cell keypad grid go by mode to setNewPwd, which
 * fills an entry buffer and a confirmation buffer, or to checkPwd, which compares the MD5 digest
 * of the typed digits with Sqlite.getPasswd. Each fourth digit starts a short AsyncTask whose
 * onPostExecute, on the UI thread, moves the flow on. The inputEnable flag is shared by the keypad
 * listener, both tasks and the Handler, and it drops taps while a task or the lockout countdown
 * runs.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;
import com.calvavex.aajizhang.util.MD5;

import java.util.ArrayList;
import java.util.HashMap;

public class PassWordSet extends Activity
{

	private Button exit;
	private GridView gridView;
	private TextView title;
	private TextView pwdPrompt;
	private TextView pwdPrompt1;
	/**
	 * Four dot cells; pwdIndex points at the next empty one, so it stays within 0..4.
	 */
	private TextView pwdTextview[];
	
	/**
	 * One of the Data.PWD_* modes; it sets the title and decides which method each key tap goes
	 * to.
	 */
	private int type = 0;
	/**
	 * Value read from Sqlite again on every tap in the checking modes, just before checkPwd runs.
	 */
	String localPwd;
	
	private boolean inputEnable = true;		//是否可以继续输入
	private boolean modifyEnable = false;	//密码修改中
	
	private int pwdIndex = 0;		//当前密码输入位数
	private int sbufferIndex = 0;	//密码输入次数
	String sBuffer[];			//输入的密码，分为确认密码和本地密码（判断密码）两种
	

	/**
	 * Grid position equals array index: positions 0–8 are digits 1–9, 9 is an inert blank cell, 10
	 * is "0" and 11 is backspace, so the key handlers switch on 9, 10 and 11 and treat the rest as
	 * item + 1.
	 */
	String itemText[] = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "",
			"0", "←" };
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passwordset);

		// If the extra is missing, the mode falls back to PWD_OPEN, the set-a-new-PIN flow.
		type = getIntent().getIntExtra("Type", Data.PWD_OPEN);
		initView();
		// Must follow initView because the keypad listener writes into pwdTextview; it also
		// allocates the two buffers.
		opensoftkeyboard();
	}

	public void initView() {
		//get view
		exit = (Button) findViewById(R.id.pwdset_Cancel);
		title = (TextView) findViewById(R.id.pwdset_title);
		pwdPrompt = (TextView) findViewById(R.id.pwdset_prompt);
		pwdPrompt1 = (TextView) findViewById(R.id.pwdset_prompt1);
		
		pwdTextview = new TextView[4];
		pwdTextview[0] = (TextView) findViewById(R.id.pwd0);
		pwdTextview[1] = (TextView) findViewById(R.id.pwd1);
		pwdTextview[2] = (TextView) findViewById(R.id.pwd2);
		pwdTextview[3] = (TextView) findViewById(R.id.pwd3);

		for (int i = 0; i < 4; i++) {
			// 密码加粗
			TextPaint tp = pwdTextview[i].getPaint();
			tp.setFakeBoldText(true);
		}
		
		// Only PWD_MODIFY changes the first prompt, because it starts by asking for the old PIN;
		// PWD_ONSTART relabels the cancel button as exit.
		switch(type){
		case Data.PWD_OPEN:	 title.setText("打开密码");
					break;
		case Data.PWD_CLOSE:	 title.setText("关闭密码");
					break;
		case Data.PWD_MODIFY:	 title.setText("修改密码");
					pwdPrompt.setText("请输入旧密码");
					break;
		case Data.PWD_ONSTART:	 title.setText("密码保护");
						exit.setText("退出");
					break;	
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pwdset_Cancel:finish();
		}
	}

	/**
	 * Wraps each key label in a one-entry map so SimpleAdapter binds it to each cell's
	 * item_text_softkeyboard view; list order is grid position order.
	 */
	private ListAdapter getMenuAdapter(String[] menuKeyName) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuKeyName.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemText", menuKeyName[i]);
			data.add(map);
		}
		return new SimpleAdapter(this, data,
				R.layout.softkeyboard_item_menu,// xml实现
				new String[] { "itemText" }, new int[] { R.id.item_text_softkeyboard });
	}

	
	public void opensoftkeyboard(){
		
		//初始化密码缓存
		sBuffer = new String[2];
		sBuffer[0] = "";
		sBuffer[1] = "";
		
		//初始化九宫格布局
		gridView = (GridView) findViewById(R.id.gridview_softkeyboard);
		gridView.setAdapter(getMenuAdapter(itemText));
		//九宫格监听
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			
				// False while a verify or save task or the lockout countdown is running, so taps
				// in that window are dropped.
				if(inputEnable){
				switch(type){
				case Data.PWD_OPEN:	setNewPwd(arg2);
							break;
				case Data.PWD_CLOSE:	localPwd = Sqlite.getPasswd();
							checkPwd(arg2);
							break;
				// In modify mode the same keypad first checks the old PIN, then collects the new
				// one once checkPwd succeeds and sets modifyEnable.
				case Data.PWD_MODIFY:	if(modifyEnable)
								setNewPwd(arg2);
							else{
								localPwd = Sqlite.getPasswd();
								checkPwd(arg2);
							}
							break;
				case Data.PWD_ONSTART:	 localPwd = Sqlite.getPasswd();
							checkPwd(arg2);
							break;
							
			  }//switch
			}//if
				
		}//click
		});	
	}
	
	//重置密码的显示状态
	private void resetPwdText(){
		for (int i = 0; i < 4; i++) {
			pwdTextview[i].setText("");
		}
	}
	
	//设置密码（打开密码、修改密码）
	private void setNewPwd(int item){
		// Example: tapping position 4 appends item + 1 = 5 to the active buffer; sbufferIndex
		// selects buffer 0 for the first entry and 1 for the confirmation.
		switch (item) {
		case 9:	
			// don't click "": do nothing
			break;

		// 数字"0":
		case 10:
			if (pwdIndex < 4) {
				pwdTextview[pwdIndex++].setText("●");
				sBuffer[sbufferIndex] += "0";
			}
			break;

		// Removes the last buffer character together with the last dot; does nothing when no digit
		// has been typed.
		case 11:
			// 删除
			if (pwdIndex > 0) {
				pwdTextview[--pwdIndex].setText("");
				sBuffer[sbufferIndex] = sBuffer[sbufferIndex].substring(0,
						sBuffer[sbufferIndex].length() - 1);
			}
			break;

		default:
			// 1,2,3,4,5,6,7,8,9
			if (pwdIndex < 4) {
				pwdTextview[pwdIndex++].setText("●");
				sBuffer[sbufferIndex] += (item + 1);
			}
			break;
		}// switch
		
		// After the fourth digit the task blocks input and, after 200 ms, either moves to
		// confirmation or compares the two entries.
		if (pwdIndex == 4) {
			new setNewPwd().execute();
		}
	}
	
	//验证密码，关闭密码、修改密码、登录时
	private void checkPwd(int item){	
		
		// Same digit handling as setNewPwd, but it always writes to sBuffer[1], the buffer that is
		// hashed and compared.
		switch (item) {
		case 9:	
			// don't click "": do nothing
			break;

		// 数字"0":
		case 10:
			if (pwdIndex < 4) {
				pwdTextview[pwdIndex++].setText("●");
				sBuffer[1] += "0";
			}
			break;

		case 11:
			// 删除
			if (pwdIndex > 0) {
				pwdTextview[--pwdIndex].setText("");
				sBuffer[1] = sBuffer[1].substring(0,
						sBuffer[1].length() - 1);
			}
			break;

		default:
			// 1,2,3,4,5,6,7,8,9
			if (pwdIndex < 4) {
				pwdTextview[pwdIndex++].setText("●");
				sBuffer[1] += (item + 1);
			}
			break;
		}// switch
		
		if (pwdIndex == 4) {
			new checkPwd().execute();
		}
	}
	
	
	private class checkPwd extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			inputEnable = false;
		}

		@Override
		protected String doInBackground(String... params) {
			
			try {
				// The 200 ms pause runs on the worker thread, so the fourth dot is drawn before
				// onPostExecute changes the screen.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			String result;
			// Passes only if the stored value equals the MD5 digest of the typed digits.
			if(localPwd.equals(MD5.getMD5(sBuffer[1])))
				result = "true";
			else
				result = "false";
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			if(result.equals("true")){
				
				// PWD_OPEN never reaches this switch, because in that mode taps go only to
				// setNewPwd.
				switch(type){
				//密码关闭成功
				case Data.PWD_CLOSE:			Toast.makeText(PassWordSet.this,"关闭密码成功",Toast.LENGTH_LONG ).show();
									Sqlite.deletePasswd();
									finish();
									break;
				case Data.PWD_MODIFY:	 		Toast.makeText(PassWordSet.this, "请重设密码",Toast.LENGTH_LONG).show();		
			                        // Clears both buffers and counters so entry of the new PIN
			                        // starts at buffer 0, as in a fresh PWD_OPEN flow.
			                        sBuffer[0] = "";
			                        sBuffer[1] = "";
									sbufferIndex = 0;
									pwdIndex = 0;
									resetPwdText();
									pwdPrompt.setText("请输入新密码");
									modifyEnable =true;
									inputEnable = true;
									break;
									
				case Data.PWD_ONSTART:	           {Intent i = new Intent(PassWordSet.this,MainActivity.class); 
									            startActivity(i);  
									            overridePendingTransition(R.anim.alpha, 0);
									            finish();
									            break;}
									            
				}//switch

			}//if
			else{
				// Post-increment: failures 1–4 show the count and reopen input; on the fifth
				// (faultTimes already 4) the lockout starts, and inputEnable stays false from
				// onPreExecute.
				if (faultTimes++ < 4) {
					pwdPrompt1.setText("密码错误" + faultTimes + "次，请重试");
					// 清空current password
					sBuffer[1] = "";
					resetPwdText();
					pwdIndex = 0;
					sbufferIndex = 0;
					inputEnable = true;
				}//if(faultTimes < 5)
				
				else {					
					//暂停输入 倒计时
					pwdPrompt1.setText("密码错误5次，请30秒后重试");	
					// Runs off the UI thread and reports through mHandler, which alone updates the
					// views and later reopens input.
					timerThread tt = new timerThread(PassWordSet.this);		
					tt.start();					
				}//else
				
			}//else
		}
		
	}//class
	
	//设置本地密码（打开密码、修改密码）
	private class setNewPwd extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			inputEnable = false;		
		}

		@Override
		protected String doInBackground(String... params) {
          
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
           // First full entry: switch to buffer 1 and ask again, keeping the first PIN in
           // sBuffer[0] for comparison.
           if(sbufferIndex == 0){
        	   sbufferIndex++; 
        	   pwdIndex = 0;
        	   pwdPrompt.setText(modifyEnable?"请再次输入新密码":"请再次输入密码");
        	   pwdPrompt1.setText("");
        	   resetPwdText();
        	   inputEnable = true;
           }//if
           else if(1 == sbufferIndex){
        	   // Matching entries are stored through Sqlite.setPasswd and the screen closes; a
        	   // mismatch clears both buffers and restarts from the first entry.
        	   if(sBuffer[0].equals(sBuffer[1])){
        		   Toast.makeText(PassWordSet.this, "设置成功",Toast.LENGTH_LONG).show();
        		   Sqlite.setPasswd(sBuffer[0]);
        		   finish();
        	   }//if
        	   else{
        		    pwdPrompt1.setText("密码不一致，请重试");
					sbufferIndex = 0;
					pwdIndex = 0;
					resetPwdText();
					pwdPrompt.setText("请输入密码");
					sBuffer[0] = "";
					sBuffer[1] = "";
					inputEnable = true;
        		   
        	   }//else
           }//if
		}//onPostExecute     
	}//class
	
	
	
    /**
     * Failed checks since the last lockout; reset to 0 only when the countdown ends.
     */
    private int faultTimes = 0;  
    /**
     * Seconds left in the lockout; the thread counts it down and the Handler restores it to 30 at
     * the end.
     */
    private int waitTime = 30;   
	
	class timerThread extends Thread {
		
	     PassWordSet act = null;		     
		 public timerThread(PassWordSet context) 
		 {
		     act = context; 		      
		 }

		 public void run() {
			 super.run();
		      // Each pass sleeps one second, decrements waitTime and posts message 0 to refresh
		      // the prompt; starting from 30, that is 30 updates before message 1.
		      while (waitTime > 0) 
		       {
		        try {		         
		         Thread.sleep(1000);		         
		         waitTime--;
		         Log.d("debug", "haodeya ");
		        } catch (Exception e) {
				}	        
		         act.mHandler.sendEmptyMessage(0);      
		       }		      
		      // 计时器结束发送
		      act.mHandler.sendEmptyMessage(1);
		    } 	
	}
	  
	/**
	 * Created with the activity on the UI thread, so handleMessage may touch views; message 0
	 * refreshes the countdown text and message 1 ends the lockout.
	 */
	private Handler mHandler = new Handler() {

	     @Override
	     public void handleMessage(Message msg) {
	      
	      super.handleMessage(msg);
	      switch (msg.what) {
	      case 0: 
	    	  pwdPrompt1.setText("密码错误5次，请" + waitTime + "秒后重试");
	       break;
	      case 1:

	    	   // Clears the partial entry and restores both counters, so the next failure count
	    	   // starts again from 1.
	    	   pwdPrompt1.setText("");
	    	   sBuffer[1] = "";
				resetPwdText();
				pwdIndex = 0;
				inputEnable = true;
				
				waitTime = 30;
				faultTimes = 0;
	    	   
	    	   break;
	      }
	     }
	    };

}
