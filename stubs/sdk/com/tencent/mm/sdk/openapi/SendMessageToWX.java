/*
 * Stand-in for the WeChat open SDK's SendMessageToWX (hand-off of a share to the WeChat app).
 * The real SDK is not served by any package registry reachable here, and the WeChat app is
 * not installed here; this class only has what the app uses.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	private SendMessageToWX() {
	}

	/** Request to send a message; scene 0 is a chat. */
	public static class Req extends BaseReq {
		public WXMediaMessage message;
		public int scene;

		public Req() {
		}
	}
}
