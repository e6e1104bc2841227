/*
 * Public entry point a game uses to drive FzView: showing pages and passing the player level,
 * support id, payments, and push and notification permissions. Calls that need the background
 * service start their own thread. Each such thread first waits in waitForServiceLogin until FzView
 * has a service and the service reports login. Creating the controller also starts a thread that
 * sends stored RPC requests once login is done.
 */
package com.elravo.fzmobile.fzview;

import android.os.RemoteException;
import android.view.View;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.exceptions.RpcException;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.rpc.RpcRequest;
import com.elravo.fzmobile.rpc.RpcRequestFactory;
import com.elravo.fzmobile.rpc.RpcRequestRunner;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A facade for FzView.
 */
public class FzController {
    private final Logger logger = Logger.getLogger(getClass().getName());
    private final FzView fzView;

    public FzController(FzView fzView) {
        if (fzView == null) {
            throw new NullPointerException("fzView must not be null");
        }
        this.fzView = fzView;
        new Thread() {
            public void run() {
                waitForServiceLogin();
                RpcRequestRunner.getInstance().loadAndSendRCPs(fzView.getHost(), fzView.getContext());
            }
        }.start();

    }

    public void showFunzay(Constants.Location location) throws FzNotReadyException {
        fzView.showFunzay(location, null);
    }


    /**
     * setPlayerLevel keeps only the latest value here, and a call made while a sender thread is
     * pending just overwrites it. So levels 3 and then 5, both set before login finishes, produce
     * one service call carrying 5.
     */
    private volatile int playerLevelToSet;
    private volatile boolean playerLevelSetInProgress = false;

    public void setPlayerLevel(int level) {
        playerLevelToSet = level;
        if (!playerLevelSetInProgress) {
            playerLevelSetInProgress = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        waitForServiceLogin();
                        fzView.getFzService().setPlayerLevel(playerLevelToSet);
                    } catch (RemoteException e) {
                        logger.log(Level.SEVERE, "Unexpected exception at FzView.setPlayerLevel()", e);
                    }
                    playerLevelSetInProgress = false;

                }
            }.start();
        }
    }

    public static final String SUPPORT_ID_KEY = "inGamePlayerId";

    public void setSupportId(String supportId) {
        IoHelper.setProperty(fzView.getContext(), SUPPORT_ID_KEY, supportId);
    }


    private volatile boolean pushesAllowed = false;

    /**
     * Only a change of state touches the event controller, so repeated calls keep its lock count
     * balanced. Because that count starts at 1 and this flag at false, the first allow unlocks
     * pushes.
     */
    public void setPushesAllowed(boolean pushesAllowed) {
        if (pushesAllowed && !this.pushesAllowed) {
            this.fzView.getControllerEvent().unlockPushes();
            this.pushesAllowed = true;
        } else if (!pushesAllowed && this.pushesAllowed) {
            this.fzView.getControllerEvent().lockPushes();
            this.pushesAllowed = false;
        }
    }

    public void setNotificationsAllowed(boolean allowed) {
        this.fzView.getControllerNotification().setNotificationsAllowed(allowed);
    }

    /**
     * Method for storing info about purchase to FZ
     */
    public void savePayment(final String productId, final String isoCurrency, final Double price, final String subjectCurrency, final Double subjectAmount) {
        // The work runs off the calling thread and blocks until login, so the caller returns at
        // once even before the service is ready.
        new Thread() {
            @Override
            public void run() {
                waitForServiceLogin();
                RpcRequest request = RpcRequestFactory.createSavePayment(productId, isoCurrency, price, subjectCurrency, subjectAmount);
                try {
                    RpcRequestRunner.getInstance().runRequestWithDeliveryGuarantee(request, fzView.getHost(), fzView.getContext());
                } catch (RpcException e) {
                    logger.log(Level.SEVERE, "Unexpected exception", e);
                }
            }
        }.start();
    }

    /**
     * Handles back in a fixed order: the loading overlay first, then an open event, then the main
     * page. It returns false only when none of these is visible, and the loading controller
     * decides its own result.
     */
    boolean onBackPressed() {
        boolean  isHandled = true;
        if (fzView.getControllerLoading().getWrapper().getVisibility() == View.VISIBLE) {
            isHandled = fzView.getControllerLoading().onBackPressed();
        } else if (fzView.getWebViewEvent().getVisibility() == View.VISIBLE) {

            fzView.getControllerEvent().closeEvent();
        } else if (fzView.getWebViewMain().getVisibility() == View.VISIBLE) {

            fzView.getControllerMain().closeFunzay();
        } else {
            isHandled = false;
        }

        return isHandled;
    }

    private void waitForServiceLogin() {
        // Polls every 50 ms, with no limit, until FzView has a service, then blocks in the
        // service's waitForLogin. A RemoteException there is logged and the caller carries on
        // anyway.
        while (fzView.getFzService() == null) {
            SystemHelper.sleep(50);
        }
        try {
            fzView.getFzService().waitForLogin();
        } catch (RemoteException e) {
            logger.log(Level.SEVERE, "Unexpected exception occured at waitForServiceReadiness", e);
        }
    }
}
