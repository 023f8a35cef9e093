/*
 * Lets the user edit how much each payer prepaid on the bill held in Data.currentRecord, and keeps
 * a running total on screen. initData reads the payer indexes, the per-payer amounts and the bill
 * total from that record, and initView builds one row per payer. Each row has an EditText and a
 * formatted display TextView. A custom number keypad writes into the shared sBuffer, and the row's
 * TextWatcher clamps the text, updates values and refreshes the total. The confirm button copies
 * values back into the record; cancel and back close the screen without saving.
 */
package com.calvavex.aajizhang.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyPrepay extends Activity 
{
	public static int selectType = 0;
	private Button btnSure,btnCancel;
	private JSONArray paidUserIndexArr;
	private JSONArray v2paidUserAmountArray;
	private int size;
	private String totalFeeStr = null;
	private LinearLayout listBody,keyboard;
	private TextView totalMoney;
	private LayoutInflater inflater;
	private JSONObject tmpRecord;
	/**
	 * Current amount per payer, in the same order as v2paidUserAmountArray. A row whose text does
	 * not parse counts as 0.
	 */
	private double[] values;
	private int inputState= 0; //0代表键盘输入  1 是点击其他EditText再次点击后第一次输入
	/**
	 * Locale.US fixes the decimal separator as '.', so formatted strings can be read back by
	 * Double.parseDouble in any device locale.
	 */
	private DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	private TextView nowText;
	private GridView gridView;
    /**
     * Holds what has been typed on the custom keypad; one buffer serves every row and is cleared
     * when the user switches rows by tapping a display.
     */
    StringBuffer sBuffer;
	/**
	 * Keypad labels in grid order; the position-based switch in opensoftkeyboard depends on this
	 * exact order, with the back arrow at index 5.
	 */
	String[] itemText = new String[] { "1", "2", "3", "4", "5", "←", "6", "7", "8", "9", "0",".",};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    this.setContentView(R.layout.modifymoney);
	    initData();
	    initView();
	}
	
	/**
	 * Must run before initView, because size, values and totalFeeStr are used there to build the
	 * rows and the header total.
	 */
	private void initData()
	{
		try
		{
		    tmpRecord= Data.currentRecord;
		    paidUserIndexArr= tmpRecord.getJSONArray("paidUserIndexArr");
		    v2paidUserAmountArray= tmpRecord.getJSONArray("v2paidUserAmountArray");
		    totalFeeStr= tmpRecord.getString("v2totalBillItemAmount");

	   		size= v2paidUserAmountArray.length();
	   		values= new double[size];
	   		// The stored total is reparsed and shown with two decimals, e.g. "12.5" becomes
	   		// "12.50".
	   		totalFeeStr= df.format((Double.parseDouble(totalFeeStr)));

		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Builds one row per payer, in the order of paidUserIndexArr and v2paidUserAmountArray, and
	 * wires the confirm and cancel buttons.
	 */
	private void initView()
	{
		sBuffer= new StringBuffer();
		keyboard= (LinearLayout)findViewById(R.id.selfKeyboard);
		((TextView)findViewById(R.id.mxFeeHint)).setText("预付总金额：");
		totalMoney= (TextView)findViewById(R.id.total_money);
		totalMoney.setText("￥"+totalFeeStr);
		totalMoney.getPaint().setFakeBoldText(true);
		
		listBody = (LinearLayout)findViewById(R.id.list_body);
		listBody.removeAllViews();
		inflater = LayoutInflater.from(this);
		
		
		try
		{ 
	   		for(int i=0;i<size;i++) 
	   		{	
	            final View item = inflater.inflate(R.layout.listitem_modifyvalue_record, null);
	            int idx=paidUserIndexArr.getInt(i);	
	   	        String name= Data.getNameByIdx(idx);
                ((TextView)item.findViewById(R.id.consumer_name)).setText(name);
                ((TextView)item.findViewById(R.id.consumer_action)).setText("预付");
                final TextView moneyshow= ((TextView)item.findViewById(R.id.record_showmoney));
                final EditText moneyet= ((EditText)item.findViewById(R.id.record_money));
                String money= v2paidUserAmountArray.getString(i);
                // values[i] holds the parsed amount; the EditText gets the two-decimal form, e.g.
                // "7" is shown as "7.00".
                values[i]= Double.parseDouble(money);
                money= df.format(values[i]);
                moneyet.setText(money);
                Editable text = moneyet.getText();//获取EditText的文字
                moneyet.setSelection(text.length());//光标移动到末尾
                
                moneyshow.setText(getShowMoney(money));
                final int position=i;
                // The first row starts out selected, and the keypad is bound to its EditText so
                // typing works without a tap.
                if(i==0)
                {
                	 moneyshow.setTextColor(Color.RED);
                 	moneyshow.setBackgroundResource(R.drawable.input_red_bg);
                 	opensoftkeyboard(moneyet);
                }
                // Tapping a display selects that row; inputState 1 tells the next edit to replace
                // the old amount rather than append to it.
                moneyshow.setOnClickListener(new OnClickListener(){
                    public void onClick(View v) { 
                		moneyet.setFocusable(true);
                		moneyet.requestFocus();//获取焦点 光标出现 
                		inputState=1;
                		sBuffer.setLength(0);
                		moneyshow.setTextColor(Color.RED);
                    	moneyshow.setBackgroundResource(R.drawable.input_red_bg);
                     	nowText= ((TextView)item.findViewById(R.id.record_showmoney));
                     	opensoftkeyboard(moneyet);
                    }
                });
                
                // Losing focus only restores the grey, unselected look; the amount itself is not
                // touched here.
                moneyet.setOnFocusChangeListener(new OnFocusChangeListener(){
                	public void onFocusChange(View v, boolean hasFocus)
                	{
                		if(!hasFocus)
                		{
                			moneyshow.setTextColor(0xFF5D5A5A);
                        	moneyshow.setBackgroundResource(R.drawable.input_white_bg);
                		}
                	}});
	   	        moneyet.addTextChangedListener(new TextWatcher(){

	   	            public void onTextChanged(CharSequence s, int start, int before, int count) {}

	   	            public void beforeTextChanged(CharSequence s, int start, int count,  int after){}
	   	            
	   	        	public void afterTextChanged(Editable s)//输入框中的内容发送改变
	   	        	{
	   	        		String t=moneyet.getText().toString();
	   	        	    // This is the first edit after switching rows: a leading "." becomes "0.",
	   	        	    // otherwise only the last character, the one just entered, is kept.
	   	        	    if(inputState== 1) //字符串直接清掉
	   	        	    {
	   	        	    	// inputState is reset before s is changed, because changing s calls
	   	        	    	// afterTextChanged again, and that nested call must take the normal
	   	        	    	// branch.
	   	        	    	inputState= 0;
	   	        	    	if(t.endsWith("."))
	   	        	    	{
	   	        	    		s.clear();
	   	        	    		s.append("0.");
	   	        	    	}
	   	        	    	else
	   	        	    	{
	   	        	    		try{
		   	        	    	s.delete(0,t.length()-1);}
	   	        	    		catch(Exception e)
	   	        	    		{}
	   	        	    	}
	   	        	    }
	   	        	    else
	   	        	    {
	   	        		int pos= t.indexOf(".");
	   	        		if(pos>= 0)
	   	        		{       		
	   	        			// Allows at most two decimals: for "12.345", pos is 2 and the length
	   	        			// is 6, so 6 - 2 = 4 and the trailing "5" is deleted, leaving "12.34".
	   	        			if(t.length()- pos >= 4) 
	   	        			{
	   	        				t = t.substring(0,t.length()-1);//截取新字符串
		   	        			s.delete(t.length(), t.length() + 1);
	   	        			}		
	   	        		}
	   	        		
	   	        	    }

	   	        			// Text that cannot be parsed, such as "" or ".", counts as 0 in
	   	        			// values, so the total still adds up.
	   	        			try{
	   	        	    	values[position]=Double.parseDouble(moneyet.getText().toString());
	   	        	    	}
	   	        	    	catch(Exception e)
	   	        	    	{
	   	        	    		values[position]= 0.00;
	   	        	    	}
	   	        	    	moneyshow.setText(getShowMoney(moneyet.getText().toString()));
	   	        	    	changeBarBottom();

	   	           } 
	   	      }); 
	    	    
	    	    // An ENTER key event only hides the system soft keyboard; returning false leaves
	    	    // the default editor handling in place.
	    	    moneyet.setOnEditorActionListener(new TextView.OnEditorActionListener() {   
	    	        @Override   
	    	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {   
	    	           // 按完成键  
	    	            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){  
	    	                // 隐藏软键盘  
	    	           	InputMethodManager in = (InputMethodManager) ModifyPrepay.this  
	    	                             .getSystemService(Context.INPUT_METHOD_SERVICE);  
	    	                     in.hideSoftInputFromWindow(v  
	    	                             .getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
	    	   
	    	            }  
	    	            return false;  
	    	            
	    	        }  

	    	        }); 
	    	    
	    	  listBody.addView(item);	    	    
	   		}	
		}
		catch(Exception e)
		{
		}
	   		
	   	btnCancel= (Button)findViewById(R.id.btnCancel);
	   	btnCancel.setOnClickListener(new OnClickListener(){
	   		public void onClick(View v) 
	   		{
	   			finish();
	   		}
	   	});
	   	btnSure= (Button)findViewById(R.id.btnSure);
	   	btnSure.setOnClickListener(new OnClickListener(){
	   		public void onClick(View v) 
	   		{
	   			MainActivity.restartFlag= 994;
	   			// Saves before finishing; the IME is then hidden through whichever view holds
	   			// focus, if any.
	   			saveData();
	   			//隐藏输入法
	   			InputMethodManager inputMethodManager =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	   			View focus = getCurrentFocus();
	   			if (focus != null)
	   				inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	   			finish();
	   		}
	   	});
	}
	
	/**
	 * Returns the one-character substring at index; index must be within source.
	 */
	private String getChar(String source,int index)
	{
		return source.substring(index,index+1);
	}
	
	/**
	 * Turns raw input into display text: it pads to two decimals and adds thousands commas. For
	 * "1234.5" the integer digits are walked from right to left, giving "1,234", then ".5" is
	 * added back and a trailing 0 gives "￥1,234.50". An empty string is shown as "￥0.00".
	 */
	private String getShowMoney(String now)
    {
    	String finalstr,num;
    	if(now.equals("")) 
    		now="0";
    	int k=0,firstDot,flag;
    	flag=0;
    	for(int i=0;i<now.length();i++)
    	{
    		if(getChar(now,i).equals("."))
    			flag++;
    	}
    	
    	// More than one dot is handled by dropping the last character, which assumes the extra dot
    	// was the last one typed.
    	if(flag>1)
    		now=now.substring(0, now.length()-1);
    	finalstr=now;
    	if(flag==0)
    		finalstr=now+".00";
    	if((flag==1)&&(getChar(finalstr,finalstr.length()-1).equals(".")))
    		finalstr=now+"00";
    	
       	
    	// The comma loop counts digits from the dot leftward; no comma is put in front of the
    	// leading digit, so "123" stays "123".
    	firstDot=finalstr.indexOf(".");
    	num="";
    	// 整数部分每三位加一个逗号
    	for(int j=firstDot-1;j>=0;j--)
    	{
    		k++;
    		num=getChar(finalstr,j)+ num ;
    		if(k==3)
    		{
    			k=0;
    			if(j!= 0)
    				num=","+ num;
    		}
    	}
    		
    	finalstr=num+finalstr.substring(firstDot,finalstr.length());
    	// A single decimal digit, as in "5.5", is padded to "5.50".
    	if(finalstr.indexOf(".")==finalstr.length()-2)
    		finalstr=finalstr+"0";
    	finalstr="￥"+finalstr;
    	return finalstr;
    }
	
	
	
	/**
	 * Writes values back into the shared record as Double.toString strings, for example "12.5" and
	 * not "12.50". The total is stored as the sum of those values. Parse failures are ignored, so
	 * a partial update is possible.
	 */
	private void saveData()
	{
		try
		{
    		double totalFee= 0.00;
    		for(int i=0;i<size;i++)  
    		{
    			String value= Double.toString(values[i]);
    			v2paidUserAmountArray.put(i,value);
    			totalFee+= Double.parseDouble(value);
    		}
    		tmpRecord.put("v2paidUserAmountArray",v2paidUserAmountArray);
    		tmpRecord.put("v2totalBillItemAmount",Double.toString(totalFee));
    		Data.currentRecord= tmpRecord;
    		
		}
   		catch(Exception e)
  		{
  			
  		}

	}
	
	
	/**
	 * Recomputes the header total from values alone, so it reflects rows whose text failed to
	 * parse as 0.
	 */
	private void changeBarBottom()
	{
		try
		{
    		double totalFee= 0.00;
    		for(int i=0;i<size;i++)  
    		{
    			totalFee+= values[i];
    		}
    		totalMoney.setText("￥"+df.format(totalFee));
    		}
   		catch(Exception e)
  		{
  			
  		}
	}
	/**
	 * Rebinds the keypad grid to editText; each call replaces the click listener, so only the most
	 * recently selected row receives key presses.
	 */
	public void opensoftkeyboard( final EditText editText){
        gridView = (GridView) findViewById(R.id.gridview_softkeyboard);
        gridView.setAdapter(getMenuAdapter(itemText));
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                	// Positions 0-4 are the keys 1-5, and positions 6-9 are the keys 6-9, which is
                	// why the value appended is position+1 for the first group but position itself
                	// for the second.
                	if(position<=4)
                   	sBuffer.append(position+1);
                	else
                    	sBuffer.append(position);
                	
                    break;
                case 5:
                    if (sBuffer.length() > 0) {
                        sBuffer.deleteCharAt(sBuffer.length()-1);
                    }
                    break;
                case 10:
                    sBuffer.append("0");
                    break;
                case 11:
                	sBuffer.append(".");
                    break;
                case 12:
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(500);
                    gridView.setAnimation(animation);
                    gridView.setVisibility(GridView.INVISIBLE);
                    break;
                }
                // sBuffer was emptied on the row switch, so after this key it holds one character;
                // keeping the last one drops nothing in that case, and a lone "." becomes "0.".
                if(inputState==1)
       	        {
       	        	inputState= 0;
       	        	if(sBuffer.toString().endsWith("."))
       	        	{
       	        		sBuffer.delete(0,sBuffer.length());
       	        		sBuffer.append("0.");
       	        	}
       	        	else
       	        	{
       	        		try{
       	        		sBuffer.delete(0,sBuffer.length()-1);}
       	        		catch(Exception e){}
       	        	}
       	        }
       	        else
       	        {
	        		int pos = sBuffer.indexOf(".");
	        		if(pos>= 0)
	        		{       		
	        			// This is the same two-decimal limit the TextWatcher applies, enforced on
	        			// the buffer so the two stay in step.
	        			if( sBuffer.length()- pos >= 4) 
	        			{
	        				sBuffer.deleteCharAt(sBuffer.length()-1);
	        			}		
	        		}
	        		// Rejects a second dot: for "1.5" plus ".", pos is 1 and not the last index,
	        		// so the trailing dot is removed and the buffer stays "1.5".
	        		if(pos!= sBuffer.length()-1)
	        		{
		        		if(sBuffer.toString().endsWith("."))
		        				{
		        				sBuffer.deleteCharAt(sBuffer.length()-1);
		        				}
	        		}
       	        }
                // setText fires the row's TextWatcher, which re-clamps the text and updates
                // values, the display and the total.
                editText.setText(sBuffer);
                editText.setSelection(sBuffer.length());
            }
        });
    }
	
	/**
	 * Wraps each label in a map under "itemText" so SimpleAdapter can bind it to the item's text
	 * view; the grid positions equal the array indexes.
	 */
	private ListAdapter getMenuAdapter(String[] menuKeyName) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < menuKeyName.length; i++) {
        	HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemText", menuKeyName[i]);
            data.add(map);
        }
        return new SimpleAdapter(this, data,
                R.layout.softkeyboard_item_menu, 
                new String[] { "itemText"},
                new int[] { R.id.item_text_softkeyboard});
}
	
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
    // Back closes without calling saveData, so any edits are discarded.
    if (keyCode == KeyEvent.KEYCODE_BACK) { 
    finish(); 
    }
    return super.onKeyDown(keyCode, event); 
    }
    

}
