/*
 * Keeps a Twitter OAuth access token, its user id and an id-mapped flag in a private preferences
 * file. It loads them when constructed and writes them back on each store or set. configureOAuth
 * gives the stored token to a twitter4j client only when that client has no token of its own.
 */
package com.privolio.extensions.network.social;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

public class OAuthHelper {
	// Constants **************************************************************
	public static final String REQUEST_URL = "http://api.twitter.com/oauth/request_token";
	public static final String ACCESS_URL = "http://api.twitter.com/oauth/access_token";
	public static final String AUTHORIZE_URL = "http://api.twitter.com/oauth/authorize";
	public static final String SEC_AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";

	public static final String OAUTH_CALLBACK_SCHEME = "er";
	public static final String OAUTH_CALLBACK_HOST = "twitter";
	/**
	 * Joins the scheme and host with "://" to form the callback URL.
	 */
	public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME
			+ "://" + OAUTH_CALLBACK_HOST;
	
	// Preference constants
    private static final String TWEET_ID_MAPPED = "is_twitter_id_mapped";
    private static final String TWEET_USER_ID = "user_id";
    private static final String TWEET_AUTH_KEY = "auth_key";
	private static final String TWEET_AUTH_SECRET_KEY = "auth_secret_key";
	private static final String APPLICATION_PREFERENCES = "twitter_integration";

	// Fields *****************************************************************
	// We use shared preferences to store the oauth credentials
    public AccessToken accessToken;

    private SharedPreferences preferences;

    private boolean isIdMapped = false;

    private long userId;

	// Constructor ************************************************************
	public OAuthHelper(Context ctx)
	{
		// Reads the token, user id and mapped flag once, at construction. Later changes to the
		// file made by other objects are not seen.
		preferences = ctx.getSharedPreferences(APPLICATION_PREFERENCES, Context.MODE_PRIVATE);
		accessToken = loadAccessToken();
		isIdMapped = preferences.getBoolean(TWEET_ID_MAPPED, false);
	}

	// Public *****************************************************************
	public void configureOAuth(Twitter twitter)
	{
        // If reading the client's token throws, the client is treated as having none, and the
        // stored token is set on it. That stored token may be null when nothing has been saved
        // yet.
        AccessToken _accessToken = null;
        try {
            _accessToken = twitter.getOAuthAccessToken();
        } catch (Exception e) {

        }
        if (_accessToken == null)
            twitter.setOAuthAccessToken(this.accessToken);

	}
	
	public boolean hasAccessToken()
	{
		return accessToken != null;
	}
	
	/**
	 * Token, secret and user id are written in one commit; getTwitterId() then returns the new id.
	 */
	public void storeAccessToken(AccessToken accessToken)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(TWEET_AUTH_KEY, accessToken.getToken());
		editor.putString(TWEET_AUTH_SECRET_KEY, accessToken.getTokenSecret());
        editor.putLong(TWEET_USER_ID, accessToken.getUserId());
		editor.commit();
		this.accessToken = accessToken;
		this.userId = accessToken.getUserId();
	}
	
	private AccessToken loadAccessToken()
	{
		String token = preferences.getString(TWEET_AUTH_KEY, null);
		String tokenSecret = preferences.getString(TWEET_AUTH_SECRET_KEY, null);
        this.userId = preferences.getLong(TWEET_USER_ID, 0);

		// A token is rebuilt only when both the key and the secret are present. The user id is
		// read either way and defaults to 0, so getTwitterId can return a saved id even when no
		// token is loaded.
		return token != null && tokenSecret != null ? new AccessToken(token, tokenSecret) : null;
	}

    public long getTwitterId() {
        return userId;
    }
    public boolean isIdMapped() {
        return isIdMapped;
    }
    /**
     * The in-memory flag changes first, and the commit then writes it to preferences.
     */
    public void setIdMapped(boolean value)
    {
        this.isIdMapped = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(TWEET_ID_MAPPED, value);
        editor.commit();
    }
}
