/*
 * Collects an email and a password and validates them locally. When they pass, a background
 * AsyncTask uses HttpPoster to post the email and the MD5 digest of the password to a registration
 * endpoint. The ErrorCode in the JSON reply decides between closing with a success toast and
 * asking for another email.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.util.HttpPoster;
import com.calvavex.aajizhang.util.MD5;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Register extends Activity {

	private Button				btnCancel = null;
	private Button				btnSure = null;
	private EditText			email = null;
	private EditText			password = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		init();
	}
	
	private void init(){
		email = (EditText)findViewById(R.id.email);
		password = (EditText)findViewById(R.id.password);
	
		
		btnCancel = (Button)findViewById(R.id.btnBack);
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}		
		});
		
		btnSure = (Button)findViewById(R.id.btnSure);
		btnSure.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(check())
					new doRegister().execute();
			}				
		});
		
	}
	
	private boolean check(){
		boolean result = false;
		String emailstr,passstr;
		emailstr = email.getText().toString();
		passstr = password.getText().toString();
		
		Pattern p = Pattern.compile("^([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+)+$");
        Matcher m = p.matcher(emailstr); 
        boolean emailMatches = m.matches();
		
		if(emailstr.equals(""))
			Toast.makeText(Register.this, "邮箱不能为空", Toast.LENGTH_SHORT).show();
		else
			if(!emailMatches)
				Toast.makeText(Register.this, "请您检查邮箱的格式", Toast.LENGTH_SHORT).show();
			else
				if(passstr.equals(""))
					Toast.makeText(Register.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				else
					if(passstr.length()>16 || passstr.length()<6)
						Toast.makeText(Register.this, "密码应为6~16位字符", Toast.LENGTH_SHORT).show();
					else
						result = true;
			   
		return result;
	}
	
	/**
	 * Runs on the AsyncTask worker thread and sends two form fields, Email as typed and Pass as
	 * its MD5 digest; it returns the raw reply string.
	 */
	private String do_RegJson()
	{
		String request = "Money/register";
		String name[] = new String[2];
		String value[] = new String[2];
		
		name[0] = "Email";
		value[0] = email.getText().toString();
		name[1] = "Pass";
		value[1] = MD5.getMD5(password.getText().toString());
		
		HttpPoster httpPoster = new HttpPoster();
		return httpPoster.post("http://accounts.example/" + request,name, value);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
        {
			// Clears MainActivity.restartRefresh before closing; the key event is still passed on
			// to the superclass.
			MainActivity.restartRefresh = false;
			finish();
        }
		return super.onKeyDown(keyCode, event);
	}

	private class doRegister extends AsyncTask<String, Void, String>
	{

		@Override
		protected void onPreExecute() 
		{
		
		}

		@Override
		protected String doInBackground(String... params) 
		{					
			return do_RegJson();
		}

		@Override
		protected void onPostExecute(String result) {
			try{
				JSONObject jsonobject = new JSONObject(result);  //根据返回的result生成json对象
				int errorcode = jsonobject.getInt("ErrorCode");
				// Any non-zero code is reported as the email already being in use.
				switch(errorcode){
				case 0:
					Toast.makeText(Register.this, "注册成功",Toast.LENGTH_SHORT).show();
					finish();
					break;
				default:Toast.makeText(Register.this, "该邮箱已被占用，请更换", Toast.LENGTH_SHORT).show();
				}
			}catch(Exception e){
				// A reply that cannot be parsed as JSON, or has no ErrorCode, ends up here and is
				// shown as a network error.
				Toast.makeText(Register.this, "网络异常，请稍后再试~", Toast.LENGTH_SHORT).show();
			}
			
		}
	
	}
	
	
}
