/*
 * Stand-in for the WeChat open SDK's IWXAPI (hand-off of a share to the WeChat app).
 * The real SDK is not served by any package registry reachable here, and the WeChat app is
 * not installed here; this type only has what the app uses.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	/** Returns true when the app was registered with WeChat. */
	boolean registerApp(String appId);

	/** Returns true when the request was handed to WeChat. */
	boolean sendReq(BaseReq req);
}
