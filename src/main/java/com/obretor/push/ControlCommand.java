package com.obretor.push;

import com.obretor.push.request.ClickMessage;
import com.obretor.push.request.IMessageBody;
import com.obretor.push.request.MessageBody;
import com.obretor.push.request.PushMessageData;
import com.obretor.push.request.TagBody;
import com.obretor.util.PushUtil;
import com.obretor.util.RichPushData;

import org.json.JSONObject;

/**
 * A command between the SDK's parts: carried encoded in the PAYLOAD extra of the
 * INVOKE, CONTROL and BROADCAST intents.
 */
public class ControlCommand {
    public String command;
    public String value;
    public String packageName;
    public String action;
    public Object payload;
    public MessageBody body;

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("command", command);
            json.putOpt("value", value);
            json.putOpt("packageName", packageName);
            json.putOpt("action", action);
            if (payload instanceof IMessageBody) {
                json.put("payload", ((IMessageBody) payload).toJson());
            }
            if (body != null) {
                json.put("body", body.toJson());
            }
        } catch (Exception e) {
            PushUtil.logException(e);
        }
        return json.toString();
    }

    public void parse(String encoded) {
        try {
            JSONObject json = new JSONObject(PushUtil.aesDecryptBase64(PushUtil.getPluginPackageKey(), encoded));
            command = json.optString("command", null);
            value = json.optString("value", null);
            packageName = json.optString("packageName", null);
            action = json.optString("action", null);
            JSONObject payloadJson = json.optJSONObject("payload");
            if (payloadJson != null) {
                IMessageBody message = null;
                if ("register".equals(command) || "register_other".equals(command)) {
                    message = new AppRecord();
                } else if ("add_tag".equals(command) || "delete_tag".equals(command)) {
                    message = new TagBody();
                } else if ("click".equals(command)) {
                    message = new ClickMessage();
                }
                if (message != null) {
                    message.parse(payloadJson);
                    payload = message;
                }
            }
            JSONObject bodyJson = json.optJSONObject("body");
            if (bodyJson != null) {
                if ("rich_push".equals(action)) {
                    body = new RichPushData(bodyJson);
                } else {
                    body = new PushMessageData();
                    body.parse(bodyJson);
                }
            }
        } catch (Exception e) {
            PushUtil.logException(e);
        }
    }
}
