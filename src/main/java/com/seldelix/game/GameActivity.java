package com.seldelix.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// The game's activity: sets up in-app billing and hands purchase results to it
public class GameActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new GooglePlayIAP().setupIAPOnCreate(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!GooglePlayIAP.googlePlayIAP.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
