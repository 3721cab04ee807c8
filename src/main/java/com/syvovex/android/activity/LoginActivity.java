/*
 * Logs a user in. It pre-fills the last saved username, checks both fields, and sends the username
 * and device id in the URL and the password as a separately encoded parameter. It reads the JSON
 * reply: the first error key found picks a message, and a username key stores the account state in
 * App's static fields, saves the login if asked, and replaces this screen with MainActivity.
 * Register and password-recovery screens return credentials through onActivityResult.
 */
package com.syvovex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovex.android.App;
import com.syvovex.android.R;
import com.syvovex.android.SQLiter;

import org.json.JSONObject;

/**
 * 用户登陆
 */
public class LoginActivity extends Activity
{
	private String username, password;
	/**
	 * Read when the button is pressed and used later in the response callback.
	 */
	private boolean keep;
	private String url;
	private CheckBox cbKeep;
	private TextView etUsername, etPassword, tvGetpassword;

	private TelephonyManager TM;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		TM = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		etUsername = (TextView) findViewById(R.id.etUsername);
		etPassword = (TextView) findViewById(R.id.etPassword);
		tvGetpassword = (TextView) findViewById(R.id.tvGetpassword);

		cbKeep = (CheckBox) findViewById(R.id.cbKeep);

		SQLiter sqliter = new SQLiter(this);
		// Only the username is written back to the field; a saved password is not pre-filled here.
		String markname = sqliter.get_config("username");
		if (markname != "") {
			etUsername.setText(markname);
		}

		Button bsRegister = (Button) findViewById(R.id.bsRegister);
		bsRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				LoginActivity.this.startActivityForResult(intent, 0);
				LoginActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});
		tvGetpassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, GetPasswordActivity.class);
				LoginActivity.this.startActivityForResult(intent, 0);
				LoginActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		});

		Button bsLogin = (Button) findViewById(R.id.bsLogin);
		bsLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both inputs are trimmed, so all-space input counts as empty and is rejected.
				username = etUsername.getText().toString().trim();
				password = etPassword.getText().toString().trim();
				keep = cbKeep.isChecked();
				if (username.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入您的账号", Toast.LENGTH_LONG).show();
				} else if (password.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入您的密码", Toast.LENGTH_LONG).show();
				} else {
					url = App.www + "login.html"
							+ "?type=3"
							+ "&username=" + username
							+ "&device=" + TM.getDeviceId();

					App.getJson(getApplicationContext(), url, "password=" + Uri.encode(password), new Handler() {
						@Override
						public void handleMessage(Message msg) {
							String json = msg.getData().getString("html");
							if (json != null && json.length() > 0) {
								JSONObject jso;
								try {
									jso = new JSONObject(json);
									// The keys are tested in this order, so a reply with several
									// error keys shows only the first match.
									if (jso.has("wrong_username")) {
										Toast.makeText(getApplicationContext(), "这个账号还未注册", Toast.LENGTH_LONG).show();
									} else if (jso.has("wrong_password")) {
										Toast.makeText(getApplicationContext(), "错误的用户密码", Toast.LENGTH_LONG).show();
									} else if (jso.has("locked_username")) {
										Toast.makeText(getApplicationContext(), "此账号已被锁定", Toast.LENGTH_LONG).show();
									} else if (jso.has("wrong_device")) {
										Toast.makeText(getApplicationContext(), "一个账号不能同时登录多台设备", Toast.LENGTH_LONG).show();
									} else if (jso.has("forbid_user")) {
										Toast.makeText(getApplicationContext(), "此账号没有手机登录权限", Toast.LENGTH_LONG).show();
									} else if (jso.has("username")) {
										// Missing keys or non-numeric values throw here and end in
										// the generic connection-error toast. timenow is the
										// reference point for both expiry values.
										Integer cellsure = Integer.valueOf(jso.getString("cellsure").trim());
										String uname = jso.getString("username").trim();
										Integer timenow = Integer.valueOf(jso.getString("timenow").trim());
										Integer duetime = Integer.valueOf(jso.getString("duetime_mobile").trim());
										Integer manager = Integer.valueOf(jso.getString("duetime_manager").trim());
										// A blank name or the text "null" leaves the user on this
										// screen with no message.
										if (!uname.equals("") && !uname.equals("null")) {
											App.username = uname;
											// An expiry in the past is stored as 0. For example,
											// with timenow 1000, a duetime of 1500 gives vip true
											// and duetime 1500, while 900 gives vip false and
											// duetime 0.
											App.vip = duetime > timenow;
											App.duetime = duetime > timenow ? duetime : 0;
											App.manager = manager > timenow ? manager : 0;
											App.cellsure = cellsure == 1;
											App.autouser = "";
											// Saved only when the checkbox was ticked at the time
											// of the click.
											if (keep) {
												SQLiter sqliter = new SQLiter(LoginActivity.this);
												sqliter.set_config("username", uname);
												sqliter.set_config("password", password);
												sqliter.set_config("last_login_time", String.valueOf(timenow));
											}
											// 进入系统
											Intent intent = new Intent(LoginActivity.this,MainActivity.class);
											// finish() removes the login screen, so Back from
											// MainActivity does not return to it.
											startActivity(intent);
											finish();
											LoginActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
										}
									} else {
										Toast.makeText(getApplicationContext(), "用户名或密码错误，请重新输入", Toast.LENGTH_LONG).show();
									}
								} catch (Exception e) {
									// Also covers malformed JSON and failed number parsing, not
									// only network failure.
									Toast.makeText(getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is ignored, so a result from either screen fills both fields whenever it
		// returns RESULT_OK.
		switch (resultCode) {
		case RESULT_OK:
			Bundle extras = data.getExtras();
			etUsername.setText(extras.getString("username"));
			etPassword.setText(extras.getString("password"));
			break;
		}
	}

}
