package com.elravo.fzmobile.service;

import com.elravo.fzmobile.service.FzServiceListener;

/** What FzService offers to the views that bind it. */
interface FzServiceInterface {
    boolean isLoggedIn();
    List<String> getCookies();
    String getHost();
    void addListener(FzServiceListener listener);
    void removeListener(FzServiceListener listener);
    void setPlayerLevel(int level);
    void waitForLogin();
    void resetCookies();
}
