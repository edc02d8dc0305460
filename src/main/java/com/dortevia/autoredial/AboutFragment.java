/*
 * Shows an about page with the app version, a web link, a privacy-policy link and a contact email.
 * Each link opens through an intent. onCreateView changes shared state of the host activity: it
 * sets the title, locks the navigation drawer and attaches a banner ad into this page's frame.
 * onDestroyView reverses each of those in turn.
 */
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

public class AboutFragment extends android.support.v4.app.Fragment {
	
	TextView appVersionText;
	TextView webText;
    TextView emailText;
    TextView privacyText;
	
	private FrameLayout adFrame;
	private DrawerLayout drawerLayout;
	
	/**
	 * Set in onCreateView from the host activity and cleared in onDestroyView after the app-name
	 * title is restored.
	 */
	OnFragmentInteractionListener listener;
	
	public interface OnFragmentInteractionListener {
		public void setTitle(String title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// The object from getActivity() must implement OnFragmentInteractionListener and, further down,
			// be a CallActivity; otherwise a ClassCastException is thrown.
			listener = (OnFragmentInteractionListener) getActivity();
		} catch (ClassCastException e) {
			// Rethrows with a message naming the activity, so the failed contract is easy to read
			// in the stack trace.
			throw new ClassCastException(getActivity().toString() + " must implement OnFragmentInteractionListener");
		}
		if(listener != null) {
			listener.setTitle(getString(R.string.st_menu_about));
		}
		// Inflated with a null parent, so the root element is not given layout parameters from the
		// container.
		View v = inflater.inflate(R.layout.about_page, null);

		drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		// The drawer stays locked closed until onDestroyView() unlocks it.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		adFrame = (FrameLayout) v.findViewById(R.id.fl_adframe_about);
		((CallActivity)getActivity()).attachBannerAd(adFrame);

		webText = (TextView) v.findViewById(R.id.tv_about_dev_web);
		webText.setText(getString(R.string.st_web_address));
		webText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.st_web_address)));
				startActivity(i);
			}
		});
		privacyText = (TextView) v.findViewById(R.id.tv_about_pp_web);
		// The privacy label is rendered from HTML markup, while a click on it opens a separate
		// address resource.
		privacyText.setText(Html.fromHtml(getString(R.string.st_web_privacy)));
		privacyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.st_web_privacy_address)));
				startActivity(i);
			}
		});
        emailText = (TextView) v.findViewById(R.id.tv_about_dev_email);
		emailText.setText(getString(R.string.st_email_address));
		emailText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] to = { getString(R.string.st_email_address) };
                String currentVersion = Prefs.getVersionName(getActivity());
				// The email subject is a format string filled with the current version name, so
				// each message carries the sender's app version.
				String title = String.format(getString(R.string.st_email_dev_title), currentVersion);
                String contents = getString(R.string.st_email_dev_contents);

            	Prefs.sendEmail(getActivity(), to, title, contents);
            }
        });
        String versionStr = "App Version : " + Prefs.getVersionName(getActivity());
        appVersionText = (TextView) v.findViewById(R.id.tv_about_app_version);
        appVersionText.setText(versionStr);

		return v;
	}

	/**
	 * Undoes onCreateView in turn: the title goes back to the app name, the drawer is unlocked and
	 * the banner ad is reloaded in the activity. The null check covers a drawer that was never
	 * looked up.
	 */
	@Override
	public void onDestroyView() {
		if(listener != null) {
			listener.setTitle(getString(R.string.app_name));
			listener = null;
		}
		if(drawerLayout != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
		((CallActivity)getActivity()).reloadBannerAd();
		super.onDestroyView();
	}
	
}
