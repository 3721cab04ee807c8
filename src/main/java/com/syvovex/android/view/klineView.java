/*
 * Draws a daily candlestick chart with volume bars and 5/10/20-bar moving averages for one stock
 * id, plus a quote panel above it. The first onDraw runs start, which lays out the drawing
 * rectangles from the view size and chains two App.getJson requests: a quote snapshot into today,
 * then a bar history into list, after which started is set and a redraw posted. Each later onDraw
 * slices a window of stick bars, shifted back by offset, from list into data, derives the price
 * and volume scales, and paints grid, candles, cursor and panel in that order. Touch handling
 * shares offset, stick, inCursor and today with drawing: a one-finger drag pans, holding still
 * over 500 ms shows a crosshair, and a pinch changes stick.
 */
package com.syvovex.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvovex.android.App;
import com.syvovex.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class klineView extends View{
	private Paint paint = new Paint();
	private Path path = new Path();
	
	/**
	 * padding is a pixel margin used by the layout in start and by the date labels; width and
	 * height are captured in start.
	 */
	private int padding = 50,width,height;
	/**
	 * box is the whole view, box1 the quote panel, box2 the candle area and box3 the volume area.
	 * All four are created in start, so every draw method depends on start having run. boxCandle
	 * and boxVolume are reused for each bar.
	 */
	private Rect box,box1,box2,boxCandle = new Rect(),box3,boxVolume = new Rect() ;
	/**
	 * today is the bar the quote panel shows; today2 keeps the snapshot so releasing the cursor
	 * can restore it.
	 */
	private Bar today = new Bar(),today2 = new Bar();
	/**
	 * offset counts bars back from the newest one; stick is how many bars the window holds.
	 */
	private int offset = 0,stick = 24;
	/**
	 * low, high and max stay -1 until the first window bar replaces them; candlePixel and
	 * volumePixel are pixels per price unit and per volume unit.
	 */
	private float low = -1,high = -1,max = -1,candleWidth = 0 , candlePixel=0,volumePixel = 0;
	private ArrayList<Bar> list,data;
	private boolean started = false,busy = false,dragging = false;
	/**
	 * Static and volatile because the long-press thread and the UI thread both touch them, which
	 * also makes them shared by every instance.
	 */
	private static volatile long startTouchTime = 0;private static volatile boolean interrupt = false,inCursor = false;
	public int stockid;
	/**
	 * distance is the finger spread at the last zoom step; dcenter is the pinch midpoint x
	 * recorded when the second finger lands.
	 */
	private float pointX = 0,pointY  = 0,distance = 0,dcenter = 0;

	/**
	 * ARGB colors; line_box_in has a partial alpha so inner grid lines are fainter than the
	 * border.
	 */
	private class style {
		static final int text_degree = 0xffbbbbbb;
		static final int background = 0xff000000;
		static final int green = 0xff009933;
		static final int red = 0xffff0000;
		static final int gray = 0xff999999;
		static final int line_box = 0xff999999;
		static final int line_box_in = 0x66999999;
		static final int back_text_area = 0xff181818;
	}
	/**
	 * last is the previous close; status is the server's buy/sell point value mod 16, and halt
	 * marks a snapshot whose high is at most 0.1.
	 */
	private class Bar {
		float last,open,high,low,close,volume,amount,MA5,MA10,MA20;
		int date,status;
		boolean halt;
	}
	
	/**
	 * This constructor leaves stockid at 0, so onDraw returns at once until stockid is assigned.
	 */
	public klineView(Context context) {
		super(context);
		list = new ArrayList<Bar>();data = new ArrayList<Bar>();
	}

	public klineView(Context context, AttributeSet set) {
		super(context);
		// onDraw uses list and data once started is set.
		list = new ArrayList<Bar>();data = new ArrayList<Bar>();
		paint = new Paint();
		paint.setAntiAlias(true);
		
		// Attribute index 0 of myview gives the stock id, falling back to App.stockid.
		TypedArray typeArray = context.obtainStyledAttributes(set, R.styleable.myview);
		stockid = typeArray.getInt(0, App.stockid);	
		typeArray.recycle();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(stockid == 0) return; 
		if(!started){
			start();
		}else{
			// Resetting to -1 lets the sentinel checks below take the first window bar as the
			// starting extreme.
			low = high = max = -1;
			data.clear();
			int i,j;
			for(i=0,j=0;i<list.size();i++){
				// The window starts stick + offset bars before the end and stops after stick
				// bars. With 100 bars and stick 24, offset 0 gives bars 76..99 (24 bars), and
				// offset 10 gives bars 66..89 (24 bars).
				if(i >= list.size() - stick - offset){if(j++>=stick) break;
					Bar x = list.get(i);
					if(high == -1 || x.high > high) high = x.high;
					if( low == -1 || x.low < low ) low = x.low;
					if(max == -1 || x.volume > max) max = x.volume;
					data.add(x);
				}
			}
			// The -2 keeps bars inside the one-pixel border; e.g. width 602 with 24 bars gives 25
			// px per bar.
			candleWidth  = (float)(box2.width() - 2)/data.size();
			// e.g. height 402 with high 12 and low 10 gives 200 px per price unit.
			candlePixel = (box2.height() - 2)/(high - low);
			volumePixel  = (box3.height() - 2) / max;
			// draw_back must come first because it paints the background; draw_cursor runs before
			// draw_text because it may swap today, which the panel shows.
			draw_back(canvas);
			draw_candle(canvas);
			draw_cursor(canvas);
			draw_text(canvas);
		}
	}
	protected void draw_back(Canvas canvas){
		int  i,x,y;
		
		paint.setColor(style.background);
		paint.setStyle(Style.FILL);
		canvas.drawRect(box,paint);
		paint.setColor(style.line_box);
		paint.setStrokeWidth(1);paint.setStyle(Style.STROKE);
		canvas.drawRect(box2,paint);
        paint.setStyle(Style.STROKE);
		canvas.drawRect(box3,paint);
		
		paint.setColor(style.line_box_in);
		// Faint midline across the volume area.
		path.reset();path.moveTo(box3.left+1,box3.centerY());path.lineTo(box3.right-1,box3.centerY());
		canvas.drawPath(path,paint);
		
        // Six horizontal bands and four columns; with integer division and loops from 0, the first
        // lines land on the border itself.
        int COL = 4,ROW = 6;
        for(i=0;i<ROW;i++){
        	y  = box2.top + box2.height()/ROW*i;
        	path.moveTo(box2.left+1,y);path.lineTo(box2.right-1,y);
        }
        for(i=0;i<COL;i++){
        	x = box2.left + box2.width()/COL*i;
        	path.moveTo(x,box2.top+1);path.lineTo(x,box2.bottom-1);
        	path.moveTo(x,box3.top+1);path.lineTo(x,box3.bottom-1);
        }
        canvas.drawPath(path,paint);
        
        paint.setTextSize(this.getResources().getDimension(R.dimen.view_font_degree));
        paint.setTextAlign(Align.RIGHT);
        paint.setStyle(Style.FILL);
		paint.setColor(style.text_degree);
		Paint.FontMetricsInt fontMetrics =  paint.getFontMetricsInt();  
        // baseline is half the glyph height (-(top+bottom)/2), so adding it to y centers text on
        // that y; e.g. top -20, bottom 6 gives 7.
        int baseline = (fontMetrics.bottom + fontMetrics.top) / -2;
        canvas.drawText("0", box3.left-10, box3.bottom  , paint);
        // Volumes above 10000 are labeled divided by 10000, with no unit suffix.
        canvas.drawText(App.num2str((max > 10000 ? max / 10000: max)/2,0), box3.left-5, box3.centerY() + baseline , paint);
        canvas.drawText(App.num2str(max > 10000 ? max / 10000: max, 0), box3.left-5, box3.top  + baseline*2, paint); 
        for(i=0;i<=ROW;i++){
        	y = box2.top + box2.height()/ROW*i;
        	// Price at grid line i, from high at i=0 to low at i=ROW; e.g. high 12, low 10 gives
        	// 11 at i=3.
        	float price = high - (high - low) / ROW*i;
        	// The top label is pushed down two baselines to stay inside the box; the bottom label
        	// is unshifted and sits above its line.
        	if(i == 0) y += baseline*2;
        	else if(i < ROW) y += baseline;
        	canvas.drawText(App.num2str(price,price > 1000 ? 1 : 2), box2.left-5, y , paint); 
        }
        for(i=0;i<=COL;i++){
        	x = box2.left + box2.width()/COL*i;
        	// Spreads five date labels over the window; with 24 bars, 23/4*i rounds to indices 0,
        	// 6, 12, 17 and 23.
        	int pos = Math.round((float)(data.size()-1)/COL*i);
        	int d = data.get(pos).date;  
            if(i==0) paint.setTextAlign(Align.LEFT);else if(i==COL) paint.setTextAlign(Align.RIGHT);else paint.setTextAlign(Align.CENTER);
            // substring(4) drops the year digits of the yyyyMMdd integer, leaving MMdd; data must
            // hold at least one bar here.
            canvas.drawText(String.valueOf(d).substring(4), x, box2.bottom + padding/2 + baseline , paint); 
        }
	}
	protected void draw_candle(Canvas canvas){
		boolean isRaise;
		float candleHeight;
		int  i,x;
		
		// The metrics are read before setTextSize below, so baseline uses the size draw_back left
		// on paint.
		Paint.FontMetricsInt fontMetrics =  paint.getFontMetricsInt();  
        int baseline = (fontMetrics.bottom + fontMetrics.top) / -2;
        float where = 0;

        paint.setTextSize(this.getResources().getDimension(R.dimen.view_font_degree));
        paint.setTextAlign(Align.CENTER);
        for(i=0;i<data.size();i++){			
			Bar xx = data.get(i);
			// A bar whose close equals its open counts as falling.
			isRaise = xx.close > xx.open;
			candleHeight = Math.abs(xx.close - xx.open) * candlePixel;
			
			// Each bar owns a slot candleWidth wide, inset a pixel on each side; e.g. left 100,
			// width 25, i=2 gives 152 to 175.
			boxCandle.left = boxVolume.left = (int)(box2.left + 1 + i * candleWidth + 1);
			boxCandle.right =boxVolume.right = (int)(boxCandle.left + candleWidth - 2);
			
			// Screen y grows downward, so a price maps to box2.top+1 + (high - price) *
			// candlePixel, and the body top is the higher of open and close.
			boxCandle.top =(int) (box2.top+1 + (high  - (isRaise ? xx.close : xx.open)) * candlePixel);
			boxCandle.bottom = (int)(boxCandle.top + candleHeight);
				
			// In vip mode status 1 puts a red mark below the low and status 3 a green mark above
			// the high.
			if(App.vip){
				paint.setStyle(Style.FILL);
				if(xx.status == 1){
					paint.setColor(style.red);
					where = box2.top+1 + (high  - xx.low )* candlePixel + 8 + baseline*2;
					canvas.drawText("多", boxCandle.centerX(), where , paint);					
				}
				if(xx.status == 3){
					paint.setColor(style.green);
					where = box2.top+1 + (high  - xx.high)* candlePixel - 8;
					canvas.drawText("空", boxCandle.centerX(), where , paint);					
				}
			}
			
			x = boxCandle.centerX();
			
			paint.setStyle(Style.STROKE);
			paint.setColor(isRaise ? style.red : style.green);
			// In vip mode wick and body color follow status (1 or 4 red) rather than direction.
			if(App.vip) paint.setColor((xx.status == 1 || xx.status == 4) ? style.red : style.green);

			path.reset();
			// The wick is two segments around the body: from the outer extreme to the body's upper
			// edge, then from its lower edge to the other extreme.
			path.moveTo(x,box2.top + 1 + (high - (isRaise ? xx.high : xx.low)) * candlePixel);
			path.lineTo(x,box2.top + 1 + (high - xx.close) * candlePixel);
			path.moveTo(x,box2.top + 1 + (high - xx.open) * candlePixel);
			path.lineTo(x,box2.top + 1 + (high - (isRaise ? xx.low : xx.high)) * candlePixel);			
			canvas.drawPath(path,paint);
			
			// Rising bodies are hollow, falling ones filled.
			if(isRaise){
				paint.setStyle(Style.STROKE);
			}else{
				paint.setStyle(Style.FILL);
			}
			canvas.drawRect(boxCandle,paint);
				
			// Volume color always follows direction, and its fill style is the one just set for
			// the body.
			paint.setColor(isRaise ? style.red : style.green);
			// e.g. max 1000, volume 250, volumePixel 0.2 puts the bar top at box3.top+1+150.
			boxVolume.top = (int)(box3.top+1 + (max - xx.volume) * volumePixel);
			boxVolume.bottom = box3.bottom-1;
			canvas.drawRect(boxVolume,paint);
			
			paint.setStyle(Style.STROKE);
			
			// Each average is drawn as a segment from the previous bar's center to this one,
			// skipped while the previous average is 0 for lack of history.
			if(i > 0 && data.get(i-1).MA5 != 0){ 
				path.reset();paint.setColor(0xffcccc66);
				path.moveTo(boxCandle.centerX() - candleWidth, box2.bottom-1 - (data.get(i-1).MA5-low) * candlePixel);
				path.lineTo(boxCandle.centerX(),                     box2.bottom-1 - (data.get(i).MA5-low) * candlePixel);			
				canvas.drawPath(path,paint);
			}
			if(i > 0 && data.get(i-1).MA10 != 0){ 
				path.reset();paint.setColor(0xffcc66cc);
				path.moveTo(boxCandle.centerX() - candleWidth, box2.bottom-1 - (data.get(i-1).MA10-low) * candlePixel);
				path.lineTo(boxCandle.centerX(),                     box2.bottom-1 - (data.get(i).MA10-low) * candlePixel);			
				canvas.drawPath(path,paint);
			}
			if(i > 0 && data.get(i-1).MA20 != 0){ 
				path.reset();paint.setColor(0xff66cccc);
				path.moveTo(boxCandle.centerX() - candleWidth, box2.bottom-1 - (data.get(i-1).MA20-low) * candlePixel);
				path.lineTo(boxCandle.centerX(),                     box2.bottom-1 - (data.get(i).MA20-low) * candlePixel);			
				canvas.drawPath(path,paint);
			}
		}
	}
	protected void draw_cursor(Canvas canvas){
		if(!inCursor) return;

		// rate is 1 at the left edge of box3 and 0 at its right edge.
		float rate = 1f - (pointX - box3.left) / box3.width();
		
		// i counts slots from the right; e.g. stick 24 and a touch at 75% of the width gives rate
		// 0.25, i = 6, and bar size-7.
		int x,y,j,i = (int)Math.floor(stick * rate);
		j = data.size() - 1 - i;if(j < 0 || j > data.size()-1) return;
		// Replacing today makes the quote panel show the bar under the cursor.
		today = data.get(j);
		
		// Center of slot i measured from the right edge.
		x = (int) (box3.right -2 - candleWidth * i - candleWidth*0.5);
		y = (int) (box2.top+1 + (high  - today.close)* candlePixel);
    	paint.setColor(style.gray);
    	path.reset();
    	path.moveTo(x,box2.top + 1);
		path.lineTo(x,box2.bottom-1);
		path.moveTo(x,box3.top + 1);
		path.lineTo(x,box3.bottom-1);
		path.moveTo(box2.left + 1,y);
		path.lineTo(box2.right-1,y);
        canvas.drawPath(path,paint);
        
		paint.setStyle(Style.FILL);
        paint.setTextSize(this.getResources().getDimension(R.dimen.view_font_degree));
        // The date label is aligned away from the nearer edge so it stays on screen.
        paint.setTextAlign(pointX > box2.centerX() ? Align.RIGHT : Align.LEFT);
		Paint.FontMetricsInt fontMetrics =  paint.getFontMetricsInt();  
        int baseline = (fontMetrics.bottom + fontMetrics.top) / -2;
        canvas.drawText(String.valueOf(today.date), x+ (pointX > box2.centerX() ? -2 : 2), box2.top+2 + baseline*2, paint);
        paint.setTextAlign(Align.LEFT);
        // The close label goes under the horizontal line when that line is in the lower half,
        // above it otherwise.
        canvas.drawText(String.valueOf(today.close), box2.left+2, y+ (y > box2.centerY() ? 2 + baseline*2 : -4), paint);
	}
	protected void draw_text(Canvas canvas){
		paint.setStyle(Style.FILL);
		paint.setColor(style.back_text_area);
		canvas.drawRect(box1,paint);
		
		int x1,x2,x3;
		int y1,y2,y3,y4,y5;
		// Fractions of box1 place three text columns and five text rows.
		x1 = (int) (box1.left + box1.width() * 0.03);x2 = (int) (box1.left + box1.width() * 0.37);x3 = (int) (box1.left + box1.width() * 0.70);
		y1 = (int) (box1.top + box1.height() * 0.36); y2 = (int) (box1.top + box1.height() * 0.65);
		y3 = (int) (box1.top + box1.height() * 0.22); y4 = (int) (box1.top + box1.height() * 0.47);
		y5 = (int) (box1.top + box1.height() * 0.72);
				
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Align.LEFT);
		paint.setTextSize(this.getResources().getDimension(R.dimen.view_font_title));	
		// Red above the previous close, gray when equal, green below.
		paint.setColor(today.close > today.last ? style.red : today.close == today.last ? style.gray : style.green);
		canvas.drawText(App.num2str(today.close), x1, y1, paint);
		String txtRaise = "" + (today.close > today.last ? "+" : "") + App.num2str(today.close - today.last);
		// Percent change is (close/last - 1) * 100; e.g. last 10, close 10.5 gives +5%. A
		// full-width space separates the two values.
		txtRaise += ("　" + (today.close > today.last ? "+" : "") + App.num2str((today.close / today.last - 1) * 100) + "%");
		paint.setTextSize(this.getResources().getDimension(R.dimen.view_font_normal));
		canvas.drawText(txtRaise, x1, y2, paint);
		
		// A halted snapshot shows these fields in gray unless they are above the previous close.
		paint.setColor( today.open > today.last ? style.red :  (today.halt || today.open == today.last) ? style.gray : style.green);
		canvas.drawText("今开: " + App.num2str(today.open), x2, y4, paint);
		paint.setColor( today.low > today.last ? style.red :  (today.halt || today.low == today.last) ? style.gray : style.green);
		canvas.drawText("最低: " + App.num2str(today.low), x3, y3, paint);
		paint.setColor( today.high > today.last ? style.red : (today.halt || today.high == today.last) ? style.gray : style.green);
		canvas.drawText("最高: " + App.num2str(today.high), x3, y4, paint);
		paint.setColor(style.gray);
		canvas.drawText("昨收: " + App.num2str(today.last), x2, y3, paint);
		// Volume and amount above 100000 are shown divided by 10000 with a larger unit suffix.
		canvas.drawText("总量: " + (today.volume>100000?App.num2str(today.volume/10000,0) + " 万" : App.num2str(today.volume,0)), x2, y5, paint); 
		canvas.drawText("总额: " + (today.amount>100000?App.num2str(today.amount/10000,0) + " 亿" : App.num2str(today.amount,0) + " 万"), x3, y5, paint); 
		
		paint.setTextSize(this.getResources().getDimension(R.dimen.view_font_degree));
		paint.setTextAlign(Align.LEFT); paint.setColor(0xffcccc66);
		// The three averages are labeled along the bottom of box1, aligned with the left, center
		// and right of box2.
		canvas.drawText("MA5: " + App.num2str(today.MA5), box2.left, box1.bottom-5, paint); 
		paint.setTextAlign(Align.CENTER); paint.setColor(0xffcc66cc);
		canvas.drawText("MA10: " + App.num2str(today.MA10), box2.centerX(), box1.bottom-5, paint); 
		paint.setTextAlign(Align.RIGHT); paint.setColor(0xff66cccc);
		canvas.drawText("MA20: " + App.num2str(today.MA20), box2.right, box1.bottom-5, paint);

	}
	@SuppressLint("HandlerLeak")
	protected void start(){
		// busy stops repeated draws from firing new requests while one is pending.
		if(busy) return;
		busy = true;
		
		width  = this.getWidth();height = this.getHeight();
		
		box = new Rect(0,0,width,height);
		// e.g. height 1050, padding 50: box1 ends at 250, box2 spans 251 to 801, box3 spans 852 to
		// 1050; the left margin of padding*2 holds price labels.
		box1 = new Rect(0,0,width,(int) (0.25 * (height - padding)));
		box2 = new Rect(padding*2,box1.bottom+1,width,(int)(box1.bottom+1+0.60 * (height - padding) - padding));
		
		box3 = new Rect(padding*2,box2.bottom+padding+1,width,height);
		
		String url =  App.url + "&33689&&1&&0&&33&&" + stockid + "&";
		// The Handler binds to the calling thread's looper, so replies run there; the reply text
		// arrives under the key "html".
		App.getJson(url,new Handler(){
			public void handleMessage(Message msg){
				String json = msg.getData().getString("html");
				// An empty reply here, or a parse failure below, clears busy, so a later draw asks
				// again.
				if(json == null || json.length() <= 0){busy = false; return;}
				try{
					JSONObject  j0 = new JSONObject(json);
					JSONArray j = j0.optJSONArray("Stockdata");
					JSONObject jj = j.optJSONObject(0);
					// Snapshot prices arrive scaled by 1000 and the amount by 10000.
					today.last = Float.valueOf(jj.optString("LastClose").trim())/1000;
					today.open = Float.valueOf(jj.optString("Open").trim())/1000;
					today.low = Float.valueOf(jj.optString("Min").trim())/1000;
					today.high = Float.valueOf(jj.optString("Max").trim())/1000;
					today.close = Float.valueOf(jj.optString("NewPrice").trim())/1000;
					today.volume = Float.valueOf(jj.optString("Volume").trim());
					today.amount = Float.valueOf(jj.optString("Amount").trim())/10000;
					today.halt = !(today.high > 0.1);
					
					// today2 now refers to the same object as today; draw_cursor later points
					// today at a bar, leaving today2 on the snapshot.
					today2 = today;

					// The history request starts a fixed number of seconds before now.
					long To_time = System.currentTimeMillis()/1000-23328000;
					String url = App.url + "&35104&&2&&0&&500&&" + stockid + "&" + To_time + "&";

					App.getJson(url, new Handler(){
						public void handleMessage(Message msg){
							String json = msg.getData().getString("html");
							// busy is cleared on any history reply, before parsing.
							busy = false;
							if(json == null || json.length() <= 0) return;
							
							try{
								JSONObject  j0 = new JSONObject(json);
								JSONArray j = j0.optJSONArray("Data");
								// started is set only when every bar parsed and there is at least
								// one, as draw_back reads the window's first bar.
								list.clear();
								Bar xx;JSONObject jj;long my_time;float pre_close=0;
								for(int i = 0; i < j.length(); i++){
									xx = new Bar();jj = j.optJSONObject(i);
									// lDate is in seconds; it is turned into milliseconds for
									// DateFormat and stored as an eight-digit yyyyMMdd integer.
									my_time = Long.valueOf(jj.optString("lDate").trim()) * 1000;
									xx.date = Integer.valueOf(DateFormat.format("yyyyMMdd", my_time).toString())  ;
									xx.status = Integer.valueOf(jj.optString("lBuySellPoint").trim())%16  ;
									xx.open = Float.valueOf(jj.optString("lOpenPrice").trim())/1000;
									xx.low = Float.valueOf(jj.optString("lMinPrice").trim())/1000;
									xx.high = Float.valueOf(jj.optString("lMaxPrice").trim())/1000;
									// last is the previous bar's close; the first bar uses its own
									// open.
									pre_close = xx.last = i == 0 ? xx.open : pre_close;
									pre_close = xx.close = Float.valueOf(jj.optString("lClosePrice").trim())/1000;
									xx.volume = Float.valueOf(jj.optString("lVolume").trim());
									xx.amount = Float.valueOf(jj.optString("lAmount").trim());
									xx.amount = Math.abs(xx.amount)/10000;
									
									//计算MA5/MA10/MA20
									float ma5=xx.close,ma10=xx.close,ma20=xx.close;
									// Adds the preceding closes: j1 below 5 adds four earlier bars
									// to the current one, giving five. Averages stay 0 until a
									// full N bars exist.
									for(int j1=1;j1<20;j1++){
										if(i >= 5 && j1 < 5) ma5+=list.get(i-j1).close;
										if(i >= 10 && j1 < 10) ma10+=list.get(i-j1).close;
										if(i >= 20 && j1 < 20) ma20+=list.get(i-j1).close;
									}
									xx.MA5 = i < 5 ? 0 : ma5/5; xx.MA10 = i < 10 ? 0: ma10/10; xx.MA20 = i < 20 ? 0 : ma20/20;  
									
									list.add(xx);
								}
								// A parse failure leaves started unchanged, so an earlier history
								// keeps drawing.
								started = list.size() > 0;
							}catch(Exception e ){}
							
							if(started) postInvalidate();
						}
					});
				}catch(Exception e){busy = false;}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			// interrupt ends a pending long-press wait.
			interrupt = true;
			if(dragging){
				// Restores the snapshot bar that the cursor replaced.
				if (inCursor) today = today2;
				inCursor = false;dragging = false;
				this.postInvalidate();
			}
			break;
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			pointX = event.getX();pointY = event.getY();
			startTouchTime = System.currentTimeMillis();
            interrupt = false;
            // Spins for up to 500 ms; unless an up or a panning move sets interrupt, it switches
            // on cursor mode and redraws.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (System.currentTimeMillis() - startTouchTime <= 500) {
                        if (interrupt) return;
                    }
                    inCursor = true;
                    postInvalidate();
                }
            }).start();
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:      //多点触摸开始
			// A second finger ends dragging and records spread and midpoint for pinch zoom.
			dragging = false;
            distance = getDistance(event);
            dcenter = getCenterX(event);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				float dx = event.getX() - pointX,dy = event.getY() - pointY;
				// Mostly vertical motion is ignored and pointX is not reset, so motion keeps
				// accumulating.
				if (Math.abs(dx) < Math.abs(dy)) return false;
				// The move is converted to whole bars; e.g. 40 px at 25 px per bar gives 2, while
				// under half a bar does nothing.
				dx = Math.round(dx / candleWidth);if (Math.abs(dx) <= 0) return false;
				interrupt = true;
				// In cursor mode the drag moves the crosshair via pointX instead of panning.
				if (inCursor) {
					this.postInvalidate();
				} else {
					// Dragging right raises offset toward older bars; it is clamped to
					// 0..size-stick, and a clamped step posts no redraw.
					offset += dx;
					if (offset < 0)
						offset = 0;
					else if (offset > list.size() - stick)
						offset = list.size() - stick;
					else
						this.postInvalidate();
				}
				pointX = event.getX();
				pointY = event.getY();
			} else {
				int Old_stick = stick;
				float ds = getDistance(event), dd = ds - distance;
	            // Spread changes under 5% of the width are ignored and distance is kept, so small
	            // steps add up.
	            if(Math.abs(dd) < width * 0.05) return false;
	            // Spreading fingers shrinks stick by 10% to show fewer, wider bars; e.g. 24
	            // becomes 22, and pinching in turns 24 into 26.
	            stick = (int) Math.round(stick * (dd > 0 ? 0.9 : 1.1));
	            int D_stick = stick - Old_stick;
	            // stick is clamped to 5..list.size(); a clamped step leaves offset alone and posts
	            // no redraw.
	            if(stick < 5) 
            		stick = 5;
	            else if (stick > list.size())
	            	stick = list.size();
	            else{
		            // The bars gained or lost are taken from offset in proportion to the pinch
		            // center's distance from the right, keeping the area under the fingers roughly
		            // in place.
		            float rate = 1f - (dcenter - box2.left) / box2.width();
	                offset -= Math.round(D_stick * rate);
					if (offset < 0)
						offset = 0;
					else if (offset > list.size() - stick)
						offset = list.size() - stick;
					this.postInvalidate();
	            }
	            distance = ds;
			}
			break;
		}
		return false;
	}
	/**
	 * Returns 0 unless exactly two pointers are down.
	 */
	public float getDistance(MotionEvent event) {
        float x = 0;
        int pointerCount = event.getPointerCount();//触控点个数
        if (pointerCount == 2) {
            float x0 = event.getX(0);
            float y0 = event.getY(0);
            float x1 = event.getX(1);
            float y1 = event.getY(1);
            x = (float) Math.sqrt(Math.pow(Math.abs(x0 - x1), 2) + Math.pow(Math.abs(y0 - y1), 2));
        }
        return x;
    }
	/**
	 * Averages the x of the first two pointers.
	 */
	public float getCenterX (MotionEvent event)
    {
        float x = 0;
        float x0 = event.getX(0);
        float x1 = event.getX(1);
        x = (x0 + x1)/2;
        return x;
    }
}
