/*
 * Runs a two-step password reset screen that talks to the account endpoint through App.getJson.
 * Step one sends the trimmed username and phone number and waits for the server to confirm that a
 * verification SMS was sent. Only a "result" reply hides the llStep1 panel and shows llStep2. Step
 * two sends the same username and phone number again, together with the code and the new password.
 * On success the activity closes and hands the username and new password back to its caller with
 * RESULT_OK. Any server reply is read as a JSON object, and which error key is present decides the
 * message shown.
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

public class GetPasswordActivity extends Activity {

	private ImageView ivBack;
	private LinearLayout llStep1;
	private LinearLayout llStep2;
	private EditText etUsername;
	private EditText etCode;
	private EditText etCell;
	private EditText etPassword;
	private Button bSend;
	private Button bSave;
	
	private String url;
	private String username;
	private String cell;
	private String code;
	private String password;
	
	Intent intent;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ){

		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_getpassword );

		intent = this.getIntent();
		
		llStep1 = (LinearLayout) findViewById( R.id.llStep1 );
		llStep2 = (LinearLayout) findViewById( R.id.llStep2 );
		
		etUsername  = (EditText) findViewById( R.id.etUsername );
		etCell      = (EditText) findViewById( R.id.etCell );
		etCode      = (EditText) findViewById( R.id.etCode );
		etPassword  = (EditText) findViewById( R.id.etNewpass );
		
		// The phone field starts with the device's own line number, so the user can usually leave
		// it as is. Reading it needs the phone-state permission.
		TelephonyManager TM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		etCell.setText( TM.getLine1Number() ); 
		
		ivBack = (ImageView) findViewById( R.id.ivBack );
		ivBack.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition( R.anim.slide_right_in, R.anim.slide_right_out );                 
			}
		});
		
		bSend = ( Button ) findViewById( R.id.bSend );
		bSend.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("HandlerLeak")
			@Override 
			public void onClick( View v ) {
				
				username = etUsername.getText().toString().trim();
				cell = etCell.getText().toString().trim();
				
				// The checks run in order and stop at the first empty field. Each field is trimmed
				// first, so input made only of spaces counts as empty.
				if(username.equals("")) {
					Toast.makeText( getApplicationContext(), "请输入用户账号", Toast.LENGTH_LONG ).show();
				} else if (cell.equals("")) {
					Toast.makeText( getApplicationContext(), "请输入手机号码", Toast.LENGTH_LONG ).show();
				} else {
					// Uri.encode percent-encodes both values, so a '&' or '=' typed into either
					// field cannot add or change query parameters.
					url = App.api + "account.html?ac=getpassword&username=" + Uri.encode(username) + "&cell=" + Uri.encode(cell);
					App.getJson( getApplicationContext(), url, new Handler() {
						@Override
						public void handleMessage( Message msg ) {
							String html = msg.getData().getString("html");
							// A null or empty reply and a reply that fails JSON parsing both end
							// in the same connection-error toast.
							if( html != null && html.length() > 0) {
								try {
									JSONObject json = new JSONObject(html);
									// The keys are tested in a fixed order and only the first one
									// present gets a message. A reply with none of these keys,
									// "result" included, changes nothing on screen.
									if(json.has("wrong_username")) {
										Toast.makeText( getApplicationContext(), "错误的用户名格式", Toast.LENGTH_LONG ).show();
									} else if(json.has("wrong_cell")) { 
										Toast.makeText( getApplicationContext(), "错误的手机号码格式", Toast.LENGTH_LONG ).show();
									} else if(json.has("no_username")) {
										Toast.makeText( getApplicationContext(), "没有这个用户账号", Toast.LENGTH_LONG ).show();
									} else if(json.has("no_cell")) {
										Toast.makeText( getApplicationContext(), "此用户注册的手机号不正确", Toast.LENGTH_LONG ).show();
									} else if(json.has("result")) {
										Toast.makeText( getApplicationContext(), "验证短信已发送，请耐心稍后。", Toast.LENGTH_LONG ).show();
										// Disabling the send button and hiding step one stops
										// further taps from asking for another SMS from this
										// screen.
										bSend.setEnabled(false);
										llStep1.setVisibility( View.GONE );
										llStep2.setVisibility( View.VISIBLE );
										etCode.setFocusable(true);
									}
								} catch (Exception e) {
									Toast.makeText( getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG ).show();
								}
							} else {
								Toast.makeText( getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG ).show();
							}
						}
					});
				}
			}
		});
		
		bSave = ( Button ) findViewById( R.id.bSave );
		bSave.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("HandlerLeak")
			@Override 
			public void onClick( View v ) {
				
				// The fields from step one are read again even though their panel is hidden,
				// because the step-two request repeats username and cell in its URL.
				username = etUsername.getText().toString().trim();
				cell = etCell.getText().toString().trim();
				code = etCode.getText().toString().trim();
				password = etPassword.getText().toString().trim();
				
				if(username.equals("")) {
					Toast.makeText( getApplicationContext(), "请输入用户账号", Toast.LENGTH_LONG ).show();
				} else if (cell.equals("")) {
					Toast.makeText( getApplicationContext(), "请输入手机号码", Toast.LENGTH_LONG ).show();
				} else if (code.equals("")) {
					Toast.makeText( getApplicationContext(), "请输入验证码", Toast.LENGTH_LONG ).show();
				} else if (password.equals("")) {
					Toast.makeText( getApplicationContext(), "请输入新密码", Toast.LENGTH_LONG ).show();
				} else {
					// The URL is the same one step one uses. Code and password go in the separate
					// string argument of the four-argument getJson, form-encoded as
					// code=...&password=..., and not in the query.
					url = App.api + "account.html?ac=getpassword&username=" + Uri.encode(username) + "&cell=" + Uri.encode(cell);
					App.getJson( getApplicationContext(), url, "code=" + Uri.encode(code) + "&password=" + Uri.encode(password), new Handler() {
						@Override
						public void handleMessage( Message msg ) {
							String html = msg.getData().getString("html");
							if( html != null && html.length() > 0) {
								try {
									JSONObject json = new JSONObject(html);
									// The error keys here differ from step one. A bad code comes
									// back as "no_code", and "wrong_password" is checked before
									// the others.
									if(json.has("wrong_password")) {
										Toast.makeText( getApplicationContext(), "错误的密码格式", Toast.LENGTH_LONG ).show();
									} else if(json.has("no_username")) {
										Toast.makeText( getApplicationContext(), "没有这个用户账号", Toast.LENGTH_LONG ).show();
									} else if(json.has("no_code")) { 
										Toast.makeText( getApplicationContext(), "验证码验证不通过", Toast.LENGTH_LONG ).show();
									} else if(json.has("result")) {
										Toast.makeText( getApplicationContext(), "修改密码成功，请登录", Toast.LENGTH_LONG ).show();
										Bundle bundle = new Bundle(); 
										// The caller receives these two values in the result
										// bundle and can use them, for example, to fill in a login
										// form.
										bundle.putString( "username", username);
										bundle.putString( "password", password);
										intent.putExtras( bundle );
										setResult( Activity.RESULT_OK, intent );

										finish();
										overridePendingTransition( R.anim.slide_right_in, R.anim.slide_right_out );
									}		
								} catch ( Exception e ) {
									Toast.makeText( getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG ).show();
								}
							} else {
								Toast.makeText( getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG ).show();
							}
						}
					});
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same slide-right animation as the back arrow. The super call
		// still runs afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition( R.anim.slide_right_in, R.anim.slide_right_out );                 
		}  
		
		return super.onKeyDown(keyCode, event);
	}
}
