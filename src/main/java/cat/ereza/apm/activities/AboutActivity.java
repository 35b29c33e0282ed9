/*
 * Shows an information screen with the app name and installed version, clickable credit text, and
 * credit rows that are hidden when their description string is empty. Three buttons each log an
 * event through Tracker and then hand off to another app with an intent. A screen view is logged
 * every time the activity resumes.
 */
package cat.ereza.apm.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cat.ereza.apm.R;
import cat.ereza.apm.util.Tracker;

/**
 * The About activity.
 */
public class AboutActivity extends Activity {
	
	/** Initializes the activity, and all its views. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		TextView aboutAppName = (TextView) findViewById(R.id.aboutAppName);
		// The version comes from the package manager. If the lookup throws NameNotFoundException,
		// only the app name is shown, with no trailing space.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			aboutAppName.setText(getString(R.string.app_name) + " " + pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			aboutAppName.setText(getString(R.string.app_name));
		}
		
		TextView main = (TextView) findViewById(R.id.aboutSoundCreditsMain);
		// LinkMovementMethod makes the links inside the string clickable; without it they would be
		// drawn but ignore taps.
		main.setMovementMethod(LinkMovementMethod.getInstance());
		
		Button like = (Button) findViewById(R.id.like_us_on_fb);
		like.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://www.facebook.com/pages/Example-Page/100000000000000"));
				
				// The event is logged before startActivity, so it is recorded even if the user
				// backs out of the opened page.
				Tracker.trackEvent("Open Facebook page", null, null);
				
				startActivity(i);
			}
		});
		
		TextView others = (TextView) findViewById(R.id.other_apps);
		others.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Each optional credit hides both its label view and its description view, so an empty
		// description leaves no orphan heading or blank row.
		if (getString(R.string.about_line_additional_sounds_desc).equals("")) {
			findViewById(R.id.aboutLineAdditionalSounds).setVisibility(View.GONE);
			findViewById(R.id.aboutLineAdditionalSoundsDesc).setVisibility(View.GONE);
		}
		
		if (getString(R.string.about_line_original_idea_desc).equals("")) {
			findViewById(R.id.aboutLineOriginalIdea).setVisibility(View.GONE);
			findViewById(R.id.aboutLineOriginalIdeaDesc).setVisibility(View.GONE);
		}
		
		if (getString(R.string.about_line_technical_help_desc).equals("")) {
			findViewById(R.id.aboutLineTechnicalHelp).setVisibility(View.GONE);
			findViewById(R.id.aboutLineTechnicalHelpDesc).setVisibility(View.GONE);
		}
		
		Button suggest = (Button) findViewById(R.id.send_suggestion);
		suggest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            	emailIntent.setType("plain/text");
            	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@sample-developer.example" });
            	
                // The "unknown" default is kept when the lookup fails, so the subject always ends
                // with a bracketed version, for example "<subject> (unknown)".
                String versionName = "unknown";
				try {
					PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					versionName = pinfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					// Unknown version name
				}
            	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
            			getString(R.string.suggestion_subject) + " (" + versionName + ")");
            	
            	Tracker.trackEvent("Send suggestion", null, null);
            	
            	// The chooser lets the user pick which app sends the message instead of relying on
            	// a default handler.
            	startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
			}
		});
		
		// This is the same view that got LinkMovementMethod above; here it also receives a click
		// listener.
		Button otherApps = (Button) findViewById(R.id.other_apps);
		otherApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://search?q=pub:\"Sample Developer\""));
				
				Tracker.trackEvent("Check other apps", null, null);
				
				// Without this check, startActivity would throw ActivityNotFoundException when no
				// app can handle the URI. In that case the tap does nothing, but the event is
				// still logged.
				if (getPackageManager().resolveActivity(i, 0) != null) {
					startActivity(i);
				}
			}
		});
	}
	
	/** Tracking when resuming */
	@Override
	protected void onResume() {
		super.onResume();
	    Tracker.trackView("About screen");
	}
}
