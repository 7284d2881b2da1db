package com.obretor.net;

import com.obretor.push.request.PushPayload;

/**
 * Takes the stat payloads that PushUtil.splitWhiteList cuts a large payload into.
 */
public interface PushRequest {
	void submit(PushPayload payload);
}
