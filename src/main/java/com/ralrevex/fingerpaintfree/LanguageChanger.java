/*
 * Lets the user pick the app language from a single-choice dialog and stores the choice in default
 * shared preferences under "language". Positions in the dialog's string array, in locales and in
 * getSelectedLanguage must line up: 0 en, 1 pt, 2 ru, 3 uk, 4 it.
 */
package com.ralrevex.fingerpaintfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class LanguageChanger {
	LastPaintings activity;
	SharedPreferences sPref;
	String[] locales = {"en", "pt", "ru", "uk", "it"};
	
	public LanguageChanger (LastPaintings activity) {
		this.activity = activity;
	}
	
	public void showDialog() {
		final String[] languages = activity.getResources().getStringArray(R.array.language);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.language));
		builder.setSingleChoiceItems(languages, getSelectedLanguage(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The preference is committed before the activity's updateLanguage is called.
				saveLocale(locales[item]);
				activity.updateLanguage();
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	public int getSelectedLanguage() {
		int curLocaleCode = 0;
		sPref = PreferenceManager.getDefaultSharedPreferences(activity);
		// With nothing stored, the device language is used; any other code, including "en", maps
		// to position 0.
		String curLocale = sPref.getString("language", Locale.getDefault().getLanguage().toString());
		if (curLocale.equals("uk")) {
			curLocaleCode = 3; 
		} else if (curLocale.equals("pt")) {
			curLocaleCode = 1; 
		} else if (curLocale.equals("ru")) {
			curLocaleCode = 2; 
		} else if (curLocale.equals("it")) {
			curLocaleCode = 4; 
		} 
		return curLocaleCode;
	}
	
	public void saveLocale (String locale) {
		sPref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString("language", locale);
		// commit writes synchronously and returns only after the value is stored.
		ed.commit();
	}

}
