/* Stand-in for Capacitor's Plugin: what the plugin calls, and attach() for the host's part. */
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.function.BiConsumer;

public class Plugin {

  private Context context;
  private BiConsumer<String, JSObject> listeners;

  public void attach(Context context, BiConsumer<String, JSObject> listeners) {
    this.context = context;
    this.listeners = listeners;
  }

  public Context getContext() {
    return context;
  }

  public void load() {
  }

  /**
   * Hands every event to the one consumer given to attach, unlike Capacitor, which sends it to the
   * listeners registered from the web side.
   */
  protected void notifyListeners(String eventName, JSObject data) {
    listeners.accept(eventName, data);
  }

  public PermissionState getPermissionState(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) {
        for (String name : permission.strings()) {
          if (context.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
            return PermissionState.DENIED;
          }
        }
        return PermissionState.GRANTED;
      }
    }
    throw new IllegalArgumentException(alias);
  }

  /* Stands for the dialog, whose answer is what the Context grants. */
  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    try {
      Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
      callback.setAccessible(true);
      callback.invoke(this, call);
    } catch (ReflectiveOperationException broken) {
      throw new IllegalStateException(broken);
    }
  }
}
