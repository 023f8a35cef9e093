/*
 * Stand-in for the iFlytek speech SDK's RecognizerDialog (voice dictation).
 * The real SDK is not served by any package registry reachable here and needs native
 * libraries and a speech service that cannot run here. There is no speech service, so
 * show() recognizes nothing: it ends the session at once through onEnd with an error and
 * never invents text.
 */
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;

import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;

public class RecognizerDialog extends Dialog {
	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context, String initParams) {
		super(context);
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	/** Nothing to configure without a speech service. */
	public void setEngine(String engine, String params, String grammar) {
	}

	/** Nothing to configure without a speech service. */
	public void setSampleRate(SpeechConfig.RATE rate) {
	}

	/** Ends at once: reports through onEnd that no speech service is available. */
	@Override
	public void show() {
		if (listener != null) {
			listener.onEnd(new SpeechError("Speech recognition is not available"));
		}
	}
}
