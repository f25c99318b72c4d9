/*
 * Shows an offer wall: a top bar with a menu icon and logo, an optional accumulation progress
 * section, and a grid of offers fetched as JSON from a request URL built from the fragment's
 * arguments. loadOffers fetches the list, then showOffersWithAccumulation drops offers whose app
 * is already installed and hands the rest to the grid, or shows the empty label instead. seenAdIds
 * and notSeenAdIds are shared by the touch, scroll, resume and pause handlers: onResume marks
 * every loaded offer unseen, recordVisibleAds moves ads that are at least 60% visible into the
 * seen list, and onPause records once more and reports both lists. The fetched JSON and currency
 * values are kept in fields, so onConfigurationChanged rebuilds the grid without fetching again.
 */
package com.weltaren.view;

import com.weltaren.R;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.weltaren.AdRequestBuilder;
import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.ImpressionReporter;
import com.weltaren.LocalisationManager;
import com.weltaren.Logger;
import com.weltaren.NetworkHelper;
import com.weltaren.WeltarenConfig;
import com.weltaren.Weltaren;
import com.weltaren.WeltarenError;
import com.weltaren.model.AdPlacement;
import com.weltaren.model.WeltarenOffer;
import com.weltaren.util.CacheDirResolver;
import com.weltaren.util.ClientPrefs;
import com.weltaren.util.NetworkUtils;
import com.weltaren.util.ScreenUtils;
import com.weltaren.view.recycler.OffersGridView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.OnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferwallFragment extends Fragment {

    private OffersGridView offersGrid;
    private TextView noOffersView;

    /**
     * Static, so the localised empty-offers text is shared by every instance and is reassigned
     * each time onCreateView runs.
     */
    private static String noOffersText;
    private String appId;
    private String clientId;
    private String advertiserId;
    private String customParams;
    private String usrStat;
    private String level;
    private String callingUrl;
    private int userAge;
    private String userGender;

    /**
     * The last fetched offers array and the currency and accumulation values below are kept so
     * onConfigurationChanged can rebuild the grid from them; they stay null or zero until a fetch
     * succeeds.
     */
    private JSONArray offersJson;
    private String creditsSingular;
    private String creditsPlural;
    private String currencyUrl;
    private float accumulatedBalance;
    private String accumDescText;
    /**
     * Read from the response's isForAccumulation flag; showOffersWithAccumulation uses this field,
     * not its balance argument, to decide whether the accumulation section is visible.
     */
    private boolean isAccumulation = false;

    /**
     * Offers actually handed to the grid after installed apps are removed; populateNotSeenAds
     * reads their ad ids.
     */
    private WeltarenOffer[] offers;

    /**
     * Impression lists: ids of ads counted as seen, and ids of loaded ads not yet seen.
     * recordVisibleAds moves ids from the second list to the first, onResume resets both, and
     * sendSeenAds reports both.
     */
    private ArrayList<Integer> seenAdIds;
    private ArrayList<Integer> notSeenAdIds;
    /**
     * Set by the first touch on the grid so that only one touch per cycle records visible ads;
     * cleared on pause and on configuration change.
     */
    private boolean touchHandled = false;

    /**
     * Packs the targeting values under the keys readArguments reads back, so a key renamed here
     * must be renamed there too.
     */
    public static OfferwallFragment newInstance(
            String appId,
            String clientId,
            String advertiserId,
            String customParams,
            String usrStat,
            String level,
            int age,
            String gender) {

        OfferwallFragment fragment = new OfferwallFragment();
        Bundle args = new Bundle();
        args.putString("APP_ID_EXTRA", appId);
        args.putString("CLIENT_ID_EXTRA", clientId);
        args.putString("ADVERTISER_ID_EXTRA", advertiserId);
        args.putString("CUSTOM_PARAMS_EXTRA", customParams);
        args.putString("USR_STAT_EXTRA", usrStat);
        args.putString("LEVEL_EXTRA", level);
        args.putInt("USER_AGE_EXTRA", age);
        args.putString("USER_GENDER_EXTRA", gender);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Clearing touchHandled lets the next touch record visible ads again after the layout
        // changes. The grid is rebuilt from the stored response, which also recomputes the column
        // count for the new orientation; if no fetch has succeeded yet, offersJson is null and
        // nothing is shown.
        super.onConfigurationChanged(newConfig);
        touchHandled = false;
        showOffersWithAccumulation(offersJson, creditsSingular, creditsPlural,
                currencyUrl, accumulatedBalance, accumDescText);

    }

    /**
     * A missing age reads as -1 and missing strings read as null.
     */
    private void readArguments(Bundle args) {
        appId = args.getString("APP_ID_EXTRA");
        clientId = args.getString("CLIENT_ID_EXTRA");
        advertiserId = args.getString("ADVERTISER_ID_EXTRA");
        customParams = args.getString("CUSTOM_PARAMS_EXTRA");
        usrStat = args.getString("USR_STAT_EXTRA");
        level = args.getString("LEVEL_EXTRA");
        userAge = args.getInt("USER_AGE_EXTRA", -1);
        userGender = args.getString("USER_GENDER_EXTRA");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Bundle args = null;
        noOffersText = LocalisationManager.getStringOrDefault(
                "OW_NO_OFFERS", LocalisationManager.getString("OW_NO_OFFERS"));

        final Activity activity = getActivity();
        // Saved instance state, when present, takes precedence over the original arguments; both
        // are read with the same keys.
        if (savedInstanceState != null) {
            args = savedInstanceState;
        } else if (getArguments() != null) {
            args = getArguments();
        }

        // The fields are filled from the fragment's arguments.
        readArguments(args);

        RelativeLayout offersFragmentView = new RelativeLayout(activity);
        LayoutParams offersFragmentViewLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        offersFragmentView.setLayoutParams(offersFragmentViewLayoutParams);
        offersFragmentView.setBackgroundColor(Color.LTGRAY);
        // The URL combines the targeting fields with the device description and screen size; it is
        // stored in callingUrl so reloadOffers can repeat the same request.
        AdRequestBuilder adRequestBuilder = new AdRequestBuilder(
                container.getContext(), WeltarenConfig.mobileUrl);
        adRequestBuilder.setAppId(appId).setClientId(clientId).setCustomParams(customParams).setUserStat(usrStat)
                .setLevel(level).setAge(userAge).setGender(userGender).setAdvertiserId(advertiserId)
                .setDeviceDescription(CacheDirResolver.getDeviceDescription())
                .setScreenDimensions(ScreenUtils.getScreenSize(activity));
        callingUrl = adRequestBuilder.build();
        // The callback of this fetch shows or hides offersGrid and noOffersView, which are only
        // created further down, so those views must exist before the result is handled.
        loadOffers(callingUrl);

        // Adding the menubar at top.
        RelativeLayout topBar = new RelativeLayout(activity);
        // Every top-bar element is sized from this height: a 112 px bar, for example, gives a 56
        // px square menu icon and a 112 px square logo.
        float actionBarHeight = ScreenUtils.actionBarHeight;
        LayoutParams topBarLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, (int) actionBarHeight);
        topBar.setLayoutParams(topBarLayoutParams);
        topBar.setBackgroundColor(Color.parseColor("#ff3c4548"));
        // The id lets the accumulation layout position itself below the bar.
        topBar.setId(R.id.topBarId);

        final ImageView menuImageView = new ImageView(activity);
        LayoutParams menuImageViewLayoutParams = new LayoutParams(
                (int) (actionBarHeight / 2.0f), (int) (actionBarHeight / 2.0f));
        menuImageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL,
                RelativeLayout.TRUE);
        menuImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.TRUE);
        menuImageView.setScaleType(ScaleType.CENTER_CROP);

        AssetCache.loadAsset(activity, "ic_menu.png", new BitmapListener() {

            @Override
            public void onBitmapLoaded(Bitmap responseBitmap) {
                menuImageView.setImageBitmap(responseBitmap);
            }

            @Override
            public void onBitmapError() {
                // Nothing to do
            }
        });

        menuImageView.setLayoutParams(menuImageViewLayoutParams);
        // The host activity must implement MenuFragment.MenuListener; for any other activity the
        // cast fails on click.
        menuImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MenuFragment.MenuListener) activity).onClickedMenuIcon();

            }
        });
        topBar.addView(menuImageView);
        LayoutParams rlp = new LayoutParams((int) actionBarHeight,
                (int) actionBarHeight);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        final ImageView weltarenLogoIV = new ImageView(activity);
        weltarenLogoIV.setLayoutParams(rlp);
        AssetCache.loadAsset(activity, "ic_menu_logo.png", new BitmapListener() {

            @Override
            public void onBitmapLoaded(Bitmap responseBitmap) {
                weltarenLogoIV.setImageBitmap(responseBitmap);
            }

            @Override
            public void onBitmapError() {
                // Nothing to do
            }
        });
        topBar.addView(weltarenLogoIV);
        offersFragmentView.addView(topBar);

        // The accumulation layout places itself below topBarId, and the grid is placed below the
        // accumulation layout in turn.
        offersFragmentView.addView(createAccumulationLayout());

        /* Label shown when there are no offers. */
        noOffersView = new TextView(activity);
        LayoutParams noOffersWatermarkLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        noOffersWatermarkLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
                RelativeLayout.TRUE);
        noOffersView.setLayoutParams(noOffersWatermarkLayoutParams);
        noOffersView.setText(noOffersText);
        noOffersView.setTypeface(Typeface.SANS_SERIF);
        // The default unit is sp, which the system already scales by density.
        noOffersView.setTextSize(18);
        noOffersView.setGravity(Gravity.CENTER);
        // onResume replaces both lists again; before a view has been created they are null, and
        // sendSeenAds returns early in that case.
        seenAdIds = new ArrayList<Integer>();
        notSeenAdIds = new ArrayList<Integer>();

        offersGrid = new OffersGridView(activity, 3);
        LayoutParams gridViewLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        gridViewLayoutParams.addRule(RelativeLayout.BELOW,
                R.id.accumulationLayoutId);
        offersGrid.setLayoutParams(gridViewLayoutParams);
        // Only the first touch after creation, a pause or a configuration change records visible
        // ads; later changes rely on the idle scroll state below. Returning false leaves the touch
        // to the grid, so scrolling still works.
        offersGrid.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!touchHandled) {
                    recordVisibleAds(offersGrid);
                    touchHandled = true;
                }
                return false;
            }
        });
        OnScrollListener scrollListener = new OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView,
                    int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                // Ads are recorded only when scrolling comes to rest, not on every scroll step.
                case RecyclerView.SCROLL_STATE_IDLE:
                    recordVisibleAds(recyclerView);
                    break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        };

        offersGrid.setOnScrollListener(scrollListener);

        offersGrid.setBackgroundColor(Color.TRANSPARENT);

        // The empty-offers label is added before the grid, so the grid draws above it; the label
        // stays hidden until a fetch fails, returns no offers or every offer is filtered out.
        offersFragmentView.addView(noOffersView);
        noOffersView.setVisibility(View.INVISIBLE);

        offersFragmentView.addView(offersGrid);

        return offersFragmentView;
    }

    /**
     * Lets code outside the fragment record the ads currently on screen without waiting for a
     * touch or scroll.
     */
    public void checkVisibleAds() {
        recordVisibleAds(offersGrid);
    }

    /**
     * Walks every descendant of the given view. Each OfferItemView2 that is at least 60% visible
     * gets its ad id added to seenAdIds once and removed from notSeenAdIds. Ads that are not
     * visible enough are left alone, so an ad stays seen once it has been seen.
     */
    private void recordVisibleAds(ViewGroup view) {
        List<View> allViews = getAllDescendants(view);
        for (View descendant : allViews) {
            if (descendant instanceof OfferItemView2) {
                int adId = ((OfferItemView2) descendant).getAdId();
                if (isAdVisibleEnough(descendant)) {
                    if (!seenAdIds.contains(adId)) {
                        seenAdIds.add(adId);
                    }
                    // The id is boxed so that List.remove(Object) removes that value; remove(int)
                    // would treat the id as an index.
                    notSeenAdIds.remove(new Integer(adId));
                }
            }
        }
    }

    /**
     * Breadth-first walk that returns the root itself, followed by all nested views level by
     * level; views that are not groups are collected but not expanded. For a grid holding two
     * items that each hold an image, the result is grid, item1, item2, image1, image2.
     */
    private List<View> getAllDescendants(View root) {
        List<View> visited = new ArrayList<View>();
        List<View> unvisited = new ArrayList<View>();
        unvisited.add(root);
        while (!unvisited.isEmpty()) {
            // Taking from the front makes the list a FIFO queue, which gives the level-by-level
            // order.
            View child = unvisited.remove(0);
            visited.add(child);
            if (!(child instanceof ViewGroup))
                continue;
            ViewGroup group = (ViewGroup) child;
            final int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++)
                unvisited.add(group.getChildAt(i));
        }
        return visited;
    }

    /**
     * getLocalVisibleRect returns false when no part of the view is on screen, which rejects the
     * ad at once. Otherwise the on-screen height from getGlobalVisibleRect is compared with the
     * threshold. For a 200 px ad the threshold is (int)(200 * 0.6) = 120, so 119 visible pixels
     * fail and 120 pass.
     */
    private boolean isAdVisibleEnough(View specificAdView) {
        /*
         * An ad counts as seen once at least 60% of its height is visible.
         */
        final float AD_SEEN_PERCENT_FOR_IMPRESSION = 0.6f;
        int adHeight = specificAdView.getHeight();
        int adPartHeightForImpression = (int) (adHeight * AD_SEEN_PERCENT_FOR_IMPRESSION);
        Rect scrollBounds = new Rect();
        Rect viewsVisibleRect = new Rect();

        if (specificAdView.getLocalVisibleRect(scrollBounds)) {
            specificAdView.getGlobalVisibleRect(viewsVisibleRect);
            if (viewsVisibleRect.bottom - viewsVisibleRect.top >= adPartHeightForImpression) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds the section holding the progress bar and the description text below it. The ids set
     * here are how showOffersWithAccumulation finds the section, the bar and the text later, and
     * the grid is placed below accumulationLayoutId. The section starts visible and is only hidden
     * once offers arrive without accumulation.
     */
    private RelativeLayout createAccumulationLayout() {
        FragmentActivity activity = getActivity();
        RelativeLayout generalAccumulationLayout = new RelativeLayout(activity);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, R.id.topBarId);
        generalAccumulationLayout.setId(R.id.accumulationLayoutId);
        generalAccumulationLayout.setLayoutParams(lp);
        ProgressView progressBar = new ProgressView(activity);
        LayoutParams progressBarParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 20);
        progressBar.setLayoutParams(progressBarParams);
        progressBar.setId(R.id.progressViewId);

        TextView accumDescTV = new TextView(activity);
        LayoutParams accumDescTVParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        accumDescTV.setLayoutParams(accumDescTVParams);
        accumDescTV.setGravity(Gravity.CENTER);
        accumDescTV.setTextColor(Color.BLACK);
        accumDescTV.setId(R.id.accumulationTV);
        // The size is given in pixels from ScreenUtils.scaleToPixels, so the sp scaling used for
        // the empty label does not apply here.
        accumDescTV.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ScreenUtils.scaleToPixels(0.04f));
        accumDescTVParams.addRule(RelativeLayout.BELOW, R.id.progressViewId);

        generalAccumulationLayout.addView(progressBar);
        generalAccumulationLayout.addView(accumDescTV);
        return generalAccumulationLayout;
    }

    @Override
    public void onResume() {
        // Each resume starts a new impression cycle: both lists are emptied, and every offer
        // currently loaded goes into notSeenAdIds. If no offers are loaded yet, the lists stay
        // empty until loadOffers fills notSeenAdIds.
        Logger.logMessage("onResume", 0);
        notSeenAdIds = new ArrayList<Integer>();
        seenAdIds = new ArrayList<Integer>();
        populateNotSeenAds();
        super.onResume();
    }

    private void populateNotSeenAds() {
        // Before the first successful load, offers is null and nothing is added. A reload adds
        // only ids not yet in either list.
        if (offers != null)
            for (int i = 0; i < offers.length; i++) {
                // The double check keeps an id that recordVisibleAds already marked seen from also
                // being listed as unseen, and keeps duplicate ids out when offers share one.
                if (!notSeenAdIds.contains(offers[i].getAdId()) && !seenAdIds.contains(offers[i].getAdId()))
                    notSeenAdIds.add(offers[i].getAdId());
            }
    }

    /**
     * Repeats the request built in onCreateView; if that has not run, callingUrl is null and
     * loadOffers falls back to its default URL.
     */
    public void reloadOffers() {
        loadOffers(callingUrl);
    }

    /**
     * Returns without reporting until both lists exist. Each list becomes a comma-separated string
     * by cutting the brackets off toString and removing the spaces: [12, 7, 30] becomes "12,7,30",
     * and an empty list becomes an empty string.
     */
    public void sendSeenAds() {
        if (seenAdIds == null || notSeenAdIds == null) {
            return;
        }
        String seenAdIdsString = seenAdIds.toString();
        seenAdIdsString = seenAdIdsString.substring(1,
                seenAdIdsString.length() - 1);
        seenAdIdsString = seenAdIdsString.replaceAll(" ", "");
        String notSeenAdIdsString = notSeenAdIds.toString();
        notSeenAdIdsString = notSeenAdIdsString.substring(1,
                notSeenAdIdsString.length() - 1);
        notSeenAdIdsString = notSeenAdIdsString.replaceAll(" ", "");
        ImpressionReporter.reportImpressions(getActivity(), appId, clientId,
                seenAdIdsString, notSeenAdIdsString, AdPlacement.OFFERWALL);
    }

    @Override
    public void onPause() {
        // Clearing touchHandled lets the first touch after resuming record again. The last
        // visibility snapshot makes ads on screen at pause time count as seen before the report is
        // sent. The lists are not cleared here; onResume does that.
        touchHandled = false;
        recordVisibleAds(offersGrid);
        sendSeenAds();
        // Releases any orientation the activity has requested, so the device orientation is free
        // again after leaving.
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onPause();
    }

    /**
     * Fetches the offer JSON. On success with a non-empty offers array it reads the currency
     * fields and the accumulation flag, shows the grid and passes the array to showOffers or
     * showOffersWithAccumulation. An empty array or a failed request shows the empty label and
     * reports an error to the event listener if one is set. A response without an offers array
     * makes getJSONArray throw, which is reported as a server error.
     */
    private void loadOffers(String callingUrl) {
        Logger.logMessage("getOffers called", 0);
        // The parameter shadows the field, so the fallback URL is used for this call only and
        // callingUrl keeps its old value.
        if (TextUtils.isEmpty(callingUrl)) {
            callingUrl = String.format(WeltarenConfig.mobileUrl, "0",
                    ClientPrefs.generateClientId(getActivity()));
            Logger.logMessage(
                    "callingUrl empty, using fallback url instead. fallback url = "
                            + callingUrl, 1);
        }
        NetworkHelper.fetchJsonAsync(getActivity(), callingUrl,
                new NetworkHelper.JsonResultListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            offersJson = json.getJSONArray("offers");
                            if (offersJson != null && offersJson.length() > 0) {
                                isAccumulation = json
                                        .optBoolean("isForAccumulation");
                                offersGrid.setVisibility(View.VISIBLE);
                                noOffersView.setVisibility(View.INVISIBLE);
                                creditsSingular = json
                                        .optString("creditsSingular");
                                creditsPlural = json.optString("creditsPlural");
                                currencyUrl = NetworkUtils
                                        .applyUrlPrefixIfNeeded(json.optString("creditsUrlImg"));
                                Logger.logMessage(
                                        "creditURl" + currencyUrl,
                                        0);
                                if (!isAccumulation) {
                                    showOffers(offersJson, creditsSingular,
                                            creditsPlural, currencyUrl);
                                } else {
                                    // optDouble gives NaN when the key is missing; NaN fails the
                                    // >= 0 test in showOffersWithAccumulation, so the progress bar
                                    // is then left unchanged.
                                    accumulatedBalance = (float) json
                                            .optDouble("accumulatedBalance");
                                    accumDescText = json
                                            .optString("accumDescText");
                                    showOffersWithAccumulation(offersJson,
                                            creditsSingular, creditsPlural,
                                            currencyUrl, accumulatedBalance,
                                            accumDescText);
                                }
                                // Runs after the show methods because it reads the filtered offers
                                // array they have just stored.
                                populateNotSeenAds();
                            } else {
                                showNoOffers();
                                if (Weltaren.getEventListener() != null) {
                                    Weltaren.getEventListener().onError(
                                            WeltarenError.API_ERROR_NO_OFFERS);
                                }
                            }
                        } catch (Exception e) {
                            if (Weltaren.getEventListener() != null) {
                                Weltaren.getEventListener().onError(
                                        WeltarenError.API_ERROR_SERVER);
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Logger.logException(e, 0);
                        showNoOffers();
                        if (Weltaren.getEventListener() != null) {
                            Weltaren.getEventListener().onError(
                                    WeltarenError.API_ERROR_SERVER);
                        }
                    }
                });

    }

    private void showNoOffers() {
        offersGrid.setVisibility(View.INVISIBLE);
        noOffersView.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the column count from the screen size class and orientation: small screens use 2
     * columns in portrait and 3 in landscape, normal and large screens use 2 and 4, and every
     * other size class uses 4 and 5.
     */
    private int getGridColumns(Activity activity) {
        int screenSizeMasked = ScreenUtils.getScreenSizeLayout(activity);
        boolean isLandscape = (ScreenUtils.getConfigOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE);
        switch (screenSizeMasked) {
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
            if (isLandscape) {
                return 3;
            } else {
                return 2;
            }
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            if (isLandscape) {
                return 4;
            } else {
                return 2;
            }
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            if (isLandscape) {
                return 4;
            } else {
                return 2;
            }
        default:
            if (isLandscape) {
                return 5;
            } else {
                return 4;
            }
        }
    }

    /**
     * Passes -1 as the balance and null as the text; the negative balance skips the progress
     * update, while the section's visibility still follows the isAccumulation field.
     */
    private void showOffers(JSONArray offers, String creditsSingular,
            String creditsPlural, String currencyURL) {
        showOffersWithAccumulation(offers, creditsSingular, creditsPlural,
                currencyURL, -1.0f, null);
    }

    /**
     * Shows or hides the accumulation section, then filters the offers: entries whose appId is
     * already installed are dropped, and the rest become WeltarenOffer objects stored in
     * this.offers and given to the grid. The column count is then set for the current screen. When
     * every entry is filtered out, the empty label is shown and the empty array is still handed to
     * the grid. Any exception is printed and stops the update at the point where it occurred.
     */
    private void showOffersWithAccumulation(JSONArray offers,
            String creditsSingular, String creditsPlural, String currencyURL,
            float accumulatedOriginalBalance, String accumulationDescText) {
        try {
            if (offers != null) {
                int possiblyAvailableOffers = offers.length();
                View thisView = getView();
                if (isAccumulation) {
                    thisView.findViewById(R.id.accumulationLayoutId)
                            .setVisibility(View.VISIBLE);
                    View accumulationView = thisView
                            .findViewById(R.id.accumulationLayoutId);
                    TextView accumulationTextView = (TextView) accumulationView
                            .findViewById(R.id.accumulationTV);
                    accumulationTextView.setText(accumulationDescText);
                    // Only the remainder modulo 100 is shown: a balance of 250.7 gives 50.7 % 100
                    // = 50.7, truncated to progress 50.
                    if (accumulatedOriginalBalance >= 0) {
                        ((ProgressView) thisView
                                .findViewById(R.id.accumulationLayoutId)
                                .findViewById(R.id.progressViewId))
                                .setProgress((int) (accumulatedOriginalBalance % 100));
                    }
                } else {
                    thisView.findViewById(R.id.accumulationLayoutId)
                            .setVisibility(View.GONE);
                }
                List<PackageInfo> installedPackages = CacheDirResolver
                        .getInstalledPackages(getActivity());
                ArrayList<WeltarenOffer> offerArrayList = new ArrayList<WeltarenOffer>();
                for (int index = 0; index < offers.length(); index++) {
                    JSONObject JSONOffer = (JSONObject) offers.get(index);
                    if (CacheDirResolver.isPackageInstalled(
                            JSONOffer.optString("appId"), installedPackages)) {

                        // The count starts at the array length and drops once per installed app,
                        // so it reaches 0 exactly when every offer was filtered out.
                        possiblyAvailableOffers--;
                    } else {
                        WeltarenOffer offer = new WeltarenOffer(JSONOffer,
                                creditsSingular, creditsPlural, currencyURL);
                        offerArrayList.add(offer);
                    }
                }
                if (possiblyAvailableOffers == 0) {
                    showNoOffers();
                }
                this.offers = offerArrayList
                        .toArray(new WeltarenOffer[offerArrayList.size()]);
                offersGrid.setAdsData(this.offers);
                offersGrid.setNumberOfColumns(getGridColumns(getActivity()));
                if (Weltaren.getEventListener() != null) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getLogTag() {
        return "OfferwallTag";
    }
}
