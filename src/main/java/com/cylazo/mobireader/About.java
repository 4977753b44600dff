/*
 * Shows the about screen: a custom title bar, an alternate picture for one build flag, and an HTML
 * message built from string resources with the installed version name inserted between the header
 * and the body, rendered in a transparent web view.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylazo.mobireader.pro.R;

public class About extends Activity
{
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The custom title feature must be requested before setContentView adds content, and its
		// title layout can only be applied after that.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.about);
		
		// set about image
		if (BuildInfo.isVersion(BuildInfo.BIZ))
		{
			// With the BUILD_INFO flags defined in BuildInfo the BIZ bit is not set, so this
			// branch is skipped in that configuration.
			ImageView biz = (ImageView)findViewById(R.id.about_v_picture);
			biz.setImageResource(R.drawable.about_biz);
		}
		
		// set custom title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView titleText = (TextView)findViewById(R.id.custom_title);
		titleText.setText(R.string.about_activity_title);
		
		// set version
		String version = "";
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, the version stays empty and the version line shows only
			// its title text.
			version = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			/* ignore */
		}
		
		// set text html data
		WebView messageView = (WebView)findViewById(R.id.about_message_view);
		String messageDataHeader = getString(R.string.about_message_header);
		String messageDataContents = getString(R.string.about_message_contents);
		String messageDataFooter = getString(R.string.about_message_footer);		
		String messageDataVersionInfo = "<font size=\"4\">" + getString(R.string.c_version_title) + " " + version + "</br></br></font>";
		String messageData = messageDataHeader + messageDataVersionInfo + messageDataContents + messageDataFooter;
		
		// set message view style and load data
		messageView.setBackgroundColor(0x00000000);
		messageView.getSettings().setDefaultFontSize(getResources().getDimensionPixelSize(R.dimen.font_size_about_message));
		messageView.loadData(messageData, "text/html", "utf-8");
	}
}
