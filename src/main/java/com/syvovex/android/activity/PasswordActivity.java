/*
 * Changes the account password. The three fields are checked locally, then the current and new
 * passwords are sent to account.html with ac=password, and the JSON reply is checked against error
 * keys. Only a "result" key closes the screen; any other reply leaves the form open for another
 * try.
 */
package com.syvovex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

import org.json.JSONObject;

public class PasswordActivity extends Activity {
	
	Intent intent;
	private String url;
	
	private EditText etPassword, etNewpassword, etRepassword;
	private ImageView ivBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		
		etPassword = (EditText)findViewById(R.id.etPassword);
		etNewpassword = (EditText)findViewById(R.id.etNewpassword);
		etRepassword = (EditText)findViewById(R.id.etRepassword);
		
		ivBack = (ImageView)findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		
		Button buttonSubmit = (Button)findViewById(R.id.btnSubmit); 
		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("HandlerLeak") 
			public void onClick(View v) { 
				String password = etPassword.getText().toString().trim();
				String newpassword = etNewpassword.getText().toString().trim();
				String repassword = etRepassword.getText().toString().trim();
				
				// Checks run in order and stop at the first failure: an empty current password, an
				// empty new password, then a mismatch with the confirmation, which is compared
				// exactly after trimming.
				if(password.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入当前密码", Toast.LENGTH_LONG).show();
				} else if(newpassword.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入新的密码", Toast.LENGTH_LONG).show();
				} else if(!newpassword.equals(repassword)) {
					Toast.makeText(getApplicationContext(), "两次密码不一致", Toast.LENGTH_LONG).show();
				} else {
					// Only the username goes in the URL; the passwords travel in the separate
					// string argument built below.
					url = App.api + "account.html?ac=password&username=" + App.username;
					
					Handler mHandler = new Handler() {					 
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							
							String json = msg.getData().getString("html");
							// A null or empty "html" entry means there is no usable reply, and it
							// is reported like a connection error.
							if(null != json && json.length() > 0) {
								try {
									JSONObject jsonObject = new JSONObject(json);
									// A reply with none of the three keys shows nothing and keeps
									// the screen open.
									if(jsonObject.has("wrong_password")) {
										Toast.makeText(getApplicationContext(), "当前密码错误", Toast.LENGTH_LONG).show();
									} else if(jsonObject.has("wrong_newpassword")) {
										Toast.makeText(getApplicationContext(), "新的密码格式错误", Toast.LENGTH_LONG).show();
									} else if(jsonObject.has("result")) {
										Toast.makeText(getApplicationContext(), "修改密码操作成功", Toast.LENGTH_LONG).show();
										
										finish();
										overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
									}
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG).show();
							}
						}
					};
					
					// Both passwords are URL-encoded so characters such as & or = cannot split the
					// parameter string; the confirmation is never sent.
					App.getJson(getApplicationContext(), url, "password=" + Uri.encode(password) + "&newpassword=" + Uri.encode(newpassword), mHandler);
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Same close-and-animate behaviour as the back image.
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					finish();
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
