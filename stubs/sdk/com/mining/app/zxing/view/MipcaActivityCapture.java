// Stand-in for the QR scanner's camera screen (com.mining.app.zxing MipcaActivityCapture, a device): there is
// no camera here, so it finishes at once, handing back as the scan result (RESULT_OK with the "result" extra)
// the "result" extra of the intent that started it, or nothing (RESULT_CANCELED) when that has none.
package com.mining.app.zxing.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MipcaActivityCapture extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String result = getIntent().getStringExtra("result");
		if (result != null) {
			setResult(RESULT_OK, new Intent().putExtra("result", result));
		}
		finish();
	}
}
