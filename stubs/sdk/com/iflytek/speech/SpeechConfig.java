/*
 * Stand-in for the iFlytek speech SDK's SpeechConfig (voice dictation).
 * The real SDK is not served by any package registry reachable here and needs native
 * libraries and a speech service that cannot run here; this class only has what the app uses.
 */
package com.iflytek.speech;

public class SpeechConfig {
	/** Recording sample rates. */
	public enum RATE {
		rate8k, rate11k, rate16k, rate22k
	}
}
