/*
 * Turns a list of maps into the rows of a settlement screen: a hint row when there are no members,
 * two section headers, one summary row per person and one row per suggested transfer between two
 * people. getItemViewType reads each map's "type" value to pick one of six row kinds. getView then
 * inflates or reuses a layout for that kind, caches its views in a holder stored as the view's
 * tag, and fills the holder from the map's keys, looking up names through Data. Tapping a summary
 * row stores the person's index in Data and opens OnesDetail. Tapping a transfer row writes payer,
 * receiver, amount and a question sentence into Data fields and then calls MainActivity.clearItem,
 * so the context must be a MainActivity.
 */
package com.calvavex.aajizhang.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.activity.MainActivity;
import com.calvavex.aajizhang.activity.OnesDetail;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.util.ScreenUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CalculateListAdapter extends BaseAdapter {


    /**
     * Kept for the screen-width lookup, for starting OnesDetail, and for the MainActivity cast in
     * the transfer click handler.
     */
    private Context mcontext;

    /**
     * Held by reference, so changes the caller makes to this list show after notifyDataSetChanged.
     */
    private List<Map> listItems;

    private LayoutInflater inflater;

    /**
     * Row kinds must stay within 0..getViewTypeCount()-1, because ListView uses them as indexes
     * into its recycling pools.
     */
    public final int EMPTY_TYPE0 = 0; //无成员时返回
    public final int EMPTY_TYPE1 = 1; //无明细时返回
    public final int NORMAL_TYPE0 = 2; //个人汇总
    public final int NORMAL_TYPE1 = 3; //代收代付
    public final int SECTION_TYPE0 = 4; //标题用
    public final int SECTION_TYPE1 = 5; //标题用

    @Override
    public int getViewTypeCount() {
        // There is one kind per constant above. ListView only passes getView a convertView made
        // for the same kind, which keeps the holder casts below valid.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        // Maps the stored "type" value, compared as text so either a number or a string works, to
        // a row kind: "0" is the no-member hint, "-1" the empty hint, "1" a person summary, "2" a
        // transfer, and "8" and "9" the two section headers. Any other text falls back to the
        // summary row. A map without "type" throws here on toString.
        return listItems.get(position).get("type").toString().equals("0") ? EMPTY_TYPE0 :
                listItems.get(position).get("type").toString().equals("-1") ? EMPTY_TYPE1 :
                        listItems.get(position).get("type").toString().equals("1") ? NORMAL_TYPE0 :
                                listItems.get(position).get("type").toString().equals("2") ? NORMAL_TYPE1 :
                                        listItems.get(position).get("type").toString().equals("8") ? SECTION_TYPE0 :
                                                listItems.get(position).get("type").toString().equals("9") ? SECTION_TYPE1 :
                                                        NORMAL_TYPE0 //正常情况下应该不会进入此处。
                ;
    }

    public CalculateListAdapter(Context context, List<Map>
            listItems) {
        mcontext = context;
        this.inflater = LayoutInflater.from(context);
        this.listItems = listItems;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; getItem returns null, so row data is read straight from
        // listItems.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder2 holder2 = null;
        ViewHolder1 holder1 = null;
        ViewHolder3 holder3 = null;
        ViewHolder4 holder4 = null;
        ViewHolder5 holder5 = null;
        ViewHolder6 holder6 = null;

        // The first switch only creates or recovers the holder for this row kind and the second
        // fills it, so each case of the first must leave the matching holder non-null.
        int type = getItemViewType(position);

        switch (type) {
            case EMPTY_TYPE0://无成员时返回
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listitem_calculatehint, parent, false);
                    holder2 = new ViewHolder2();
                    holder2.hint = (TextView) convertView.findViewById(R.id.hint_txt);
                    convertView.setTag(holder2);
                } else {
                    holder2 = (ViewHolder2) convertView.getTag();
                }
                break;
            case EMPTY_TYPE1: //无明细时返回
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.listitem_calculatehint, parent, false);
                    holder3 = new ViewHolder3();
                    // This row reuses the hint layout but has an empty holder and sets no text, so
                    // it shows whatever the layout itself contains.
                    convertView.setTag(holder3);
                } else {
                    holder3 = (ViewHolder3) convertView.getTag();
                }
                break;
            case NORMAL_TYPE0: //个人汇总
                if (convertView == null) {
                    // Only widths of exactly 320 or 360 dp get their own layout; any other width,
                    // such as 411, uses the 320 dp layout.
                    switch (ScreenUtil.getWidthDip(mcontext)) {//根据屏幕宽度选择模板视图
                        case 320:
                            convertView = inflater.inflate(R.layout.listitem_calculatetitle_320dp, parent, false);
                            break;
                        case 360:
                            convertView = inflater.inflate(R.layout.listitem_calculatetitle_360dp, parent, false);
                            break;
                        default:
                            convertView = inflater.inflate(R.layout.listitem_calculatetitle_320dp, parent, false);
                            break;
                    }

                    holder1 = new ViewHolder1();
                    holder1.name = (TextView) convertView.findViewById(R.id.person_name);
                    holder1.totalFee = (TextView) convertView.findViewById(R.id.item_totalfee);
                    holder1.action = (TextView) convertView.findViewById(R.id.item_action);
                    convertView.setTag(holder1);
                } else
                    holder1 = (ViewHolder1) convertView.getTag();
                break;
            case NORMAL_TYPE1: //代收代付
                if (convertView == null) {
                    switch (ScreenUtil.getWidthDip(mcontext)) {//根据屏幕宽度选择模板视图
                        case 320:
                            convertView = inflater.inflate(R.layout.listitem_calculaterecord_320dp, parent, false);
                            break;
                        case 360:
                            convertView = inflater.inflate(R.layout.listitem_calculaterecord_360dp, parent, false);
                            break;
                        default:
                            convertView = inflater.inflate(R.layout.listitem_calculaterecord_320dp, parent, false);
                            break;
                    }

                    holder4 = new ViewHolder4();
                    holder4.self = (TextView) convertView.findViewById(R.id.self_name);
                    holder4.name = (TextView) convertView.findViewById(R.id.person_name);
                    holder4.fee = (TextView) convertView.findViewById(R.id.item_fee);
                    holder4.action = (TextView) convertView.findViewById(R.id.item_action);
                    convertView.setTag(holder4);
                } else {
                    holder4 = (ViewHolder4) convertView.getTag();
                }
                break;
            case SECTION_TYPE0: //标题用

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.calculate_section, parent, false);
                    holder5 = new ViewHolder5();
                    holder5.label = (TextView) convertView.findViewById(R.id.clabel_name);
                    convertView.setTag(holder5);
                } else {
                    holder5 = (ViewHolder5) convertView.getTag();
                }
                break;
            case SECTION_TYPE1: //标题用

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.calculate_section, parent, false);
                    holder6 = new ViewHolder6();
                    holder6.label = (TextView) convertView.findViewById(R.id.clabel_name);
                    convertView.setTag(holder6);
                } else {
                    holder6 = (ViewHolder6) convertView.getTag();
                }
                break;

        }

        switch (type) {

            case EMPTY_TYPE0://无成员时返回
                holder2.hint.setText("账本暂无成员，请先添加");
                break;
            case EMPTY_TYPE1: //无明细时返回
                break;
            case NORMAL_TYPE0: //个人汇总

                // Uses the device locale, so the decimal separator may differ from the Locale.US
                // formatter used for transfer rows.
                DecimalFormat df = new DecimalFormat("0.00");//保留两位小数

                // An exception from a lookup or a parse stops filling at that point, and the rest
                // of the row keeps whatever text its view already held.
                try {
                    String userName = Data.getNameByIdx(Integer.parseInt(listItems.get(position).get("selfPeople").toString()));
                    holder1.name.setText(userName);


                    Double totalFee = Double.parseDouble(listItems.get(position).get("totalFee").toString());
                    String totalFeeSTR = "总花费：￥" + df.format(totalFee);
                    holder1.totalFee.setText(totalFeeSTR);

                    // action is the person's net balance: positive means they receive and negative
                    // means they owe. For example, -12.5 shows a red 还需支付：￥12.50 after negation.
                    Double action = Double.parseDouble(listItems.get(position).get("action").toString());
                    if (action > 0) {
                        holder1.action.setText("共应收取：￥" + df.format(action));
                        holder1.action.setTextColor(0xFF18BD02);
                    } else {
                        holder1.action.setText("还需支付：￥" + df.format(-action));
                        holder1.action.setTextColor(0xFFFF0000);
                    }
                    // This check runs after the sign branch so it overrides it: any balance within
                    // one cent either way, such as 0.004 or -0.01, shows a grey 账目已清.
                    if (Math.abs(action) <= 0.01) {
                        holder1.action.setText("账目已清");
                        holder1.action.setTextColor(0xFF707070);
                    }

                } catch (Exception e) {
                }

                // The listener is set on every call because recycled views move between positions;
                // each listener captures this call's position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The person's index goes into the shared static field before OnesDetail
                        // is started.
                        Data.currentOnesNameIdx = Integer.parseInt(listItems.get(position).get("selfPeople").toString());
                        Intent i = new Intent(mcontext, OnesDetail.class);
                        mcontext.startActivity(i);
                    }
                });

                break;


            case NORMAL_TYPE1: //代收代付

                // Locale.US fixes '.' as the decimal separator, and the same formatter builds
                // currentClearFee in the click handler.
                DecimalFormat amountFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));//保留两位小数

                try {

                    // otherPeople is the counterpart and selfidx is this row's own person; both
                    // are indexes that Data resolves to names.
                    String userName = Data.getNameByIdx(Integer.parseInt(listItems.get(position).get("otherPeople").toString()));
                    holder4.name.setText(userName);


                    String selfName = Data.getNameByIdx(Integer.parseInt(listItems.get(position).get("selfidx").toString()));
                    holder4.self.setText(selfName);

                    Double fee = Double.parseDouble(listItems.get(position).get("fee").toString());

                    TextPaint tp = holder4.fee.getPaint();
                    // Bolds the amount by setting fake bold on the view's own paint.
                    tp.setFakeBoldText(true);

                    // A positive fee means self collects from the other person. Zero or a negative
                    // fee means self pays, and the amount is shown as a positive value.
                    if (fee > 0) {
                        holder4.action.setText("收取");
                        holder4.fee.setText("￥" + amountFormat.format(fee));
                    } else {
                        holder4.action.setText("支付");
                        holder4.fee.setText("￥" + amountFormat.format(-fee));
                    }

                } catch (Exception e) {
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //提示付款与收款
                        Data.clearItemStr = "";
                        // Builds a question in Data.clearItemStr such as "<self> 已经向 <other> 收取
                        // 30.00？", while the payer and receiver indexes and the amount go into
                        // separate Data fields.
                        Data.clearItemStr = Data.getNameByIdx(Integer.parseInt(listItems.get(position).get("selfidx").toString()));
                        Data.currentClearPayerIdx = Integer.parseInt(listItems.get(position).get("selfidx").toString());
                        Data.currentClearBenefiterIdx = Integer.parseInt(listItems.get(position).get("otherPeople").toString());
                        Data.clearItemStr += " 已经向 ";
                        Data.clearItemStr += Data.getNameByIdx(Integer.parseInt(listItems.get(position).get("otherPeople").toString()));

                        Double fee = Double.parseDouble(listItems.get(position).get("fee").toString());

                        Data.clearItemStr += fee > 0 ? " 收取 " : " 支付 ";
                        Data.clearItemStr += amountFormat.format(Math.abs(fee));

                        // The stored amount is always unsigned; the direction is carried only by
                        // which index is the payer.
                        Data.currentClearFee = amountFormat.format(Math.abs(fee));

                        Data.clearItemStr += "？";

                        // The payer starts as self and the receiver as the other person, and they
                        // swap when self collects. For example, selfidx 0, otherPeople 2 and fee
                        // 30 give payer 2, receiver 0 and fee "30.00".
                        if (fee > 0) {
                            int tmp = Data.currentClearPayerIdx;
                            Data.currentClearPayerIdx = Data.currentClearBenefiterIdx;
                            Data.currentClearBenefiterIdx = tmp;
                        }

                        ((MainActivity) mcontext).clearItem();
                    }
                });

                break;
            case SECTION_TYPE0: //标题用
                holder5.label.setText("消费统计(折合人民币)");
                break;
            case SECTION_TYPE1: //标题用
                holder6.label.setText("结算方案(折合人民币)");
                break;
        }
        return convertView;
    }

    /**
     * Caches the summary row's views so a reused row needs no findViewById calls.
     */
    public static class ViewHolder1 {//个人汇总
        public TextView name;
        public TextView totalFee;
        public TextView action;
    }

    public static class ViewHolder2 {//无成员时返回
        public TextView hint;
    }

    /**
     * An empty holder that only marks the tag of the "-1" row.
     */
    public static class ViewHolder3 {//无明细时返回
    }

    /**
     * Caches the transfer row's two names, the amount and the direction word.
     */
    public static class ViewHolder4 {//代收代付
        public TextView name;
        public TextView self;
        public TextView fee;
        public TextView action;
    }

    public static class ViewHolder5 {//标题用
        public TextView label;

    }

    public static class ViewHolder6 {//标题用
        public TextView label;
    }


}
