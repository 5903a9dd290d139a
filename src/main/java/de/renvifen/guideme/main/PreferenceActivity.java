package de.renvifen.guideme.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import de.renvifen.guideme.R;
import de.renvifen.guideme.data.PersonalLocation;

/**
 * Preference screen built from the same preferences resource that MainActivity reads its defaults
 * from.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {
	private static String LANG;

	public void onCreate(Bundle in){
		super.onCreate(in);
		this.addPreferencesFromResource(R.xml.preferences);
		LANG = getResources().getString(R.string.pref_key_lang);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen p, Preference pref){
		if(pref.hasKey()&&pref.getKey().equals(LANG)){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// On a click on the language preference, the stored value, or "de" if none is stored,
			// is copied into PersonalLocation's static field, and the language then picked
			// replaces it.
			PersonalLocation.preferred_language = sp.getString(LANG, "de");
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference changed, Object language) {
					PersonalLocation.preferred_language = (String) language;
					return true;
				}
			});
		}
		return super.onPreferenceTreeClick(p, pref);
	}
}
