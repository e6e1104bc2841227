/*
 * Relays view events to every registered FzObserver. Observers are kept in a copy-on-write set,
 * and each on… method calls the callback of the same name on each of them in the set's iteration
 * order.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.Observable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FzObservableImpl implements Observable<FzObserver> {
      /**
       * Iteration runs over a snapshot, so an observer that adds or removes observers from inside
       * a callback does not disturb the loop in progress.
       */
      private Set<FzObserver> observers = new CopyOnWriteArraySet<FzObserver>();
      @Override
      public void addObserver(FzObserver observer) {
            // Adding the same observer twice trips this only when assertions are enabled;
            // otherwise the set keeps a single entry.
            assert(!observers.contains(observer));
            observers.add(observer);
      }

      @Override
      public void removeObserver(FzObserver observer) {
            assert(observers.contains(observer));
            observers.remove(observer);
      }
      
      public void onUserReward(String currency, int count) {
            for (FzObserver observer : observers){
                  observer.onUserReward(currency, count);
            }
      }
      
      public void onShow() {
            for (FzObserver observer : observers) {
                  observer.onShow();
            }
      }
      
      public void onHide() {
          for (FzObserver observer : observers) {
                observer.onHide();
          }
      }
}
