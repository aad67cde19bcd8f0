/*
 * Builds the About screen: sets the title, inflates the layout, and fills one view with the app's
 * label and another with "Version " plus the installed package's version name.
 */
package com.meltavik.carhome;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("About");
		setContentView(R.layout.about_layout);
		
		// Both the name and the version come from the installed package.
		TextView nameText = (TextView)findViewById(R.id.aboutName);
		nameText.setText(getApplicationInfo().loadLabel(getPackageManager()));
		
		TextView versionText = (TextView)findViewById(R.id.aboutVersion);
		try {
			versionText.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
			// The version view then keeps the layout's own text.
			e.printStackTrace();
		}
	}
}
