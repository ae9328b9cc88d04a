/*
 * Shows the About screen, where the OK button closes the activity and a link view opens a web
 * address taken from the string resources. The version text is rebuilt on every resume.
 */
package com.elnonex.view.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.elnonex.commonlib.appmanagement.Conf;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.commonlib.utils.StackTraceLogger;
import com.elnonex.view.R;

/*
 * Displays the version information in the 'About' screen.
 */
public class SenseUsageAbout extends ActionBarActivity implements View.OnClickListener {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.sense_usage_about);
	findViewById(R.id.about_ok).setOnClickListener(this);
	// Both views use this activity as their click listener, and onClick tells them apart by view
	// id.
	findViewById(R.id.sense_usage_url).setOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
	super.onResume();
	// Stays empty if the package lookup fails, so the version field is then cleared rather than
	// left showing old text.
	String ver = "";
	int op = Conf.getOperCode();
	try {
	    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
	    // The version name and operator code are joined by a dot, so version name 2.1 with code 7
	    // shows as 2.1.7.
	    ver = pinfo.versionName + "." + Integer.toString(op);
	} catch (PackageManager.NameNotFoundException e) {
	    if (LogMsg.Mask.ErrorMsg.log) {
		Log.e(SenseUsageAbout.class.getSimpleName(), "Name not found", e);
		StackTraceLogger.getStackTraceString(e, "SenseUsageAbout");
	    }
	}
	((TextView) findViewById(R.id.versionName)).setText(ver);
    }
    
    @Override
    public void onClick(View v) {
	int viewId = v.getId();
	if (viewId == R.id.about_ok) {
	    finish();
	} else if (viewId == R.id.sense_usage_url) {
	    // ACTION_VIEW with the parsed address lets the system choose an app, such as a browser, to
	    // open it.
	    Uri linkUrl = Uri.parse(getString(R.string.sense_usage_url));
	    Intent intent = new Intent(Intent.ACTION_VIEW, linkUrl);
	    startActivity(intent);
	}
    }
}
