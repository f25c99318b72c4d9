/*
 * Holds colors, font sizes, typeface and flag settings for the sponsored-by view, filled from one
 * JSON object kept in preferences. loadFromPreferences reads the stored string, builds a
 * JSONObject and hands it to parseJson, which assigns every field from its own key. The getters
 * and setDisplayX then read or change those fields. Call loadFromPreferences before reading the
 * getters, and check its result.
 */
package com.weltaren.model;

import android.content.Context;
import android.text.TextUtils;

import com.weltaren.Logger;
import com.weltaren.util.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Styling for the sponsored-by view, read from a JSON string stored in preferences under
 * "WeltarenSponsoredByViewProperties_File". Until a load succeeds, the fields hold Java defaults (0,
 * null, false), not the fallback values parseJson uses.
 */
public class SponsoredByViewProperties {

	/**
	 * Font sizes, like typefaceValue, hold Integer.MIN_VALUE after a load when the key is absent
	 * or not an int, so a caller can tell a missing size from a stored 0.
	 */
	private int titleFontSize;
	private int descFontSize;
	private int okFontSize;
	private int cancelFontSize;
	/**
	 * Color fields hold the raw JSON strings with no parsing or validation here; after a load an
	 * absent or unreadable key leaves "" rather than null.
	 */
	private String titleTextColor;
	private String descTextColor;
	private String bgColor;
	private String bgColor2;
	private String borderColor;
	private String cancelBtnColor;
	private String cancelBtnTextColor;
	private String okBtnColor;
	private String okBtnTextColor;
	private int typefaceValue;
	private boolean fontBold;
	private boolean fontItalic;
	private boolean displayX;
	private String windowColor;

	/**
	 * Returns true only when a non-empty string was found and parsed as a JSON object. A null or
	 * empty preference, or text that is not a valid JSON object, returns false and leaves every
	 * field as it was before the call.
	 */
	public boolean loadFromPreferences(Context context) {
		boolean success;
		String representingString = PreferenceStore.getPreferences(context).getString("WeltarenSponsoredByViewProperties_File", null);

		if (TextUtils.isEmpty(representingString)) {
			success = false;
		} else {
			try {
				JSONObject jo = new JSONObject(representingString);
				// parseJson catches every per-key failure itself, so once the JSONObject is built
				// the load counts as a success even if no expected key is present.
				parseJson(jo);
				success = true;
			} catch (JSONException ex) {
				Logger.logException(ex, 0);
				success = false;
			}
		}

		return success;
	}
	
