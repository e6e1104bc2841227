/*
 * Sends signed GET requests to the /init path of the game host. login sends a full set of device
 * and game parameters, and setPlayerLevel sends only the player level. Both compute sig with
 * Signer over all the parameters already in the list, using the consumer secret, and append it
 * last, so sig is never part of its own hash. login throws on any failure so that its caller can
 * retry, while setPlayerLevel only logs.
 */
package com.elravo.fzmobile.service;

import android.content.Context;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.LoginFailedException;
import com.elravo.fzmobile.fzsecurity.KeyValuePair;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestConfig;
import com.elravo.fzmobile.http.HttpRequestParam;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.http.HttpResultType;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoginManager {

    private static final String INIT_PATH = "/init";

    private static final String CONSUMER_KEY = "consumerKey";
    private static final String GAME_VERSION = "gameVersion";
    private static final String MAC_ADDRESS = "macAddress";
    private static final String OS_VERSION = "osVersion";
    private static final String SDK_VERSION = "sdkVersion";
    private static final String UDID = "udid";
    private static final String OS = "os";
    private static final String PLAYER_LEVEL = "playerLevel";
    private static final String DENSITY = "density";
    private static final String DEVICE_MODEL = "deviceModel";
    private static final String LANGUAGE = "language";
    private static final String LOCALE = "locale";
    /**
     * The signature's parameter name; it is added after the hash is computed, so it is never
     * included in the hash.
     */
    private static final String SIGNATURE = "sig";
    private static final String ANDROID = "android";

    private final Logger logger = Logger.getLogger(getClass().getName());

    private final Context context;

    private final GameValuesProvider gameValuesProvider;

    /**
     * Nulls are rejected here so that later requests cannot fail midway on a missing context or
     * provider.
     */
    public LoginManager(Context context, GameValuesProvider gameValuesProvider) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        if (gameValuesProvider == null) {
            throw new NullPointerException("gameValuesProvider must not be null");
        }
        this.context = context;
        this.gameValuesProvider = gameValuesProvider;
    }

    /**
     * The order is fixed: build the params, hash them, append sig, send. A result other than OK
     * becomes a LoginFailedException carrying the return code, and IOException from the request is
     * passed through; FzService.authorize catches both and backs off.
     */
    public void login() throws LoginFailedException, IOException {
        List<HttpRequestParam> params = createParams();
        String hash = getHash(params);
        params.add(new HttpRequestParam(SIGNATURE, hash));
        HttpManager httpManager = HttpManager.getInstance();
        String url = gameValuesProvider.getHost().resolve(INIT_PATH).toString();
        HttpRequestConfig config = new HttpRequestConfig();
        // An empty default HttpRequestConfig is passed here, while setPlayerLevel uses the
        // overload without a config.
        HttpResponseData response = httpManager.executeHttpGet(url, params, config);
        if (response.result != HttpResultType.OK) {
            String errorMessage = MessageFormat.format("Http error ({0}) occured while trying to login ", response.returnCode);
            throw new LoginFailedException(errorMessage);
        }
    }

    /**
     * The request carries only the player level and sig. Non-OK responses and IO errors are logged
     * as warnings and nothing is thrown, so the caller cannot tell whether the update arrived.
     */
    public void setPlayerLevel(int level) {
        List<HttpRequestParam> params = new LinkedList<HttpRequestParam>();
        params.add(new HttpRequestParam(PLAYER_LEVEL, String.valueOf(level)));
        String hash = getHash(params);
        params.add(new HttpRequestParam(SIGNATURE, hash));
        HttpManager httpManager = HttpManager.getInstance();
        String url = gameValuesProvider.getHost().resolve(INIT_PATH).toString();
        try {
            // This call and the response check run on the caller's thread.
            HttpResponseData response = httpManager.executeHttpGet(url, params);
            if (response.result != HttpResultType.OK) {
                String errorMessage = MessageFormat.format("Http error ({0}) occured while trying to update user profile ", response.returnCode);
                logger.log(Level.WARNING, errorMessage);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "IO error occured while trying to update user profile");
        }
    }

    /**
     * Each parameter is copied in list order into a KeyValuePair, and the pairs are hashed
     * together with the provider's consumer secret.
     */
    private String getHash(List<HttpRequestParam> params) {
        Signer signer = new Signer();
        ArrayList<KeyValuePair> paramsSigner = new ArrayList<KeyValuePair>();
        for (HttpRequestParam param : params) {
            paramsSigner.add(new KeyValuePair(param.getName(), param.getValue()));
        }
        return signer.getHash(paramsSigner, gameValuesProvider.getConsumerSecret());
    }

    /**
     * A mutable LinkedList is returned because login appends sig to it afterwards.
     */
    private List<HttpRequestParam> createParams() {
        // The screen density in dpi is sent as a decimal string.
        String dpi = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
        List<HttpRequestParam> params = new LinkedList<HttpRequestParam>();
        params.add(new HttpRequestParam(DEVICE_MODEL, SystemHelper.getDeviceModel()));
        params.add(new HttpRequestParam(LANGUAGE, SystemHelper.getLanguage()));
        params.add(new HttpRequestParam(LOCALE, SystemHelper.getLocale()));
        params.add(new HttpRequestParam(MAC_ADDRESS, SystemHelper.getMac(context)));
        params.add(new HttpRequestParam(OS_VERSION, SystemHelper.getOsVersion()));
        params.add(new HttpRequestParam(SDK_VERSION, String.valueOf(Constants.VERSION)));
        params.add(new HttpRequestParam(UDID, SystemHelper.getUniqueDeviceId(context)));
        params.add(new HttpRequestParam(OS, ANDROID));
        params.add(new HttpRequestParam(DENSITY, dpi));
        params.add(new HttpRequestParam(CONSUMER_KEY, gameValuesProvider.getConsumerKey()));
        params.add(new HttpRequestParam(GAME_VERSION, gameValuesProvider.getGameVersion()));
        // The player level comes from the game values provider.
        params.add(new HttpRequestParam(PLAYER_LEVEL, gameValuesProvider.getPlayerLevel()));
        return params;
    }
}
