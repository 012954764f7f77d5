/*
 * Bridges a web layer to a receipt printer through Capacitor: it lists paired Bluetooth devices,
 * searches for nearby BLE devices, connects to a Bluetooth, BLE or network printer, and sends
 * Base64-encoded print jobs. Each plugin method checks its input and runtime permissions on the
 * calling thread. It then hands the real work to one shared single-thread scheduled executor, so
 * connects, writes, scan stops and status reads run one at a time in submission order. A
 * process-wide PrinterConnection holds the connection state and reports changes, which reach
 * JavaScript as "status" events.
 */
package com.rendatro.app.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(
  name = "RendatroPrinter",
  permissions = {
    @Permission(alias = "bluetooth", strings = "android.permission.BLUETOOTH_CONNECT"),
    @Permission(alias = "scan", strings = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}),
    @Permission(alias = "legacyScan", strings = "android.permission.ACCESS_FINE_LOCATION"),
  }
)
public class RendatroPrinterPlugin extends Plugin {

  // These aliases must match the @Permission declarations above, since requestPermissionForAlias
  // and getPermissionState look them up by name.
  static final String BLUETOOTH = "bluetooth";
  static final String SCAN = "scan";
  /* Android 11 o anterior: buscar dispositivos pide permiso de posicion. */
  static final String LEGACY_SCAN = "legacyScan";

  /* Tope de tamano de un trabajo de impresion. */
  private static final int MAX_JOB_BYTES = 512 * 1024;

  // Fixed length of every BLE search; scanBle resolves only after this delay, so it takes at least
  // six seconds to answer.
  private static final long SCAN_MS = 6_000;

  /*
   * Un solo hilo para todo lo que toca al impresor: la conexion, la
   * impresion y el cierre de la busqueda de Bluetooth.
   */
  private static final ScheduledExecutorService PRINTER_THREAD =
    Executors.newSingleThreadScheduledExecutor(worker -> {
      Thread thread = new Thread(worker, "rendatro-printer");
      // A daemon thread does not keep the JVM alive, so queued or delayed tasks never block
      // process exit.
      thread.setDaemon(true);
      return thread;
    });

  /* Una sola conexion por proceso, compartida entre cargas del plugin. */
  private static PrinterConnection CONNECTION;

  @Override
  public void load() {
    // Locking on the class guards the static CONNECTION, so two plugin instances loading at once
    // cannot each create a connection.
    synchronized (RendatroPrinterPlugin.class) {
      if (CONNECTION == null) {
        CONNECTION = new PrinterConnection(
          new AndroidLinks(getContext()),
          new PreferenceTargetStore(getContext()),
          new ThreadScheduler()
        );
        CONNECTION.setListener(this::announce);

        /* Recuperar el impresor guardado fuera del hilo principal. */
        PRINTER_THREAD.execute(CONNECTION::restore);
      } else {
        // On a later load the existing connection and its state are kept, and only the listener is
        // moved to this instance, so status events reach the newest plugin.
        CONNECTION.setListener(this::announce);
      }
    }
  }

  private void announce(PrinterConnection.State state, String name) {
    notifyListeners("status", statusOf(state, name));
  }

  // Builds the same {state, name} shape for both the "status" events and the status() reply;
  // state.wire is the string form sent to JavaScript.
  private static JSObject statusOf(PrinterConnection.State state, String name) {
    JSObject data = new JSObject();
    data.put("state", state.wire);
    data.put("name", name);
    return data;
  }

  @PluginMethod
  public void status(PluginCall call) {
    /* En el hilo del impresor, despues de cualquier arranque pendiente. */
    PRINTER_THREAD.execute(() -> call.resolve(statusOf(CONNECTION.state(), CONNECTION.name())));
  }

  /* --- Lo que hay: las impresoras ya emparejadas del celular --- */

  @PluginMethod
  public void listBluetooth(PluginCall call) {
    // Below Android 12 there is no runtime BLUETOOTH_CONNECT permission, so
    // needsBluetoothPermission is false and listing proceeds at once.
    if (needsBluetoothPermission()) {
      requestPermissionForAlias(BLUETOOTH, call, "listAfterPermission");
      return;
    }
    PRINTER_THREAD.execute(() -> listBonded(call));
  }

