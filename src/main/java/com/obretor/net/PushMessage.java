package com.obretor.net;

/**
 * A message for an app, sent to it as a MESSAGE broadcast (PushUtil.sendMessageBroadcast).
 */
public class PushMessage {
	public String target;
	public String message;
	public String extra;
}
