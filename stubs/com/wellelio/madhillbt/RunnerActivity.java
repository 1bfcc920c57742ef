// Stand-in for the game engine's runner activity, which is a host and not rebuilt here. It only
// makes itself CurrentActivity when created.
package com.wellelio.madhillbt;

import android.app.Activity;
import android.os.Bundle;

public class RunnerActivity extends Activity {
	public static Activity CurrentActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CurrentActivity = this;
	}
}
