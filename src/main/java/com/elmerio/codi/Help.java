package com.elmerio.codi;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help text with the navigation bar.
 */
public class Help extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		NavigationBar.setup(this);
	}
}
