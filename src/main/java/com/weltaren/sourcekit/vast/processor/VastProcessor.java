/*
 * Turns a VAST XML string into a VASTModel: process parses it into a DOM, maps every MediaFile
 * element to a MediaFile, asks the MediaPicker for one, then builds a Creative with its
 * CompanionAds for each Creative element. The outcome is kept in vastModel for getVastModel, so
 * the getter is read after process, and each call replaces the earlier result. The static helpers
 * read text and attributes, turning absent or non-numeric numbers into null or 0.
 */
package com.weltaren.sourcekit.vast.processor;

import com.weltaren.Logger;
import com.weltaren.sourcekit.vast.model.CompanionAd;
import com.weltaren.sourcekit.vast.model.Creative;
import com.weltaren.sourcekit.vast.model.MediaFile;
import com.weltaren.sourcekit.vast.model.VASTModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses a VAST document: its media files, of which the MediaPicker chooses one, and the
 * companion ads of its creatives (static, IFrame or HTML resource, click-through, tracking URLs).
 * process returns 0 on success, else one of the error codes below.
 */
public class VastProcessor {

	/** The document is not well-formed XML. */
	public static final int ERROR_XML_PARSE = 3;
	/** The document has no media file the picker accepts. */
	public static final int ERROR_NO_COMPATIBLE_MEDIA_FILE = 4;

	private final MediaPicker mediaPicker;
	private VASTModel vastModel;

	public VastProcessor(MediaPicker mediaPicker) {
		this.mediaPicker = mediaPicker;
	}

	public VASTModel getVastModel() {
		return vastModel;
	}

	public int process(String xmlData) {
		// Cleared first so that a failed call leaves getVastModel returning null, never the model
		// of an earlier document.
		vastModel = null;
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Coalescing turns CDATA sections into text and joins them with neighbouring text, so
			// a URL wrapped in CDATA reads as one text node.
			factory.setCoalescing(true);
			// Trimming matters because an XML declaration preceded by whitespace is not
			// well-formed; the string is parsed as its UTF-8 bytes.
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xmlData.trim().getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			Logger.logException(e, 0);
			return ERROR_XML_PARSE;
		}

		List<MediaFile> mediaFiles = new ArrayList<MediaFile>();
		// getElementsByTagName searches the whole document in document order, so media files from
		// every ad and creative end up in one list.
		NodeList mediaFileNodes = document.getElementsByTagName("MediaFile");
		for (int i = 0; i < mediaFileNodes.getLength(); i++) {
			mediaFiles.add(readMediaFile((Element) mediaFileNodes.item(i)));
		}
		MediaFile picked = mediaPicker.pickVideo(mediaFiles);
		// A null pick stops processing before any creative is read, and vastModel stays null.
		if (picked == null) {
			return ERROR_NO_COMPATIBLE_MEDIA_FILE;
		}

		ArrayList<Creative> creatives = new ArrayList<Creative>();
		NodeList creativeNodes = document.getElementsByTagName("Creative");
		for (int i = 0; i < creativeNodes.getLength(); i++) {
			Element creativeElement = (Element) creativeNodes.item(i);
			Creative creative = new Creative();
			creative.setSequence(intAttribute(creativeElement, "sequence"));
			// Companions are searched among all descendants of the creative, and a missing or
			// non-numeric sequence attribute gives 0.
			NodeList companions = creativeElement.getElementsByTagName("Companion");
			for (int j = 0; j < companions.getLength(); j++) {
				creative.addCompanion(readCompanion((Element) companions.item(j)));
			}
			// Creatives for which isEmpty holds are dropped, so the model lists only creatives
			// with content.
			if (!creative.isEmpty()) {
				creatives.add(creative);
			}
		}
		vastModel = new VASTModel(picked.getValue(), creatives);
		return 0;
	}

	private static MediaFile readMediaFile(Element element) {
		MediaFile mediaFile = new MediaFile();
		mediaFile.setValue(text(element));
		mediaFile.setId(element.getAttribute("id"));
		mediaFile.setDelivery(element.getAttribute("delivery"));
		mediaFile.setType(element.getAttribute("type"));
		mediaFile.setBitrate(bigInteger(element, "bitrate"));
		mediaFile.setMediaWidth(bigInteger(element, "width"));
		mediaFile.setMediaHeight(bigInteger(element, "height"));
		// Boolean.valueOf is true only for "true" in any letter case; an absent attribute reads as
		// the empty string and gives false.
		mediaFile.setScalable(Boolean.valueOf(element.getAttribute("scalable")));
		mediaFile.setMaintainAspectRatio(Boolean.valueOf(element.getAttribute("maintainAspectRatio")));
		mediaFile.setApiFramework(element.getAttribute("apiFramework"));
		return mediaFile;
	}

	private static CompanionAd readCompanion(Element element) {
		CompanionAd companion = new CompanionAd();
		companion.setWidth(intAttribute(element, "width"));
		companion.setHeight(intAttribute(element, "height"));
		String resource;
		// The first of StaticResource, IFrameResource and HTMLResource that is found wins; later
		// kinds are ignored even when present.
		if ((resource = childText(element, "StaticResource")) != null) {
			companion.setStaticResource(resource);
		} else if ((resource = childText(element, "IFrameResource")) != null) {
			companion.setIFrameResource(resource);
		} else if ((resource = childText(element, "HTMLResource")) != null) {
			companion.setHtmlResource(resource);
		}
		companion.setClickThroughUrl(childText(element, "CompanionClickThrough"));
		NodeList trackings = element.getElementsByTagName("Tracking");
		for (int i = 0; i < trackings.getLength(); i++) {
			companion.addTrackingUrl(text(trackings.item(i)));
		}
		return companion;
	}

	private static String childText(Element element, String tagName) {
		NodeList nodes = element.getElementsByTagName(tagName);
		// Searches all descendants, not just direct children, and takes the first match; null
		// marks an absent tag so callers can tell it from empty text.
		return nodes.getLength() == 0 ? null : text(nodes.item(0));
	}

	private static String text(Node node) {
		return node.getTextContent().trim();
	}

	private static BigInteger bigInteger(Element element, String attribute) {
		try {
			// An absent attribute reads as the empty string, which BigInteger rejects, so absence
			// and a non-numeric value both give null.
			return new BigInteger(element.getAttribute(attribute).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int intAttribute(Element element, String attribute) {
		BigInteger value = bigInteger(element, attribute);
		// intValue keeps only the low 32 bits, so a value above Integer.MAX_VALUE wraps; null
		// becomes 0.
		return value == null ? 0 : value.intValue();
	}
}
