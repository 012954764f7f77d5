/* Stand-in for Capacitor's PluginCall: it hands its answer to the host as a line of text. */
package com.getcapacitor;

import java.util.function.Consumer;

import org.json.JSONObject;

public class PluginCall {

  private final JSONObject data;
  private final Consumer<String> answer;

  public PluginCall(JSONObject data, Consumer<String> answer) {
    this.data = data;
    this.answer = answer;
  }

  public String getString(String name) {
    return data.isNull(name) ? null : data.optString(name);
  }

  public Integer getInt(String name, Integer fallback) {
    Object value = data.opt(name);
    return value instanceof Integer ? (Integer) value : fallback;
  }

  public void resolve() {
    answer.accept("resolve");
  }

  public void resolve(JSObject result) {
    answer.accept("resolve " + result);
  }

  public void reject(String message) {
    answer.accept("reject " + message);
  }

  /**
   * Drops the cause, unlike Capacitor, which passes the exception along with the message.
   */
  public void reject(String message, Exception cause) {
    reject(message);
  }
}
