// Stand-in for the WeChat SDK's WXAPIFactory. The IWXAPI it makes keeps every request it is sent in
// WXAPIFactory.sent, in place of handing it to the WeChat app, so a run can see what was shared.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
	public static final List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();

	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registered;

			public boolean registerApp(String id) {
				registered = id;
				return appId.equals(id);
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				// Checks only registration and message; the SDK also runs req.checkArgs() and
				// needs WeChat installed.
				if (registered == null || req.message == null) return false;
				sent.add(req);
				return true;
			}
		};
	}
}
