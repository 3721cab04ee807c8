/*
 * Binds a phone number to the logged-in account in two steps. Step one sends the number to
 * cell.html with ac=send; a "result" reply hides the first panel and shows the code panel. Step
 * two sends the number and the entered code with ac=save. Each reply arrives on a Handler as a
 * Message whose data bundle holds the JSON text under "html", which is parsed and checked against
 * known keys. On success App.cellsure is set and the caller receives RESULT_OK.
 */
package com.syvovex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvovex.android.App;
import com.syvovex.android.R;

import org.json.JSONObject;

public class MobileActivity extends Activity {
	
	/**
	 * The launching intent, kept so it can be handed back with setResult once binding succeeds.
	 */
	Intent intent;
	private String url;
	
	private LinearLayout llStep1, llStep2;
	private EditText etCell, etCode;
	private ImageView ivBack;
	private Button bSend, bSave;
	private String cell, code;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile);
		
		intent = getIntent();
		
		llStep1 = (LinearLayout)findViewById(R.id.llStep1);
		llStep2 = (LinearLayout)findViewById(R.id.llStep2);
		
		etCell = (EditText)findViewById(R.id.etCell);
		etCode = (EditText)findViewById(R.id.etCode);
		
		TelephonyManager TM = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		// Prefills the number field with the line number the telephony service reports; the user
		// can still edit it before sending.
		etCell.setText(TM.getLine1Number());
		
		ivBack = (ImageView)findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
		
		bSend = (Button)findViewById(R.id.bSend);
		bSend.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("HandlerLeak") 
			public void onClick(View v) {
				// Disabled at once so repeated taps cannot start several requests while one is
				// pending; each path below turns it back on.
				bSend.setEnabled(false);
				cell = etCell.getText().toString().trim();
				if(cell.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入手机号码", Toast.LENGTH_LONG).show();
					bSend.setEnabled(true);
				} else {
					// Only the number is URL-encoded; App.username is appended as it stands.
					url = App.www + "cell.html?ac=send&username=" + App.username + "&cell=" + Uri.encode(cell);
					App.getJson(getApplicationContext(), url, new Handler() {
						public void handleMessage(Message msg) {
							String json = msg.getData().getString("html");
							if(null != json && json.length() > 0) {
								try {
									JSONObject jsonObject = new JSONObject(json);
									// Keys are tested in this order and the first one present
									// decides the message, so a reply holding both "wrong_cell"
									// and "result" shows only the format error.
									if(jsonObject.has("wrong_username")) {
										Toast.makeText(getApplicationContext(), "没有登录或登录超时", Toast.LENGTH_LONG).show();
									} else if(jsonObject.has("wrong_cell")) {
										Toast.makeText(getApplicationContext(), "错误的手机号码格式", Toast.LENGTH_LONG).show();
									} else if(jsonObject.has("existed_cell")) {
										Toast.makeText(getApplicationContext(), "这个手机号码已被使用", Toast.LENGTH_LONG).show();
									} else if(jsonObject.has("result")) {
										Toast.makeText(getApplicationContext(), "验证短信已发送，请耐心稍后。", Toast.LENGTH_LONG).show();
										
										bSend.setEnabled(false);
										// Moves to step two. The number panel is hidden, but
										// etCell keeps its text, which the save handler reads
										// again.
										llStep1.setVisibility(View.GONE);
										llStep2.setVisibility(View.VISIBLE);
										
										etCode.setFocusable(true);
									}
								} catch (Exception e) {
									// Covers JSON that fails to parse; a missing or empty "html"
									// string goes to the else branch with the same message.
									Toast.makeText(getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG).show();
							}
							bSend.setEnabled(true);
						}
					});
				}
			}
		});
		
		bSave = (Button)findViewById(R.id.bSave);
		bSave.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("HandlerLeak") 
			public void onClick(View v) {
				bSave.setEnabled(false);
				// The number is read again from etCell, so it is the value sent in step one unless
				// the field has changed since.
				cell = etCell.getText().toString().trim();
				code = etCode.getText().toString().trim();
				if(cell.equals("")) {
					Toast.makeText(getApplicationContext(), "错误的手机号码格式", Toast.LENGTH_LONG).show();
					bSave.setEnabled(true);
				} else if(code.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_LONG).show();
					bSave.setEnabled(true);
				} else {
					url = App.www + "cell.html?ac=save&username=" + App.username + "&cell=" + Uri.encode(cell) + "&code=" + Uri.encode(code);
					App.getJson(getApplicationContext(), url, new Handler() {
						public void handleMessage(Message msg) {
							String json = msg.getData().getString("html");
							if(null != json && json.length() > 0) {
								try {
									JSONObject jsonObject = new JSONObject(json);
									if(jsonObject.has("wrong_code")) {
										Toast.makeText(getApplicationContext(), "验证码验证不通过", Toast.LENGTH_LONG).show();
									} else if(jsonObject.has("result")) {
										// Global flag recording that the account now has a
										// verified number.
										App.cellsure = true;
										
										Toast.makeText(getApplicationContext(), "手机绑定成功", Toast.LENGTH_LONG).show();
										
										// An empty bundle is attached, so the caller gets
										// RESULT_OK with no data beyond what the launching intent
										// already held.
										Bundle bundle = new Bundle();
										intent.putExtras(bundle);
										setResult(RESULT_OK, intent);
										
										finish();
										overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
									}
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG).show();
							}
							bSave.setEnabled(true);
						}
					});
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Closes with the slide-right animation on key down, and the event is still passed
				// on to the default handling afterwards.
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					finish();
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
