/* The remembered printer, kept in the app's SharedPreferences. */
package com.rendatro.app.printer;

import android.content.Context;
import android.content.SharedPreferences;

final class PreferenceTargetStore {

  private final SharedPreferences preferences;

  PreferenceTargetStore(Context context) {
    // One private file keeps only the four keys of the remembered printer, so clear removes
    // exactly that printer.
    preferences = context.getSharedPreferences("rendatro_printer", Context.MODE_PRIVATE);
  }

  /**
   * A missing "kind" means nothing was saved, so it gives null. valueOf throws if the stored kind
   * is not an enum name; a missing address gives null and a missing port 0.
   */
  PrinterTarget load() {
    String kind = preferences.getString("kind", null);
    if (kind == null) {
      return null;
    }
    return new PrinterTarget(PrinterTarget.Kind.valueOf(kind), preferences.getString("address", null),
      preferences.getInt("port", 0), preferences.getString("name", null));
  }

  void save(PrinterTarget target) {
    preferences.edit()
      .putString("kind", target.kind.name())
      .putString("address", target.address)
      .putInt("port", target.port)
      .putString("name", target.name)
      .apply();
  }

  void clear() {
    preferences.edit().clear().apply();
  }
}
