/*
 * Draws an intraday stock chart: a quote panel on top, a price line across 240 one-minute slots,
 * and volume bars below it. The first draw with a nonzero stockid calls start, which sizes four
 * rectangles from the view's current size and fetches a quote and then the tick list through
 * App.getJson. Once the ticks parse, started is set and the view redraws. Later draws derive their
 * scales from start, high, low and max, then paint the background, line, cursor and text in that
 * order. Touches in the chart area store a position that draw_cursor turns into a crosshair with a
 * price and a clock time.
 */
package com.syvovex.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvovex.android.App;
import com.syvovex.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class timeView extends View {
	private Paint paint = new Paint();
	private Path path = new Path();
	/**
	 * box is the whole view, box1 the quote panel, box2 the price chart and box3 the volume chart;
	 * all are null until start runs.
	 */
	private Rect box, box1, box2, box3;
	private int width, height;
	private int padding = 50;
	private Stock today = new Stock();
	/**
	 * start is the first tick's price and sits at the chart's mid-height; low and high hold the
	 * tick price extremes and max the largest per-tick volume, each -1 until ticks parse.
	 */
	private float start = -1;
	private float low = -1;
	private float high = -1;
	private float max = -1;
	/**
	 * Pixels per minute slot, per price unit and per volume unit, recomputed on every draw.
	 */
	private float candleWidth = 0;
	private float candlePixel = 0;
	private float volumePixel = 0;
	private boolean started = false;
	private boolean busy = false;
	private boolean dragging = false;
	private float pointX = 0;
	private float pointY = 0;
	/**
	 * True when the last press landed between box2's left and right edges and between box2's top
	 * and box3's bottom.
	 */
	private boolean inTickArea = false;
	private ArrayList<Tick> data;
	/**
	 * One label per vertical grid line; the four grid columns give five positions, indices 0 to 4.
	 */
	String[] times = { "9:30", "10:30", "11:30", "14:00", "15:00" };
	public int stockid = 0;

	/**
	 * Prices are stored after dividing the server's integers by 1000; last is the previous close
	 * that colours and the change are measured against.
	 */
	private class Stock {
		float open;
		float close;
		float high;
		float low;
		float volume;
		float amount;
		float last;
		boolean halt;
	}

	/**
	 * volume is this tick's share of the running total, not the total itself.
	 */
	private class Tick {
		float price;
		float volume;
	}

	private class style {
		static final int red = 0xFFFF0000;
		static final int green = 0xFF009933;
		static final int gray = 0xFF999999;
		static final int background = 0xFF000000;
		static final int back_text_area = 0xFF181818;
		static final int line_box = 0xFF999999;
		static final int line_box_in = 0x66999999;
		static final int text_degree = 0xFFBBBBBB;
	}

	public timeView(Context context) {
		super(context);
		data = new ArrayList<Tick>();
	}

	/**
	 * stockid comes from the first attribute of the styleable, falling back to App.stockid.
	 */
	public timeView(Context context, AttributeSet attrs) {
		super(context);
		data = new ArrayList<Tick>();
		paint = new Paint();
		paint.setAntiAlias(true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.myview);
		stockid = a.getInt(0, App.stockid);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (stockid == 0)
			return;
		if (!started)
			start();
		else {
			start = data.size() == 0 ? 1 : data.get(0).price;
			// Twice the larger distance from start to an extreme, so start stays centred and the
			// farther extreme reaches an edge: start 10, high 10.5, low 9.8 gives 2 × 0.5 = 1.0.
			float priceheight = 2 * (Math.abs(high - start) > Math.abs(start - low) ? Math.abs(high - start) : Math
					.abs(start - low));
			// A flat day (every tick at start) has no range; 1% of start each way keeps the line at
			// mid-height.
			if (priceheight == 0)
				priceheight = start * 0.02f;
			// one slot per trading minute (240 minutes per day)
			candleWidth = (float) (box2.width() - 2) / 240;
			// With priceheight 1.0 and a box2 height of 602, each price unit is 600 pixels.
			candlePixel = (box2.height() - 2) / priceheight;
			// The largest volume spans the full inner height of box3.
			volumePixel = (box3.height() - 2) / max;
			draw_back(canvas);
			draw_line(canvas);
			draw_cursor(canvas);
			draw_text(canvas);
		}
	}

	protected void draw_back(Canvas canvas) {
		paint.setColor(style.background);
		paint.setStyle(Style.FILL);
		canvas.drawRect(box, paint);
		paint.setColor(style.back_text_area);
		canvas.drawRect(box1, paint);
		paint.setColor(style.line_box);
		paint.setStrokeWidth(1);
		paint.setStyle(Style.STROKE);
		canvas.drawRect(box2, paint);
		paint.setStyle(Style.STROKE);
		canvas.drawRect(box3, paint);
		paint.setColor(style.line_box_in);
		// The centre line of the volume panel goes into the same path as the grid lines; the path
		// is not reset before the grid is added.
		path.reset();
		path.moveTo(box3.left + 1, box3.centerY());
		path.lineTo(box3.right - 1, box3.centerY());
		canvas.drawPath(path, paint);

		int row = 6;
		int column = 4;
		int left, top;
		// The loops stop before the last row and column because the bottom and right edges are
		// already drawn by the rectangle stroke.
		for (int i = 0; i < row; i++) {
			top = box2.top + box2.height() / row * i;
			path.moveTo(box2.left + 1, top);
			path.lineTo(box2.right - 1, top);
		}
		for (int i = 0; i < column; i++) {
			left = box2.left + box2.width() / column * i;
			path.moveTo(left, box2.top + 1);
			path.lineTo(left, box2.bottom - 1);
			path.moveTo(left, box3.top + 1);
			path.lineTo(left, box3.bottom - 1);
		}
		canvas.drawPath(path, paint);

		paint.setTextSize(getResources().getDimension(R.dimen.view_font_degree));
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setStyle(Style.FILL);
		paint.setColor(style.text_degree);
		FontMetricsInt fm = paint.getFontMetricsInt();
		// drawText's y is the baseline; adding off, half the text height, centres a label on a y
		// coordinate, and 2 × off sets its top at that y.
		int off = -(fm.bottom + fm.top) / 2;

		// Volume scale labels at 0, max/2 and max, with two decimals unless max exceeds 1000.
		canvas.drawText("0", box3.left - 10, box3.bottom, paint);
		canvas.drawText(App.num2str(max / 2, max > 1000 ? 0 : 2), box3.left - 5, box3.centerY() + off, paint);
		canvas.drawText(App.num2str(max, max > 1000 ? 0 : 2), box3.left - 5, box3.top + off * 2, paint);
		for (int i = 0; i <= row; i++) {
			top = box2.top + box2.height() / row * i;
			// (box2.height() - 2) / candlePixel equals priceheight, so labels run from start +
			// priceheight/2 down to start - priceheight/2; start 10, priceheight 1, i = 2 gives 10
			// + 0.5 × (1 - 4/6) ≈ 10.167.
			float v = start + (box2.height() - 2) / candlePixel / 2 * (1 - 2f * i / row);
			// The top label is lowered by a full text height and the bottom one sits on its
			// baseline, so both stay beside the chart.
			int off2 = i == 0 ? off * 2 : i == row ? 0 : off;
			canvas.drawText(App.num2str(v, v > 1000 ? 1 : 2), box2.left - 5, top + off2, paint);
		}

		for (int i = 0; i <= column; i++) {
			left = box2.left + box2.width() / column * i;
			// The end labels are aligned inward so "9:30" and "15:00" are not cut off at the
			// chart's edges.
			if (i == 0)
				paint.setTextAlign(Paint.Align.LEFT);
			else if (i == column)
				paint.setTextAlign(Paint.Align.RIGHT);
			else
				paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(times[i], left, box2.bottom + padding / 2 + off, paint);
		}
	}

	protected void draw_line(Canvas canvas) {
		paint.setColor(0xFFCCCC66);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2);

		Tick now, next;
		int x1, y1, x2, y2;
		path.reset();
		// Each segment joins tick i to tick i+1 at x = left + 1 + i × candleWidth; y is measured
		// from mid-height with higher prices drawn higher, e.g. start 10, candlePixel 600, price
		// 10.1 gives 60 pixels above centre.
		for (int i = 0; i < data.size() - 1; i++) {
			now = data.get(i);
			next = data.get(i + 1);
			x1 = (int) (box2.left + 1 + i * candleWidth);
			x2 = (int) (box2.left + 1 + (i + 1) * candleWidth);
			y1 = (int) (box2.top + 1 + box2.height() * 0.5 + (start - now.price) * candlePixel);
			y2 = (int) (box2.top + 1 + box2.height() * 0.5 + (start - next.price) * candlePixel);
			path.moveTo(x1, y1);
			path.lineTo(x2, y2);
		}
		canvas.drawPath(path, paint);
		paint.setStrokeWidth(1);

		path.reset();
		// Each volume bar is a vertical line from its scaled height down to box3's bottom; a
		// volume equal to max reaches box3's top.
		for (int i = 0; i < data.size(); i++) {
			now = data.get(i);
			x1 = (int) (box2.left + 1 + i * candleWidth);
			y1 = (int) (box3.top + 1 + (max - now.volume) * volumePixel);
			y2 = box3.bottom - 1;
			path.moveTo(x1, y1);
			path.lineTo(x1, y2);
		}
		canvas.drawPath(path, paint);
	}

	protected void draw_cursor(Canvas canvas) {
		if (inTickArea) {
			int x, y;
			// Maps the touch x to a minute slot: box2.left 100, width 962, pointX 580 gives pos
			// 0.5 and time 120.
			float pos = (pointX - box2.left) / (box2.width() - 2);
			int time = (int) Math.floor(240 * pos);
			// Slots past the last loaded tick draw no crosshair.
			if (time < 0 || time > data.size() - 1)
				return;
			Tick tick = data.get(time);
			x = (int) (box2.left + 1 + time * candleWidth);
			y = (int) (box2.top + 1 + box2.height() * 0.5 + (start - tick.price) * candlePixel);

			path.reset();
			path.moveTo(x, box2.top + 1);
			path.lineTo(x, box2.bottom - 1);
			path.moveTo(x, box3.top + 1);
			path.lineTo(x, box3.bottom - 1);
			path.moveTo(box2.left + 1, y);
			path.lineTo(box2.right - 1, y);
			paint.setColor(style.line_box);
			canvas.drawPath(path, paint);
			paint.setStyle(Style.FILL);

			paint.setTextSize(getResources().getDimension(R.dimen.view_font_degree));
			paint.setTextAlign(Paint.Align.LEFT);
			FontMetricsInt fm = paint.getFontMetricsInt();
			int off = -(fm.bottom + fm.top) / 2;
			// The price label goes above the line in the lower half and below it in the upper
			// half, so it stays inside box2.
			if (y > box2.centerY())
				y -= 2;
			else
				y += off * 2 + 2;
			canvas.drawText(App.num2str(tick.price), box2.left + 2, y, paint);
			if (x < box2.centerX()) {
				// Left half counts from 9:30: time 45 gives (75 / 60) + 9 = 10 and 75 % 60 = 15,
				// so "10:15".
				String t = (time + 30) / 60 + 9 + ":" + ((time + 30) % 60 < 10 ? "0" : "") + (time + 30) % 60;
				x += 5;
				paint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(t, x, box2.bottom - 5, paint);
			} else {
				// Right half counts from 13:00 after 120 morning slots: time 150 gives 150 / 60 +
				// 11 = 13 and 150 % 60 = 30, so "13:30".
				String t = time / 60 + 11 + ":" + (time % 60 < 10 ? "0" : "") + time % 60;
				x -= 5;
				paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(t, x, box2.bottom - 5, paint);
			}

		}
	}

	protected void draw_text(Canvas canvas) {
		// Three columns and five baselines are fixed fractions of box1's width and height.
		int left1 = (int) (box1.left + box1.width() * 0.03);
		int left2 = (int) (box1.left + box1.width() * 0.37);
		int left3 = (int) (box1.left + box1.width() * 0.7);
		int top1 = (int) (box1.top + box1.height() * 0.36);
		int top2 = (int) (box1.top + box1.height() * 0.65);
		int top3 = (int) (box1.top + box1.height() * 0.22);
		int top4 = (int) (box1.top + box1.height() * 0.47);
		int top5 = (int) (box1.top + box1.height() * 0.72);
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);

		paint.setTextSize(getResources().getDimension(R.dimen.view_font_title));
		// Red above the previous close, gray when equal or halted, green below it.
		paint.setColor(today.close > today.last ? style.red : today.close == today.last ? style.gray : style.green);
		canvas.drawText(App.num2str(today.close), left1, top1, paint);
		// Absolute change followed by the percent change: close 10.5 over last 10 gives +0.5 and
		// +5%.
		String txtRaise = (today.close > today.last ? "+" : "") + App.num2str(today.close - today.last);
		txtRaise += "　" + (today.close > today.last ? "+" : "") + App.num2str((today.close / today.last - 1) * 100)
				+ "%";
		paint.setTextSize(getResources().getDimension(R.dimen.view_font_normal));
		canvas.drawText(txtRaise, left1, top2, paint);

		paint.setColor(today.open > today.last ? style.red : today.halt || today.open == today.last ? style.gray
				: style.green);
		canvas.drawText("今开: " + App.num2str(today.open), left2, top4, paint);

		paint.setColor(today.low > today.last ? style.red : today.halt || today.low == today.last ? style.gray
				: style.green);
		canvas.drawText("最低: " + App.num2str(today.low), left3, top3, paint);

		paint.setColor(today.high > today.last ? style.red : today.halt || today.high == today.last ? style.gray
				: style.green);
		canvas.drawText("最高: " + App.num2str(today.high), left3, top4, paint);

		paint.setColor(style.gray);
		canvas.drawText("昨收: " + App.num2str(today.last), left2, top3, paint);
		// Volume above 100000 is shown divided by 10000 with the 万 unit. amount was already
		// divided by 10000 when parsed; above 100000 it is divided again and shown with 亿,
		// otherwise with 万.
		canvas.drawText("总量: " + (today.volume > 100000 ? App.num2str(today.volume / 10000, 0) + " 万" : App.num2str(
				today.volume, 0)), left2, top5, paint);
		canvas.drawText("总额: " + (today.amount > 100000 ? App.num2str(today.amount / 10000, 0) + " 亿" : App.num2str(
				today.amount, 0) + " 万"), left3, top5, paint);

		paint.setTextSize(getResources().getDimension(R.dimen.view_font_degree));
	}

	@SuppressLint("HandlerLeak")
	protected void start() {
		if (busy)
			return;
		else
			busy = true;
		width = this.getWidth();
		height = this.getHeight();
		box = new Rect(0, 0, width, height);
		// Using height 1050 and padding 50: box1 ends at 250; box2 spans 251 to 251 + 600 - 50 =
		// 801; a padding gap holds the time labels; box3 runs from 852 to 1050. The left margin of
		// 2 × padding holds the price labels.
		box1 = new Rect(0, 0, width, (int) ((height - padding) * 0.25));
		box2 = new Rect(2 * padding, box1.bottom + 1, width, (int) (box1.bottom + 1 + (height - padding) * 0.60 - padding));
		box3 = new Rect(2 * padding, box2.bottom + 1 + padding, width, height);
		// Guarded by busy so repeated draws before the data arrives do not send more requests; the
		// boxes are sized from the view's size at this moment. A failed or empty reply clears busy, so
		// a later draw asks again.
		String url = App.url + "&33689&&1&&0&&33&&" + stockid + "&";
		App.getJson(url, new Handler() {
			public void handleMessage(Message msg) {
				// Each reply carries its body under the "html" key; null or empty means no data.
				String html = msg.getData().getString("html");
				if (html != null && html.length() > 0) {
					try {
						JSONArray ja = new JSONObject(html).optJSONArray("Stockdata");
						JSONObject jo = ja.optJSONObject(0);
						// Prices arrive scaled by 1000 and amount by 10000; halt is set when the
						// day's high is not above 0.1.
						today.last = Float.valueOf(jo.optString("LastClose").trim()) / 1000;
						today.open = Float.valueOf(jo.optString("Open").trim()) / 1000;
						today.low = Float.valueOf(jo.optString("Min").trim()) / 1000;
						today.high = Float.valueOf(jo.optString("Max").trim()) / 1000;
						today.close = Float.valueOf(jo.optString("NewPrice").trim()) / 1000;
						today.volume = Float.valueOf(jo.optString("Volume").trim());
						today.amount = Float.valueOf(jo.optString("Amount").trim()) / 10000;
						today.halt = !(today.high > 0.1);
						String url = App.url+ "&33793&&0&&0&&0&&" + stockid + "&";
						// The tick request is sent only after the quote parses, so started is set
						// only when both responses have arrived and the ticks parsed whole.
						App.getJson(url, new Handler() {
							public void handleMessage(Message msg) {
								String html = msg.getData().getString("html");
								// busy is cleared on every tick reply, whether or not it parses,
								// so a later draw can start again.
								busy = false;
								if (html != null && html.length() > 0) {
									try {
										JSONArray ja = new JSONObject(html).optJSONArray("TickData");
										// The list is cleared first; if an entry fails to parse,
										// the ticks before it stay, and started keeps whatever
										// value it had.
										data.clear();
										float volume = 0;
										for (int i = 0; i < ja.length(); i++) {
											Tick tick = new Tick();
											JSONObject jo = ja.optJSONObject(i);
											tick.price = Float.valueOf(jo.optString("lNewPrice").trim()) / 1000;
											// lVolume is a running total, so each tick keeps the
											// difference from the previous total; the first tick
											// keeps its full total.
											tick.volume = Float.valueOf(jo.optString("lVolume").trim()) - volume;
											volume = Float.valueOf(jo.optString("lVolume").trim());
											// Index 0 seeds each extreme, so the -1 placeholders
											// and values from an earlier load are replaced.
											if (i == 0 || tick.price > high)
												high = tick.price;
											if (i == 0 || tick.price < low)
												low = tick.price;
											if (i == 0 || tick.volume > max)
												max = tick.volume;
											data.add(tick);
										}
										started = true;
									} catch (Exception e) {
									}
									if (started)
										postInvalidate();
								}
							}
						});
					} catch (Exception e) {
						busy = false;
					}
				} else
					busy = false;
			}
		});
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		// Until ticks load, no gesture is handled and false is returned.
		if (data.size() > 0)
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				dragging = true;
				pointX = event.getX();
				pointY = event.getY();
				// The hit area covers both panels and the time-label gap between them.
				inTickArea = pointX > box2.left && pointX < box2.right && pointY > box2.top && pointY < box3.bottom;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					float changeX = event.getX() - pointX;
					float changeY = event.getY() - pointY;
					// Moves that are more vertical than horizontal change neither the point nor
					// the drawing.
					if (Math.abs(changeX) < Math.abs(changeY))
						break;
					// Redraws only after at least half a slot of horizontal motion: with
					// candleWidth 4, 1.5 pixels rounds to 0 and 2 pixels rounds to 1.
					int delta = Math.abs(Math.round(changeX / candleWidth));
					if (delta > 0) {
						postInvalidate();
						pointX = event.getX();
						pointY = event.getY();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Lifting the finger clears the crosshair and redraws without it.
				if (dragging) {
					inTickArea = false;
					dragging = false;
					postInvalidate();
				}
				break;
			}
		return false;
	}

	/**
	 * Euclidean distance between the first two pointers, or 0 unless exactly two are down.
	 */
	public float getDistance(MotionEvent event) {
		float distance = 0;
		if (event.getPointerCount() == 2) {
			float x1 = event.getX(0);
			float y1 = event.getY(0);
			float x2 = event.getX(1);
			float y2 = event.getY(1);
			distance = (float) Math.sqrt(Math.pow(Math.abs(x1 - x2), 2) + Math.pow(Math.abs(y1 - y2), 2));
		}
		return distance;
	}

	/**
	 * Midpoint x of the first two pointers; the event must hold at least two pointers.
	 */
	public float getCenterX(MotionEvent event) {
		float x1 = event.getX(0);
		float x2 = event.getX(1);
		return (x1 + x2) / 2;
	}
}
