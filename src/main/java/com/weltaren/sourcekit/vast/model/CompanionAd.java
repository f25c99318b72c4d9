/*
 * Holds one companion ad of a creative: its pixel size, one resource of three kinds, its tracking
 * urls and a click-through url. Each resource setter also records in resourceType which kind was
 * set last, so readers should switch on getResourceType() and then call the matching getter. The
 * class is Serializable, so a whole ad can travel inside an Intent or Bundle.
 */
package com.weltaren.sourcekit.vast.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Used to hold companion ad information.
 */
public class CompanionAd implements Serializable {
    
    /**
     * Zero until set, and nothing here checks that the size is positive.
     */
    private int width;
    private int height;

    /**
     * Null until one of the three resource setters runs; after that it names whichever setter was
     * called last.
     */
    private ResourceType resourceType;
    /**
     * Setting one resource never clears the other two: after setStaticResource("a") then
     * setHtmlResource("b"), the type is HTML_PAGE while getStaticResource() still returns "a".
     */
    private String staticResource;
    private String htmlResource;
    private String iFrameResource;
    /**
     * Starts empty and only grows; duplicate urls are kept as given.
     */
    private ArrayList<String> trackingUrls = new ArrayList<String>();
    private String clickThroughUrl;

    /**
     * The type of resource this companion ad represents.
     */
    public static enum ResourceType {
        STATIC_URL,
        HTML_PAGE,
        IFRAME_URL;
    }

    /**
     * @return the staticResource
     */
    public String getStaticResource() {
        return staticResource;
    }

    /**
     * @param staticResource the static resource url; also sets the resource type to STATIC_URL
     */
    public void setStaticResource(String staticResource) {
        this.resourceType = ResourceType.STATIC_URL;
        this.staticResource = staticResource;
    }

    /**
     * @return the htmlResource
     */
    public String getHtmlResource() {
        return htmlResource;
    }

    /**
     * @param htmlResource the html resource for the companion ad; also sets the resource type to HTML_PAGE
     */
    public void setHtmlResource(String htmlResource) {
        this.resourceType = ResourceType.HTML_PAGE;
        this.htmlResource = htmlResource;
    }

    /**
     * @return the iFrame url
     */
    public String getIFrameResource() {
        return iFrameResource;
    }

    /**
     * @param iFrameResource the url of the iFrame resource; also sets the resource type to IFRAME_URL
     */
    public void setIFrameResource(String iFrameResource) {
        this.resourceType = ResourceType.IFRAME_URL;
        this.iFrameResource = iFrameResource;
    }

    /**
     * @return the companion resource type.
     */
    public ResourceType getResourceType() {
        return resourceType;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return the trackingUrls
     */
    public ArrayList<String> getTrackingUrls() {
        // Returns the field itself, not a copy, so changes the caller makes show up in this ad.
        return trackingUrls;
    }

    /**
     * @param trackingUrl the tracking url to add
     */
    public void addTrackingUrl(String trackingUrl) {
        trackingUrls.add(trackingUrl);
    }

    /**
     * @param clickThroughUrl the clickThroughUrl to set
     */
    public void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    /**
     * @return the clickThroughUrl
     */
    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

}
