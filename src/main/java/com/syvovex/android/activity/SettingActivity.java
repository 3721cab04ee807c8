/*
 * Shows a settings list of section headers and tappable rows, and sends each tap to the profile,
 * password, help, update or logout action based on its list position. Rows are added through
 * SettingAdapter.newline in a fixed order, so the click switch's numbers depend on that order.
 * Logout asks for confirmation, calls the server, and on any non-empty reply deletes the stored
 * password and returns to the login screen. Every transition animates through getParent(), so the
 * activity expects to be hosted inside a parent activity.
 */
package com.syvovex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovex.android.App;
import com.syvovex.android.R;
import com.syvovex.android.SQLiter;
import com.syvovex.android.Updater;

import java.util.ArrayList;

public class SettingActivity extends Activity {
	private ListView lvSetting;
	private SettingAdapter adapter;
	/**
	 * Shared by every navigation method and by the logout handler; it holds only the most recently
	 * built intent.
	 */
	private Intent intent;
	/**
	 * Set to this in onCreate and used as the Context and to reach the hosting parent.
	 */
	Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		activity = this;
		
		adapter = new SettingAdapter(activity);

		// The first argument 0 makes a section header; the second picks the trailing widget: 0
		// none, 1 an arrow, 2 the info text. The profile row, for example, passes 2 and
		// App.username, so the username appears on the right.
		adapter.newline(0, 0, "账户");
		adapter.newline(1, 2, "我的资料", App.username);
		adapter.newline(1, 1, "密码安全");
		adapter.newline(1, 0, "退出登录");
		adapter.newline(0, 0, "关于");
		adapter.newline(1, 1, "产品介绍");
		adapter.newline(1, 1, "软件协议");
		adapter.newline(1, 2, "在线更新", App.vername);
		
		lvSetting = (ListView) findViewById(R.id.lvSetting);
		lvSetting.setAdapter(adapter);
		
		lvSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {   	
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 and 4 are the section headers and have no case, so tapping them does
				// nothing. Inserting a row above any entry shifts every later case number.
				switch (position) {				
					case 1://我的资料
						profile();
						break;						
					case 2://安全密码
						password();
						break;						
					case 3://退出登录
						logout();
						break;						
					case 5://产品帮助
						help(1);
						break;					
					case 6://软件协议
						help(2);
						break;					
					case 7://在线更新
						update();
						break;
				}
			}
		});
		
	}

	//我的资料
	private void profile() {
		intent = new Intent(activity, ProfileActivity.class);
		startActivityForResult(intent, 0);		
		// The parent applies the slide animation, so a missing parent throws here.
		activity.getParent().overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out); 
	}
	
	//安全密码
	private void password() {
		intent = new Intent(activity, PasswordActivity.class);
		startActivityForResult(intent, 0);		
		activity.getParent().overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out); 
	}
	
	//产品帮助
	private void help(int subject) {
		intent = new Intent(activity, HelpActivity.class);
		
		// The topic number travels under the key "subject": 1 from the product row, 2 from the
		// agreement row.
		Bundle bundle = new Bundle();
		bundle.putInt("subject", subject);
		intent.putExtras(bundle);
		
		startActivityForResult(intent, 0);		
		activity.getParent().overridePendingTransition(R.anim.slide_left_in,R.anim.slide_left_out); 
	}

	//在线更新
	private void update() {
		Updater updater = new Updater(this);
		updater.update();
	}
	
	//退出登录
	private void logout() {		
		//执行注销操作
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setIcon(android.R.drawable.ic_menu_help);
		dlg.setTitle("是否确定要退出登录");	
		dlg.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@SuppressLint("HandlerLeak")
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			
		  		// The username is URL-encoded so that characters such as & or spaces cannot break
		  		// the query string.
		  		String URL = App.www + "logout.html?username="
	  					+ Uri.encode(App.username);
	  			Handler handler = new Handler(){			
	  				public void handleMessage(Message message){
	  					
	  					Bundle bundle = message.getData();
	  					String html = bundle.getString("html");
	  					
	  					// Any non-empty reply counts as success; its content is not parsed. A null
	  					// or empty reply leaves the user logged in and shows nothing.
	  					if(html!=null && html.length()>0){
	  						//消除本地密码令牌
	  						SQLiter sqliter = new SQLiter(SettingActivity.this);
	  						// StartActivity reads this "password" key when deciding whether to log
	  						// in automatically.
	  						sqliter.del_config("password");
	  						
	  						//转回登录页
							intent = new Intent(activity, LoginActivity.class);
							startActivity(intent);						
							// Finishing means Back from the login screen cannot return to these
							// settings.
							finish();
							activity.getParent().overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out); 
	  					}	  					
	  				}
	  			};
	  			App.getJson(getApplicationContext(), URL, handler);	 

			}
		});
		dlg.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//无操作
			}
		});	
		dlg.show();

	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// App.onBack decides whether the back press is consumed.
			return App.onBack(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps rows in insertion order. Positions are list indexes, which the click switch in
	 * onCreate relies on.
	 */
	private class SettingAdapter extends BaseAdapter {
		private class Obj {
			/**
			 * True for header rows; newline sets it when action is 0.
			 */
			boolean divider;
			/**
			 * Selects the trailing widget: 1 shows the arrow, 2 shows info, and any other value
			 * shows neither.
			 */
			int next;
			String title;
			String info;
		}

		private ArrayList<Obj> list;
		private Context context;

		public SettingAdapter(Context context) {
			this.context = context;
			list = new ArrayList<Obj>();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Obj getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void newline(int action, int next, String title) {
			newline(action, next, title, "");
		}
		
		public void newline(int action, int next, String title, String info) {
			Obj o = new Obj();

			// Only 0 makes a header; any other action value gives a normal row.
			o.divider = action==0;
			o.next = next;
			o.title = title;
			o.info = info;
			
			list.add(o);
			// Notifies once per added row. Here every row is added before setAdapter, so no list
			// is yet listening.
			notifyDataSetChanged();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// This fresh holder is discarded when a recycled view supplies its own through the
			// tag.
			Item item = new Item();

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_setting, null);
				
				item.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				item.ivArrow = (ImageView) convertView.findViewById(R.id.ivArrow);
				item.tvContent = (TextView) convertView.findViewById(R.id.tvContent);

				convertView.setTag(item);
			} else {
				item = (Item) convertView.getTag();
			}
			
			final Obj o = getItem(position);

			item.tvTitle.setText(o.title);
			
			// Both branches set colors because views are recycled: a header view reused for a
			// normal row would otherwise keep its cyan text and dark background.
			if(o.divider){
				// 0xff181818 is an opaque dark grey; 0 in the other branch is fully transparent.
				item.tvTitle.setBackgroundColor(0xff181818);
				item.tvTitle.setTextColor(Color.CYAN);				
			} else {
				item.tvTitle.setBackgroundColor(0);
				item.tvTitle.setTextColor(Color.WHITE);
			}

			if (o.next==1){
				item.ivArrow.setVisibility(View.VISIBLE);
			} else {
				item.ivArrow.setVisibility(View.GONE);
			}

			// The info text is shown only when next is 2; with next 1 the arrow shows instead.
			if (o.next==2){
				item.tvContent.setText(o.info);
				item.tvContent.setVisibility(View.VISIBLE);
			} else {
				item.tvContent.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		private class Item {
			TextView tvTitle;
			ImageView ivArrow;
			TextView tvContent;
		}
	}

}