  @PermissionCallback
  private void listAfterPermission(PluginCall call) {
    // The state is checked again because the user may have denied the dialog; the method name
    // given to requestPermissionForAlias must match this method exactly.
    if (needsBluetoothPermission()) {
      call.reject("Bluetooth permission refused");
      return;
    }
    PRINTER_THREAD.execute(() -> listBonded(call));
  }

  private void listBonded(PluginCall call) {
    BluetoothManager service = getContext().getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = service == null ? null : service.getAdapter();
    if (adapter == null || !adapter.isEnabled()) {
      call.reject("Bluetooth is off");
      return;
    }
    JSArray devices = new JSArray();
    // Devices with a null or empty name are reported by their address, so every entry has
    // something to display.
    for (BluetoothDevice device : new ArrayList<>(adapter.getBondedDevices())) {
      JSObject data = new JSObject();
      String name = device.getName();
      data.put("name", name == null || name.isEmpty() ? device.getAddress() : name);
      data.put("address", device.getAddress());
      devices.put(data);
    }
    JSObject result = new JSObject();
    result.put("devices", devices);
    call.resolve(result);
  }

  @PluginMethod
  public void scanBle(PluginCall call) {
    String alias = scanAlias();
    // Android 12 and later ask for scan plus connect, while older versions ask for fine location
    // instead; scanAlias picks the alias.
    if (getPermissionState(alias) != PermissionState.GRANTED) {
      requestPermissionForAlias(alias, call, "scanAfterPermission");
      return;
    }
    scan(call);
  }

  @PermissionCallback
  private void scanAfterPermission(PluginCall call) {
    if (getPermissionState(scanAlias()) != PermissionState.GRANTED) {
      call.reject("Bluetooth search refused");
      return;
    }
    scan(call);
  }

