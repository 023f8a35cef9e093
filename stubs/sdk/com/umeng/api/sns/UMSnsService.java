/*
 * Stand-in for the Umeng SNS SDK's UMSnsService (sharing to Sina/Tencent/Renren).
 * The real SDK is not served by any package registry reachable here, and none of those
 * services can be reached from here. So every share fails: the listener's
 * onDataSendFailedWithException is called on the main thread.
 */
package com.umeng.api.sns;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UMSnsService {
	/** Outcome of a finished send. */
	public enum RETURN_STATUS {
		UPDATED, NETWORK_UNAVAILABLE
	}

	/** Share target. */
	public enum SHARE_TO {
		SINA, TENC, RENR
	}

	public interface DataSendCallbackListener {
		void onDataSendFinished(RETURN_STATUS status, SHARE_TO target);

		void onDataSendFailedWithException(UMSNSException ex, SHARE_TO target);
	}

	private UMSnsService() {
	}

	public static void shareToSina(Context context, byte[] picture, String text,
			DataSendCallbackListener listener) {
		fail(listener, SHARE_TO.SINA);
	}

	public static void shareToTenc(Context context, byte[] picture, String text,
			DataSendCallbackListener listener) {
		fail(listener, SHARE_TO.TENC);
	}

	public static void shareToRenr(Context context, byte[] picture, String text,
			DataSendCallbackListener listener) {
		fail(listener, SHARE_TO.RENR);
	}

	private static void fail(final DataSendCallbackListener listener, final SHARE_TO target) {
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onDataSendFailedWithException(
						new UMSNSException("Sharing to " + target + " is not available"), target);
			}
		});
	}
}
