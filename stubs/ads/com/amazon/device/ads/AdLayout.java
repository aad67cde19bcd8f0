// Stand-in for the ad SDK's AdLayout: not the real SDK and no ad service. A plain View that the
// layout inflates; every request is answered "no ad" through the listener's onAdFailedToLoad.
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdLayout extends View {
	private AdListener listener;

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean loadAd(AdTargetingOptions options) {
		if (listener != null) {
			listener.onAdFailedToLoad(this, new AdError());
		}
		// Always false; the real SDK's loadAd returns true when it starts a request.
		return false;
	}
}
