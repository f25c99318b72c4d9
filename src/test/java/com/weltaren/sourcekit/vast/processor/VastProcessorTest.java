/*
 * Tests that VastProcessor turns a VAST 2.0 string into a VASTModel, and that it returns an error
 * code and leaves no model when parsing fails or no usable media file is found. Each test hands
 * process() a document built by vast(), checks the int result (0 means success), then reads
 * getVastModel().
 */
package com.weltaren.sourcekit.vast.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.weltaren.sourcekit.util.DefaultMediaPicker;
import com.weltaren.sourcekit.vast.model.CompanionAd;
import com.weltaren.sourcekit.vast.model.VASTModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VastProcessorTest {

    /**
     * DefaultMediaPicker is built from the Robolectric application, which is why the class runs
     * under RobolectricTestRunner. JUnit makes a new instance for each test, so every test starts
     * with its own processor.
     */
    private final VastProcessor processor = new VastProcessor(new DefaultMediaPicker(RuntimeEnvironment.getApplication()));

    /**
     * Puts the media files in a linear creative (sequence 1) and the companions in a second
     * creative (sequence 2), so one document covers both parts of the parse.
     */
    private static String vast(String mediaFiles, String companions) {
        return "<VAST version=\"2.0\"><Ad><InLine><Creatives>"
                + "<Creative sequence=\"1\"><Linear><MediaFiles>" + mediaFiles + "</MediaFiles></Linear></Creative>"
                + "<Creative sequence=\"2\"><CompanionAds>" + companions + "</CompanionAds></Creative>"
                + "</Creatives></InLine></Ad></VAST>";
    }

    @Test
    public void picksAPlayableMediaFileClosestToTheScreenAndReadsCompanions() {
        // The candidates are an flv at 320x480, an mp4 at 4000x4000 whose URL has spaces around
        // it, and an mp4 at 320x480 in CDATA. The expected fit.mp4 shows that the flv is skipped
        // despite its size and that the smaller mp4 beats the huge one.
        String xml = vast("<MediaFile type=\"video/x-flv\" width=\"320\" height=\"480\"><![CDATA[http://h/a.flv]]></MediaFile>"
                        + "<MediaFile type=\"video/mp4\" width=\"4000\" height=\"4000\"> http://h/huge.mp4 </MediaFile>"
                        + "<MediaFile type=\"video/mp4\" width=\"320\" height=\"480\"><![CDATA[http://h/fit.mp4]]></MediaFile>",
                "<Companion width=\"300\" height=\"250\"><IFrameResource>http://h/frame</IFrameResource>"
                        + "<TrackingEvents><Tracking event=\"creativeView\">http://h/t1</Tracking></TrackingEvents>"
                        + "<CompanionClickThrough>http://h/click</CompanionClickThrough></Companion>");

        assertEquals(0, processor.process(xml));
        VASTModel model = processor.getVastModel();
        assertEquals("http://h/fit.mp4", model.getPickedMediaFileURL());
        assertEquals("only the creative with companions is kept", 1, model.getCreativesList().size());
        CompanionAd companion = model.getCreativesList().get(0).getCompanions().get(0);
        assertEquals(CompanionAd.ResourceType.IFRAME_URL, companion.getResourceType());
        assertEquals("http://h/frame", companion.getIFrameResource());
        assertEquals(300, companion.getWidth());
        assertEquals("http://h/click", companion.getClickThroughUrl());
        assertEquals(List.of("http://h/t1"), companion.getTrackingUrls());
    }

    @Test
    public void refusesMalformedXmlAndDocumentsWithoutAPlayableMediaFile() {
        // The truncated document must give ERROR_XML_PARSE rather than a partial model.
        assertEquals(VastProcessor.ERROR_XML_PARSE, processor.process("<VAST><Ad>"));
        assertNull(processor.getVastModel());
        // The same processor is reused. With only an flv on offer it gives
        // ERROR_NO_COMPATIBLE_MEDIA_FILE, and the model stays null.
        assertEquals(VastProcessor.ERROR_NO_COMPATIBLE_MEDIA_FILE,
                processor.process(vast("<MediaFile type=\"video/x-flv\">http://h/a.flv</MediaFile>", "")));
        assertNull(processor.getVastModel());
    }
}