  private static String scanAlias() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? SCAN : LEGACY_SCAN;
  }

  private void scan(PluginCall call) {
    BluetoothManager service = getContext().getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = service == null ? null : service.getAdapter();
    BluetoothLeScanner scanner =
      adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    if (scanner == null) {
      call.reject("Bluetooth is off");
      return;
    }

    // Keyed by address, so a device heard many times appears once with its latest name, still at
    // the position where it was first seen.
    Map<String, String> found = new LinkedHashMap<>();
    ScanCallback callback = new ScanCallback() {
      @Override
      public void onScanResult(int type, ScanResult result) {
        String name = result.getScanRecord() == null
          ? null : result.getScanRecord().getDeviceName();
        // Names are trimmed before both the check and the store, so a name made only of spaces is
        // dropped.
        if (name != null && !name.trim().isEmpty()) {
          /* Se llama en un hilo del sistema; el resultado se lee en el
           * hilo del impresor. */
          synchronized (found) {
            found.put(result.getDevice().getAddress(), name.trim());
          }
        }
      }
    };

    /* Sin filtro: se guarda todo dispositivo que anuncie un nombre. */
    scanner.startScan(null,
      new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
      callback);

    /* Parar la busqueda despues de SCAN_MS y devolver lo encontrado. */
    // The stop-and-resolve task runs on the printer thread once SCAN_MS has passed; if a connect
    // or write is still running then, it waits behind it.
    PRINTER_THREAD.schedule(() -> {
      try { scanner.stopScan(callback); } catch (RuntimeException ignored) {
        /* Se devuelve lo encontrado aunque parar falle. */
      }
      JSArray devices = new JSArray();
      // This takes the same lock as the scan callback, so a late result cannot change the map
      // while it is copied.
      synchronized (found) {
        for (Map.Entry<String, String> entry : found.entrySet()) {
          JSObject data = new JSObject();
          data.put("name", entry.getValue());
          data.put("address", entry.getKey());
          devices.put(data);
        }
      }
      JSObject result = new JSObject();
      result.put("devices", devices);
      call.resolve(result);
    }, SCAN_MS, TimeUnit.MILLISECONDS);
  }

  /* --- Conexion y reconexion --- */

  @PluginMethod
  public void connect(PluginCall call) {
    PrinterTarget target;
    try {
      target = targetOf(call);
    } catch (IllegalArgumentException bad) {
      call.reject(bad.getMessage());
      return;
    }
    // Network targets never need Bluetooth permission; Bluetooth and BLE targets ask for it only
    // on Android 12 and later.
    if (target.kind != PrinterTarget.Kind.NETWORK && needsBluetoothPermission()) {
      requestPermissionForAlias(BLUETOOTH, call, "connectAfterPermission");
      return;
    }
    connectOnPrinterThread(call, target);
  }

  @PermissionCallback
  private void connectAfterPermission(PluginCall call) {
    if (needsBluetoothPermission()) {
      call.reject("Bluetooth permission refused");
      return;
    }
    // The target is rebuilt from the saved call's data once the permission dialog returns.
    connectOnPrinterThread(call, targetOf(call));
  }

  private void connectOnPrinterThread(PluginCall call, PrinterTarget target) {
    PRINTER_THREAD.execute(() -> {
      JSObject result = new JSObject();
      // The boolean from CONNECTION.connect is sent back as "connected" rather than as a reject.
      result.put("connected", CONNECTION.connect(target));
      call.resolve(result);
    });
  }

  // Each known "kind" maps to one PrinterTarget factory. Any other value, including a missing
  // kind, throws IllegalArgumentException, which connect turns into a reject.
  private static PrinterTarget targetOf(PluginCall call) {
    String kind = call.getString("kind");
    String name = call.getString("name");
    if ("bluetooth".equals(kind)) {
      return PrinterTarget.bluetooth(call.getString("address"), name);
    }
    if ("ble".equals(kind)) {
      return PrinterTarget.ble(call.getString("address"), name);
    }
    if ("network".equals(kind)) {
      // The port falls back to 9100 through both the getInt default and the null check; for
      // example, {kind:"network", host:"h"} yields port 9100.
      Integer port = call.getInt("port", 9100);
      return PrinterTarget.network(call.getString("host"), port == null ? 9100 : port, name);
    }
    throw new IllegalArgumentException("Unknown printer kind");
  }

  @PluginMethod
  public void reconnect(PluginCall call) {
    // This is queued behind any pending restore, connect or write, so it sees the state they
    // leave.
    PRINTER_THREAD.execute(() -> {
      JSObject result = new JSObject();
      result.put("connected", CONNECTION.reconnect());
      call.resolve(result);
    });
  }

  @PluginMethod
  public void forget(PluginCall call) {
    PRINTER_THREAD.execute(() -> {
      CONNECTION.forget();
      call.resolve();
    });
  }

  /* --- Impresion --- */

  @PluginMethod
  public void write(PluginCall call) {
    // Decoding happens on the calling thread, so bad input is rejected before anything is queued
    // on the printer thread.
    String data = call.getString("data");
    byte[] job = null;
    if (data != null) {
      try {
        /* Un Base64 malformado termina en reject. */
        job = Base64.decode(data, Base64.DEFAULT);
      } catch (IllegalArgumentException bad) {
        job = null;
      }
    }
    // Only jobs of 1 to 524288 decoded bytes are accepted; a job that decodes to 524289 bytes is
    // rejected.
    if (job == null || job.length == 0 || job.length > MAX_JOB_BYTES) {
      call.reject("Not a print job");
      return;
    }
    byte[] bytes = job;
    PRINTER_THREAD.execute(() -> {
      try {
        // An IOException from the connection rejects the call with the cause attached, and the
        // call is never resolved in that case.
        CONNECTION.write(bytes);
        call.resolve();
      } catch (IOException broken) {
        call.reject("The printer did not take the job", broken);
      }
    });
  }

  // True only on Android 12 (S) and later when BLUETOOTH_CONNECT is not granted.
  private boolean needsBluetoothPermission() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
      && getPermissionState(BLUETOOTH) != PermissionState.GRANTED;
  }

  /* El planificador concreto del plugin: trabajo real al hilo de la
   * impresora. Guarda solo el ultimo pendiente. */
  private static final class ThreadScheduler implements PrinterConnection.Scheduler {

    /**
     * This field is read and written only inside the two synchronized methods.
     */
    private ScheduledFuture<?> pending;

    @Override
    public synchronized void schedule(Runnable action, long afterMs) {
      pending = PRINTER_THREAD.schedule(action, afterMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void cancelAll() {
      if (pending != null) {
        // cancel(false) stops a task that has not started yet but does not interrupt one already
        // running on the printer thread.
        pending.cancel(false);
      }
      pending = null;
    }
  }
}
