package com.privolio.extensions.network.insightcenter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.KeyEvent;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.privolio.extensions.ExtensionsManager;
import com.privolio.extensions.ExtensionsModule;
import com.privolio.extensions.appinfo.ApplicationInfo;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Module that hosts the FzView overlay, binds FzService, and forwards rewards and show/hide events
 * to native code. One global instance is kept in mICManager.
 */
public class ICManager extends ExtensionsModule implements FzObserver {
    
    private final Logger logger = Logger.getLogger(this.getClass().getName());

    private static volatile ICManager mICManager = null;
    private static ICValuesProvider mICValuesProvider = null;
    
    private Context mContext;
    
    // Insight center funzay view
    private FzView mFzView;
    // Funzay overlay state
    private boolean mFzIsShown = false;
    // Set once initialize binds FzService, so release unbinds only a bound connection
    private boolean mServiceBound = false;

    /**
     * Must equal mLocationsArray.length, because getLocationByIndex uses it as its bound.
     */
    static final int mLocationsCount = 7;
    static final Constants.Location[] mLocationsArray = {      Constants.Location.PAGE_EMPTY, 
                                                     Constants.Location.PAGE_SUPPORT_FAQ, 
                                                     Constants.Location.PAGE_SUPPORT_NEW,
                                                     Constants.Location.PAGE_SUPPORT_HISTORY, 
                                                     Constants.Location.PAGE_GAMES, 
                                                     Constants.Location.PAGE_NEWS_FEED, 
                                                     Constants.Location.PAGE_PROFILE
    };

    private static final String IC_MODULE_NAME = "ICModule";

    // properties keys
    public static final String KEY_CURRENTLY_USED_SERVER_ADDRESS = "KEY_CURRENTLY_USED_SERVER_ADDRESS";
    

    
    private static native void nativeICOnUserReward(String sCurrency, int iAmount);
    private static native void nativeICOnShow();
    private static native void nativeICOnHide();
    
    /**
     * Default construcor.
     * 
     * @param context
     */
    public ICManager(Context context)
    {
        mContext = context;
        // getInstance polls this static field to know the constructor has run on the UI thread.
        mICManager = this;
        mFzIsShown = false;
    }
    
    /**
     * Destructor 
     * 
     */
    public void onDestroy()
    {
        this.release();       
    }     
    
    /** Binded Insight Center service */
    private volatile FzServiceInterface fzService;
    
    /** Service connection object for binding. */
    private ServiceConnection connection = new ServiceConnection() {

        @Override 
        public void onServiceDisconnected(ComponentName name) {
            // fzService stays null until the next onServiceConnected.
            fzService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            fzService = FzServiceInterface.Stub.asInterface(service);
        }
    };

    
    // create instance
    public void initialize() {              
        
        // prepare settings provider
        ICValuesProvider icValProv = sharedValuesProvider(mContext);
        // Replaces the provider's default version "1.0".
        icValProv.setGameVersion(ApplicationInfo.getAppVersionString());
        // start the service, which logs in with these values
        mContext.startService(new Intent(mContext, FzService.class).putExtra(Constants.KEY_SETTINGS, new Settings(icValProv)));
        
        // get FzView
        Integer fzId = ExtensionsManager.sharedInstance().getResource("ICFzView");
        // Without an "ICFzView" entry in the resource map, no view is found and the service is not
        // bound, but the module is still registered below.
        if (fzId != null) {
            // mContext must be an Activity whose layout holds this view. If the view is missing,
            // mFzView stays null and every Fz call below does nothing.
            mFzView = (FzView) ((Activity)mContext).findViewById(fzId);
            if (mFzView != null) {
                mFzView.addObserver(this);
            }
            // binding service
            mContext.bindService(new Intent(mContext, FzService.class), connection, Context.BIND_AUTO_CREATE);
            mServiceBound = true;
        } else {
            logger.log(Level.WARNING, "FzView id need to added into ResourceMap.");
        }
        
        // register IC module
        ExtensionsManager.sharedInstance().registerModule(IC_MODULE_NAME, mICManager);
    }
    
    public void release() {
        // unregister IC module
        ExtensionsManager.sharedInstance().unregisterModule(IC_MODULE_NAME);
        // Undo what initialize attached to the view and the activity
        if (mFzView != null) {
            mFzView.removeObserver(this);
        }
        if (mServiceBound) {
            mContext.unbindService(connection);
            mServiceBound = false;
        }
        // Clearing the shared provider means the next sharedValuesProvider call builds one with
        // default keys, so icInit has to set them again.
        mICManager = null;
        mICValuesProvider = null;
    }
    
    @Override
    public void onStart() {
    }
    
    @Override
    public void onStop() {
    }
    
    @Override
    public void onPause() {
    }
    
