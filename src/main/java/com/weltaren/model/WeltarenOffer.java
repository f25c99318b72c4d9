/*
 * Holds one offer as read from a JSON object and lets it move between Android components as a
 * Parcelable. The JSON constructor reads each field by key with the opt methods, derives the
 * credits label from the credit count, and picks the ad type and image URLs by type. The Parcel
 * constructor and writeToParcel copy every field in one fixed order. Setters let callers change
 * fields after parsing, and WeltarenProObj reads the getters to build its flat copy. Parse
 * failures are absorbed in the constructor, which changes the shared GlobalState UI state instead
 * of throwing.
 */
package com.weltaren.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.weltaren.GlobalState;
import com.weltaren.Logger;
import com.weltaren.util.NetworkUtils;

import org.json.JSONObject;

/**
 * Class used to represent an offer for the customer
 */
public class WeltarenOffer implements Parcelable{

    /**
     * JSON key names read by the constructor; some keys are read twice under different constants,
     * as with "subtitle" and "credits".
     */
    public static final String URL_KEY = "clickURL";
    public static final String VAST_FEED_URL_KEY = "vastUrl";
    public static final String AD_TYPE_KEY = "conversionType";
    public static final String AD_ID_KEY = "adId";
    public static final String PREFERRED_IMAGE_KEY = "preferredImgLayout";
    public static final String IS_APK_OFFER_KEY = "apk";
    public static final String IS_WEB_APK_OFFER_KEY = "isWebApk";
    public static final String APK_OFFER_CPE_TERMS_KEY = "cpe";
    public static final String APK_OFFER_OFFER_COMPLETE_EST_TIME_KEY = "offer_complete_est_time";
    public static final String APK_OFFER_CATEGORY_KEY = "category";
    public static final String APK_OFFER_CATEGORY_TEXT_KEY = "categoryText";
    public static final String OFFER_IS_PAID_KEY = "isPaid";
    public static final String OFFER_IS_PRECACHED_VAST_KEY = "vastPrecached";
    /**
     * This is the same "subtitle" key the constructor reads for description, with the same ""
     * default, so a parsed offer holds the same text in vastTitle and description.
     */
    public static final String OFFER_VAST_TITLE_KEY = "subtitle";
    /**
     * The key looked up here is "appId", and its value is stored as packageName.
     */
    public static final String GOOGLE_MARKET_PACKAGE_NAME = "appId";

    /**
     * This is the same "credits" key read for credits, and both reads default to 0, so a parsed
     * offer has equal credits and videoPointsReward.
     */
    public static final String OFFER_VAST_POINTS_KEY = "credits";
    public static final String OFFER_VAST_CURRENCY_KEY = "currencyAmount";
    public static final double OFFER_VAST_DEFAULT_POINTS_VALUE = 0d;
    public static final double OFFER_VAST_DEFAULT_CURRENCY_VALUE = 0d;

    public static final String SQUARE_IMAGE_KEY = "artworkSqr";
    public static final String LONG_IMAGE_KEY = "artworkLong";
    public static final String WIDE_IMAGE_KEY = "artworkWide";
    public static final String SQR_NOT_ICON_IMAGE_KEY = "artworkSqrNotIcon";

    /**
     * The JSON constructor does not store this for a missing adId; optInt gives 0 there.
     */
    public static final int INVALID_AD_ID = -1;

	private String title;
	private String url;
    private String vastUrl;
    private String brandImageUrl;
    private String squareImageUrl;
    private String longImageUrl;
    private String wideImageUrl;
    private String squareNotIconImageUrl;
    private String brandName;
    private double credits;
    private String price;
    private String creditsName;
    private String description;
    /**
     * Set from appRanking only for APP_INSTALL offers; other types keep the default 0.
     */
    private float ranking;
    private String currencyImageUrl;
    /**
     * Parceled as its ordinal, so it must hold a value when writeToParcel runs.
     */
    private WeltarenAdType type;
    private float accumulationOfferPoints;
    private boolean isOfferForAccumulation;
    private boolean isOfferPriceTermFree;
    private int adId;
    /**
     * Raw integer from preferredImgLayout, 0 when absent. There is no setter, so only the two
     * constructors set it.
     */
    private int preferredImage;

