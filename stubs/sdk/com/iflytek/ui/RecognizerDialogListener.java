/*
 * Stand-in for the iFlytek speech SDK's RecognizerDialogListener (voice dictation).
 * The real SDK is not served by any package registry reachable here and needs native
 * libraries and a speech service that cannot run here; this type only has what the app uses.
 */
package com.iflytek.ui;

import java.util.ArrayList;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

public interface RecognizerDialogListener {
	/** Recognized text; isLast is true for the final batch. */
	void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	/** The session ended; error is null on success. */
	void onEnd(SpeechError error);
}
