/*
 * Draws a chart view that compares a market index, a strategy value and an optional fund net
 * value, each scaled to its first value in the date range. The first draw calls start, which lays
 * out the header and chart rectangles and requests the series as JSON; the reply fills list, sets
 * started and asks for a redraw. Later draws normalize the in-range samples into data, compute the
 * vertical range and pixel scales, then paint background, grid, lines, cursor and header text, in
 * that order. setFund requests a fund's rates and adds them to the samples. Touches move a date
 * cursor that picks the sample shown in the header.
 */
package com.syvovex.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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

public class policyView extends View {	
	
	private Paint paint = new Paint();
	private Path path = new Path();
	private Rect box,box1,box2;
	private int width,height,padding = 50;		
	private Sample today = new Sample();
	public int stockid;
	
	/**
	 * sdate is the first date drawn; edate is set from the last date in the server reply.
	 */
	private int sdate = 20081231,edate;
	/**
	 * -1 marks the range as unset until the first in-range sample is seen.
	 */
	private float low = -1,high = -1;
	private float candleWidth = 0.0F,candlePixel = 0;
	private boolean started = false,busy = false,dragging = false;
	private boolean showfund = false;
	private float pointX = 0.0F,pointY = 0.0F;
	private boolean inCandleArea = false;	

	/**
	 * list holds every sample from the server; data is rebuilt on each draw from the in-range
	 * samples and shares the same objects.
	 */
	private ArrayList<Sample> list = new ArrayList<Sample>();	
	private ArrayList<Sample> data = new ArrayList<Sample>();		
	
	/**
	 * Holds one date's values; after a draw each value is a ratio to the first in-range sample.
	 */
	private class Sample {
		int date;		
		float fund,market,value;
	}
	
