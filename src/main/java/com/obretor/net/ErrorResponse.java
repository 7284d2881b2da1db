package com.obretor.net;

/**
 * The result of a command, sent to the app as a RESULT broadcast (PushUtil.sendResultBroadcast).
 */
public class ErrorResponse {
	public String command;
	public String target;
	public String error;
	public String extra;
	public int code;
}
