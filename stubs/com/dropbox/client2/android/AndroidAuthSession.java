/*
 * Stand-in for com.dropbox.client2.android.AndroidAuthSession (Dropbox Core API client2 SDK, not
 * served by Maven Central). There is no Dropbox server: startAuthentication(context) stands for
 * the user going through the Dropbox sign-in page and allowing the app, so afterwards
 * authenticationSuccessful() is true and finishAuthentication() links the session with an
 * access token made here (random UUID). A saved token given back through the constructor or
 * setOAuth2AccessToken links it again. unlink() forgets the token; the files stay (see
 * DropboxAPI).
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {

    private String accessToken;
    private boolean authenticationPending;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        if (appKeyPair == null) {
            throw new IllegalArgumentException("appKeyPair must not be null");
        }
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, String oauth2AccessToken) {
        this(appKeyPair);
        setOAuth2AccessToken(oauth2AccessToken);
    }

    /**
     * Stands for the sign-in page: the user is taken to have allowed access.
     */
    public void startAuthentication(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        authenticationPending = true;
    }

    public boolean authenticationSuccessful() {
        return authenticationPending;
    }

    /**
     * Links the session; returns the new access token.
     */
    public String finishAuthentication() throws IllegalStateException {
        if (!authenticationPending) {
            throw new IllegalStateException("authentication was not started or did not succeed");
        }
        authenticationPending = false;
        accessToken = UUID.randomUUID().toString().replace("-", "");
        return accessToken;
    }

    public void setOAuth2AccessToken(String oauth2AccessToken) {
        if (oauth2AccessToken == null || oauth2AccessToken.length() == 0) {
            throw new IllegalArgumentException("access token must not be empty");
        }
        accessToken = oauth2AccessToken;
    }

    @Override
    public boolean isLinked() {
        return accessToken != null;
    }

    @Override
    public void unlink() {
        accessToken = null;
        authenticationPending = false;
    }
}