	public policyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attributes are obtained and recycled without reading any.
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.myview);
		a.recycle();	
		BitmapDrawable bmpDraw=(BitmapDrawable)this.getResources().getDrawable(R.drawable.back_draw);
		bitmap=bmpDraw.getBitmap();
	}	
	
	
	/**
	 * Colors are ARGB; line_box_in uses a lower alpha so the inner grid is fainter than the frame.
	 */
	private class style{
		static final int red = 0xFFFF0000,
			green = 0xFF009933,
			gray = 0xFF999999,
			line_box = 0xFF999999,
			text_degree = 0xFFBBBBBB,
			line_box_in = 0x66999999;
	}
	
	Bitmap bitmap;
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		if (!started) {start(canvas); return;}	
		if (list.size() == 0){draw_back(canvas);return;}
		
		// Draws when a fund has loaded or no fund code is set; otherwise setFund fetches the fund,
		// and its reply triggers the redraw.
		if (showfund || App.policy_fund_code == ""){
			data.clear();
			
			// normalize each series to its first value inside the date range
			float market_base = -1,value_base = -1,fund_base = -1;
			low = -1; high = -1;	
			for (int i =0;i < list.size();i++){			
				Sample obj = list.get(i);
				if (obj.date >= sdate) {
					if (obj.date > edate) break;
					
					if (-1 == market_base) market_base = obj.market;
					if (-1 == value_base) value_base = obj.value;
					if (-1 == fund_base) fund_base = obj.fund;	
					
					// Division changes the shared samples in place. After the first draw the first
					// in-range values are 1, so later draws divide by 1 and keep the values. Fund
					// values that setFund writes later are still raw, so they are scaled on the
					// next draw.
					obj.market  /= market_base;
					obj.value /= value_base;
					obj.fund /= fund_base;					
					
					if (obj.market < low || low == -1) low = obj.market;
					if (obj.market > high) high = obj.market;
					if (obj.value < low) low = obj.value;
					if (obj.value > high) high = obj.value;
					
					if (obj.fund < low) low = obj.fund;
					if (obj.fund > high) high = obj.fund;
					
					data.add(obj);
					today = obj;
				}
			}				
			
			// Pixels between neighbouring samples, and pixels per unit of ratio. Example: a width
			// of 404 with 101 samples gives 400/100 = 4; a height of 204 with high 1.5 and low 0.5
			// gives 200.
			candleWidth = (float)(box2.width() - 4) / (data.size() - 1);
			candlePixel = (box2.height() - 4)/(high - low);		
			
			draw_back(canvas);
			draw_line(canvas);
			draw_cursor(canvas);
			draw_text(canvas);
		}else setFund(App.policy_fund_code);
	}		
	
	protected void draw_back(Canvas canvas){		
		Rect back = new Rect(
				0,
				0,
				bitmap.getWidth(),
				bitmap.getHeight());				
		canvas.drawBitmap(bitmap, back, box, paint);
	}
	
	protected void draw_line(Canvas canvas){								
		int i,i1,i2,i3;
		float f;
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(getResources().getDimension(R.dimen.view_font_degree));
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		// Half the text height, since the font metric top is negative.
		int halfheight = (fontMetrics.bottom + fontMetrics.top)/-2;	
		
		paint.setColor(style.line_box);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);								
		
		canvas.drawRect(box2, paint);
		path.reset();
		int v=6,h=4;
		for (i = 0;i < v;i++){
			i1 = box2.top + box2.height()/v*i;				
			path.moveTo(box2.left + 1, i1);
			path.lineTo(box2.right - 1, i1);		
		}
		for (i = 0;i < h;i++){
			i1 = box2.left + box2.width()/h*i;
			path.moveTo(i1, box2.top  + 1);
			path.lineTo(i1, box2.bottom - 1);
		}
		paint.setColor(style.line_box_in);
		canvas.drawPath(path, paint);
		
		path.reset();
		// Solid line at ratio 1.0, the level every series starts from.
		path.moveTo(box2.left + 1, box2.top + (high - 1) * candlePixel);
		path.lineTo(box2.right - 1, box2.top + (high - 1) * candlePixel);
		paint.setColor(style.line_box);
		canvas.drawPath(path, paint);
		
		paint.setTextSize(getResources().getDimension(R.dimen.view_font_degree));		
		paint.setStyle(Paint.Style.FILL);	
		paint.setTextAlign(Paint.Align.LEFT);		
		paint.setColor(style.text_degree);		
    	fontMetrics = paint.getFontMetricsInt();
    	halfheight = (fontMetrics.bottom + fontMetrics.top)/-2;		
    	
		// Draws v+1 labels from high down to low, each as a ratio and as a percent change. The top
		// label is shifted down so it stays inside the box, and the bottom one is not shifted.
		for (i = 0;i <= v;i++){
			i1 = box2.top + box2.height()/v*i;
			f = high - (high - low)/v*i;
			
			if (i == 0) {
				i1 += halfheight * 2;		
			}
			else if (i < v) {
				i1 += halfheight;				
			}

			paint.setColor(0x33FFFFFF);
			canvas.drawText(App.num2str((f -1) * 100,1) + "%",5,i1+halfheight*2+10,paint);
			paint.setColor(style.line_box);
			canvas.drawText(App.num2str(f,4),5,i1,paint);
		}
		
		for (i = 0;i <= h;i++){
			i1 = box2.left + box2.width()/h*i;
			// Picks the sample under each vertical gridline. Example: with 101 samples and h = 4,
			// i = 1 gives round(25) = 25. substring(2) drops the first two digits of the yyyymmdd
			// date.
			i2 = Math.round((data.size() - 1)/(float)h*i);
			i3 = data.get(i2).date;
			if (i == 0) {
				paint.setTextAlign(Paint.Align.LEFT);				
			}
			else if (i == h) {
				paint.setTextAlign(Paint.Align.RIGHT);
			}
			else paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(String.valueOf(i3).substring(2),i1,box2.bottom + padding/2+ halfheight,paint);		
		}
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		Sample j1,j2;
		int x1,x2,y1,y2;
		for (i = 1;i <  data.size();i++){
			j1 = data.get(i - 1);
			j2 = data.get(i);
			
			x2 = (int)(box2.left + 2 + i*candleWidth);
			x1 = (int)(x2 - candleWidth);
			y1 = (int)(box2.top + 2 + (high - j1.market) * candlePixel);
			y2 = (int)(box2.top + 2 + (high - j2.market) * candlePixel);
			
			path.reset();			
			paint.setColor(0xFFCCCC66);
			path.moveTo(x1, y1);
			path.lineTo(x2, y2);
			canvas.drawPath(path, paint);
			
			y2 = (int)(box2.top + 1 + (high - j2.value) * candlePixel);
			y1 = (int)(box2.top + 1 + (high - j1.value) * candlePixel);			
			
			path.reset();
			paint.setColor(style.red);
			path.moveTo(x1, y1);
			path.lineTo(x2, y2);
			canvas.drawPath(path, paint);
			
			if (showfund){
				y2 = (int)(box2.top + 1 + (high - j2.fund) * candlePixel);
				y1 = (int)(box2.top + 1 + (high - j1.fund) * candlePixel);				
				
				path.reset();
				paint.setColor(style.green);
				path.moveTo(x1, y1);
				path.lineTo(x2, y2);
				canvas.drawPath(path, paint);
			}
		}
	}	
	
	protected void draw_cursor(Canvas canvas){					
		if (!inCandleArea) return;
		// Turns the touch x into a fraction of the inner width and then into a sample index.
		// Example: 100 samples at a fraction of 0.505 give index 50.
		float a = (pointX - box2.left - 1)/(box2.width() - 2);
		int index = (int)Math.floor(data.size() * a);
		if (index < 0 || index > (data.size() - 1)) return;		
		int x0 = (int)(box2.left + 1 +  candleWidth * index);
		// Setting today here makes draw_text, which runs after this, show the sample under the
		// cursor.
		today = data.get(index); 
		path.reset();
		path.moveTo(x0, box2.top + 1);
		path.lineTo(x0, box2.bottom - 1);
		paint.setColor(style.line_box);
		canvas.drawPath(path, paint);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(getResources().getDimension(R.dimen.view_font_degree));	
		// Text goes to the left of the cursor on the right half so it stays inside the box.
		paint.setTextAlign(this.pointX > box2.centerX() ? Paint.Align.RIGHT : Paint.Align.LEFT);	
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		int halfheight = (fontMetrics.bottom + fontMetrics.top)/-2;				
		canvas.drawText(String.valueOf(today.date), x0 + (this.pointX > box2.centerX() ? -2 : 2), box2.top + 2 + halfheight*2, paint);		
	}
	
	protected void draw_text(Canvas canvas){
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(getResources().getDimension(R.dimen.view_font_normal));		
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		int halfheight = (fontMetrics.bottom + fontMetrics.top)/-2;
		int x1 = box2.left + 2;
		int x2 = box2.centerX();
		int x3 = box1.right - 2;		
		int y1 = box1.centerY() - halfheight*1-2;
		int y2 = box1.centerY() + halfheight*2+5;
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(0xFFCCCC66);
		canvas.drawText("沪深300",x1,y1,paint);
		// Gray at exactly 1, red above and green below the starting value.
		paint.setColor(today.market == 1 ? style.line_box : (today.market > 1 ? style.red : style.green));
		canvas.drawText(App.num2str(today.market, 4),x1,y2,paint);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(style.red);
		canvas.drawText("量化策略",x2,y1,paint);
		paint.setColor(today.value == 1 ? style.line_box : (today.value > 1?style.red:style.green));
		canvas.drawText(App.num2str(today.value, 4),x2,y2,paint);		
		
		if (showfund){			
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setColor(style.green);
			canvas.drawText("基金净值",x3,y1,paint);
			paint.setColor(today.fund == 1 ? style.line_box : (today.fund > 1 ? style.red : style.green));
			canvas.drawText(App.num2str(today.fund, 4),x3,y2,paint);
		}
	}	

	@SuppressLint("HandlerLeak")
	protected void start(Canvas canvas){		
		// busy blocks a second request while the first is loading. It is cleared when the reply
		// is handled, so a later draw after a failed one loads again.
		if (busy) return; busy = true;
		// box is the whole view, box1 is the top 15% header, and box2 is the chart, inset 110 px
		// on the left for the labels and 50 px at the bottom for dates.
		width = getWidth();
		height = getHeight();		
		box = new Rect(0,0,width,height);
		box1 = new Rect(0,0,width,(int)(height * .15));
		box2 = new Rect((int)(padding*2.2),box1.bottom + 1,width,height - padding);
		
		draw_back(canvas);		
		String url = App.api + "fund-NDQ.html?ndq=101&sdate=20081201&step=month";
		App.getJson(url,new Handler(){
			@Override
			public void handleMessage(Message msg) {				
				String html =  msg.getData().getString("html");
				if (html == null || html.length() <= 0) {busy = false; return;}
				try{					
					list.clear();
					JSONObject j1,j0 = new JSONObject(html);
					JSONArray j2;
					
					JSONArray j_dateline = j0.optJSONArray("dateline");
					// One sample per date. fund starts at 1 so the fund line stays flat until
					// setFund fills it.
					for (int i =0; i < j_dateline.length();i++){
						Sample obj = new Sample();
						obj.date = Integer.valueOf(j_dateline.get(i).toString());
						obj.fund = 1;
						list.add(obj);
					}
					edate = list.get(list.size() - 1).date;
					
					// result[0] supplies the market series and result[1] the strategy values,
					// matched to dates by position. A series longer than the dateline throws in
					// list.get; the catch then clears busy.
					JSONArray j_result = j0.optJSONArray("result");
					j1 = (JSONObject) j_result.get(0);
					j2 = j1.optJSONArray("data");
					for (int i =0; i < j2.length(); i++){
						Sample obj = list.get(i);
						obj.market = Float.valueOf(j2.get(i).toString());
					}
					
					j1 = (JSONObject) j_result.get(1);
					j2 = j1.optJSONArray("data");
					for (int i =0; i < j2.length(); i++){
						Sample obj = list.get(i);
						obj.value = Float.valueOf(j2.get(i).toString());
					}
					
					busy = false;
					// started makes the next onDraw skip start and draw the data.
					started = true;			
					postInvalidate();
				}catch(Exception e){busy = false;}
			}
		});
	}	
	
	@SuppressLint("HandlerLeak")
	public void setFund(String code){
			
		String url =  App.api + "fund.html?ac=view&code=" + code + "&from=20081201";
		App.getJson(url,new Handler(){
			@Override
			public void handleMessage(Message msg) {
				String html =  msg.getData().getString("html");
				// A fund that fails to load is dropped, so the chart is drawn without it.
				if (html == null || html.length() <= 0) {showfund = false; App.policy_fund_code = ""; postInvalidate(); return;}
				try{
					JSONObject j0 = new JSONObject(html);
					JSONArray j1 = j0.optJSONArray("dateline");
					JSONArray j2 = j0.optJSONArray("rate");
					// The first rate is used for samples dated before the fund's first date.
					float start = Float.valueOf(j2.get(0).toString());			
					float fund;
					int myDate,date;					
					
					// use the latest fund rate dated on or before each sample
					for (int i =0;i < list.size();i++){			
						fund = start;
						date = list.get(i).date;
						// Scans the fund dates in order and stops at the first date after the
						// sample, so the dates must be ascending. Example: dates 20090101 and
						// 20090201 with rates 1.0 and 1.1 give a sample on 20090215 the rate 1.1.
						for (int x = 0; x < j1.length();x++){
							myDate = Integer.valueOf(j1.get(x).toString());							
							if (myDate <= date) fund = Float.valueOf(j2.get(x).toString());
							else break;
						}
						list.get(i).fund = fund;
					}
					showfund = true;
					postInvalidate();
				}catch(Exception e){showfund = false; App.policy_fund_code = ""; postInvalidate();}
			}
		});
	}
	
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored until the series has loaded.
		if (list.size() <= 0) return false;
		switch(event.getAction() & MotionEvent.ACTION_MASK){
		
			case MotionEvent.ACTION_DOWN:				
				dragging = true;
				pointX = event.getX();
				pointY = event.getY();
				// The cursor is shown only when the touch starts inside the chart area.
				inCandleArea = pointX > box2.left && pointX < box2.right && pointY > box2.top && pointY < box2.bottom;
				return true;
				
			case MotionEvent.ACTION_MOVE:
				if (!dragging) break;
				float x = event.getX() - pointX,y = event.getY() - pointY;

				// Mostly vertical moves are skipped so they do not move the cursor.
				if (Math.abs(x) < Math.abs(y))  break;
				// Redraws once the finger has moved about half a sample width sideways. The
				// reference point then resets, so the next step is measured from here.
				if (Math.abs(Math.round(x / candleWidth)) > 0){ 
					postInvalidate();
					pointX = event.getX();
					pointY = event.getY();
					break;
				}	
				break;
				
			case MotionEvent.ACTION_UP:	
				if (dragging){
					// When the finger lifts, the header goes back to the last sample in the range.
					if (inCandleArea && data.size() > 0) today = this.data.get(this.data.size() - 1);					
					inCandleArea = false;
					dragging = false;
					postInvalidate();
				}			    
				break;
		}		
		// Only ACTION_DOWN returns true, which keeps the rest of the gesture coming to this view.
		return false;
	}

	public float getDistance(MotionEvent event) {	
		// Distance between the first two pointers, or 0 unless exactly two are down.
		if (event.getPointerCount() == 2){
			float x1 = event.getX(0);
			float y1 = event.getY(0);
			float x2 = event.getX(1);
			float y2 = event.getY(1);		
			return (float)Math.sqrt(Math.pow(Math.abs(x1-x2),2) +
					Math.pow(Math.abs(y1-y2),2));
		}else{
			return 0f;
		}
	}
	
	public float getCenterX(MotionEvent event){
		// Midpoint x of pointers 0 and 1, so the event must have a second pointer.
		float x1 = event.getX(0);
		float x2 = event.getX(1);
		return (x1+x2)/2;
	}	
	
}
