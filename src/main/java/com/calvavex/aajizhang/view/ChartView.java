/*
 * Builds the chart tab by summing the consumption items of Data.currentBill into six fixed
 * categories and computing each category's percentage. It shows an achartengine pie of the
 * non-zero categories and one colored legend line per category. getSharepic_chart captures the pie
 * and legend layouts as bitmaps and joins them into Data.bottom. The layouts are static, so the
 * capture uses the most recently built instance.
 */
package com.calvavex.aajizhang.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvavex.aajizhang.R;
import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.util.ImageUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChartView {
	public static Context context;
	public static LinearLayout chartLayout;
	public static LinearLayout pieLayout;
	public static LinearLayout legendLayout;
	private View view;
	/**
	 * The index order must match the indices Data.getTypeIDByStr returns, because values, rates,
	 * names and colors share them.
	 */
	private String[] name = new String[] { "餐饮费", "交通费", "住宿费", "门票费", "娱乐费", "其他" };

	private double[] values = new double[6];// 各项金额
	private double[] rates = new double[6];// 各项百分比
	private int[] colors = new int[] { -1149652, -4700287, -8357661,
			-10112827, -10621903, -5182199 };
	/**
	 * The number of categories with a non-zero total; it sizes the "InUse" arrays and bounds
	 * buildCategoryDataset.
	 */
	private int typeNumber = 0;
	DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	double[] valuesInUse;
	double[] ratesInUse;
	int[] colorsInUse;
	private String[] nameInUse;

	public ChartView(Context c) {
		context = c;
		LayoutInflater factory = LayoutInflater.from(c);
		final View chartview = factory.inflate(R.layout.chart, null);
		chartLayout = (LinearLayout) chartview.findViewById(R.id.chart);
		pieLayout = (LinearLayout) chartview.findViewById(R.id.pic);
		legendLayout = (LinearLayout) chartview.findViewById(R.id.container);

		calculate();

		// typeNumber only grows here, so each instance counts once, right after calculate.
		for (int i = 0; i < 6; i++) {
			if (values[i] != 0)
				typeNumber++;
		}

		nameInUse = new String[typeNumber];
		valuesInUse = new double[typeNumber];
		ratesInUse = new double[typeNumber];
		colorsInUse = new int[typeNumber];

		// j compacts the non-zero categories: if values are {10,0,5,0,0,0}, categories 0 and 2
		// land at positions 0 and 1.
		for (int i = 0, j = 0; i < 6; i++) {
			if (values[i] != 0) {
				nameInUse[j] = name[i];
				valuesInUse[j] = values[i];
				ratesInUse[j] = rates[i];
				colorsInUse[j++] = colors[i];
			}
		}

		DefaultRenderer renderer = buildCategoryRenderer(colorsInUse);
		renderer.setZoomButtonsVisible(false);
		renderer.setScale(0.7f);
		renderer.setZoomEnabled(false);
		renderer.setPanEnabled(false);
		renderer.setApplyBackgroundColor(true);
		renderer.setShowLegend(false);
		renderer.setZoomRate((float) 0.5);
		renderer.setLabelsTextSize(20f);
		renderer.setLabelsColor(0xff2b2b2b);

		view = ChartFactory.getPieChartView(c,
				buildCategoryDataset("Project budget", ratesInUse), renderer);
		// The pie is attached only if some rate is positive, so a bill with no consumption shows
		// only the legend area.
		boolean flag = false;// 是否存在非零值
		for (int i = 0; i < 6; i++) {
			if (rates[i] > 0) {
				flag = true;
			}
		}

		if (flag)
			pieLayout.addView(view);

		for (int i = 0; i < 6; i++) {
			TextView t = new TextView(c);
			// The threshold skips categories whose total is zero or negligible.
			if (values[i] > 0.0001) {
				String tname = name[i];
				if (tname.equals("其他"))
					tname = "其　他";
				// A category with 10 and a rate of 66.67 shows "■ name 共计 ￥10.00 占  66.67%" in its
				// color.
				t.setText("■ " + tname + " 共计 ￥" + df.format(values[i]) + " 占  "
						+ df.format(rates[i]) + "%");
				t.setTextColor(colors[i]);
				t.setPadding(5, 5, 5, 5);
				legendLayout.addView(t);
			}
		}
	}

	/**
	 * Only items whose takeBillItemType equals Data.BillItemType_Consume are summed, each into the
	 * category given by getTypeIDByStr. With 10 and 5 the total is 15 and the rates are 66.67 and
	 * 33.33. Any JSON error stops the loop and leaves the rates at 0.
	 */
	private void calculate() {
		for (int i = 0; i < 6; i++) {
			values[i] = 0;
			rates[i] = 0;
		}
		double total = 0;

		try {

			JSONArray billItemArr = Data.currentBill.getJSONArray("billItemArr");
			int bcount = billItemArr.length();
			for (int i = 0; i < bcount; i++) {
				if (billItemArr.getJSONObject(i).getInt("takeBillItemType") == Data.BillItemType_Consume) {// 消费类型
					JSONObject record = billItemArr.getJSONObject(i);

					String type = record.getString("billItemType");
					int idx = Data.getTypeIDByStr(type);
					values[idx] += billItemArr.getJSONObject(i).getDouble(
							"billItemAmount");
				}
			}
			for (int i = 0; i < 6; i++) {
				total += values[i];
			}
			for (int i = 0; i < 6; i++) {
				// Formatting with US symbols and parsing back rounds each rate to two decimals.
				rates[i] = Double.parseDouble(df.format(100 * values[i] / total));
			}

		} catch (Exception e) {
		}
	}

	/**
	 * One series renderer per color, in order, so renderer i colors slice i.
	 */
	protected DefaultRenderer buildCategoryRenderer(int[] colors) {
		DefaultRenderer renderer = new DefaultRenderer();
		renderer.setLabelsTextSize(15);
		renderer.setLegendTextSize(15);

		renderer.setMargins(new int[] { 20, 30, 15, 0 });
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	protected CategorySeries buildCategoryDataset(String title, double[] values) {
		CategorySeries series = new CategorySeries(title);

		for (int i = 0; i < typeNumber; i++) {
			series.add(nameInUse[i], valuesInUse[i]);
		}
		return series;
	}

	public View getView(){
		return chartLayout;
	}

	/**
	 * Uses Data.outPicWidth, which getSharepic_calculate sets, as the pie width. The pie is laid
	 * out at its current height before caching, and the legend is cached as it stands.
	 */
	public static void getSharepic_chart() {

		Bitmap chart, legend;

		pieLayout.setDrawingCacheEnabled(true);

		pieLayout.layout(0, 0, Data.outPicWidth, pieLayout.getHeight());
		pieLayout.buildDrawingCache();

		chart = pieLayout.getDrawingCache();

		legendLayout.setDrawingCacheEnabled(true);
		legendLayout.buildDrawingCache();

		legend = legendLayout.getDrawingCache();

		// 进行照片的拼接
		Data.bottom = ImageUtil.toConformBitmap(chart, legend);

	}
}
