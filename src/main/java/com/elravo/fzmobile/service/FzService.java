/*
 * Android service that logs in to the configured host on a background worker thread and then keeps
 * the session alive. On each pass the worker either retries login with growing back-off or, once
 * authorized, purges expired cookies, restarting the login when any expired, and sends a pending
 * push token. The binder stub lets other processes read the login state, the cookies as header
 * strings and the host, register listeners that get onInit after each login, and send a player
 * level. onCreate wires the cookie store into HttpManager, and onStart loads Settings before it
 * starts or restarts the worker. The volatile state field and the alive holder are the only
 * coordination between the binder threads and the worker.
 */
package com.elravo.fzmobile.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.FixedAndroidHandler;
import com.elravo.fzmobile.common.Mutable;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.exceptions.LoginFailedException;
import com.elravo.fzmobile.exceptions.RpcException;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.httpandroid.PersistantCookieStore;
import com.elravo.fzmobile.rpc.RpcRequest;
import com.elravo.fzmobile.rpc.RpcRequestFactory;
import com.elravo.fzmobile.rpc.RpcRequestRunner;
import com.google.android.gcm.GCMRegistrar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.cookie.Cookie;

public class FzService extends Service implements Runnable {

    /**
     * Name under which IoHelper saves the last Settings received, so a start without settings in
     * the intent can reload them.
     */
    private static final String SERVICE_SETTINGS = "ServiceSettings";
    /**
     * Back-off bounds for failed logins, doubling from 1 s to a 30 s cap; SLEEP_TIME_MIN is also
     * the fixed pause between worker passes.
     */
    private static final long SLEEP_TIME_MIN = 1000;
    private static final long SLEEP_TIME_MAX = 30000;
    /**
     * Minimum gap between two restarts caused by expired cookies.
     */
    private static final long MIN_XLD_RENEWAL_TIME = 60 * 1000; // 1 minute.

    private final Logger logger = Logger.getLogger(getClass().getName());

    private volatile Settings settings;
    private volatile Thread thread;
    /**
     * Each worker thread captures the holder that is current when it starts, so restartService can
     * stop the old thread with false and hand the new thread a fresh holder.
     */
    private volatile Mutable<Boolean> alive = new Mutable<Boolean>();
    /**
     * Holds the worker's own captured copy of the alive holder, so swapping the field does not
     * change what a running loop checks.
     */
    private final ThreadLocal<Mutable<Boolean>> aliveTl = new ThreadLocal<Mutable<Boolean>>();
    /**
     * Current login back-off delay, reset to the minimum on each start command and after each
     * successful login.
     */
    private volatile long sleepTime;
    private volatile State state = State.NOT_STARTED;
    private volatile PersistantCookieStore cookieStore;
    /**
     * Zero makes the first cookie-expiry restart start at once, because the elapsed time is then
     * far above one minute.
     */
    private volatile long lastCookieExpireRestart = 0;

    /**
     * Binder calls arrive on other threads, so add, remove and the loop that notifies lock on the
     * set itself.
     */
    private Set<FzServiceListener> listeners = new HashSet<FzServiceListener>();

