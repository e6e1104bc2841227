/*
 * Holds the values the insight center service reads through GameValuesProvider: host URI, consumer
 * key and secret, game version and player level. ICManager keeps one shared instance from
 * sharedValuesProvider. icInit stores the keys on it, and initialize sets the game version and
 * then starts FzService with the provider wrapped in Settings. icSetPlayerLevel updates the level
 * later, and each getter returns the value last set.
 */
package com.privolio.extensions.network.insightcenter;

import android.content.Context;

import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.service.GameValuesProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ICValuesProvider implements GameValuesProvider 
{

    private static final long   serialVersionUID = 7037202059706276201L;

    private URI mHost;
    private String mConsumerKey;
    private String mConsumerSecret;
    private String mGameVersion;
    private String mPlayerLevel;

    /**
     * Marked transient, so the logger is skipped if the provider is serialized.
     */
    private final transient Logger logger = Logger.getLogger(this.getClass().getName());
    
    // properties keys
    public static final String KEY_CURRENTLY_USED_SERVER_ADDRESS = "KEY_CURRENTLY_USED_SERVER_ADDRESS";
    
    public ICValuesProvider(Context context) {

        // The host comes from the stored property and falls back to the fixed default only when
        // that property is absent.
        String sHost = IoHelper.getProperty(context, KEY_CURRENTLY_USED_SERVER_ADDRESS, null);
        if (null == sHost) sHost = "https://mobile.game-insight.com";
        
        try {
            mHost = new URI(sHost);
        } catch (URISyntaxException e) {
            // A malformed host leaves mHost null, so getHost then returns null.
            logger.log(Level.WARNING, "Wrong host", e);
        }

        // default insight center keys
        mConsumerKey = "YOUR_CONSUMER_KEY";
        // These defaults stand until icInit calls the setters.
        mConsumerSecret = "YOUR_CONSUMER_SECRET";

        // default game parameters
        mPlayerLevel = "1";
        // initialize replaces the version; icSetPlayerLevel(5) stores the level as "5".
        mGameVersion = "1.0";
    }

    public void setConsumerKey(String strConsumerKey) {
        mConsumerKey = strConsumerKey;
    }
    
    @Override
    public String getConsumerKey() {
        return mConsumerKey;
    }
    
    public void setConsumerSecret(String strConsumerSecret) {
        mConsumerSecret = strConsumerSecret;
    }

    @Override
    public String getConsumerSecret() {
        return mConsumerSecret;
    }
    
    public void setGameVersion(String strGameVersion) {
        mGameVersion = strGameVersion; 
    }

    @Override
    public String getGameVersion() {
        return mGameVersion;
    }
    
    public void setPlayerLevel(String strPlayerLevel) {
        mPlayerLevel = strPlayerLevel;
    }

    @Override
    public String getPlayerLevel() {
        return mPlayerLevel;
    }

    @Override
    public URI getHost() {
        return mHost;
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    @Override
    public boolean isGcmEnabled() {
        return false;
    }
    
}
