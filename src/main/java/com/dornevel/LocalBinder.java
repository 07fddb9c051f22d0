/*
 * Holds the service only weakly, so the binder does not keep it alive; service.get() can return
 * null.
 */
package com.dornevel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; its clients reach the service through it.
 */
public class LocalBinder<T> extends Binder {
  public final WeakReference<T> service;

  public LocalBinder(T service) {
    this.service = new WeakReference<T>(service);
  }
}