    private final FzServiceInterface.Stub binder = new FzServiceInterface.Stub() {

        @Override
        public boolean isLoggedIn() throws RemoteException {
            // True only after authorize has finished, which includes after listeners were told
            // onInit.
            return state == State.AUTHORIZED;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public List<String> getCookies() throws RemoteException {
            List<String> allCookiesStr = new ArrayList<String>();
            // The store is created in onCreate, which runs before any bind.
            List<Cookie> allCookies = cookieStore.getCookies();
            for (Cookie cookie : allCookies) {
                String expireString = "";
                if (cookie.getExpiryDate() != null) {
                    // A new formatter is created for each cookie because SimpleDateFormat is not
                    // thread-safe. The time is printed in GMT with hours 0 to 23 and English month
                    // names, whatever the device's locale.
                    SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.US);
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String cookieExpire = df.format(cookie.getExpiryDate());
                    expireString = MessageFormat.format("expires={0};", cookieExpire);
                }
                String pathString = "";
                if (cookie.getPath() != null) {
                    pathString = MessageFormat.format("path={0};", cookie.getPath());
                }
                // Example without expiry: name sid, value abc, path / gives "sid=abc;  path=/;
                // httponly", where the empty expires part leaves two spaces.
                String cookieStr = MessageFormat.format("{0}={1}; {2} {3} httponly",
                        cookie.getName(),
                        cookie.getValue(),
                        expireString,
                        pathString);
                allCookiesStr.add(cookieStr);
            }
            return allCookiesStr;
        }

        @Override
        public String getHost() throws RemoteException {
            return settings.getHost().toString();
        }

        @Override
        public void addListener(FzServiceListener listener) throws RemoteException {
            synchronized (listeners) {
                listeners.add(listener);
            }

        }

        @Override
        public void removeListener(FzServiceListener listener) throws RemoteException {
            synchronized (listeners) {
                listeners.remove(listener);
            }

        }

        @Override
        public void setPlayerLevel(int level) {
            // A fresh LoginManager runs the request on the calling binder thread; its HTTP
            // failures are only logged, so the caller gets no error.
            LoginManager loginManager = new LoginManager(getApplicationContext(), settings.getGameValuesProvider());
            loginManager.setPlayerLevel(level);
        }

        @Override
        public void waitForLogin() throws RemoteException {
            // Polls every 50 ms and blocks the caller, also before the first start, while the
            // flag is still unset. It returns once the service stops.
            while (!Boolean.FALSE.equals(alive.get()) && !isLoggedIn()) {
                SystemHelper.sleep(50);
            }
        }

        @Override
        public void resetCookies() throws RemoteException {
            cookieStore.clear();
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getBaseContext();
        // HttpManager is given the same store that getCookies, resetCookies and haveCookiesExpired
        // use.
        cookieStore = new PersistantCookieStore(context);
        HttpManager.getInstance().setCookieStore(cookieStore);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Settings must be in place before the host and game values below are read.
        loadSettings(intent);

        sleepTime = SLEEP_TIME_MIN;
        // Without a host nothing starts. A worker already in NOT_AUTHORIZED is left to keep
        // retrying, and an authorized one is restarted so it logs in again with the settings just
        // loaded.
        if (settings.getHost() != null) {
            if (state == State.NOT_STARTED) {
                startImpl();
            } else if (state == State.AUTHORIZED) {
                restartService();
            }
        }
        // In debug mode the root logger's handlers are replaced so that every level is printed.
        if (settings.getGameValuesProvider().isDebugMode()) {
            setNewHandlersToLogger();
            logger.log(Level.SEVERE, "Warning! IC SDK works in debug mode.");
        }
    }

    /**
     * The order matters: false goes on the old holder so the old loop ends, the interrupt wakes it
     * from a sleep, and a new holder is made so the old false cannot stop the new thread.
     * startImpl then sets NOT_AUTHORIZED so the new thread logs in again.
     */
    private void restartService() {
        alive.set(false);
        thread.interrupt();
        alive = new Mutable<Boolean>(true);
        startImpl();
    }

    private void loadSettings(Intent intent) {
        Settings localSettings = null;
        if (intent != null) {
            localSettings = (Settings) intent.getSerializableExtra(Constants.KEY_SETTINGS);
        }
        // If neither the intent nor the saved file gives settings, the field keeps its previous
        // value.
        if (localSettings == null) {
            // No settings in the intent, so fall back to the ones saved to disk.
            try {
                settings = (Settings) IoHelper.loadObject(getApplicationContext(), SERVICE_SETTINGS);
            } catch (FileNotFoundException e) {
                logger.log(Level.SEVERE, "Could not find service setting when the file should exist", e);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unexpected exception while loading service settings", e);
            }

        } else {
            // Save settings passed with the intent to disk.
            IoHelper.saveObject(getApplicationContext(), SERVICE_SETTINGS, localSettings);
            // This runs after the save, so what was saved and what is in memory match.
            settings = localSettings;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * State is set before the thread starts, so the first pass goes straight to authorize.
     */
    private void startImpl() {
        state = State.NOT_AUTHORIZED;
        alive.set(true);
        thread = new Thread(this);
        thread.start();
        logger.log(Level.INFO, "Service started");
    }

    public void destroy() {
        // The current worker leaves its loop after the pass it is in, and NOT_STARTED lets a later
        // onStart call startImpl again.
        alive.set(false);
        if (thread != null) {
            thread.interrupt();
        }
        state = State.NOT_STARTED;
        logger.log(Level.INFO, "Service finished");
    }

    public void createSession() {

    }

    public void run() {
        // The holder is read once here, so a later swap by restartService does not reach this
        // thread.
        aliveTl.set(alive);
        sleepTime = SLEEP_TIME_MIN;
        // GCM registration is attempted once per worker start, before the first login.
        registerForGCM();

        while (aliveTl.get().get()) {
            try {
                // NOT_STARTED has no case, so such a pass only sleeps.
                switch (state) {
                    case NOT_AUTHORIZED:
                        authorize();
                        break;
                    case AUTHORIZED:
                        checkCookiesExpiration();
                        checkAndSendPendingPushTokens();
                        break;
                }
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Unexpected exception at Core.run", e);
            }

            // Default sleep interval
            SystemHelper.sleep(SLEEP_TIME_MIN);

        }

        logger.log(Level.INFO, "Service thread stopped");

    }

    /**
     * Example: if the last restart was 20 s ago, the worker sleeps 40 s and then restarts. An
     * interrupt while the flag is false returns without a restart, and an interrupt while the
     * service is still alive restarts at once.
     */
    private void checkCookiesExpiration() {
        if (haveCookiesExpired()) {
            long currentTime = System.currentTimeMillis();
            long timePassed = currentTime - lastCookieExpireRestart;
            if (timePassed < MIN_XLD_RENEWAL_TIME) {
                try {
                    Thread.sleep(MIN_XLD_RENEWAL_TIME - timePassed);
                } catch (InterruptedException e) {
                    if (!aliveTl.get().get()) {
                        return;
                    }
                }
            }
            // The time stored is the one taken before the wait.
            lastCookieExpireRestart = currentTime;
            restartService();
        }
    }

    /**
     * This runs only when GCM is enabled and the device has a registration id that is not yet
     * marked as sent to the server.
     */
    private void checkAndSendPendingPushTokens() {
        if (settings.getGameValuesProvider().isGcmEnabled()) {
            Context context = getBaseContext();
            if (GCMRegistrar.isRegistered(context) && !GCMRegistrar.isRegisteredOnServer(context)) {

                RpcRequest request = RpcRequestFactory.createSetPushToken(GCMRegistrar.getRegistrationId(context));
                try {
                    // The flag is set before the request, so later passes do not send it again,
                    // even when the request throws RpcException.
                    GCMRegistrar.setRegisteredOnServer(context, true);
                    RpcRequestRunner.getInstance().runRequestWithDeliveryGuarantee(request, settings.getHost(), context);
                } catch (RpcException e) {
                    logger.log(Level.SEVERE, "Unexpected exception", e);
                }
            }
        }
    }

    private void registerForGCM() {
        if (settings.getGameValuesProvider().isGcmEnabled()) {
            Context context = getBaseContext();
            if (!GCMRegistrar.isRegistered(context)) {
                GCMRegistrar.register(context, Constants.GCM_SENDER);
            }
        }
    }

    /**
     * On success the back-off is reset and listeners get onInit under the set's lock before state
     * becomes AUTHORIZED, so isLoggedIn is still false inside onInit. A RemoteException from one
     * listener is logged and the loop goes on to the others.
     */
    private void authorize() {
        boolean success = true;
        try {
            // A missing or empty host counts as a failed login and goes through the back-off
            // below.
            if ((settings.getHost() == null) || (settings.getHost().toString().length() == 0)) {
                throw new LoginFailedException("Host not specified");
            }
            logger.log(Level.FINE, "Trying to log in");
            LoginManager loginManager = new LoginManager(getApplicationContext(), settings.getGameValuesProvider());
            loginManager.login();
            sleepTime = SLEEP_TIME_MIN;

            synchronized (listeners) {
                for (FzServiceListener listener : listeners) {
                    try {
                        listener.onInit();
                    } catch (RemoteException e) {
                        logger.log(Level.SEVERE, "Unexpected exception", e);
                    }
                }
            }
            logger.log(Level.FINE, "Log in succeed");
            setState(State.AUTHORIZED);
        } catch (LoginFailedException e) {
            success = false;
            logger.log(Level.WARNING, "Failed to authorize", e);
        } catch (IOException e) {
            success = false;
            logger.log(Level.INFO, "Failed to authorize due to IOError", e);
        }

        // Example: repeated failures sleep 1000, 2000, 4000, 8000 and 16000 ms, then 30000 ms each
        // time, on top of the 1 s pause in run.
        if (!success) {
            SystemHelper.sleep(sleepTime);
            sleepTime *= 2;
            sleepTime = Math.min(sleepTime, SLEEP_TIME_MAX);
        }
    }

    private void setNewHandlersToLogger() {
        // The empty name selects the root logger, so the change affects every logger in the
        // process that passes its records up to the root.
        Logger log = Logger.getLogger("");

        Handler handlers[] = log.getHandlers();
        for (Handler handler : handlers) {
            log.removeHandler(handler);
        }

        // Create the new handlers
        log.setLevel(Level.ALL);
        Handler handler = new FixedAndroidHandler();
        handler.setLevel(Level.ALL);
        // Add the new handlers to the logger
        log.addHandler(handler);
    }

    private boolean haveCookiesExpired() {
        // The current time is the expiry cut-off; a true result makes checkCookiesExpiration
        // restart the login.
        return cookieStore.clearExpired(new Date());
    }

    private void setState(State state) {
        this.state = state;
    }

    /**
     * NOT_STARTED means before the first start or after destroy, NOT_AUTHORIZED that the worker is
     * logging in, and AUTHORIZED that login succeeded.
     */
    enum State {
        NOT_STARTED, NOT_AUTHORIZED, AUTHORIZED;
    }

}
