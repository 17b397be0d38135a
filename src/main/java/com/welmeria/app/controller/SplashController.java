/*
 * Collects start-up signals, sent as Handler messages, into a bit set and calls back the splash
 * activity once all five have arrived, in any order. The activity is held only weakly, so once it
 * has been collected it gets no call.
 */
package com.welmeria.app.controller;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class SplashController extends Handler{

	/**
	 * Each value sets one distinct bit, so MASK_COMPLETE is 0x11111 and any mix of signals can be
	 * ORed together without collision.
	 */
	public static final int STATE_MIN_TIME_ELAPSED = 0x1;
	public static final int GCM_REGISTERED = 0x10;
	public static final int PLAY_SERVICES_READY = 0x100;
	public static final int API_RECEIVED = 0x1000;
	public static final int FROM_QR = 0x10000;
	public static final int MASK_COMPLETE = STATE_MIN_TIME_ELAPSED | GCM_REGISTERED | PLAY_SERVICES_READY | API_RECEIVED | FROM_QR;

	private WeakReference<SplashCallback> mRef;
	private int mStatus = 0x0;

	public SplashController(Activity pActivity) {
		// The cast throws ClassCastException if the activity does not implement SplashCallback.
		mRef = new WeakReference<>((SplashCallback)pActivity);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch(msg.what) {
			case STATE_MIN_TIME_ELAPSED:
				mStatus|= STATE_MIN_TIME_ELAPSED;
				break;
			case GCM_REGISTERED:
				mStatus |= GCM_REGISTERED;
				break;
			case PLAY_SERVICES_READY:
				mStatus |= PLAY_SERVICES_READY;
				break;
			case API_RECEIVED:
				mStatus |= API_RECEIVED;
				break;
			case FROM_QR:
				mStatus |= FROM_QR;
				break;
		}
		
		// Only continues once every state flag has been received
		if (mStatus == MASK_COMPLETE) {
			SplashCallback callback = mRef.get();
			if (callback != null) {
				callback.startMainActivity();
			}
		}
	}

	public interface SplashCallback {
		void startMainActivity();
	}
}
