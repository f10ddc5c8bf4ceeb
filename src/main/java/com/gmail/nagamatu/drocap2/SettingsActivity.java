/*
 * Builds the settings screen from the main preferences XML plus one of two reboot sections, chosen
 * once here by whether main reports notification capture mode, and always reports RESULT_OK.
 */
package com.gmail.nagamatu.drocap2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	addPreferencesFromResource(R.xml.preferences);
	addPreferencesFromResource(main.isCaptureModeNotification(this) ? R.xml.reboot : R.xml.reboot_disabled);
	setResult(RESULT_OK);
    }
}
