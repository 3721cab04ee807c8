/*
 * An Application subclass that holds app-wide mutable state in static fields (endpoints, login and
 * membership flags, screen size, the selected stock) and offers static helpers for every screen.
 * The helpers format epoch seconds and numbers, pad stock codes, handle a double back-press exit,
 * test trading hours, storage and connectivity, and turn Chinese names into pinyin initials.
 * Network reads go through getJson: the Context overloads first ask checknet and answer at once
 * when offline, otherwise a worker thread fetches the URL and posts a Message whose Bundle holds
 * "html" only on a 200 reply.
 */
package com.syvovex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class App extends Application {
	
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	
	public class Color {
		public static final int red = 0xffff0000;
		public static final int blue = 0xff0099ee;
		public static final int cyan = 0xff00eeee;
		public static final int green = 0xff009933;
		public static final int gray = 0xffbbbbbb;
	}
	/**
	 * Screen size shared by all callers; get_width reads width, so it must be assigned before that
	 * call.
	 */
	public static int height;
	public static int width;

	private static int padding = 10;
	private static long KeyBackTime = 0;

	public static int version = 1;
	public static String vername = "";
	public static String tel = "02100000000";
	public static String log = "http://www.fundhub.example/account/login"; // 登录
	public static String ver = "http://www.fundhub.example/data/apk/version.html"; // 更新
	public static String www = "http://www.fundhub.example/api/";
	public static String api = "http://api.fundhub.example/";

	public static String url = "http://api3.fundhub.example:5158/getdata=";		//普通接口
	public static String out = "http://api5.fundhub.example:7000/atget=?";		//数据接口
	
	public static String username = ""; // 当前登录用户名
	public static String autouser = ""; // 记住我用户名
	public static int duetime = 0; // 会员有效期限
	public static int manager = 0; // 是否管理员

	public static boolean cellsure = false; // 是否已验证手机
	public static boolean vip = false; // 是否VIP账户

	public static boolean auto_guest = true; // 是否自动帐号
	public static boolean auto_guest_overdue = false; // 自动帐号是否过期

	public static String path = "";

	public static int get_width() {
		// Takes padding off both sides, so a width of 480 gives 460.
		return width - padding * 2;
	}

	public static int getTabWidth(Activity activity, int tabCount) {
		// Integer division of the display width, so 720 pixels over 4 tabs gives 180; a tabCount
		// of zero throws ArithmeticException.
		return activity.getWindowManager().getDefaultDisplay().getWidth()
				/ tabCount;
	}

	public static int getTabHeight(Activity activity, int per) {
		return activity.getWindowManager().getDefaultDisplay().getHeight()
				/ per;
	}

	@SuppressLint("SimpleDateFormat")
	public static String timestr(int timestamp) {
		SimpleDateFormat sdr = new SimpleDateFormat("HH:mm:ss");
		// Seconds are widened to long before multiplying, because an int product overflows once
		// the timestamp passes about 2.1 million; formatting uses the device's default time zone.
		return sdr.format(new Date(timestamp * 1000L));
	}

	@SuppressLint("SimpleDateFormat")
	public static String timestamp2ymd(int timestamp) {
		SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd");
		return sdr.format(new Date(timestamp * 1000L));
	}

	@SuppressLint("SimpleDateFormat")
	public static int timestamp2date(int timestamp) {
		SimpleDateFormat sdr = new SimpleDateFormat("yyyyMMdd");
		// The yyyyMMdd text is read back as an eight-digit int, so date parts compare as plain
		// numbers.
		return Integer.valueOf(sdr.format(new Date(timestamp * 1000L)));
	}

	@SuppressLint("SimpleDateFormat")
	public static int date2timestamp(int thedate) {
		SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		try {
			// If parsing fails, date keeps the current time, so a bad input yields now rather than
			// an error.
			date = SDF.parse(String.valueOf(thedate));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Milliseconds are truncated to whole seconds and narrowed to int.
		return (int) (date.getTime() / 1000);
	}

	public static String num2str(float num) {
		return num2str(num, 2);
	}

	public static String num2str(double num) {
		return num2str(num, 2);
	}

	public static String num2str(float num, int i) {
		// Going through Float.toString keeps the float's short decimal form, so 2.675f becomes
		// "2.675" and rounds HALF_UP to "2.68".
		BigDecimal bd = new BigDecimal(Float.toString(num));
		return String.valueOf(bd.setScale(i, BigDecimal.ROUND_HALF_UP));
	}

	public static String num2str(double num, int i) {
		// valueOf uses the double's shortest decimal text, so 1.005 rounds to "1.01" at scale 2.
		BigDecimal bd = BigDecimal.valueOf(num);
		return String.valueOf(bd.setScale(i, BigDecimal.ROUND_HALF_UP));
	}

	public static String stock = "上证指数";
	public static int stockid = 0x1000001;
	public static boolean istockUpdated = false;
	public static int activity_stock_tab = 0;

	public static String stockzero(String code) {
		String ret = code;
		// Left-pads to six characters, so "123" becomes "000123"; longer codes pass through
		// unchanged.
		while (ret.length() < 6)
			ret = "0" + ret;
		return ret;
	}

	public static String stockid2sn(int stockid) {
		// Only the low 24 bits form the code: 0x1000001 mod 2^24 is 1, formatted at scale 0 as "1"
		// and padded to "000001".
		return stockzero(num2str(stockid % Math.pow(2, 24), 0));
	}
	
	public static boolean onBack(Activity activity) {
		// KeyBackTime is static, so the two-second window spans every activity that calls this.
		if (System.currentTimeMillis() - KeyBackTime > 2000) {
			KeyBackTime = System.currentTimeMillis();
			Toast.makeText(activity, "再按一次后退键可退出程序", Toast.LENGTH_SHORT)
					.show();
		} else {
			activity.finish();
			// A second press within 2000 ms ends the whole process, not just this activity.
			System.exit(0);
		}
		// Always true, so the caller can treat the key event as consumed.
		return true;
	}
	
	public static boolean isMarketOpening() {
		boolean ret = false;
		Date date = new Date();
		// Uses the device clock through Date getters, where day 0 is Sunday and 6 is Saturday.
		int w = date.getDay();
		int h = date.getHours();
		int m = date.getMinutes();
		
		if (w != 0 && w != 6) {
		    // Order matters: 9:29 is closed, 9:30 open, 11:30 open, 11:31 closed, any 12 o'clock
		    // closed, 13:00 to 14:59 open, 15:00 closed.
		    if (h == 9 && m < 30) ret = false;
		    else if (h == 11 && m > 30) ret = false;
		    else if (h >= 9 && h < 15 && h != 12)
		        ret = true;
		    else
		    	ret = false;
		} else
		    ret = false;
		return ret;
	}
	
	public static boolean checksdcard() {
		String state = Environment.getExternalStorageState();
		// A read-only mount reports a different state, so it counts as unavailable here.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static int checknet(Context context) {
		// Result codes: 0 no usable network, 2 Wi-Fi, 1 any other available network.
		int info = 0;
		ConnectivityManager connectivity = (ConnectivityManager)
				context.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo networkinfo = connectivity.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isAvailable()) {
				String type = networkinfo.getTypeName();
				if ("WIFI".equals(type))
					info = 2;
				else
					info = 1;
			}
		}
		return info;
	}
	
	public static void getJson(Context context, String url, final Handler handler) {
		getJson(context, url, null, handler);
	}

	/** form, when not null, is a urlencoded body sent by POST, so the passwords it holds stay out of the URL. */
	public static void getJson(Context context, String url, String form, final Handler handler) {
		if (checknet(context) == 0) {
			Toast.makeText(context, "请检查网络，并在联网后重试",
					Toast.LENGTH_LONG).show();
			// The message has what 0 and an empty Bundle, the same shape a failed fetch posts.
			handler.sendEmptyMessage(0); // answered with no "html", as a failed call is
		} else
			getJson(url, form, handler);
	}

	public static void getJson(final String url, final Handler handler) {
		getJson(url, null, handler);
	}

	public static void getJson(final String url, final String form, final Handler handler) {
		// One thread per call; the Handler delivers the reply on the thread that owns its Looper.
		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				Bundle data = new Bundle();
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpRequestBase request = new HttpGet(url);
					if (form != null) {
						request = new HttpPost(url);
						((HttpPost) request).setEntity(new StringEntity(form, ContentType.APPLICATION_FORM_URLENCODED));
					}
					// Without a form the request stays a GET; with one it becomes a POST to the
					// same URL.
					HttpResponse httpResponse = client.execute(request);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String html = EntityUtils.toString(httpResponse
								.getEntity(), "UTF-8");
						data.putString("html", html);
					} else
						EntityUtils.consume(httpResponse.getEntity());
				} catch (Exception e) {

				} finally {
					// A fresh client is built and shut down for every call, so no connections
					// outlive the request.
					client.getConnectionManager().shutdown();
				}
				// A failure or another status still answers, with no "html", so callers can react.
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	public static String policy_fund_code = ""; 
	public static String auto_fund_code = "";

	@SuppressLint("DefaultLocale")
	public static String spell(String inputString) { // 汉字转换为汉语拼音首字母，保留大写英文字母，其他字符丢失
	    HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
	    format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
	    format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	    format.setVCharType(HanyuPinyinVCharType.WITH_V);
	    
	    
	    // Input is trimmed first; lowercase letters, digits and other characters are dropped, so
	    // "A股1" yields "AG".
	    char[] input = inputString.trim().toCharArray();
	    String output = "";
	    try {
	        for (int i = 0; i < input.length; i++) {
	            if (Character.toString(input[i]).matches(
	                        "[\\u4E00-\\u9FA5]+")) {
	                String[] temp = PinyinHelper.toHanyuPinyinStringArray(input[i],
	                        format);
	                // For a character with several readings, only the first returned reading's
	                // initial is kept.
	                output += temp[0].substring(0, 1);
	            } else if (input[i] >= 'A' && input[i] <= 'Z') {
	                output += Character.toString(input[i]);
	            }
	        }
	        return output;
	    } catch (Exception e) {	        
	    	
	    }
	    // If the pinyin lookup throws, the initials gathered before that character are returned.
	    return output;
	}
	
}
