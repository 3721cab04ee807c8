/*
 * Hosts three tabs (intraday, daily and finance), each running as a child activity through the
 * LocalActivityManager. It remembers the selected tab in App.activity_stock_tab, so reopening
 * starts on the last tab used. The header shows the stock name or id and is hidden with the tab
 * bar in landscape. The add and delete icons show whether App.stockid is in the user's favorites:
 * a query on creation picks which icon to show, and each add or delete request swaps the icons
 * after a non-empty reply.
 */
package com.syvovex.android.activity;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovex.android.App;
import com.syvovex.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StockActivity extends ActivityGroup {
	
	ImageView ivAdd;
	ImageView ivDel;
	private LocalActivityManager manager = null;
	private TabHost tabHost = null;
	private boolean landscape = false;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock);

		//横屏标识
		landscape = getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE; 	
		
		//启用TabHost
		manager = getLocalActivityManager();
						
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		// The manager overload lets tab contents be activity intents.
		tabHost.setup(manager);

		//分时
		RelativeLayout tabIndicatorA =  (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab, null);
		TextView tvTabA = (TextView) tabIndicatorA.findViewById(R.id.tvTitle);
		tvTabA.setText("分时");
		
		//日线
		RelativeLayout tabIndicatorB =  (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab, null);
		TextView tvTabB = (TextView) tabIndicatorB.findViewById(R.id.tvTitle);
		tvTabB.setText("日线");
		
		//财务
		RelativeLayout tabIndicatorC =  (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab, null);
		TextView tvTabC = (TextView) tabIndicatorC.findViewById(R.id.tvTitle);
		tvTabC.setText("财务");
		
		tabHost.addTab(tabHost.newTabSpec("A").setIndicator(tabIndicatorA).setContent(new Intent(this, StockTimeActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("B").setIndicator(tabIndicatorB).setContent(new Intent(this, StockDaysActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("C").setIndicator(tabIndicatorC).setContent(new Intent(this, StockFinanceActivity.class)));
		// This restore runs before the change listener is attached, so it does not write the index
		// back.
		tabHost.setCurrentTab(App.activity_stock_tab);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			public void onTabChanged(String tabId) {
				// Tab ids map to the indexes of the addTab order above; A is 0, B is 1 and C is 2.
				if("A".equals(tabId)) App.activity_stock_tab=0 ;
				if("B".equals(tabId)) App.activity_stock_tab=1 ;
				if("C".equals(tabId)) App.activity_stock_tab=2 ;
			}
		});
		
		RelativeLayout rlHeader = (RelativeLayout) findViewById(R.id.rlHeader);
		TabWidget tabs = (TabWidget) findViewById(android.R.id.tabs);	    
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		// When App.stock is empty, the numeric stockid is shown instead.
		tvTitle.setText(App.stock.equals("")?String.valueOf(App.stockid):App.stock);
		
		//横屏关闭标题栏
		if(landscape){
			rlHeader.setVisibility(View.GONE);
			tabs.setVisibility(View.GONE);
		}
		
		//返回
		ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out); 				
			}			
		});	
	    
		//自选股操作
		final ImageView ivAdd = (ImageView) findViewById(R.id.ivAdd);
		final ImageView ivDel = (ImageView) findViewById(R.id.ivDel);		
		
		ivAdd.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				String URL = App.www + "istock.html?ac=create&username=" + App.username + "&stockid=" + App.stockid;
			    
				Handler handler = new Handler(){					
					
					public void handleMessage(Message message){
						
						Bundle bundle = message.getData();
						String html = bundle.getString("html");
						
						// Any non-empty reply is treated as success without being parsed. A null
						// or empty reply changes nothing and shows no message.
						if(html!=null && html.length() > 0){	
							ivAdd.setVisibility(View.GONE);
							ivDel.setVisibility(View.VISIBLE); 	
						    Toast.makeText(getApplicationContext(), "添加自选股成功", Toast.LENGTH_LONG).show();
						    // Marks the favorites list as changed after a successful add.
						    App.istockUpdated = true;
						}						
					}				
				};
				
				App.getJson(getApplicationContext(), URL, handler);	
			}			
		});	

		ivDel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				String URL = App.www + "istock.html?ac=delete&username=" + App.username + "&stockid=" + App.stockid;
			    
				Handler handler = new Handler(){					
					
					public void handleMessage(Message message){
						
						Bundle bundle = message.getData();
						String html = bundle.getString("html");
						
						if(html!=null && html.length() > 0){	
				        	ivDel.setVisibility(View.GONE);
							ivAdd.setVisibility(View.VISIBLE); 	
						    Toast.makeText(getApplicationContext(), "删除自选股成功", Toast.LENGTH_LONG).show();
						    App.istockUpdated = true;
						}						
					}				
				};
				
				App.getJson(getApplicationContext(), URL, handler);	
			}			
		});	
	    
		//验证自选股	
		String URL = App.www + "istock.html?ac=select&username=" + App.username + "&stockid=" + App.stockid;
	    
		Handler handler = new Handler(){					
			
			public void handleMessage(Message message){
				
				Bundle bundle = message.getData();
				String html = bundle.getString("html");
				
				if(html!=null && html.length() > 0){
				
					try {
						JSONObject json = new JSONObject(html);
						// Only a rows value of 0 or 1 makes an icon visible. Other counts or
						// malformed JSON change no visibility, and a non-numeric value throws
						// NumberFormatException, which this catch does not cover.
						Integer rows = Integer.valueOf(json.getString("rows").trim());							
						if(rows==0){//没有
				        	ivAdd.setVisibility(View.VISIBLE); 
						}else if(rows==1){//有
				        	ivDel.setVisibility(View.VISIBLE); 
						}
					} catch (JSONException e) {
					}
	
				}				
			}				
		};
		
		App.getJson(getApplicationContext(), URL, handler);	

	}

}
