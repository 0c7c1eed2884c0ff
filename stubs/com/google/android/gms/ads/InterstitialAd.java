// Stand-in for the ad service's interstitial: no network; loadAd leaves it loaded, and show()
// shows nothing, leaves it not loaded and tells the listener that the ad closed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void loadAd(AdRequest adRequest)
	{
		loaded = true;
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void show()
	{
		loaded = false;
		// Throws when no listener was set; the real show() needs none.
		adListener.onAdClosed();
	}
}
