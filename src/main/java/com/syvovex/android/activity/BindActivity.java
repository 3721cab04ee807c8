/*
 * Collects the user's password plus an autoname and autopass, checks that none is empty, and sends
 * them with App.username to the fund.html bind action through App.getJson. A Handler on the UI
 * thread handles the reply and shows one toast per outcome. On success it stores the returned
 * autoid in App.autouser and returns RESULT_OK to the caller with the launching intent.
 */
package com.syvovex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.syvovex.android.App;
import com.syvovex.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class BindActivity extends Activity {
	
	private String url, password, autoname, autopass;

	private EditText etPassword, etAutoname, etAutopass;
	private ImageView ivBack;
	
	/**
	 * The launching intent, handed back unchanged through setResult on success.
	 */
	Intent intent;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind);
        
        intent = getIntent();
        etPassword = (EditText) findViewById(R.id.etPassword);
        etAutoname = (EditText) findViewById(R.id.etAutoname);
        etAutopass = (EditText) findViewById(R.id.etAutopass);
        
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View v) {
            	finish();
                overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
            }
        });
        
    	Button buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
    	buttonSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			@SuppressLint("HandlerLeak")
			public void onClick(View v) {
				// Input is trimmed, so a field holding only spaces counts as empty.
				password = etPassword.getText().toString().trim();
				autoname = etAutoname.getText().toString().trim();
				autopass = etAutopass.getText().toString().trim();
	            
	            // Fields are checked in screen order and only the first empty one is reported; no
	            // request is sent until all three are filled.
	            if (password.equals("")) {
	            	Toast.makeText(getApplicationContext(), "请输入自然道账户密码", Toast.LENGTH_LONG).show();
	    		} else if (autoname.equals("")) {
	            	Toast.makeText(getApplicationContext(), "请输入量化账户用户名", Toast.LENGTH_LONG).show();
	    		} else if (autopass.equals("")) {
	            	Toast.makeText(getApplicationContext(), "请输入量化账户密码", Toast.LENGTH_LONG).show();
	    		} else {
	            	// Only autoname goes into the query, URL-encoded; the two passwords travel in
	            	// the separate string argument of App.getJson below.
	            	url = App.api+"fund.html"+
					"?ac=bind"+
					"&username=" + App.username+
					"&autoname=" + encode(autoname);
	            	Handler handler = new Handler() {
	        			@Override
	        			public void handleMessage(Message msg) {
	        				super.handleMessage(msg);
	        				Bundle data = msg.getData();
	        				String html = data.getString("html");
	        		        if (html != null && html.length() > 0) {
	        		        	try {
	        		        		JSONObject json = new JSONObject(html);
	        		        		// Reply keys are tested in this order and only the first one
	        		        		// present is acted on. A reply with none of these keys shows
	        		        		// nothing and keeps the screen open.
	        		        		if (json.has("wrong_password")) {
	        		        			Toast.makeText(getApplicationContext(), "错误的自然道账户密码", Toast.LENGTH_LONG).show();
	        		        		} else if (json.has("wrong_autoname")) {
	        		        			Toast.makeText(getApplicationContext(), "错误的量化账户用户", Toast.LENGTH_LONG).show();
	        		        		} else if (json.has("wrong_autopass")) {
	        		        			Toast.makeText(getApplicationContext(), "错误的量化账户密码", Toast.LENGTH_LONG).show();
	        		        		} else if (json.has("result")) {
	        		        			App.autouser = json.optString("autoid").trim();
	        		        			Toast.makeText(getApplicationContext(), "恭喜绑定成功", Toast.LENGTH_LONG).show();
	        		        			// RESULT_OK tells the caller the bind succeeded;
	        		        			// App.autouser is already updated before finish().
	        		        			setResult(RESULT_OK, intent);
	        		        			finish();
	        		        			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
	        		        		}
        				        } catch (Exception e) {
        				        	// A reply that is not valid JSON ends up here and gets the
        				        	// same message as an empty reply.
        				        	Toast.makeText(getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG).show();
        				        }
	        		        } else {
	        		        	Toast.makeText(getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG).show();
	        		        }
	        			}
	        		};
	        		// Each value is encoded on its own so that an & or = inside a password cannot
	        		// split the form string; for example "a&b" becomes "a%26b".
	        		App.getJson(getApplicationContext(), url, "password=" + encode(password) + "&autopass=" + encode(autopass), handler);
	    		}
			}
        });
     
    }
    
    /* URL-encode a query parameter value */
    private static String encode(String value) {
    	// Every Java platform supports UTF-8, so the fallback that returns the raw value is not
    	// reached in practice. A space encodes to "+".
    	try {
    		return URLEncoder.encode(value, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		return value;
    	}
    }
    
    /* Listen for keyback */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                (event.getAction() == KeyEvent.ACTION_DOWN)) {
        	finish();
        	overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }
	
}
