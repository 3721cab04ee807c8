/*
 * Runs at launch as a splash screen. It stores the app version, a storage folder path and the
 * screen size in App, then tries to log in automatically with the username and password saved in
 * SQLiter. A successful reply that is recent enough fills App's session fields and opens
 * MainActivity. Every other outcome, including a missing login or no network, goes through Login,
 * which opens LoginActivity after a delay.
 */
package com.syvovex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Menu;

import com.syvovex.android.App;
import com.syvovex.android.R;
import com.syvovex.android.SQLiter;

import java.io.File;

import org.json.JSONObject;

public class StartActivity extends Activity {
				
	TelephonyManager TM;
	
	String username;
	String password;
	
	SQLiter sqliter;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
			
		//启动界面常量  
	    TM = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	    
	    //获取程序版本
		PackageManager packageManager = this.getPackageManager();  
		PackageInfo packInfo = null;
		try{
			packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);  
		}catch(PackageManager.NameNotFoundException e){}
		// SettingActivity shows App.vername on its update row.
		App.version=packInfo.versionCode;
		App.vername=packInfo.versionName;	
				
	    //存储卡目录
		App.path = Environment.getExternalStorageDirectory().getPath()+"/Syvovex";
		File path = new File(App.path);
	    if(!path.exists()){
	    	path.mkdir();
	    }
	    
	    //屏幕分辨率
		Point size=new Point();
		getWindowManager().getDefaultDisplay().getSize(size);	    

		App.width = size.x;
		App.height = size.y; 
		
	    sqliter = new SQLiter(StartActivity.this);
	    username = sqliter.get_config("username");
	    password = sqliter.get_config("password"); 
		
	    if(username!="" && password!="" && App.checknet(getApplicationContext())!=0){
	    				
			// The request carries the device id from TelephonyManager. The password is passed
			// separately and URL-encoded.
			String URL = App.www + "login.html?type=3&username=" + username + "&device=" + TM.getDeviceId();
	
			Handler handler = new Handler(){
	
				public void handleMessage(Message message){
					
					Bundle bundle = message.getData();
					String html = bundle.getString("html");
					
					if(html!=null && html.length() > 0){
						try{
							JSONObject json = new JSONObject(html);
							if(json.has("username")){
								
								Integer cellsure = Integer.valueOf(json.getString("cellsure").trim());							
								String username = json.getString("username").trim();								
								Integer timenow = Integer.valueOf(json.getString("timenow").trim());
								Integer duetime = Integer.valueOf(json.getString("duetime_mobile").trim());
								Integer manager = Integer.valueOf(json.getString("duetime_manager").trim());
	
								// A missing or non-numeric stored value throws here, and the catch
								// below sends the user to Login.
								Integer last_login_time = Integer.valueOf(sqliter.get_config("last_login_time"));
	
								//最后一次登录时间10天内保持自动登录（10天=864000秒）
								if( !username.equals("") && !username.equals("null") && ((timenow-last_login_time)<=864000) ){
									
									App.username = username;
									// vip is true only while duetime is after the server's current
									// time; otherwise duetime is stored as 0. manager follows the
									// same rule.
									App.vip = duetime>timenow;
									App.duetime = duetime>timenow? duetime : 0;
									App.manager = manager>timenow? manager : 0;			
									App.cellsure = cellsure==1;
									App.autouser = "";
									
									// Saving the server's time restarts the 10-day window on each
									// automatic login.
									sqliter.set_config("last_login_time", String.valueOf(timenow));
									
									Intent intent = new Intent(StartActivity.this, MainActivity.class);
									startActivity(intent);
									finish();
									overridePendingTransition(R.anim.slide_left_in,
											R.anim.slide_left_out);								
	
								//过期后转移至登录窗口	
								}else{
									Login();
								}
							}else{
								Login();
							}
	
						}catch(Exception e){
							//应答缺项或无效时转至登录窗口
							Login();
						}
					}else{
						Login();
					}
					
				}
			};
			
			App.getJson(URL, "password=" + Uri.encode(password), handler);
	      
	    //无登录信息转移至登录页面
		}else{
	  
	    	Login();
	    }

	}
	
	private void Login(){
		
		// The 2000 ms delay keeps the splash screen visible before LoginActivity opens.
		new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                Intent intent = new Intent(StartActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);              
            }}, 2000);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
