// Stand-in for the AdMob SDK AdView: loadAd shows a plain "Advertisement" banner, destroy hides it.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {

	private final AdSize size;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		// The ad unit id is ignored, whereas the AdMob AdView requests ads for it.
		this.size = size;
		setGravity(Gravity.CENTER);
		setVisibility(View.GONE);
	}

	public void loadAd(AdRequest r) {
		setText("Advertisement");
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0x33, 0x33, 0x99));
		setMinHeight((int) (this.size.height * getResources().getDisplayMetrics().density));
		setVisibility(View.VISIBLE);
	}

	public void destroy() {
		setText("");
		setVisibility(View.GONE);
	}
}
