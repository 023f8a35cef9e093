/*
 * Stand-in for the WeChat open SDK's WXWebpageObject (hand-off of a share to the WeChat app).
 * The real SDK is not served by any package registry reachable here, and the WeChat app is
 * not installed here; this class only has what the app uses.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements IMediaObject {
	public String webpageUrl;

	public WXWebpageObject() {
	}
}
