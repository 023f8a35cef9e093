/*
 * Stand-in for the WeChat open SDK's WXAPIFactory (hand-off of a share to the WeChat app).
 * The real SDK is not served by any package registry reachable here, and the WeChat app is
 * not installed here, so the returned IWXAPI registers nothing and sends nothing: both calls
 * return false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}
		};
	}
}
