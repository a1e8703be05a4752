// Stand-in for the Umeng feedback screen: a bare screen that says what it stands for.
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ConversationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("反馈（示意页面，不会发送）");
		setContentView(text);
	}
}
