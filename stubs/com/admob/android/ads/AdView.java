/*
 * Stand-in for the ad service's view (its SDK is not served): a plain band that Reader's layout
 * inflates and shows, with the word "Ad" that the layout gives it; it fetches no ads.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
