package com.dortevia.autoredial;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AboutFragment extends android.support.v4.app.i {
	
	TextView appVersionText;
	TextView webText;
    TextView emailText;
    TextView privacyText;
	
	private FrameLayout adFrame;
	private DrawerLayout drawerLayout;
	
	OnFragmentInteractionListener listener;
	
	public interface OnFragmentInteractionListener {
		public void setTitle(String title);
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// The object from l() must implement OnFragmentInteractionListener and, further down,
			// be a CallActivity; otherwise a ClassCastException is thrown.
			listener = (OnFragmentInteractionListener) l();
		} catch (ClassCastException e) {
			throw new ClassCastException(l().toString() + " must implement OnFragmentInteractionListener");
		}
		if(listener != null) {
			listener.setTitle(a(R.string.st_menu_about));
		}
		// No parent is passed, so the root's layout_* attributes are not applied against
		// container.
		View v = inflater.inflate(R.layout.about_page, null);

		drawerLayout = (DrawerLayout) l().findViewById(R.id.drawer_layout);
		// The drawer stays locked closed until c() unlocks it.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		adFrame = (FrameLayout) v.findViewById(R.id.fl_adframe_about);
		((CallActivity)l()).attachBannerAd(adFrame);

		webText = (TextView) v.findViewById(R.id.tv_about_dev_web);
		webText.setText(a(R.string.st_web_address));
		webText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(a(R.string.st_web_address)));
				a(i);
			}
		});
		privacyText = (TextView) v.findViewById(R.id.tv_about_pp_web);
		// The shown text is parsed as HTML; a click opens st_web_privacy_address, not the shown
		// string.
		privacyText.setText(Html.fromHtml(a(R.string.st_web_privacy)));
		privacyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(a(R.string.st_web_privacy_address)));
				a(i);
			}
		});
        emailText = (TextView) v.findViewById(R.id.tv_about_dev_email);
		emailText.setText(a(R.string.st_email_address));
		emailText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] to = { a(R.string.st_email_address) };
                String currentVersion = Prefs.getVersionName(l());
				// The version name fills the placeholder of the title format string.
				String title = String.format(a(R.string.st_email_dev_title), currentVersion);
                String contents = a(R.string.st_email_dev_contents);

            	Prefs.sendEmail(l(), to, title, contents);
            }
        });
        String versionStr = "App Version : " + Prefs.getVersionName(l());
        appVersionText = (TextView) v.findViewById(R.id.tv_about_app_version);
        appVersionText.setText(versionStr);

		return v;
	}

	@Override
	public void c() {
		// Restores the app-name title and unlocks the drawer; listener is nulled so the title is
		// reset only once.
		if(listener != null) {
			listener.setTitle(a(R.string.app_name));
			listener = null;
		}
		if(drawerLayout != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
		((CallActivity)l()).reloadBannerAd();
		super.c();
	}
	
}
