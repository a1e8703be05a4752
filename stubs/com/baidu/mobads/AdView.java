// Stand-in for the Baidu banner ad view: no ad service is reached here; it shows a plain
// placeholder, a word on a solid colour, where the banner stands.
package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context) {
		super(context);
		setText("广告");
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF1565C0);
		setGravity(Gravity.CENTER);
		setPadding(0, 16, 0, 16);
	}
}
