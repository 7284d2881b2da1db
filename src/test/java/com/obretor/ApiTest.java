package com.obretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The host app's calls on PushSdkApiImpl, through the service and the stub server. */
public class ApiTest extends SdkTest {

    @Test
    public void registerReachesTheServerAndLoginCarriesTheApp() {
        registerApp();
        assertTrue(server.isRegistered(APP_ID));
        assertTrue(api.isAppRegistered(app));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("login") && r.contains("\"appId\":1001")));
    }
}
