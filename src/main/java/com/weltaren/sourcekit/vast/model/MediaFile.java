/*
 * Plain holder for the attributes of one media file; the numbers are BigInteger and the flags are
 * boxed Boolean, so any of them stays null until its setter runs.
 */
package com.weltaren.sourcekit.vast.model;

import java.math.BigInteger;

public class MediaFile {
	/**
	 * Only value, type and the two dimensions have getters; the other fields are read back only
	 * through toString.
	 */
	private String value;
	private String id;
	private String delivery;
	private String type;
	private BigInteger bitrate;
	private BigInteger mediaWidth;
	private BigInteger mediaHeight;
	private Boolean scalable;
	private Boolean maintainAspectRatio;
	private String apiFramework;

	public MediaFile() {
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setId(String value) {
		this.id = value;
	}

	public void setDelivery(String value) {
		this.delivery = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public void setBitrate(BigInteger value) {
		this.bitrate = value;
	}

	public BigInteger getMediaWidth() {
		return mediaWidth;
	}

	public void setMediaWidth(BigInteger value) {
		this.mediaWidth = value;
	}

	public BigInteger getMediaHeight() {
		return mediaHeight;
	}

	public void setMediaHeight(BigInteger value) {
		this.mediaHeight = value;
	}

	public void setScalable(Boolean value) {
		this.scalable = value;
	}

	public void setMaintainAspectRatio(Boolean value) {
		this.maintainAspectRatio = value;
	}

	public void setApiFramework(String value) {
		this.apiFramework = value;
	}

	@Override
	public String toString() {
		// Prints mediaWidth and mediaHeight under the labels width and height, and prints null for
		// any field never set.
		return "MediaFile [value=" + value + ", id=" + id + ", delivery=" + delivery + ", type=" + type + ", bitrate=" + bitrate + ", width=" + mediaWidth + ", height=" + mediaHeight + ", scalable="
				+ scalable + ", maintainAspectRatio=" + maintainAspectRatio + ", apiFramework=" + apiFramework + "]";
	}
	
	
}
