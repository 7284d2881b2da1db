package com.obretor.util;

/**
 * The type of a notification message (RichPushData.type).
 */
public enum MessageType {
	PUSH_MESSGE, RICHPUSH_LANDINGPAGE, RICHPUSH_POPUP, RICHPUSH_INFOMATION, RICHPUSH_URL, UNKNOWN;

	/** "push", "landingpage", "popup", "information" or "url" (any case); UNKNOWN otherwise. */
	public static MessageType fromString(String type) {
		if (type == null) {
			return UNKNOWN;
		}
		String value = type.trim();
		if ("push".equalsIgnoreCase(value)) {
			return PUSH_MESSGE;
		} else if ("landingpage".equalsIgnoreCase(value)) {
			return RICHPUSH_LANDINGPAGE;
		} else if ("popup".equalsIgnoreCase(value)) {
			return RICHPUSH_POPUP;
		} else if ("information".equalsIgnoreCase(value)) {
			return RICHPUSH_INFOMATION;
		} else if ("url".equalsIgnoreCase(value)) {
			return RICHPUSH_URL;
		}
		return UNKNOWN;
	}
}
