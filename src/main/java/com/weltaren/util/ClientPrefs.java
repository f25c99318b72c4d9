/*
 * Keeps client identity and consent in SharedPreferences from PreferenceStore: a lock-free counter
 * hands out cyclic ids, the client id is created once and then reused, and the GDPR flag and
 * consent string are stored under fixed keys.
 */
package com.weltaren.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.weltaren.Logger;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class ClientPrefs {

	private static final AtomicInteger idSequence = new AtomicInteger(1);
	
	/**
	 * Returns the current value and advances the counter, wrapping to 1 after 0xFFFFFF; a failed
	 * compareAndSet means another thread moved the counter first, so the loop reads again and
	 * retries. Example: at 0xFFFFFF it returns 0xFFFFFF and stores 1.
	 */
	public static int nextId() {
		for (;;) {
			int current = idSequence.get();
			int next = current + 1;
			if (next > 0xFFFFFF) {
				next = 1;
			}
			if (idSequence.compareAndSet(current, next)) {
				return current;
			}
		}
	}
	
	public static final String getClientId(Context context, String clientId) {
		return (clientId == null) ? generateClientId(context) : clientId;
	}

	/**
	 * Null or empty becomes "0".
	 */
	public static final String normalizeAppId(String appId) {
		return TextUtils.isEmpty(appId) ? "0" : appId;
	}

	
	/**
	 * A stored id always wins; otherwise a random long is saved as hex and committed before it is
	 * returned. A null context gives "NA" without touching storage.
	 */
	public static String generateClientId(Context context) {
		if (context == null) {
			Logger.logMessage("generateClientId got null context, cannot produce clientId!", 0);
			return "NA";
		}
		SharedPreferences prefs = PreferenceStore.getPreferences(context);
		String id = prefs.getString("client_id", null);
		if (id != null) {
			return id;
		}
		String generatedClientId = Long.toHexString(new Random().nextLong());
		prefs.edit().putString("client_id", generatedClientId).commit();
		return generatedClientId;
	}

	/**
	 * Saves the GDPR flag and the consent string in SharedPreferences.
	 * @param context
	 * @param isAccepted
	 * @param consent
	 */
	public static void saveConsent (Context context, boolean isAccepted, String consent)
	{
		// The flag and the string go through two separate edits, each committed on its own.
		SharedPreferences prefs = PreferenceStore.getPreferences(context);
		prefs.edit().putBoolean("weltaren_gdpr", isAccepted).commit();
		prefs.edit().putString("weltaren_consent", consent).commit();
	}

	public static boolean isGdprAccepted (Context context)
	{
		SharedPreferences prefs = PreferenceStore.getPreferences(context);
		return prefs.getBoolean("weltaren_gdpr", false);
	}

	public static String getConsent (Context context)
	{
		SharedPreferences prefs = PreferenceStore.getPreferences(context);
		return prefs.getString("weltaren_consent", "");
	}
}
