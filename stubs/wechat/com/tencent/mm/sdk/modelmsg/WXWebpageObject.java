// Stand-in for the WeChat SDK's WXWebpageObject: the address of the shared page.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
