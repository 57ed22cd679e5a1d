package com.lorriza.buchoeonanis;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows a push's message over whatever is on screen (a dialog-themed activity started by
 * FCMMessagingService with "what" and "message"); its button closes it.
 */
public class PopupNoti extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup);
		setTitle(getResources().getString(R.string.app_name));

		((TextView) findViewById(R.id.txtPop)).setText(getIntent().getStringExtra("message"));
		// Closing only finishes this screen; no result goes back to the one beneath.
		findViewById(R.id.popup_ok).setOnClickListener(v -> finish());
	}
}
