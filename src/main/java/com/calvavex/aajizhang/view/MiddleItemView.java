/*
 * Builds the central panel. Four tab buttons call changeTab, the two side buttons call
 * smoothMoveTo on MainActivity, and the title and its arrow open NewBill with ACTION 1 and a
 * slide-up animation. changeTab empties the page container, creates a fresh page for the chosen
 * tab and records its index in MainActivity.now_tab. refreshView reloads Data.currentBill from the
 * selected bill list entry and refreshes the main list and title.
 */
package com.calvavex.aajizhang.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.activity.NewBill;
import com.calvavex.aajizhang.constant.Data;

import org.json.JSONObject;

public class MiddleItemView {
    private ImageView btnLeft;
    private ImageView btnRight;
    private TextView title;
    private ImageView titleArrow;
    public ExchangeView exv;
    public CalculateView tjv;
    public ChartView cv;
    public MainListView mv;
    private Context context;
    public View view;
    public RelativeLayout pageContainer;
    public RelativeLayout hideContainer;
    private Button page_btn0;
    private Button page_btn1;
    private Button page_btn2;
    private Button page_btn3;

    /**
     * The context is cast to MainActivity in several listeners, so it must be one. init runs at
     * once.
     */
    public MiddleItemView(Context c) {
        context = c;
        init();

    }

    public void init() {
        LayoutInflater factory = LayoutInflater.from(context);
        view = factory.inflate(R.layout.middlemenu, null);

        pageContainer = (RelativeLayout) view.findViewById(R.id.page_container);
        hideContainer = (RelativeLayout) view.findViewById(R.id.hide_container);

        title = (TextView) view.findViewById(R.id.billName);
        titleArrow = (ImageView) view.findViewById(R.id.billNameArrow);
        page_btn0 = (Button) view.findViewById(R.id.page_btn0);
        page_btn1 = (Button) view.findViewById(R.id.page_btn1);
        page_btn2 = (Button) view.findViewById(R.id.page_btn2);
        page_btn3 = (Button) view.findViewById(R.id.page_btn3);
        // Each tab button passes its own index, 0 to 3.
        page_btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(0);

            }
        });
        page_btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(1);

            }
        });
        page_btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(2);

            }
        });
        page_btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(3);

            }
        });


        btnLeft = (ImageView) view.findViewById(R.id.middlemenu_leftButton);
        btnRight = (ImageView) view.findViewById(R.id.middlemenu_rightButton);
        //抽屉按钮
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).smoothMoveTo(1);

            }
        });
        // Both side buttons cast the context to MainActivity before calling smoothMoveTo.
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).smoothMoveTo(2);

            }
        });

        // Sets the title from the current bill before the listeners are wired.
        setTitle();
        title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title and the arrow both start NewBill with ACTION 1, then override the
                // transition.
                Intent intent = new Intent(context, NewBill.class);
                intent.putExtra("ACTION", 1);
                context.startActivity(intent);
                ((MainActivity) context).overridePendingTransition(R.anim.bottom2top, R.anim.exit_retain);
            }
        });
        titleArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,
                        NewBill.class);
                intent.putExtra("ACTION", 1);
                context.startActivity(intent);
                ((MainActivity) context).overridePendingTransition(R.anim.bottom2top, R.anim.exit_retain);
            }
        });
        // Opening on tab 0 creates mv, which refreshView later calls.
        changeTab(0);

    }


    /**
     * A new page object is created on every switch, so it reads the current Data. All four
     * backgrounds are reset and then only the chosen one is set pressed; an index outside 0 to 3
     * leaves the container empty with no tab pressed.
     */
    public void changeTab(int ord) {
        pageContainer.removeAllViews();
        MainActivity.now_tab = ord;

        page_btn0.setBackgroundResource(R.drawable.maintab0);
        page_btn1.setBackgroundResource(R.drawable.maintab1);
        page_btn2.setBackgroundResource(R.drawable.maintab2);
        page_btn3.setBackgroundResource(R.drawable.maintab3);
        switch (ord) {
            case 0:
                mv = new MainListView(context);
                pageContainer.addView(mv.getView());
                page_btn0.setBackgroundResource(R.drawable.maintab0_pressed);
                break;
            case 1:
                tjv = new CalculateView(context);
                pageContainer.addView(tjv.getView());
                page_btn1.setBackgroundResource(R.drawable.maintab1_pressed);
                break;
            case 2:
                cv = new ChartView(context);
                pageContainer.addView(cv.getView());
                page_btn2.setBackgroundResource(R.drawable.maintab2_pressed);
                break;
            case 3:
                exv = new ExchangeView(context);
                pageContainer.addView(exv.getView());
                page_btn3.setBackgroundResource(R.drawable.maintab3_pressed);

                break;

        }

    }

    /**
     * A missing current bill or billName is swallowed and leaves the old title.
     */
    public void setTitle() {
        try {
            String billName = Data.currentBill.getString("billName");
            title.setText(billName);
        } catch (Exception e) {
        }

    }

    /**
     * mv is refreshed even when another tab is shown. When MainActivity.resetFlag is set, the
     * panel returns to tab 0 and clears the flag.
     */
    public void refreshView() {

        try {
            // A bad leftIndex or invalid JSON throws here, and the rest of the refresh is skipped
            // silently.
            String jsonSTR = Data.billList.get(Data.leftIndex).get("jsonData");
            Data.currentBill = new JSONObject(jsonSTR);
            Data.updateJsonVersion();
            mv.refreshView();

            setTitle();
            if (MainActivity.resetFlag) {
                changeTab(0);
                MainActivity.resetFlag = false;
            }
        } catch (Exception e) {
        }

    }

    public View getView(){
        return view;
    }

}
