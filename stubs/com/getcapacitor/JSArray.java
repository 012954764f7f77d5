/* Stand-in for Capacitor's JSArray. */
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
