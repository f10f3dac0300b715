package com.fenvivan.ott_play;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class FenviVanBilling implements LifecycleObserver  {
  // Both lifecycle handlers log the event and then always throw a NullPointerException
  @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
  public void create() {
   Log.d("OTT-PLAY_Billing", "ON_CREATE");
   throw null;
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void destroy() {
   Log.d("OTT-PLAY_Billing", "ON_DESTROY");
   throw null;
  }
}