    private String sByDialogDescription;
    private String sByDialogTitle;
    private String sByDialogAcceptBtnText;
    private String sByDialogRejectBtnText;
    private boolean isApkOffer;
    private boolean isWebApkOffer;
    private boolean isApkOfferCpe;
    private String apkOfferCompleteEstTime;
    private int apkOfferCategory;
    private String apkOfferCategoryText;
    /**
     * isPaid, isVast and vastTitle have getters only and are set by the two constructors.
     */
    private boolean isPaid;
    private boolean isVast;
    private String vastTitle;
    private String packageName;
    private double videoPointsReward;
    private double videoCurrencyReward;

    /**
     * Android uses this to rebuild offers from a Parcel, including the nested offer that
     * WeltarenProObj reads back with readParcelable.
     */
    public static final Parcelable.Creator<WeltarenOffer> CREATOR = new Parcelable.Creator<WeltarenOffer>() {
        public WeltarenOffer createFromParcel(Parcel in) {
            return new WeltarenOffer(in);
        }

        public WeltarenOffer[] newArray(int size) {
            return new WeltarenOffer[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added on one side must
     * go in at the same position on the other, or every later read shifts.
     */
    private WeltarenOffer(Parcel in) {
        title = in.readString();
        url = in.readString();
        vastUrl = in.readString();
        squareImageUrl = in.readString();
        longImageUrl = in.readString();
        wideImageUrl = in.readString();
        squareNotIconImageUrl = in.readString();
        brandImageUrl = in.readString();
        brandName = in.readString();
        credits = in.readDouble();
        price = in.readString();
        creditsName = in.readString();
        description = in.readString();
        ranking = in.readFloat();
        currencyImageUrl = in.readString();
        // The type travels as its ordinal, so reordering the WeltarenAdType constants changes what an
        // already parceled offer decodes to.
        type = WeltarenAdType.fromOrdinal(in.readInt());
        accumulationOfferPoints = in.readFloat();
        // Booleans travel as one byte each, and any non-zero byte reads as true.
        isOfferForAccumulation = in.readByte() != 0;
        setIsOfferPriceTermFree(in.readByte() != 0);
        adId = in.readInt();
        preferredImage = in.readInt();
        sByDialogDescription = in.readString();
        sByDialogTitle = in.readString();
        sByDialogAcceptBtnText = in.readString();
        sByDialogRejectBtnText = in.readString();
        isApkOffer = in.readByte() != 0;
        isWebApkOffer = in.readByte() != 0;
        isApkOfferCpe = in.readByte() != 0;
        apkOfferCompleteEstTime = in.readString();
        apkOfferCategory = in.readInt();
        apkOfferCategoryText = in.readString();
        isPaid = in.readByte() != 0;
        isVast = in.readByte() != 0;
        vastTitle = in.readString();
        videoPointsReward = in.readDouble();
        videoCurrencyReward = in.readDouble();
        // packageName comes last on both sides, after the two reward doubles, although it is
        // declared before them.
        setPackageName(in.readString());
    }

    @Override
    public int describeContents() {
        // 0 marks that no file descriptors are among the written values.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(vastUrl);
        dest.writeString(squareImageUrl);
        dest.writeString(longImageUrl);
        dest.writeString(wideImageUrl);
        dest.writeString(squareNotIconImageUrl);
        dest.writeString(brandImageUrl);
        dest.writeString(brandName);
        dest.writeDouble(credits);
        dest.writeString(price);
        dest.writeString(creditsName);
        dest.writeString(description);
        dest.writeFloat(ranking);
        dest.writeString(currencyImageUrl);
        // ordinal() is called on type, so an offer whose JSON parse stopped before conversionType
        // was handled still has a null type and cannot be written.
        dest.writeInt(type.ordinal());
        dest.writeFloat(accumulationOfferPoints);
        dest.writeByte((byte)(isOfferForAccumulation ? 1 : 0));
        dest.writeByte((byte)(getIsOfferPriceTermFree() ? 1 : 0));
        dest.writeInt(adId);
        dest.writeInt(preferredImage);
        dest.writeString(sByDialogDescription);
        dest.writeString(sByDialogTitle);
        dest.writeString(sByDialogAcceptBtnText);
        dest.writeString(sByDialogRejectBtnText);
        dest.writeByte((byte)(isApkOffer ? 1 : 0));
        dest.writeByte((byte)(isWebApkOffer ? 1 : 0));
        dest.writeByte((byte)(isApkOfferCpe ? 1 : 0));
        dest.writeString(apkOfferCompleteEstTime);
        dest.writeInt(apkOfferCategory);
        dest.writeString(apkOfferCategoryText);
        dest.writeByte((byte)(isPaid ? 1 : 0));
        dest.writeByte((byte)(isVast ? 1 : 0));
        dest.writeString(vastTitle);
        dest.writeDouble(videoPointsReward);
        dest.writeDouble(videoCurrencyReward);
        dest.writeString(getPackageName());
    }

    /**
     * Builds an offer from its JSON representation.
     */
    public WeltarenOffer(JSONObject JSONOffer, String singular, String plural, String currencyImageUrl) { 
        // Missing keys do not throw here. optString gives "", optInt gives 0, and optBoolean gives
        // false unless a default is passed.
        try {
            title = JSONOffer.optString("title");
            // clickURL and vastUrl go through NetworkUtils.applyUrlPrefixIfNeeded, as do the image
            // URLs below; text fields are stored as read.
            url = NetworkUtils.applyUrlPrefixIfNeeded(JSONOffer.optString(URL_KEY));
            vastUrl = NetworkUtils.applyUrlPrefixIfNeeded(JSONOffer.optString(VAST_FEED_URL_KEY));
            // Defaults to 0 when absent, and then chooses creditsName below.
            credits = JSONOffer.optDouble("credits", 0);
            description = JSONOffer.optString("subtitle");
            price = JSONOffer.optString("priceTerm");
            // A missing adId gives 0 here, not INVALID_AD_ID.
            adId = JSONOffer.optInt(AD_ID_KEY);
            preferredImage = JSONOffer.optInt(PREFERRED_IMAGE_KEY);
            isApkOffer = JSONOffer.optBoolean(IS_APK_OFFER_KEY);
            isWebApkOffer = JSONOffer.optBoolean(IS_WEB_APK_OFFER_KEY);
            isApkOfferCpe = JSONOffer.optBoolean(APK_OFFER_CPE_TERMS_KEY);
            apkOfferCompleteEstTime = JSONOffer.optString(APK_OFFER_OFFER_COMPLETE_EST_TIME_KEY);
            apkOfferCategory = JSONOffer.optInt(APK_OFFER_CATEGORY_KEY);
            apkOfferCategoryText = JSONOffer.optString(APK_OFFER_CATEGORY_TEXT_KEY);
            isPaid = JSONOffer.optBoolean(OFFER_IS_PAID_KEY, false);
            isVast = JSONOffer.optBoolean(OFFER_IS_PRECACHED_VAST_KEY, false);
            vastTitle = JSONOffer.optString(OFFER_VAST_TITLE_KEY, "");
            videoPointsReward = JSONOffer.optDouble(OFFER_VAST_POINTS_KEY, OFFER_VAST_DEFAULT_POINTS_VALUE);
            videoCurrencyReward = JSONOffer.optDouble(OFFER_VAST_CURRENCY_KEY, OFFER_VAST_DEFAULT_CURRENCY_VALUE);
            setPackageName(JSONOffer.optString(GOOGLE_MARKET_PACKAGE_NAME, ""));

            // util for finding currency name or credits name based on credits, number
            if (credits > 1) {
                creditsName = plural;
            }
            else {
                creditsName = singular;
            }

            // Taken from the caller's argument, not from the JSON.
            this.currencyImageUrl = currencyImageUrl;

            // A missing or non-integer conversionType gives -1, which is not a valid ordinal.
            int adTypeInt = JSONOffer.optInt(AD_TYPE_KEY, -1);
            // Any value that isValidOrdinal rejects, including the -1 default, falls back to
            // AUTO_SELECT; a valid value picks the constant at that ordinal.
            if (!WeltarenAdType.isValidOrdinal(adTypeInt)) {
            	type = WeltarenAdType.AUTO_SELECT;
            }
            else {
            	type = WeltarenAdType.fromOrdinal(adTypeInt);
            }
            
            brandName = JSONOffer.optString("brandName");
            // optDouble without a default gives NaN for a missing accumPoints, and the cast keeps
            // it as Float.NaN.
            accumulationOfferPoints = (float) JSONOffer.optDouble("accumPoints");
            isOfferForAccumulation = JSONOffer.optBoolean("isForAccumulation");
            setIsOfferPriceTermFree(JSONOffer.optBoolean("priceTermIsFree"));

            Logger.logMessage("OFFER: title: " + title + " ad type: " + type.toString() + " description: " + description, 0);

            // Only APP_INSTALL offers read the ranking and the four artwork URLs. Other types take
            // the square image from "thumbnail" and leave long, wide and square-not-icon null,
            // which makes isGifOffer false for them.
            if (WeltarenAdType.APP_INSTALL.equals(type)) {
            	String rankingStr = JSONOffer.optString("appRanking");
            	// A missing appRanking gives "", on which Float.valueOf throws, so this fallback
            	// to 0 covers both missing and non-numeric rankings.
            	try {
            		ranking = Float.valueOf(rankingStr);
            	}
            	catch (Exception e) {
            	    ranking = 0f;
            	}
                // Concatenating with "" makes each of these four fields a non-null String.
                squareImageUrl = "" + NetworkUtils.applyUrlPrefixIfNeeded(JSONOffer.optString(SQUARE_IMAGE_KEY));
                longImageUrl = "" + NetworkUtils.applyUrlPrefixIfNeeded(JSONOffer.optString(LONG_IMAGE_KEY));
                wideImageUrl = "" + NetworkUtils.applyUrlPrefixIfNeeded(JSONOffer.optString(WIDE_IMAGE_KEY));
                squareNotIconImageUrl = "" + NetworkUtils.applyUrlPrefixIfNeeded(JSONOffer.optString(SQR_NOT_ICON_IMAGE_KEY));
            }
            else {
                squareImageUrl = NetworkUtils.applyUrlPrefixIfNeeded(JSONOffer.optString("thumbnail"));
                Logger.logMessage("not app install squareImageUrl url:" + squareImageUrl, 0);
            }
            
            // Read for every ad type, after the type-specific images.
            brandImageUrl = NetworkUtils.applyUrlPrefixIfNeeded(JSONOffer.optString("brandImage"));
            // Dialog texts that WeltarenProObj copies out as its dialog description, title and two
            // button labels.
            sByDialogDescription = JSONOffer.optString("sByDialogDescription");
            sByDialogTitle = JSONOffer.optString("sByDialogTitle");
            sByDialogAcceptBtnText = JSONOffer.optString("sByDialogAcceptBtnText");
            sByDialogRejectBtnText = JSONOffer.optString("sByDialogRejectBtnText");
        } catch (Exception e) {
            // On a failure the offer stays partly filled and the global UI state switches to
            // NOT_SHOWING_AD. No exception reaches the caller.
            GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;            
        }
    }

    /**
     * Setters store values without checks and without the URL prefixing the JSON constructor
     * applies.
     */
    public void setTitle(String title){
        this.title = title;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public void setVastUrl(String vastUrl){
        this.vastUrl = vastUrl;
    }

    public void setSquareImageUrl(String squareImageUrl){
        this.squareImageUrl = squareImageUrl;
    }

    public void setLongImageUrl(String longImageUrl) {
        this.longImageUrl = longImageUrl;
    }

    public void setWideImageUrl(String wideImageUrl) {
        this.wideImageUrl = wideImageUrl;
    }

    public void setSquareNotIconImageUrl(String iconImageUrl) {
        this.squareNotIconImageUrl = iconImageUrl;
    }

    /**
     * Writes brandImageUrl, the value WeltarenProObj uses as its imageUrl.
     */
    public void setBrandImage(String brandImageUrl){
        this.brandImageUrl = brandImageUrl;
    }

    public void setCredits(double credits){
        this.credits = credits;
    }

    public void setPrice(String price){
        this.price = price;
    }

    public void setCreditsName(String creditsName){
        this.creditsName = creditsName;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public void setRanking(float ranking){
        this.ranking = ranking;
    }
    
    public void setType(WeltarenAdType type){
    	this.type = type;
    }
    
    public void setAdId(int adId) { this.adId = adId; } 
    
    public int getAdId() { return this.adId; } 
    
    public WeltarenAdType getType(){
    	return this.type;
    }

    public void setCurrencyImageUrl(String currencyImageUrl){
        this.currencyImageUrl = currencyImageUrl;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getBrandName() {
        return this.brandName;
    }

    public String getTitle(){
        return this.title;
    }

    public String getUrl(){
        return this.url;
    }

    public String getVastUrl() {
        return vastUrl;
    }

    public String getSquareImageUrl() {
        return squareImageUrl;
    }

    public String getBrandImageUrl() {
        return this.brandImageUrl;
    }

    public double getCredits() {
        return this.credits;
    }

    public String getPrice() {
        return this.price;
    }

    public String getCreditsName() {
        return this.creditsName;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * The float field is boxed into a Float on return.
     */
    public Float getRanking() {
        return this.ranking;
    }

    public String getLongImageUrl() {
        return this.longImageUrl;
    }

    public String getWideImageUrl() {
        return this.wideImageUrl;
    }

    public String getSquareNotIconImageUrl() {
        return this.squareNotIconImageUrl;
    }

    public String getCurrencyImageUrl(){
        return this.currencyImageUrl;
    }

    public float getAccumulationOfferPoints() {
        return accumulationOfferPoints;
    }

    public void setAccumulationOfferPoints(float mAccumulationOfferPoints) {
        this.accumulationOfferPoints = mAccumulationOfferPoints;
    }

    public boolean getIsOfferForAccumulation() {
        return isOfferForAccumulation;
    }

    public void setIsOfferForAccumulation(boolean isOfferForAccumulation) {
        this.isOfferForAccumulation = isOfferForAccumulation;
    }

    public boolean getIsOfferPriceTermFree() {
        return isOfferPriceTermFree;
    }

    public void setIsOfferPriceTermFree(boolean mIsOfferPriceTermFree) {
        this.isOfferPriceTermFree = mIsOfferPriceTermFree;
    }
    
    public int getPreferredImage(){
    	return preferredImage;
    }
    
	public String getSByDialogDescription() {
		return sByDialogDescription;
	}

	public void setSByDialogDescription(String mDialogDescription) {
		this.sByDialogDescription = mDialogDescription;
	}

	public String getSByDialogAcceptBtnText() {
		return sByDialogAcceptBtnText;
	}

	public void setSByDialogAcceptBtnText(String mDialogAcceptBtnText) {
		this.sByDialogAcceptBtnText = mDialogAcceptBtnText;
	}

	public String getSByDialogRejectBtnText() {
		return sByDialogRejectBtnText;
	}

	public void setSByDialogRejectBtnText(String mDialogRejectBtnText) {
		this.sByDialogRejectBtnText = mDialogRejectBtnText;
	}

	public String getSByDialogTitle() {
		return sByDialogTitle;
	}

	public void setSByDialogTitle(String sByDialogTitle) {
		this.sByDialogTitle = sByDialogTitle;
	}

	public boolean getIsApkOffer() {
		return isApkOffer;
	}

    public void setIsApkOffer(boolean isApkOffer) {
        this.isApkOffer = isApkOffer;
    }

    public boolean isWebApkOffer() {
        return isWebApkOffer;
    }

    public void setIsWebApkOffer(boolean isWebApkOffer) {
        this.isWebApkOffer = isWebApkOffer;
    }

    public boolean isApkOfferIsCpe() {
        return isApkOfferCpe;
    }

    public void setApkOfferIsCpe(boolean apkOfferIsCpe) {
        this.isApkOfferCpe = apkOfferIsCpe;
    }

    public String getApkOfferCompleteEstTime() {
        return apkOfferCompleteEstTime;
    }

    public void setApkOfferCompleteEstTime(String apkOfferCompleteEstTime) {
        this.apkOfferCompleteEstTime = apkOfferCompleteEstTime;
    }

    public int getApkOfferCategory() {
        return apkOfferCategory;
    }

    public void setApkOfferCategory(int apkOfferCategory) {
        this.apkOfferCategory = apkOfferCategory;
    }

    public String getApkOfferCategoryText() {
        return apkOfferCategoryText;
    }

    public void setApkOfferCategoryText(String apkOfferCategoryText) {
        this.apkOfferCategoryText = apkOfferCategoryText;
    }

    public boolean getIsPaid() {
        return this.isPaid;
    }

    public boolean getIsVast() {
        return this.isVast;
    }

    public String getVastTitle() {
        return this.vastTitle;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Looks for ".gif" anywhere in the square-not-icon URL, so both "a/b.gif" and "a/b.gif?w=2"
     * count. A null or empty URL gives false.
     */
    public boolean isGifOffer() {
        boolean isGifOffer = false;
        String sqrNotIconUrl = getSquareNotIconImageUrl();
        if (!TextUtils.isEmpty(sqrNotIconUrl) && sqrNotIconUrl.contains(".gif")) {
            isGifOffer = true;
        }

        return isGifOffer;
    }

    /**
     * After JSON parsing this equals getCredits, since both read "credits"; setCredits changes
     * only credits.
     */
    public double getVideoPointsReward() {
        return this.videoPointsReward;
    }

    /**
     * Read from currencyAmount, with a default of 0.
     */
    public double getVideoCurrencyReward() {
        return this.videoCurrencyReward;
    }

}
