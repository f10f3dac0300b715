/*
 * Lifecycle observer whose two callbacks only write a debug log line when the owning lifecycle
 * reaches ON_CREATE and ON_DESTROY; it keeps no state.
 */
package com.fenvivan.ott_play;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class FenviVanBilling implements LifecycleObserver  {
  @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
  public void create() {
   Log.d("OTT-PLAY_Billing", "ON_CREATE");
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void destroy() {
   Log.d("OTT-PLAY_Billing", "ON_DESTROY");
  }
}
