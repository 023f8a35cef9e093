/*
 * Stand-in for the iFlytek speech SDK's SpeechError (voice dictation).
 * The real SDK is not served by any package registry reachable here and needs native
 * libraries and a speech service that cannot run here; this class only has what the app uses.
 */
package com.iflytek.speech;

public class SpeechError extends Exception {
	private static final long serialVersionUID = 1L;

	public SpeechError(String message) {
		super(message);
	}
}
