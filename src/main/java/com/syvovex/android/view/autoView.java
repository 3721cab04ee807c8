/*
 * Draws a line chart comparing the index labelled 沪深300, a quantified net value and, optionally, a
 * fund net value, each scaled to its first charted point so all series start at 1. The first draw
 * calls start, which sets the layout rectangles, fetches asset records and then index closes
 * through App.getJson, merges them into list and sets started. Later draws rebuild data from list,
 * derive the value range and pixel scales, then paint background, grid and lines, cursor and
 * header in that order. When App.auto_fund_code is set and no fund is shown, a draw calls setFund
 * instead, which fills each point's fund field and redraws.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.syvovex.android.App;
import com.syvovex.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class autoView extends View {
	private Paint paint = new Paint(); // 画笔
	
	/**
	 * ARGB colours; in the header, red marks ratios above 1 and green marks ratios below 1.
	 */
	private class style {
		static final int gray=0xff999999;
		static final int red=0xffff0000;
		static final int green=0xff009933;
		static final int text_degree=0xffbbbbbb;
		static final int line_box=0xff999999;
		static final int line_box_in=0x66999999;
	}
	
	private Path path = new Path(); // 路径
	private Rect box,box1,box2;      // 容器，顶部容器，图形容器
	
	/**
	 * padding is the bottom strip kept for date labels, and padding*2.2 is the left strip kept for
	 * the scale labels.
	 */
	private int width,height,padding=50;  // 高宽，底部边界
	
	/**
	 * Dates of the first and last asset records; onDraw charts only points dated within them,
	 * inclusive.
	 */
	private int sdate,edate;              // 起始日期，终止日期
	
	/**
	 * Point the header shows. It is the last charted point after each draw, or the point under the
	 * cursor while a touch is held.
	 */
	private DataPoint today=new DataPoint();      // 选中日期
	
	/**
	 * low and high are set to -1 to mark them as not yet found in the current draw.
	 */
	private float low=-1,high=-1,candleWidth=0,candlePixel=0; // 最高最低值，K线与像素的转换比例
	
	private boolean started = false,busy=false,dragging=false,showfund = false,loading=false;  // 开始标记，工作标记，拖动标记，显示基金标记，重新加载数据标记
	
	private float pointX=0,pointY=0; // 拖动点位置
	
	private boolean inCandleArea=false;    // 拖动点是否在图形容器中
			
	/**
	 * Merged points from both requests, in index-date order; onDraw rescales their fields in
	 * place.
	 */
	private ArrayList<DataPoint> list=new ArrayList<DataPoint>(); // 数据列表
	
	/**
	 * Points drawn in the current pass, rebuilt by each onDraw; an index here fixes a point's x
	 * position.
	 */
	private ArrayList<DataPoint> data=new ArrayList<DataPoint>(); // 图表数据列表
	public int stockid; // 股票ID
	
	Bitmap bitmap;
	/**
	 * This is the constructor used when the view is inflated from a layout. The styled attributes
	 * are released without reading any value. The back_draw resource must be a bitmap for the cast
	 * to succeed.
	 */
	public autoView(Context context,AttributeSet attrs) {
		super(context,attrs);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.myview);

		typedArray.recycle();
	    BitmapDrawable bmpDraw = (BitmapDrawable) getResources().getDrawable(R.drawable.back_draw);
	    bitmap = bmpDraw.getBitmap();
	}
	
	/**
	 * Stages are checked in order, and each early return ends the pass: setup until start
	 * succeeds, background alone while list is empty, a one-shot loading text, a fund request, and
	 * only then the chart.
	 */
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		if (!started) {
			start(canvas);
			return;
		}
		
		if (list.size()==0) {
			draw_back(canvas);
			return;
		}
		
		if (loading) {
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(0xffffffff);
			paint.setTextSize(this.getResources().getDimension(R.dimen.view_font_title));
			Log.v("LOG","DRAW_LOADING");
			canvas.drawText("正在加载",20,20,paint);
			loading=false;
			return;
		}
		
		if (!showfund && App.auto_fund_code!="") {
			setFund(App.auto_fund_code);
			return;
		}
	
		// Each field is divided by its value at the first in-range point, so that point becomes 1
		// and later closes 4000 then 4200 give 1 and 1.05. Because list is changed in place, a
		// later draw divides market and value by 1, while fund values freshly set by setFund get
		// scaled.
		data.clear();
		float s1 = -1,s2 = -1,s3 = -1;
		low = -1;
		high = -1;
		for (int i = 0; i < list.size(); i++) {
			DataPoint obj = list.get(i);
			if (obj.date >= sdate) {
				if (obj.date > edate)
					break;
				if (s1 == -1)
					s1 = obj.market;
				if (s2 == -1)
					s2 = obj.value;
				if (s3 == -1)
					s3 = obj.fund;

				obj.market =(obj.market)/ s1;
				obj.value = obj.value / s2;
				obj.fund = obj.fund / s3;
				// low and high span all three series, so the series share one vertical scale.
				if(obj.market<low || low == -1)
					low = obj.market;
				if(obj.market>high)
					high = obj.market;
				if (obj.value < low)
					low = obj.value;
				if (obj.value > high)
					high = obj.value;
				if (obj.fund < low)
					low = obj.fund;
				if (obj.fund > high)
					high = obj.fund;
				data.add(obj);
				today=obj;
			}
		}
		
		// Example: a 504-pixel-wide box with 101 points gives 500/100 = 5 pixels per step. A
		// 404-pixel-tall box with high 1.2 and low 0.8 gives 400/0.4 = 1000, so a ratio of 1.1
		// sits 100 pixels below the top.
		candleWidth=(float)(box2.width()-4)/((float)data.size()-1);
		candlePixel=(box2.height()-4)/(high-low);
		
		// draw_cursor runs before draw_text because it may replace today.
		draw_back(canvas);
		draw_line(canvas);
		draw_cursor(canvas);
		draw_text(canvas);
	}
	
	protected void draw_back(Canvas canvas) {
		Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawBitmap(bitmap, srcRect, box, paint);  // 画背景
	}
	
	protected void draw_line(Canvas canvas) {
		int x,y,n,h,h1;
		float t;
		
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(this.getResources().getDimension(R.dimen.view_font_degree));
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		// Half the text height from the font metrics, where top is negative and bottom positive;
		// it is used to shift text vertically.
		h1 = (fontMetrics.bottom + fontMetrics.top) / -2;
		
		paint.setColor(style.line_box);             // 画框
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE); 		// 设置空心
		canvas.drawRect(box2, paint);
		
		path.reset();
		final int xn=4,yn=6;
		// The loops stop short of the far edges, which drawRect already drew, leaving 6 rows and 4
		// columns.
		for (int i=0;i<yn;i++) {
			y=box2.top+(int)(box2.height()/yn)*i;
			path.moveTo(box2.left+1, y);
			path.lineTo(box2.right-1, y);
		}
		for (int i=0;i<xn;i++) {
			x=box2.left+(int)(box2.width()/xn)*i;
			path.moveTo(x, box2.top+1);
			path.lineTo(x, box2.bottom-1);
		}
		paint.setColor(style.line_box_in);
		canvas.drawPath(path, paint);
		
		path.reset();
		// This solid line marks ratio 1, the level every series starts from.
		path.moveTo(box2.left+1, box2.top+(high-1)*candlePixel);
		path.lineTo(box2.right-1, box2.top+(high-1)*candlePixel);
		paint.setColor(style.line_box);
		canvas.drawPath(path, paint);
		
		//画Y轴刻度
		paint.setTextSize(this.getResources().getDimension(R.dimen.view_font_degree));
		paint.setStyle(Paint.Style.FILL);  		// 设置实心
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(style.text_degree);
		
		fontMetrics = paint.getFontMetricsInt();
		h =(fontMetrics.bottom + fontMetrics.top) /-2;
		// Seven labels, with t stepping evenly from high down to low. The top label moves down two
		// half-heights to stay inside the box, the middle labels move one half-height, and the
		// bottom label stays on the edge.
		for (int i = 0; i <= yn; i++) {
			y=box2.top+(int)(box2.height()/yn)*i;
			t=high-(high-low)/yn*i;
			
			if (i==0)
				y+=h*2;
			else if (i<yn)
				y+=h;
			
			paint.setColor(0x33ffffff);
			// The faint label gives the change from the start: a t of 1.05 gives (1.05-1)*100 = 5.
			canvas.drawText(App.num2str((t-1)*100, 1) + "%", 5, y+h1*2+10, paint);
			
			paint.setColor(style.gray);
			canvas.drawText(App.num2str(t, 4),5, y, paint);
		}
		// Each date label comes from the point at the same fraction of data; with 101 points the
		// indexes are 0, 25, 50, 75 and 100. The end labels are aligned inward.
		for (int i = 0; i <= xn; i++) {
			x=box2.left+(int)(box2.width()/xn)*i;
			n=Math.round((float)(data.size() - 1)/xn * i);
			int date=data.get(n).date;

			if (i==0)
				paint.setTextAlign(Paint.Align.LEFT);
			else if (i==xn)
				paint.setTextAlign(Paint.Align.RIGHT);
			else
				paint.setTextAlign(Paint.Align.CENTER);
			// substring(2) drops the first two digits, so 20150601 shows as 150601.
			canvas.drawText(String.valueOf(date).substring(2), x, box2.bottom+padding/2+h, paint);
		}

		paint.setStyle(Paint.Style.STROKE); // 设置空心
		paint.setStrokeWidth(2);
		// Each step draws one segment per series from the previous point to this one; h and h1 are
		// reused for the previous x and y.
		for (int i=1;i<data.size();i++) {
			DataPoint obj1 = data.get(i-1);
			DataPoint obj = data.get(i);
			x=box2.left+2+(int)(i*candleWidth);
			h=(int)(x-candleWidth);
			h1=(int)(box2.top+2+(high-obj1.market)*candlePixel);
			y=(int)(box2.top+2+(high-obj.market)*candlePixel);
			path.reset();
			paint.setColor(0xffcccc66);    // 画市值线
			path.moveTo(h, h1);
			path.lineTo(x, y);
			canvas.drawPath(path, paint);
			
			y=(int)(box2.top+1+(high-obj.value)*candlePixel);
			h1=(int)(box2.top+1+(high-obj1.value)*candlePixel);
			path.reset();
			paint.setColor(style.red);    // 画净值线
			path.moveTo(h, h1);
			path.lineTo(x, y);
			canvas.drawPath(path, paint);
			if (showfund){
				y=(int)(box2.top+1+(high-obj.fund)*candlePixel);
				h1=(int)(box2.top+1+(high-obj1.fund)*candlePixel);
				path.reset();
				paint.setColor(style.green);    // 画基金线
				path.moveTo(h, h1);
				path.lineTo(x, y);
				canvas.drawPath(path, paint);
			}
		}
	}
	
	/**
	 * Used only while a touch that began inside the chart is held. It also sets today so that
	 * draw_text shows the picked point.
	 */
	protected void draw_cursor(Canvas canvas) {
		float percent;
		int x,size;
		
		if (inCandleArea) {
			// Example: a 502-pixel box touched 250 pixels from its left gives 0.5, and with 101
			// points that gives index floor(50.5) = 50. An index out of range draws nothing.
			percent=(pointX-box2.left)/(box2.width()-2);
			size=(int) Math.floor(data.size()*percent);
			if (size<0 || size>data.size()-1) {
				return;
			}
			x=(int)(box2.left+1+candleWidth*size);
			today=data.get(size);
			path.reset();
			paint.setColor(style.gray);
			path.moveTo(x, box2.top+1);
			path.lineTo(x, box2.bottom-1);
			canvas.drawPath(path, paint);
			
			paint.setStyle(Paint.Style.FILL);   // 画日期
			paint.setTextSize(this.getResources().getDimension(R.dimen.view_font_degree));
			// The date goes on the side of the line nearer the centre, so it stays inside the box.
			paint.setTextAlign((pointX>box2.centerX()?Paint.Align.RIGHT:Paint.Align.LEFT));
			Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
			int h = (fontMetrics.bottom + fontMetrics.top) / -2;
			canvas.drawText(String.valueOf(today.date), x+(pointX>box2.centerX()?-2:2), box2.top+2+h*2, paint);
		}
	}
	
	/**
	 * Each ratio is gray only when it equals 1 exactly.
	 */
	protected void draw_text(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(this.getResources().getDimension(R.dimen.view_font_normal));
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		int h = (fontMetrics.bottom + fontMetrics.top) / -2;
		
		int x1=box2.left+2,
			x2=box2.centerX(),
			x3=box1.right-2,
			y1=box1.centerY()-h*1-2,
			y2=box1.centerY()+h*2+5;

		
		this.paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(0xffcccc66);
		canvas.drawText("沪深300", x1, y1, this.paint);
		paint.setColor(today.market==1?style.gray:(today.market > 1 ? style.red
				: style.green));
		canvas.drawText(App.num2str(today.market, 4), x1, y2, this.paint);
		
		this.paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(style.red);
		canvas.drawText("量化净值", x2, y1, this.paint);
		paint.setColor(today.value == 1 ? style.gray
				 : (today.value > 1 ? style.red : style.green));
		canvas.drawText(App.num2str(today.value, 4), x2, y2, this.paint);
		
		if (showfund) {
			this.paint.setTextAlign(Paint.Align.RIGHT);
			paint.setColor(style.green);
			canvas.drawText("基金净值", x3, y1, this.paint);
			paint.setColor(today.fund == 1 ? style.gray
				 : (today.fund > 1 ? style.red : style.green));
			canvas.drawText(App.num2str(today.fund, 4), x3, y2, this.paint);
		}
	}
	
	@SuppressLint("HandlerLeak")
	protected void start(Canvas canvas) {
		// onDraw can run again while the requests are pending; busy keeps start from loading
		// twice, and is cleared when either request fails so that a later draw loads again.
		if (busy) return;
		busy=true;
		// box1 is the top 15% of the view, holding the header; box2 holds the chart.
		width = getWidth();
		height = getHeight();
		box = new Rect(0, 0, width, height);
		box1 = new Rect(0, 0, width, (int) (height * 0.15));
		box2 = new Rect((int) (padding * 2.2), box1.bottom + 1, width, height - padding);		
		
		draw_back(canvas);
		 //加载净值数据
		final ArrayList<DataPoint> temp=new ArrayList<DataPoint>();
		String url=App.api+"trader.html?ac=assets&limit=1000&userid="+App.autouser;
		// A Handler built without a Looper delivers to the thread that created it, here the UI
		// thread running onDraw.
		App.getJson(url,new Handler() {  
            @Override
            public void handleMessage(Message msg) {  
                String html=msg.getData().getString("html");
                if(html==null || html.length()<=0){
                	busy=false;
        			return;
                }
                try {
                	JSONObject jsonObj=new JSONObject(html);
                    JSONArray jsonLists=jsonObj.optJSONArray("result");
        			for(int i = 0; i < jsonLists.length(); i++){
        				DataPoint obj=new DataPoint();
        				JSONObject json=(JSONObject)jsonLists.get(i);
        				obj.date=Integer.valueOf(json.optString("date"));
        				// The first record's value is forced to 1, which is then the value for
        				// index dates before any record.
        				obj.value = (i==0?1:Float.valueOf(json.optString("value")).floatValue());
        				
        				temp.add(obj);
        			}
        			// An empty or missing result throws, either here or in the loop, and the catch
        			// clears busy.
        			sdate=temp.get(0).date;
        			edate=temp.get(temp.size()-1).date;        			
        			       			
        			//加载市值数据
    				String url = App.url + "&35104&&2&&0&&500&&16777516&" + App.date2timestamp(sdate) + "&";  // 沪深300
    				App.getJson(url,new Handler() {  
    		            @Override
    		            public void handleMessage(Message msg) {  
    		                String html=msg.getData().getString("html");
    		                if(html==null || html.length()<=0){
    		                	busy=false;
    		        			return;
    		                }
    		                try {
    		                	list.clear();
    		                	JSONObject jsonObj=new JSONObject(html);
    		                    JSONArray jsonLists=jsonObj.optJSONArray("Data");
    		    				float value=temp.get(0).value;
    		    				for(int i = 0; i < jsonLists.length(); i++){
    		    					// Index points after the last asset record are dropped.
    		    					// Example: records dated 1, 3 and 5 with index dates 2 to 6
    		    					// give points 2, 3, 4 and 5, carrying the values of records 1,
    		    					// 3, 3 and 5; date 6 is skipped.
    		    					if (temp.size()==0) break;
    		    					DataPoint obj=new DataPoint();
    		    					JSONObject json=(JSONObject)jsonLists.get(i);
    		    					obj.date=App.timestamp2date(Integer.valueOf(json.optString("lDate")));
    		    					// The close is divided by 1000; this scale cancels out once
    		    					// onDraw divides by the first point.
    		    					obj.market=Float.valueOf(json.optString("lClosePrice"))/1000;
    		    					
    		    					// 匹配对应的量化值  
	        						// Asset records must be in ascending date order; this consumes
	        						// every record dated on or before the market date and keeps
	        						// the latest value. Market dates before the first record get
	        						// the first value.
	        						while (temp.size()>0) {
	        							int date=temp.get(0).date;
	        							if (date>obj.date) {
	        								break;
	        							}
	        							value=temp.get(0).value;
	        							temp.remove(0);
	        						}
	        						obj.value=value;
	        						obj.fund=1;  // 初始化基金值
			        				list.add(obj);
        						}
		        			// started is only set once both requests succeed with points to chart;
		        			// until then onDraw keeps calling start, which busy blocks while loading.
		        			busy=false;
		        			if (list.size()>0) {
		        				started=true;
		        				postInvalidate();
		        			}
		                	}catch (Exception e) {
		                		busy=false;
		                	}  
		            }
    			}); 
    				
                 }catch (Exception e) {
                	 busy=false;
                 }
            }
        });		
	}
	/**
	 * The next draw shows only the loading text and then clears the flag.
	 */
	protected void show_loading(){
		Log.v("LOG","SHOW_LOADING");
		loading = true;
		postInvalidate();
	}
	@SuppressLint("HandlerLeak")
	public  void setFund(String code) {
		Log.v("LOG","SET_FUND");
		show_loading();
		String url=App.api+"fund.html?ac=view&code="+code+"&from=20081201";
		App.getJson(url,new Handler() {  
            @Override
            public void handleMessage(Message msg) {  
                String html=msg.getData().getString("html");
                if(html==null || html.length()<=0){
                	// A fund that fails to load is dropped, so the chart is drawn without it.
                	showfund=false;
                	App.auto_fund_code="";
                	postInvalidate();
        			return;
                }
                try {
                	JSONObject jsonObj=new JSONObject(html);
                    JSONArray jsonLists=jsonObj.optJSONArray("dateline");                 
                	JSONArray jsonList2=jsonObj.optJSONArray("rate");
                  
	                int date,mydate;
	        		// dateline and rate are read as parallel arrays, where index j of one matches
	        		// index j of the other.
	        		float start=Float.valueOf(jsonList2.get(0).toString()),value;
	    			for(int i = 0; i < list.size(); i++){
	    				date=list.get(i).date;
	    				value=start;
	   				    for(int j=0; j< jsonLists.length();j++){
		    					mydate=Integer.valueOf(jsonLists.get(j).toString());
		    					if (mydate > date)
		    						break;
		    					value= Float.valueOf(jsonList2.get(j).toString());		    					
		    			}
	   				    list.get(i).fund=value;
	    			 } 
	                // The next onDraw turns these raw rates into ratios.
	                showfund=true;
	            	postInvalidate();				   
	            }catch (Exception e) {
	            	showfund=false;
	            	App.auto_fund_code="";
	            	postInvalidate();
	             }
            }
        });		
	}
		
	/**
	 * Returning true for ACTION_DOWN requests the rest of the gesture; events are ignored until
	 * list has points.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		boolean flag = false;
		if (list.size()>0) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				dragging=true;
				pointX = event.getX();
				pointY = event.getY();
				inCandleArea=(pointX>box2.left && pointX<box2.right && pointY>box2.top && pointY<box2.bottom);
				flag = true;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {
					float offsetX = event.getX() - pointX, offsetY = event.getY() - pointY;
					// Moves that are mostly vertical are ignored.
					if (Math.abs(offsetX) < Math.abs(offsetY)) {
						break;
					}
					// A redraw happens only after about half a point spacing of horizontal travel:
					// with candleWidth 5, a move of 3 rounds to 1 while a move of 2 rounds to 0.
					// pointX is then updated so the cursor follows.
					if (Math.abs(Math.round(offsetX/candleWidth))>0) {
						postInvalidate();
						pointX = event.getX();
						pointY = event.getY();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					// Lifting the finger hides the cursor and returns the header to the last
					// point.
					if (inCandleArea && data.size()>0) {
						today=data.get(data.size()-1);
					}
					inCandleArea=false;
					dragging=false;
					postInvalidate();
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			}
		}
		return flag;
	}

	/**
	 * Returns the distance between the first two pointers when exactly two are down, and 0
	 * otherwise.
	 */
	public float getDistance(MotionEvent event) {
		float result = 0;
		if (event.getPointerCount() == 2) {
			float x1 = event.getX(0);
			float y1 = event.getY(0);
			float x2 = event.getX(1);
			float y2 = event.getY(1);
			result = (float) Math.sqrt(Math.pow(Math.abs(x1 - x2), 2)+ Math.pow(Math.abs(y1 - y2), 2));
		}
		return result;
	}
	
	/**
	 * Needs an event with at least two pointers.
	 */
	public float getCenterX(MotionEvent event) {
		float x1 = event.getX(0);
		float x2 = event.getX(1);
		return (x1 + x2) / 2;
	}
	
	/**
	 * One chart point; onDraw rewrites value, fund and market as ratios to the first charted
	 * point.
	 */
	private class DataPoint {
		int date;
		float value;
		float fund;
		float market;
	}
	
}
