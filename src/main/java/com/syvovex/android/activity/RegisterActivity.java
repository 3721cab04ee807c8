/*
 * Collects phone, account name and password, checks them locally, then sends a register request
 * through App.getJson. A Handler on the UI thread reads the JSON reply and shows the message
 * matching the first error key it finds. On success it returns the name and password to the caller
 * with RESULT_OK, so the login screen can fill them in.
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

/**
 * 用户注册
 */
public class RegisterActivity extends Activity {

	/**
	 * Holds the URL of the most recent register request. It is rebuilt on each valid submit.
	 */
	private String url;

	private EditText edittextCell, edittextUsername, edittextPassword, edittextRepassword;
	private ImageView ivBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		edittextCell = (EditText) findViewById(R.id.edittextCell);
		edittextUsername = (EditText) findViewById(R.id.edittextUsername);
		edittextPassword = (EditText) findViewById(R.id.edittextPassword);
		edittextRepassword = (EditText) findViewById(R.id.edittextRepassword);

		ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});

		Button buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("HandlerLeak")
			public void onClick(View v) {
				String cell = edittextCell.getText().toString().trim();
				final String username = edittextUsername.getText().toString().trim();
				final String password = edittextPassword.getText().toString().trim();
				String repassword = edittextRepassword.getText().toString().trim();

				// The checks run in order and stop at the first failure: empty phone, empty
				// account, empty password, then a repeat-password mismatch. All fields are trimmed
				// first, so a password of only spaces counts as empty.
				if(cell.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入手机号码", Toast.LENGTH_LONG).show();
				} else if(username.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入用户账号", Toast.LENGTH_LONG).show();
				} else if(password.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_LONG).show();
				} else if(!password.equals(repassword)) {
					Toast.makeText(getApplicationContext(), "两次密码不一致", Toast.LENGTH_LONG).show();
				} else {
					// Only the account and phone are placed in the query string. The password goes
					// separately as the "password=..." argument to getJson, so it never appears in
					// the URL.
					url = App.api + "account.html?ac=register&username=" + Uri.encode(username) + "&cell=" + Uri.encode(cell);

					// The handler is created inside onClick on the UI thread, so getJson's reply
					// message is handled there. That lets it show toasts and finish the activity.
					Handler mHandler = new Handler() {
						public void handleMessage(Message msg) {
							super.handleMessage(msg);

							String json = msg.getData().getString("html");
							// A null or empty "html" is treated as a connection failure.
							if(null != json && json.length() > 0) {
								try {
									JSONObject jsonObject = new JSONObject(json);
									// The error keys are tested in a fixed order. If a reply holds
									// both wrong_username and existed_cell, only the username
									// message is shown. A reply with none of these keys and no
									// "result" does nothing.
									if(jsonObject.has("wrong_username")) {
										Toast.makeText(getApplicationContext(), "用户账号格式错误", Toast.LENGTH_LONG).show();
									} else if(jsonObject.has("existed_username")) {
										Toast.makeText(getApplicationContext(), "这个账号已被注册", Toast.LENGTH_LONG).show();
									} else if(jsonObject.has("wrong_cell")) {
										Toast.makeText(getApplicationContext(), "手机号码格式错误", Toast.LENGTH_LONG).show();
									} else if(jsonObject.has("existed_cell")) {
										Toast.makeText(getApplicationContext(), "这个手机号码已被注册", Toast.LENGTH_LONG).show();
									} else if(jsonObject.has("wrong_password")) {
										Toast.makeText(getApplicationContext(), "密码格式错误", Toast.LENGTH_LONG).show();
									} else if(jsonObject.has("result")) {
										Toast.makeText(getApplicationContext(), "注册成功，请登录", Toast.LENGTH_LONG).show();

										//返回登录页并填入账号密码
										Intent intent = new Intent();
										// The name and password are the trimmed values captured
										// when the submit was pressed, not whatever the fields
										// hold when the reply comes back.
										Bundle bundle = new Bundle();
										bundle.putString("username", username);
										bundle.putString("password", password);
										intent.putExtras(bundle);
										// setResult must come before finish for the caller to
										// receive the extras.
										setResult(RESULT_OK, intent);
										finish();
										overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
									}
								} catch (Exception e) {}
							} else {
								Toast.makeText(getApplicationContext(), "连接错误，请重试", Toast.LENGTH_LONG).show();
							}
						}
					};

					App.getJson(getApplicationContext(), url, "password=" + Uri.encode(password), mHandler);
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}
}
