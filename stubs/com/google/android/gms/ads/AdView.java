// Stand-in for the ad service's banner: no network; a loaded banner shows the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView here; the real AdView is a ViewGroup.
 */
public class AdView extends TextView
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest)
	{
		setText("Ad");
	}
}
