/* A printer to connect to; connect rejects what a factory throws. */
package com.rendatro.app.printer;

import android.bluetooth.BluetoothAdapter;

final class PrinterTarget {

  enum Kind { BLUETOOTH, BLE, NETWORK }

  final Kind kind;
  final String address; // or the network host
  final int port;
  final String name;

  PrinterTarget(Kind kind, String address, int port, String name) {
    this.kind = kind;
    this.address = address;
    this.port = port;
    this.name = name == null || name.isEmpty() ? address : name;
  }

  /**
   * Bluetooth targets carry port 0, which open never reads.
   */
  static PrinterTarget bluetooth(String address, String name) {
    return new PrinterTarget(Kind.BLUETOOTH, bluetoothAddress(address), 0, name);
  }

  static PrinterTarget ble(String address, String name) {
    return new PrinterTarget(Kind.BLE, bluetoothAddress(address), 0, name);
  }

  static PrinterTarget network(String host, int port, String name) {
    if (host == null || host.isEmpty()) {
      throw new IllegalArgumentException("No printer host");
    }
    // Only TCP ports 1 to 65535 pass; port 0 gives "Bad printer port".
    if (port < 1 || port > 65535) {
      throw new IllegalArgumentException("Bad printer port");
    }
    return new PrinterTarget(Kind.NETWORK, host, port, name);
  }

  private static String bluetoothAddress(String address) {
    // Android accepts only the upper-case, colon-separated form such as "00:11:22:33:44:55"; lower
    // case or a word like "printer" is rejected.
    if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
      throw new IllegalArgumentException("Bad Bluetooth address");
    }
    return address;
  }
}