	/**
	 * Each key has its own try block, so one missing or wrongly typed value sets only that field
	 * to its fallback and the rest still load. Every field is assigned on each call, so a second
	 * load fully replaces the first.
	 */
	private void parseJson(JSONObject jo){
		// Missing keys fall back to Integer.MIN_VALUE, "" or false
		try {
			titleFontSize = jo.getInt("fontSizeTitle");
		} catch (JSONException ex) {
			titleFontSize = Integer.MIN_VALUE;
		}
		try {
			descFontSize = jo.getInt("fontSizeDesc");
		} catch (JSONException ex) {
			descFontSize = Integer.MIN_VALUE;
		}
		try {
			okFontSize = jo.getInt("fontSizeOk");
		} catch (JSONException ex) {
			okFontSize = Integer.MIN_VALUE;
		}
		try {
			cancelFontSize = jo.getInt("fontSizeCancel");
		} catch (JSONException ex) {
			cancelFontSize = Integer.MIN_VALUE;
		}
		try {
			titleTextColor = jo.getString("textColorTitle");
		} catch (JSONException ex) {
			titleTextColor = "";
		}
		try {
			descTextColor = jo.getString("textColorDesc");
		} catch (JSONException ex) {
			descTextColor = "";
		}
		try {
			bgColor = jo.getString("bgColor");
		} catch (JSONException ex) {
			bgColor = "";
		}
		try {
			bgColor2 = jo.getString("bgColor2");
		} catch (JSONException ex) {
			bgColor2 = "";
		}
		try {
			borderColor = jo.getString("borderColor");
		} catch (JSONException ex) {
			borderColor = "";
		}
		try {
			cancelBtnColor = jo.getString("cancelBtnColor");
		} catch (JSONException ex) {
			cancelBtnColor = "";
		}
		try {
			cancelBtnTextColor = jo.getString("cancelBtnTextColor");
		} catch (JSONException ex) {
			cancelBtnTextColor = "";
		}
		try {
			okBtnColor = jo.getString("okBtnColor");
		} catch (JSONException ex) {
			okBtnColor = "";
		}
		try {
			okBtnTextColor = jo.getString("okBtnTextColor");
		} catch (JSONException ex) {
			okBtnTextColor = "";
		}
		try {
			typefaceValue = jo.getInt("typefaceIntValue");
		} catch (JSONException ex) {
			typefaceValue = Integer.MIN_VALUE;
		}
		try {
			fontBold = jo.getBoolean("isFontBold");
		} catch (JSONException ex) {
			fontBold = false;
		}
		try {
			fontItalic = jo.getBoolean("isFontItalic");
		} catch (JSONException ex) {
			fontItalic = false;
		}
		try {
			// Goes through the public setter rather than the field, so a caller's later
			// setDisplayX call and a reload both write the same place.
			setDisplayX(jo.getBoolean("displayX"));
		} catch (JSONException ex) {
			setDisplayX(false);
		}
		try {
			windowColor = jo.getString("windowColor");
		} catch (JSONException ex) {
			windowColor = "";
		}
	}

	/**
	 * @return the bgColor
	 */
	public String getBgColor() {
		return bgColor;
	}

	/**
	 * @return the bgColor2
	 */
	public String getBgColor2() {
		return bgColor2;
	}

	/**
	 * @return the cancelBtnColor
	 */
	public String getCancelBtnColor() {
		return cancelBtnColor;
	}

	/**
	 * @return the okBtnColor
	 */
	public String getOkBtnColor() {
		return okBtnColor;
	}

	/**
	 * @return the typefaceValue
	 */
	public int getTypefaceValue() {
		return typefaceValue;
	}

	/**
	 * @return the fontBold
	 */
	public boolean isFontBold() {
		return fontBold;
	}

	/**
	 * @return the fontItalic
	 */
	public boolean isFontItalic() {
		return fontItalic;
	}

	/**
	 * @return the cancelBtnTextColor
	 */
	public String getCancelBtnTextColor() {
		return cancelBtnTextColor;
	}

	/**
	 * @return the okBtnTextColor
	 */
	public String getOkBtnTextColor() {
		return okBtnTextColor;
	}

	public boolean isDisplayX() {
		return displayX;
	}

	/**
	 * Overrides the loaded value until the next successful loadFromPreferences, which assigns it
	 * again.
	 */
	public void setDisplayX(boolean displayX) {
		this.displayX = displayX;
	}

	/**
	 * @return the windowColor
	 */
	public String getWindowColor() {
		return windowColor;
	}

	/**
	 * @return the titleFontSize
	 */
	@SuppressWarnings("unused")
	public int getTitleFontSize() {
		return titleFontSize;
	}

	/**
	 * @return the descFontSize
	 */
	@SuppressWarnings("unused")
	public int getDescFontSize() {
		return descFontSize;
	}

	/**
	 * @return the okFontSize
	 */
	@SuppressWarnings("unused")
	public int getOkFontSize() {
		return okFontSize;
	}

	/**
	 * @return the cancelFontSize
	 */
	@SuppressWarnings("unused")
	public int getCancelFontSize() {
		return cancelFontSize;
	}

	/**
	 * @return the titleTextColor
	 */
	@SuppressWarnings("unused")
	public String getTitleTextColor() {
		return titleTextColor;
	}

	/**
	 * @return the descTextColor
	 */
	@SuppressWarnings("unused")
	public String getDescTextColor() {
		return descTextColor;
	}
}
