/* Stand-in for Capacitor's JSObject: its put throws no checked exception. */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

  @Override
  public JSObject put(String name, Object value) {
    try {
      super.put(name, value);
    } catch (JSONException bad) {
      throw new IllegalArgumentException(bad);
    }
    return this;
  }

  @Override
  public JSObject put(String name, boolean value) {
    return put(name, (Object) value);
  }
}
