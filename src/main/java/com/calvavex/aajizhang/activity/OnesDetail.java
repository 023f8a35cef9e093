/*
 * Lists the expenses that the person at Data.currentOnesNameIdx took part in, using
 * OnesDetailListAdapter. The title is built from that person's name, so the index must be set
 * before this screen starts.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.adapter.OnesDetailListAdapter;
import com.calvavex.aajizhang.constant.Data;

public class OnesDetail extends Activity 
{
	private Button btnBack;
	private TextView title;

	public OnesDetailListAdapter adapter;
	private ListView listview;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.onesdetail);
	    
	    initView();
	}		
	
	private void initView()
	{

	 	btnBack= (Button)findViewById(R.id.btnBack);
	   
	    title= (TextView)findViewById(R.id.title);
	    
	    adapter= new OnesDetailListAdapter(this);
	    listview = (ListView)this.findViewById(R.id.onesDetailList);
		listview.setAdapter(adapter);
		
		title.setText(Data.getNameByIdx(Data.currentOnesNameIdx)+" 参与的消费");

		btnBack.setOnClickListener(new View.OnClickListener(){
       	 	public void onClick(View v) {
       		finish();
       	 }
		});
	
	}

}
