package com.obretor.push;

import com.obretor.push.request.LoginBody;

/**
 * Told the server's login reply (AppRegistry.notifyLoginResult).
 */
public interface StatusListener {
    void onLoginResult(LoginBody reply);
}
