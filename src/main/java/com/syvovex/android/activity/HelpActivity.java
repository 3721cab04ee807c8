/*
 * Shows one of three scrolling text pages, chosen by the int extra "subject". The other two pages
 * keep the visibility the layout gives them. Back closes the screen with a slide-right animation.
 */
package com.syvovex.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.syvovex.android.R;

public class HelpActivity extends Activity {

	private ScrollView slProduct, slCopyright, slAuthor;
	private ImageView ivBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		slProduct = (ScrollView) findViewById(R.id.slProduct);
		slCopyright = (ScrollView) findViewById(R.id.slCopyright);
		slAuthor = (ScrollView) findViewById(R.id.slAuthor);

		//1 产品介绍，2 软件协议，3 关于作者
		int subject = getIntent().getIntExtra("subject", 1);
		// A missing extra defaults to 1, the product page. A value outside 1 to 3 matches no case
		// and makes no page visible.
		switch (subject) {
			case 1:
				slProduct.setVisibility(View.VISIBLE);
				break;
			case 2:
				slCopyright.setVisibility(View.VISIBLE);
				break;
			case 3:
				slAuthor.setVisibility(View.VISIBLE);
				break;
		}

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
}
