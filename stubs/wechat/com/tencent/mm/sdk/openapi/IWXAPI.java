// Stand-in for the WeChat SDK's IWXAPI: WeChat is another app on the phone and no registry serves
// its SDK. Only the members ShareDialog calls.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