    @Override
    public void onResume() {
        if (mFzView != null) {
            mFzView.onResume();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mFzView != null) {
            mFzView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a view this returns false, so the key event is handled elsewhere.
        return (mFzView != null && mFzView.onKeyDown(keyCode, event));
    }

    @Override
    public void onUserReward(String currency, int amount) {
        // MessageFormat formats the Integer with locale grouping, e.g. 1000 is written as "1,000"
        // under a US locale.
        logger.log(Level.FINE, MessageFormat.format("User reward got: amount {0}, currency {1}", Integer.valueOf(amount), currency));
        nativeICOnUserReward(currency, amount);
    }

    @Override
    public void onShow() {
        logger.log(Level.FINE, "onShow()");
        mFzIsShown = true;
        nativeICOnShow();
    }

    @Override
    public void onHide() {        
        logger.log(Level.FINE, "onHide()");
        mFzIsShown = false;
        nativeICOnHide();
    }

    /**
     * Gets insight center value provider on demand
     * 
     * @param context
     * @return provider object
     */
    public static ICValuesProvider sharedValuesProvider(Context context) {
        if (mICValuesProvider == null) {
            mICValuesProvider = new ICValuesProvider(context);
        }
        return mICValuesProvider;
    }

    /**
     * Get corresponding PAGE location of insight center by specified page index
     * 
     * @param index page index
     * @return location of the page
     */
    public Constants.Location getLocationByIndex(int index) {
        int curIndex = index;
        // Indices at or above mLocationsCount map to index 0 (PAGE_EMPTY), e.g. 9 becomes 0.
        if (curIndex >= mLocationsCount) {
            curIndex = 0;
        }
        return mLocationsArray[curIndex];
    }

    
       
    /**
     * Gets global instance for Insight Centerr class.
     * 
     * @param bAutoCreate if true, the instance is created on the UI thread when missing
     * 
     * @return An instance of class
     */    
   public static ICManager getInstance(boolean bAutoCreate) {
       // create insight center instance
       if (bAutoCreate && mICManager == null) {
           Activity activity = ExtensionsManager.sharedInstance();
           if (activity != null) {
               activity.runOnUiThread(new Runnable() {
                   public void run() {
                       // Only constructs the instance; icInit calls initialize.
                       new ICManager(ExtensionsManager.sharedInstance());
                   }
               });
               
               // just wait
               int count = 10;
               // From a background thread this waits at most 10 polls at 20 ms, about 200 ms, then
               // may return null. On the UI thread the task has already run.
               while (mICManager == null) {
                   try {
                       Thread.sleep(20);
                   } catch (InterruptedException e) {
                   }
                   if (--count == 0) break;
               }
           }
       }
       
       return mICManager;       
       
    }

   /**
    * Initializes Insight Center.
    * 
    * @param strConsumerKey
    * @param strConsumerSecret
    */
    public void icInit(String strConsumerKey, String strConsumerSecret)
    {
        // set keys
        ICValuesProvider icValProv = sharedValuesProvider(mContext);
        // Keys go into the provider before initialize is posted, so they are in place when the
        // service is bound.
        if (icValProv != null) {
            icValProv.setConsumerKey(strConsumerKey);
            icValProv.setConsumerSecret(strConsumerSecret);
        }
        
      //Insight Center
        Activity activity = ExtensionsManager.sharedInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // getInstance(false) never creates an instance, so icInit does nothing on the
                    // UI thread unless one already exists.
                    ICManager ic = ICManager.getInstance(false);
                    if (ic != null) {
                        ic.initialize();
                    }
                }
            });
        }
    }

    /**
     * Show funzay page.
     * 
     * @param pageIndex page index
     * @return Success of showing
     */
    public boolean icShowFz(int pageIndex) {
        boolean fzShown = false;
        if (mFzView == null) {
            return fzShown;
        }
        try {
            // Throws FzNotReadyException until the controller is ready; that case returns false.
            mFzView.getController().showFunzay(getLocationByIndex(pageIndex));
            fzShown = true;
        } catch (FzNotReadyException e) {
            e.printStackTrace();
        }
        
        return fzShown;
    }

    /**
     * Sets player level for insight center.
     * @param iPlayerLevel
     */
    public void icSetPlayerLevel(int iPlayerLevel) {
        if (mICValuesProvider != null) {
            // Stored as a decimal string, e.g. 12 becomes "12". It is updated even when there is
            // no view.
            mICValuesProvider.setPlayerLevel((Integer.valueOf(iPlayerLevel)).toString());
        }
        if (mFzView != null) { 
            mFzView.getController().setPlayerLevel(iPlayerLevel);
        }
    }

    /**
     * Sets support Id for insight center.
     * @param strSupportId
     */
    public void icSetSupportId(final String strSupportId) {
        if (mFzView != null) {
            mFzView.getController().setSupportId(strSupportId);
        }        
    }
    
    /**
     * Send payment info.
     * @param strProductId
     * @param strIsoCurrency,
     * @param dPrice,
     * @param strSubCurrency,
     * @param dAmount
     */
    public void icSavePaymentInfo(String strProductId, String strIsoCurrency, double dPrice, String strSubCurrency, double dAmount) {
        if (mFzView != null) {
            mFzView.getController().savePayment(strProductId, strIsoCurrency, dPrice, strSubCurrency, dAmount);
        }
    }

    /**
     * Enables or disables notifications and pushes.
     * @param isNotificationEnabled - true is enabled, false - disabled
     */
    public void icSetNotification(boolean isNotificationEnabled) {
        if (mFzView != null) {
            // One flag sets both notifications and pushes.
            mFzView.getController().setNotificationsAllowed(isNotificationEnabled);
            mFzView.getController().setPushesAllowed(isNotificationEnabled);
        }
    }
    
    public void icRelease() {
        //Insight Center
        Activity activity = ExtensionsManager.sharedInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // release unregisters the module, detaches from the view, unbinds the
                    // service and clears the static fields.
                    ICManager ic = ICManager.getInstance(false);
                    if (ic != null) {
                        ic.release();
                    }
                }
            });
        }
    }

    
    
}
