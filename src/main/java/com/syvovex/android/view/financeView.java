/*
 * Renders a stock detail panel: a top band with today's quote and a lower area of four paired bars
 * that compare the company's financial scores with industry averages, plus a legend describing one
 * selected category. The first onDraw computes three rectangles from the view size and chains two
 * JSON requests through App.getJson. The quote handler fills today and then issues the financial
 * request, whose handler fills data, sets started and posts a redraw. Later draws paint the
 * background, bars and quote text in that order through one shared Paint, setting its style, color
 * and size before each use. A touch in the bar area picks which category the legend explains.
 */
package com.syvovex.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syvovex.android.App;
import com.syvovex.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class financeView extends View {
	public int stockid;
	private Paint paint = new Paint();
	private int width,height,padding=50;
	private Rect box;			//全部区域
	private Rect box1;			//行情区域
	private Rect box2;			//财务区域
	/**
	 * With this constructor stockid stays 0, so onDraw returns before drawing anything.
	 */
	public financeView(Context context) {
		super(context);
	}
	public financeView(Context context,AttributeSet attrs) {
		super(context,attrs);
		paint=new Paint();
		paint.setAntiAlias(true); 
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.myview);
        // Index 0 of the myview styleable; when the XML attribute is absent the view shows
        // App.stockid.
        stockid = a.getInt(0, App.stockid);
        a.recycle();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if (stockid==0) return;
		// The first draw only starts loading. Content is drawn on the redraw posted once both
		// responses have been read.
		if (!started) start();
		else{
			draw_back(canvas);
			draw_data(canvas);
			draw_text(canvas);
		}
	}
	//绘制背景框架
	protected void draw_back(Canvas canvas){
		paint.setColor(style.background);			paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(box, paint);								//画布基准区域
		paint.setColor(style.back_text_area);
		canvas.drawRect(box1, paint);								//I区-实时行情
		paint.setColor(style.line_box);
		paint.setStrokeWidth(1);			paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(new Rect(0,box1.bottom,width,height), paint);//II区-财务数据
		//标注
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(getResources().getDimension(R.dimen.view_font_degree));
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// Roughly half the text height, used as the unit for legend layout; with fm.top -30 and
		// fm.bottom 8 it is 11.
		int bit = (fm.bottom + fm.top)/-2;						//偏移量
		paint.setColor(0xFF666666);
		// Legend square is 2*bit wide, sitting 3 to 5 units above box2, with its label's baseline
		// level with the square's bottom.
		RectF rect = new RectF(box2.left-bit,box2.top-bit*5,box2.left+bit,box2.top-bit*3);
		canvas.drawRect(rect, paint);
		canvas.drawText("行业均值：财务数据高于行业均值为佳",box2.left+bit*2, box2.top-bit*3, paint);
		//财务评价，每项分两行
		String trans[] = {
        "盈利能力：评价公司营业获利能力，综合评价毛利率、净利率、总资产收益",
        "率、净资产收益率等财务指标。",
        "偿债能力：评价公司偿还债务能力，综合评价流动比率、资产负债率、经营",
        "现金流负债比等财务指标。",
        "成长能力：评价公司业绩增长能力，综合评价主营业务收入增长率，净利润",
        "增长率等财务指标。",
        "估值水平：评价公司股价低估程度，综合评价市盈率、市净率、托宾Q等估",
        "值指标，得分越高越被低估。"};
		int color[] = {0xCC009FE0,0xCCFFAA36,0xCC2FA72B,0xCC9664B4};
		paint.setColor(color[showtip]);
		RectF tip = new RectF(box2.left-bit,box2.top-bit,box2.left+bit,box2.top+bit);
		canvas.drawRect(tip, paint);
		canvas.drawText(trans[showtip*2], box2.left+bit*2, box2.top+bit, paint);
		// The second line is indented by bit*16-6 so it continues under the text after the first
		// line's category label.
		canvas.drawText(trans[showtip*2+1], box2.left+bit*16-6, box2.top+bit*4, paint);
	}
	//绘制财务数据
	protected void draw_data(Canvas canvas){
		// Eleven columns hold four pairs of bars plus three gaps; a box2 880px wide gives 80px
		// columns.
		candleWidth = (float)(box2.width()/11.0);//蜡烛图一共宽度，分为11等份
		candlePixel = box2.height()/100f;
		String trans[] = new String[]{"盈利能力","偿债能力","成长能力","估值水平"};
		int color[] = new int[]{
				0xFF009FE0,0xFF666666,
				0xFFFFAA36,0xFF666666,
				0xFF2FA72B,0xFF666666,
				0xFF9664B4,0xFF666666};
		// Even slots are the company score and odd slots the industry average for the same
		// category, in the order of trans.
		float data[] = new float[]{
				this.data.payoff,this.data.gpayoff,
				this.data.repay,this.data.grepay,
				this.data.pullulation,this.data.gpullulation,
				this.data.invest,this.data.ginvest};
				paint.setStyle(Paint.Style.FILL);
				paint.setTextAlign(Paint.Align.CENTER);
				// A local box is the moving bar rectangle and starts at box2.left, so the
				// field's full-view bounds stay for draw_back.
				Rect box = new Rect();
				box.bottom=box2.bottom;box.right=box2.left;
				// Tracing columns: bars 0 and 1 fill columns 0 and 1, bar 2 skips column 2 into
				// column 3, and the last bar ends at column 10, the right edge of box2.
				for(int i=0;i<8;i++){
					box.left=box.right;
					box.right=(int) (box.left+candleWidth);
					if((i==2)||(i==4)||(i==6)){//每组之间空出一格
						box.left=box.right;
						box.right=(int) (box.left+candleWidth);
					}
					paint.setColor(color[i]);
					// Values are on a 0–100 scale. A 450px-high box2 gives 4.5px per point, and a
					// value of 75 puts the top 112px below box2.top.
					box.top = (int) (box2.top+(100-data[i])*candlePixel);
					canvas.drawRect(box, paint);
					paint.setTextSize(getResources().getDimension(R.dimen.view_font_normal));
					// With CENTER alignment, drawing the label at the first bar's right edge
					// centers it under the pair. For the odd bar only the color changes, so its
					// value text is lighter while the company value keeps its bar color.
					if(i%2==0){
						canvas.drawText(trans[i/2],box.right, 
								box.bottom+padding, paint);//借用right制造水平偏移
					}else{
						paint.setColor(style.text_degree);
					}
					paint.setTextSize(getResources().getDimension(R.dimen.view_font_degree));
					// Value text is centered over the bar, 10px above its top.
					canvas.drawText(App.num2str(data[i],1),
							(float)(box.left+box.width()/2.0), box.top-10, paint);
				}
				
	}
	//绘制今日起伏
	protected void draw_text(Canvas canvas){
		//计算坐标
		int left = (int) (box1.left + box1.width()*0.03);	String c;
		// Column positions as fractions of box1's width: left holds the price, right and turn hold
		// the two columns of details.
		int right= (int) (box1.left + box1.width()*0.37);	int turn = (int) (box1.left + box1.width()*0.7);
		int tb1  = (int) (box1.top  + box1.height()*0.36);
		int tb2  = (int) (box1.top  + box1.height()*0.65);
		int bb1  = (int) (box1.top  + box1.height()*0.22);
		int bb2  = (int) (box1.top  + box1.height()*0.47);
		int bb3  = (int) (box1.top  + box1.height()*0.72);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(getResources().getDimension(R.dimen.view_font_title));
		// Red when above the previous close, gray when equal, green when below.
		paint.setColor(
				today.close > today.last ? style.red :
				today.close == today.last? style.gray: style.green);
		canvas.drawText(App.num2str(today.close),left,tb1, paint);
		// Only a "+" is prepended for a gain. Change percent is (close/last-1)*100, so close 10.5
		// against last 10 gives 5.
		c = "" + (today.close > today.last ? "+" : "") +
						App.num2str(today.close - today.last) +
				"\u3000" + (today.close > today.last? "+" : "") +
						App.num2str((today.close/today.last-1)*100) + "%";
		paint.setTextSize(getResources().getDimension(R.dimen.view_font_normal));
		canvas.drawText(c, left, tb2, paint);
		paint.setColor(
				today.open > today.last ? style.red:
				today.open == today.last|| today.halt ? style.gray:style.green);
		canvas.drawText("今开: "+App.num2str(today.open),right,bb2, paint);
		paint.setColor(
				today.low > today.last ? style.red:
				today.low == today.last|| today.halt ? style.gray:style.green);
		canvas.drawText("最低: "+App.num2str(today.low),turn,bb1, paint);
		paint.setColor(
				today.high > today.last ? style.red:
				today.high == today.last|| today.halt  ? style.gray:style.green);
		canvas.drawText("最高: "+App.num2str(today.high),turn,bb2, paint);		paint.setColor(style.gray);
		canvas.drawText("昨收: "+App.num2str(today.last),right,bb1, paint);
		c = "总量: "+
				(today.volume > 100000 ?
				App.num2str(today.volume/10000,0) + " 万" : App.num2str(today.volume,0));
		canvas.drawText(c,right,bb3, paint);
		c = "总额: "+
				(today.amount > 100000 ?
				App.num2str(today.amount/10000,0) + " 亿" : App.num2str(today.amount,0) + " 万");
		canvas.drawText(c,turn,bb3, paint);
		paint.setTextSize(getResources().getDimension(R.dimen.view_font_degree));
	}
	private class style{	//窗口色彩
		static final int background 	= 0xFF000000;
		static final int green			= 0xFF009933;
		static final int red			= 0xFFFF0000;
		static final int gray			= 0xFF999999;
		static final int back_text_area	= 0xFF181818;
		static final int line_box		= 0xFF999999;
		static final int text_degree	= 0xFFBBBBBB;
	}
	/**
	 * Prices are stored after dividing the raw response values by 1000.
	 */
	private class Stock{	//当天实时行情
		float open;
		float last;
		float low;
		float high;
		float close;
		float volume;
		float amount;
		boolean halt;
	}
	/**
	 * Scores are drawn against a 0–100 scale, the range draw_data maps onto box2's height.
	 */
	private class Finance{	//财务指标
		float payoff,repay,pullulation,invest;
		float gpayoff,grepay,gpullulation,ginvest;
	}
	private Finance data = new Finance();		//财务数据
	private Stock today = 	new Stock();	//今天行情
	private float candleWidth = 	0,candlePixel = 0;
	/**
	 * started turns true only after both responses parse; busy is set while requests are in
	 * flight.
	 */
	private boolean started= false,busy = false;   //绘图流程
	/**
	 * Legend category index from 0 to 3, changed by touches in the bar area.
	 */
	private int showtip = 0;
	//点击输出提示
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()&MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			float x = event.getX();
			float y = event.getY();
			//检测是否落在指定点击区域内
			if((box2!=null)&&(y>box2.top)&&(y<box2.bottom)){
				int width = box2.width();
				// The bar area is split into four equal quarters; with width 880, x 300 past
				// box2.left is under 440 and selects 1.
				if(x - box2.left < width*0.25)			showtip = 0;
				else if(x - box2.left < width*0.5)		showtip = 1;
				else if(x - box2.left < width*0.75)		showtip = 2;
				else						showtip = 3;
			}
			// A redraw is posted on every press, even one outside box2.
			postInvalidate();
			break;
		}
		// Returning true claims the whole gesture, so later events of the same touch come to this
		// view.
		return true;
	}
	protected void start(){
		// busy is cleared once the financial data is read or either response fails, so repeated
		// onDraw calls during loading do not start duplicate requests, and a later draw after a
		// failure loads again.
		if(busy) return;	busy = true;
		//1:获取画布大小
		width = getWidth();					height = getHeight();
		box = new Rect(0, 0, width, height);//全部区域
		// With height 1000 and padding 50, box1 ends at 237 and box2 spans 337 to 900, inset 50px
		// on each side.
		box1 = new Rect(0,0,width,(int) ((height-padding)*0.25));           //行情区域
		box2 = new Rect(padding,box1.bottom+padding*2,width-padding,height-padding*2);//财务数据区
		//2:请求实时行情
		String url = App.url + "&33689&&1&&0&&33&&"+stockid+"&";
        // The handler is created in onDraw, so handleMessage runs on the UI thread; the response
        // text arrives in the bundle under "html".
        @SuppressLint("HandlerLeak") Handler handler = new Handler(){
          public void handleMessage(Message msg) {
        	  Bundle bundle = msg.getData();
        	  String val = bundle.getString("html");
        	  JSONObject jsobj;
        	  if ((val == null)||(val.length()<=0)) { busy = false; return; }
             	try {
               	jsobj = new JSONObject(val);
        	    JSONArray jsarr = jsobj.optJSONArray("Stockdata");
        	    JSONObject stock = jsarr.optJSONObject(0);
        	    // Raw prices are divided by 1000; a raw "10500" becomes 10.5.
        	    today.last = Float.valueOf(stock.optString("LastClose").trim())/1000;
        	    today.open = Float.valueOf(stock.optString("Open").trim())/1000;
        	    today.low  = Float.valueOf(stock.optString("Min").trim())/1000;
        	    today.high = Float.valueOf(stock.optString("Max").trim())/1000;
        	    today.close= Float.valueOf(stock.optString("NewPrice").trim())/1000;
        	    today.volume = Float.valueOf(stock.optString("Volume").trim());
        	    today.amount = Float.valueOf(stock.optString("Amount").trim())/10000;
        	    // A high of at most 0.1 is taken as no trading today.
        	    today.halt = !(today.high > 0.1);
        	} catch (Exception ex) {
        		busy = false;
        		return;
        	}
            //3:请求财务数据
            String url = App.url + "&33555&&0&&0&&0&&"+stockid+"&";
            @SuppressLint("HandlerLeak") Handler handler = new Handler(){
               public void handleMessage(Message msg) {
            	   Bundle bundle = msg.getData();
            	   String val = bundle.getString("html");
            	  JSONObject jsobj;
            	  if ((val == null)||(val.length()<=0)) { busy = false; return; }
            	   try {
            	      jsobj = new JSONObject(val);
            	      JSONObject stock = jsobj.optJSONObject("DataItem");
            	      //公司财务指标
            	      data.payoff = Float.valueOf(stock.optString("lPayoff").trim())/1000;
            	      data.repay = Float.valueOf(stock.optString("lRepay").trim())/1000;
            	      data.pullulation = Float.valueOf(stock.optString("lPullulation").trim())/1000;
            	      data.invest = Float.valueOf(stock.optString("lInvest").trim())/1000;
            	      //行业均值
            	      data.gpayoff = Float.valueOf(stock.optString("lGenrePayoff").trim())/1000;
            	      data.grepay = Float.valueOf(stock.optString("lGenreRepay").trim())/1000;
            	      data.gpullulation = Float.valueOf(stock.optString("lGenrePullulation").trim())/1000;
            	      data.ginvest = Float.valueOf(stock.optString("lGenreInvest").trim())/1000;
            	      } catch (Exception ex) {
            	    busy = false;
            	    return;
            	 } 
            	   busy = false; 
            	   started = true;
            	   // This redraw is the one that finds started true and paints the content.
            	   postInvalidate();	//重绘
                  }
               };
               App.getJson(url, handler);
                   }
              };
              // Sending the quote request first starts the chain, and start returns at once
              // without waiting.
              App.getJson(url, handler);                    
            }
}
