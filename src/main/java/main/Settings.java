/*
 * Hosts the preference screen. onCreate sets the title bar with a back icon and puts
 * SettingsFragment, which inflates the preference XML, into the activity's content area. The home
 * item behaves like Back.
 */
package main;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import exceptions.ExceptionManager;

import general.ActivityBase;

import tracking.solutions.ptdriver.R;

/**
 * Settings screen: the preferences of res/xml/pref_settings.xml, kept in the default shared
 * preferences under the pref_* keys the app reads.
 */
public class Settings extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			SetTitle(getString(R.string.settings_title), R.drawable.icon_back_white, true, true);
			// Replacing android.R.id.content puts the fragment in the activity's root view, in
			// place of anything already there, rather than stacking another one on top.
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
		catch(Exception ex)
		{
			// A failure here leaves the screen without its preferences but still open.
			ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is the title bar's up arrow. Returning true marks it consumed, so the base class
		// does not act on it as well.
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_settings);
		}
	}
}
