/*
 * Collects the companion ads of one creative together with its sequence number, and counts as
 * empty only when it has neither companions nor ad text.
 */
package com.weltaren.sourcekit.vast.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds the companion ads of a creative.
 */
public class Creative implements Serializable {
	
    private int sequence;
	private ArrayList<CompanionAd> companions = new ArrayList<CompanionAd>();
	
	private String adText;
	
	/**
	 * Returns the supplied companions
	 */
	public ArrayList<CompanionAd> getCompanions() {
		return companions;
	}

	public void addCompanion(CompanionAd companion) {
		companions.add(companion);
	}

	/**
	 * Returns the sequence number
	 */
	public int getSequence() {
		return sequence;
	}

	public void setSequence(int value) {
		sequence = value;
	}

	/**
	 * True only when the list is empty and adText is null or the empty string, as judged by
	 * TextUtils.isEmpty.
	 */
	public boolean isEmpty() {
		return companions.isEmpty() && TextUtils.isEmpty(adText);
	}

}
