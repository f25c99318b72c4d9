/*
 * Final fields set once in the constructor; Serializable so it can travel in an Intent, which also
 * needs every Creative in the list to be serializable.
 */
package com.weltaren.sourcekit.vast.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A parsed VAST document: the URL of the media file picked for this device and the creatives
 * that carry companion ads. It travels to the player as an Intent extra.
 */
public class VASTModel implements Serializable {

	private final String pickedMediaFileURL;
	private final ArrayList<Creative> creativesList;

	public VASTModel(String pickedMediaFileURL, ArrayList<Creative> creativesList) {
		this.pickedMediaFileURL = pickedMediaFileURL;
		this.creativesList = creativesList;
	}

	public String getPickedMediaFileURL() {
		return pickedMediaFileURL;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show in this model.
	 */
	public ArrayList<Creative> getCreativesList() {
		return creativesList;
	}
}
