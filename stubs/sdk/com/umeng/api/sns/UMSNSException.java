/*
 * Stand-in for the Umeng SNS SDK's UMSNSException (sharing to Sina/Tencent/Renren).
 * The real SDK is not served by any package registry reachable here, and none of those
 * services can be reached from here; this class only has what the app uses.
 */
package com.umeng.api.sns;

public class UMSNSException extends Exception {
	private static final long serialVersionUID = 1L;

	public UMSNSException(String message) {
		super(message);
	}
}
