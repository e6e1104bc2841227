package com.elravo.fzmobile.fzview.observer;

/**
 * Receives reward and visibility events that FzObservableImpl passes on to every registered
 * observer.
 */
public interface FzObserver {
      
      /**
       * Provides params from server when user should be rewarded
       * @param itemKey key of reward
       * @param itemAmount amount of reward
       */
      public void onUserReward(String itemKey, int itemAmount);
      
      
      public void onShow();
      
      public void onHide();
}
