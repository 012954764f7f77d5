/* Opens a link to a printer; any failure is an IOException. */
package com.rendatro.app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Dispatches on the target's kind. NETWORK opens a TCP socket; BLUETOOTH opens an RFCOMM socket;
 * BLE builds a BleLink over GATT. The Bluetooth kinds first need an adapter that exists and is on.
 * On every failure path the half-opened socket or GATT client is closed before the exception goes
 * up, so a failed open leaves nothing open. A SecurityException, thrown by Android when a
 * Bluetooth permission is missing, is wrapped in an IOException so callers handle one failure
 * type.
 */
final class AndroidLinks {

  /**
   * Bounds the TCP connect and each wait for a BLE callback; the RFCOMM connect below takes no
   * timeout and blocks until it succeeds or fails.
   */
  private static final int TIMEOUT_MS = 5_000;

  private final Context context;

  AndroidLinks(Context context) {
    this.context = context;
  }

  PrinterConnection.Link open(PrinterTarget target) throws IOException {
    if (target.kind == PrinterTarget.Kind.NETWORK) {
      Socket socket = new Socket();
      try {
        socket.connect(new InetSocketAddress(target.address, target.port), TIMEOUT_MS);
        return stream(socket.getOutputStream(), socket);
      } catch (IOException failed) {
        // Closing the unconnected socket releases it before the failure is rethrown.
        socket.close();
        throw failed;
      }
    }
    // A device without Bluetooth can give a null service or adapter; both are reported the same
    // way as Bluetooth being off.
    BluetoothManager service = context.getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = service == null ? null : service.getAdapter();
    if (adapter == null || !adapter.isEnabled()) {
      throw new IOException("Bluetooth is off");
    }
    // getRemoteDevice throws IllegalArgumentException on a malformed address; the PrinterTarget
    // factories check the address before it gets here.
    BluetoothDevice device = adapter.getRemoteDevice(target.address);
    try {
      if (target.kind == PrinterTarget.Kind.BLE) {
        return new BleLink(context, device);
      }
      BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")); // the serial port
      try {
        socket.connect();
        return stream(socket.getOutputStream(), socket);
      } catch (IOException failed) {
        socket.close();
        throw failed;
      }
    } catch (SecurityException refused) {
      throw new IOException(refused);
    }
  }

  /**
   * Wraps a stream with the socket that owns it. write flushes after each call so the bytes are
   * sent before it returns. close closes the owner, which also closes the stream, and swallows the
   * error so a broken link can still be closed.
   */
  private static PrinterConnection.Link stream(OutputStream out, Closeable socket) {
    return new PrinterConnection.Link() {
      @Override
      public void write(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
      }

      @Override
      public void close() {
        try {
          socket.close();
        } catch (IOException ignored) {
          /* Closed already. */
        }
      }
    };
  }

  /* Each step waits for its callback's status. */
  private static final class BleLink extends BluetoothGattCallback implements PrinterConnection.Link {

    /**
     * 20 bytes is the payload of one write at BLE's default ATT MTU of 23 bytes less the 3-byte
     * header; no larger MTU is requested here.
     */
    private static final int CHUNK_BYTES = 20;

    /**
     * GATT callbacks run on another thread; each step queues one status here and await takes it on
     * the caller's thread.
     */
    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic input;

    /**
     * Order: connect and wait, discover services and wait, then take the first characteristic in
     * any service that accepts writes with or without response. Any failure disconnects and closes
     * the GATT client before rethrowing.
     */
    BleLink(Context context, BluetoothDevice device) throws IOException {
      gatt = device.connectGatt(context, false, this);
      try {
        // connectGatt returns no success flag, so the step is treated as started and only its
        // callback status is checked.
        await(true);
        await(gatt.discoverServices());
        input = gatt.getServices().stream().flatMap(service -> service.getCharacteristics().stream())
          .filter(candidate -> (candidate.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0).findFirst()
          .orElseThrow(() -> new IOException("No BLE characteristic takes writes"));
      } catch (IOException failed) {
        close();
        throw failed;
      }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // Any new state other than connected is queued as GATT_FAILURE, so a waiting step fails even
      // when the callback's status was success.
      statuses.add(newState == BluetoothProfile.STATE_CONNECTED ? status : BluetoothGatt.GATT_FAILURE);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      statuses.add(status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
      statuses.add(status);
    }

    @Override
    public void write(byte[] bytes) throws IOException {
      // Sends the bytes in 20-byte chunks, each awaited before the next so they arrive whole and
      // in order; 33 bytes go as bytes 0 to 19 and then 20 to 32. An empty array sends nothing.
      for (int at = 0; at < bytes.length; at += CHUNK_BYTES) {
        input.setValue(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + CHUNK_BYTES)));
        await(gatt.writeCharacteristic(input));
      }
    }

    /**
     * started is false when the Android call refused to start the operation; then it fails at once
     * without waiting. Otherwise it takes the next status or null after TIMEOUT_MS.
     */
    private void await(boolean started) throws IOException {
      Integer status;
      try {
        status = started ? statuses.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS) : null;
      } catch (InterruptedException stopped) {
        throw new InterruptedIOException();
      }
      // The message reads "status null" for a timeout or a step that never started.
      if (status == null || status != BluetoothGatt.GATT_SUCCESS) {
        throw new IOException("The BLE printer did not answer, status " + status);
      }
    }

    @Override
    public void close() {
      // disconnect ends the link; close then releases the client so no more callbacks arrive.
      gatt.disconnect();
      gatt.close();
    }
  }
}
