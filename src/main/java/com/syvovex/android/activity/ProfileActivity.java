/*
 * Lists the signed-in user's account facts as title/content rows. onCreate reads App.username,
 * App.cellsure and App.duetime once and adds a row for each to a small BaseAdapter. That adapter
 * then backs the ListView. The rows are not refreshed if those App fields change while the screen
 * is open.
 */
package com.syvovex.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovex.android.App;
import com.syvovex.android.R;

import java.util.ArrayList;

public class ProfileActivity extends Activity {
	private ListView lvSetting;
	private ProfileAdapter adapter;
	private ImageView ivBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		adapter = new ProfileAdapter(this);

		// The rows are added in this fixed order: account, phone check, membership term. Their
		// positions in the list follow from that order.
		adapter.newline("用户账号", App.username);
		adapter.newline("手机验证", App.cellsure ? "已验证" : "未验证");
		// A duetime of 0 means no membership. Any other value is formatted by App.timestamp2ymd,
		// so a value like now()+86400 shows as a date.
		adapter.newline("会员期限", App.duetime == 0 ? "未开通" : App.timestamp2ymd(App.duetime));

		lvSetting = (ListView) findViewById(R.id.lvSetting);
		lvSetting.setAdapter(adapter);

		ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps the rows in an in-memory list. Each row is a pair of texts, and the item id is just
	 * the position.
	 */
	private class ProfileAdapter extends BaseAdapter {
		private class Obj {
			String title;
			String content;
		}

		private ArrayList<Obj> list;
		private Context context;

		public ProfileAdapter(Context context) {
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

		/**
		 * Appends one row and calls notifyDataSetChanged, so rows added after the adapter is
		 * attached also appear.
		 */
		public void newline(String title, String content) {
			Obj o = new Obj();
			o.title = title;
			o.content = content;
			list.add(o);
			notifyDataSetChanged();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh holder is made on every call, but when a recycled view is passed in, the
			// holder stored in its tag replaces it.
			Item item = new Item();

			if (convertView == null) {
				// The row is inflated with no parent, so the layout's root layout params are not
				// applied. The holder is saved as the tag so a recycled view skips findViewById.
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_profile, null);

				item.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				item.tvContent = (TextView) convertView.findViewById(R.id.tvContent);

				convertView.setTag(item);
			} else {
				item = (Item) convertView.getTag();
			}

			final Obj o = getItem(position);

			item.tvTitle.setText(o.title);
			item.tvContent.setText(o.content);

			return convertView;
		}

		private class Item {
			TextView tvTitle;
			TextView tvContent;
		}
	}

}
