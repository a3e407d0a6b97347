/*
 * Application subclass that, on startup, runs the base class's setup and then starts a SmartBeat
 * session with logcat and screen-capture options; the other overrides hand fixed configuration
 * values to the base class through these getters.
 */
package com.briletra.kamihime;

import com.galratix.android.sdk.olgid.DmmOlgIdApplication;
import com.smrtbeat.SmartBeat;

public class OlgIdSdkApplication extends DmmOlgIdApplication
{
    @Override
    public void onCreate() {
        // Runs first so the base class finishes its own initialisation before the SmartBeat
        // session starts.
        super.onCreate();
        // The API key is read from a string resource, so it can differ per build without changing
        // this code.
        SmartBeat.initAndStartSession(this, getApplicationContext().getResources().getString(R.string.SMART_BEAT_API_KEY));
        SmartBeat.enableLogCat();
        SmartBeat.enableAutoScreenCapture();
    }

    @Override
    public int getConfigurationXMLResourceID() {
        return R.xml.dmm_configration;
    }

    @Override
    protected boolean isUseConfigurationXML() {
        return false;
    }

    @Override
    protected String getApplicationID() {
        return "YOUR_APPLICATION_ID";
    }

    @Override
    protected String getConsumerKey() {
        return "YOUR_CONSUMER_KEY";
    }

    @Override
    protected String getConsumerSecret() {
        return "YOUR_CONSUMER_SECRET";
    }

    @Override
    protected String getClientID() {
        return "YOUR_CLIENT_ID";
    }

    @Override
    protected String getClientSecret() {
        return "YOUR_CLIENT_SECRET";
    }

    @Override
    protected String getBuildEnvironment() {
        return null;
    }

    @Override
    protected String getRedirectURL() {
        return "kamihime://auth";
    }

    @Override
    protected String getOauthSignaturePublicKey() {
        return "key_2020";
    }

    @Override
    protected String getDevelopmentMode() {
        return null;
    }
}
