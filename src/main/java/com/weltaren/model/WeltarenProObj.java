/*
 * Bundles one offer's promo data, such as the image and click URLs, token name and amount, ad
 * type, dialog texts and video rewards, together with the offer itself, and carries it between
 * components as a Parcelable. It is built either from a full argument list or from a
 * WeltarenOffer. writeToParcel and the private Parcel constructor move the fields in one shared
 * order, with the nested offer first.
 */
package com.weltaren.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Flat copy of the offer fields a promo needs, plus the WeltarenOffer itself. Values are copied once
 * in the constructor, so later setter calls on the offer do not reach these fields.
 */
public class WeltarenProObj implements Parcelable {

	/**
	 * When built from an offer, this holds the offer's brand image URL, not one of its artwork
	 * URLs.
	 */
	private String imageUrl;
	private String clickUrl;
	private String tokenName;
	/**
	 * When built from an offer, tokenAmount is its credits and tokenName is its singular or plural
	 * credits label.
	 */
	private double tokenAmount;
	private WeltarenAdType adType;
	private String brandName;
	private int adId;
	/**
	 * Holds the same object the caller passed, so changes to it show through getWeltarenSubOffer
	 * even though the flat getters keep their copied values.
	 */
	private WeltarenOffer weltarenOffer;
	private String dialogDescription;
	private String dialogAcceptBtnText;
	private String dialogRejectBtnText;
	private String dialogTitle;
	private boolean isVast;
    private String vastTitle;
    private String packageName;
    private double videoPointsReward;
    private double videoCurrencyReward;

	/**
	 * Takes every value directly and reads nothing from weltarenOffer, so the flat fields need not
	 * match that offer.
	 */
	public WeltarenProObj(String imageUrl, String clickUrl, String tokenName, String brandName, double amount,
			WeltarenAdType adType, int adId, WeltarenOffer weltarenOffer, String dialogDescription, String dialogTitle,
			String dialogAcceptBtnText, String dialogRejectBtnText, boolean isVast, String vastTitle,
			String packageName, double videoPointsReward, double videoCurrencyReward) {
		this.imageUrl = imageUrl;
		this.clickUrl = clickUrl;
		this.tokenName = tokenName;
		this.brandName = brandName;
		this.tokenAmount = amount;
		this.adType = adType;
		this.adId = adId;
		this.weltarenOffer = weltarenOffer;
		this.dialogDescription = dialogDescription;
		this.setDialogTitle(dialogTitle);
		this.dialogAcceptBtnText = dialogAcceptBtnText;
		this.dialogRejectBtnText = dialogRejectBtnText;
		this.isVast = isVast;
		this.vastTitle = vastTitle;
        this.packageName = packageName;
        this.videoPointsReward = videoPointsReward;
        this.videoCurrencyReward = videoCurrencyReward;
	}

	/**
	 * Reads each value through the offer's getters, so offer must be non-null.
	 */
	public WeltarenProObj(WeltarenOffer offer) {
		this.clickUrl = offer.getUrl();
		this.imageUrl = offer.getBrandImageUrl();
		this.tokenName = offer.getCreditsName();
		this.brandName = offer.getBrandName();
		this.tokenAmount = offer.getCredits();
		this.adType = offer.getType();
		this.adId = offer.getAdId();
		this.weltarenOffer = offer;
		this.dialogDescription = offer.getSByDialogDescription();
		this.setDialogTitle(offer.getSByDialogTitle());
		this.dialogAcceptBtnText = offer.getSByDialogAcceptBtnText();
		this.dialogRejectBtnText = offer.getSByDialogRejectBtnText();
		this.isVast = offer.getIsVast();
		this.vastTitle = offer.getVastTitle();
        this.packageName = offer.getPackageName();
        this.videoPointsReward = offer.getVideoPointsReward();
        this.videoCurrencyReward = offer.getVideoCurrencyReward();
	}

	public boolean getIsVast() {
		return isVast;
	}

	public int describeContents() {
		return 0;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public String getTokenName() {
		return tokenName;
	}

	public double getTokenAmount() {
		return tokenAmount;
	}

	public WeltarenAdType getAdType() {
		return adType;
	}

	public String getBrandName() {
		return brandName;
	}

	public int getAdid() {
		return adId;
	}

	/**
	 * After a parcel round trip this is a new WeltarenOffer rebuilt by its CREATOR, not the
	 * instance given to the constructor.
	 */
	public WeltarenOffer getWeltarenSubOffer() {
		return weltarenOffer;
	}

	/**
	 * Writes the nested offer first and then the flat fields, in the order the Parcel constructor
	 * reads them. adType must be non-null because its ordinal is written.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(weltarenOffer, flags);
		dest.writeString(imageUrl);
		dest.writeString(clickUrl);
		dest.writeString(tokenName);
		dest.writeString(brandName);
		dest.writeDouble(tokenAmount);
		dest.writeInt(adType.ordinal());
		dest.writeInt(adId);
		dest.writeString(dialogDescription);
		dest.writeString(getDialogTitle());
		dest.writeString(dialogAcceptBtnText);
		dest.writeString(dialogRejectBtnText);
		dest.writeByte((byte) (isVast ? 1 : 0));
		dest.writeString(vastTitle);
        dest.writeString(packageName);
        dest.writeDouble(videoPointsReward);
        dest.writeDouble(videoCurrencyReward);
	}

	/**
	 * Only CREATOR calls this.
	 */
	private WeltarenProObj(Parcel in) {
		// Passing WeltarenOffer's class loader lets readParcelable find its CREATOR. A null offer
		// written by writeParcelable comes back as null.
		weltarenOffer = (WeltarenOffer) in.readParcelable(WeltarenOffer.class.getClassLoader());
		imageUrl = in.readString();
		clickUrl = in.readString();
		tokenName = in.readString();
		brandName = in.readString();
		tokenAmount = in.readDouble();
		// adType travels as an ordinal, so the order of the WeltarenAdType constants is part of this
		// format.
		adType = WeltarenAdType.fromOrdinal(in.readInt());
		adId = in.readInt();
		dialogDescription = in.readString();
		setDialogTitle(in.readString());
		dialogAcceptBtnText = in.readString();
		dialogRejectBtnText = in.readString();
		isVast = in.readByte() != 0;
		vastTitle = in.readString();
        packageName = in.readString();
        videoPointsReward = in.readDouble();
        videoCurrencyReward = in.readDouble();
	}

	public String getDialogDescription() {
		return dialogDescription;
	}

	public void setDialogDescription(String dialogDescription) {
		this.dialogDescription = dialogDescription;
	}

	public String getDialogAcceptBtnText() {
		return dialogAcceptBtnText;
	}

	public void setDialogAcceptBtnText(String dialogAcceptBtnText) {
		this.dialogAcceptBtnText = dialogAcceptBtnText;
	}

	public String getDialogRejectBtnText() {
		return dialogRejectBtnText;
	}

	public void setDialogRejectBtnText(String dialogRejectBtnText) {
		this.dialogRejectBtnText = dialogRejectBtnText;
	}

	public String getDialogTitle() {
		return dialogTitle;
	}

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	/**
	 * Lets Android rebuild a WeltarenProObj from a Parcel through the private constructor.
	 */
	public static final Parcelable.Creator<WeltarenProObj> CREATOR = new Parcelable.Creator<WeltarenProObj>() {
		public WeltarenProObj[] newArray(int size) {
			return new WeltarenProObj[size];
		}

		public WeltarenProObj createFromParcel(Parcel in) {
			return new WeltarenProObj(in);
		}
	};

    public String getVastTitle() {
        return this.vastTitle;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * For an object built from an offer that was parsed from JSON and not changed since, this
     * matches getTokenAmount, because both trace back to the "credits" key.
     */
    public double getVideoPointsReward() {
        return this.videoPointsReward;
    }

    public double getVideoCurrencyReward() {
        return this.videoCurrencyReward;
    }
}
