/* The example: the host's part, under Robolectric as the phone. */
package com.rendatro.app.printer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.getcapacitor.PluginCall;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

  /**
   * The transcript. Plugin events can add lines from other threads while a call is running.
   */
  final CopyOnWriteArrayList<String> out = new CopyOnWriteArrayList<>();
  private final Application app = RuntimeEnvironment.getApplication();
  private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  /**
   * Handed to the shadow adapter before every call, so devices paired since the last call are
   * listed.
   */
  private final Set<BluetoothDevice> paired = new HashSet<>();
  private RendatroPrinterPlugin plugin;

  @Test
  public void run() throws Exception {
    // Runs the lines of the file named by the "calls" property, example/calls.txt by default, then
    // prints the transcript.
    for (String line : Files.readAllLines(Path.of(System.getProperty("calls", "example/calls.txt")))) {
      perform(line.trim());
    }
    out.forEach(System.out::println);
  }

  /* Answers a call's reply, or null. */
  String perform(String line) throws Exception {
    if (line.isEmpty()) {
      return null;
    }
    out.add("> " + line);
    // At most three parts, so the last keeps its spaces: "paired 00:11:22:33:44:55 Counter" gives
    // the command, the address and the name.
    String[] words = line.split(" ", 3);
    switch (words[0]) {
      case "bluetooth":
        shadowOf(adapter).setEnabled(words[1].equals("on"));
        break;
      case "grant":
        // substring(6) drops "grant "; each word gets the Android prefix, so BLUETOOTH_SCAN
        // becomes android.permission.BLUETOOTH_SCAN.
        for (String permission : line.substring(6).split(" ")) {
          shadowOf(app).grantPermissions("android.permission." + permission);
        }
        break;
      case "paired":
        BluetoothDevice device = adapter.getRemoteDevice(words[1]);
        shadowOf(device).setName(words[2]);
        paired.add(device);
        break;
      case "nearby":
        nearby(words[1], words[2]);
        break;
      case "restart":
        start();
        break;
      default:
        // Any other first word is a plugin method; the rest of the line is its JSON argument, or
        // "{}" when nothing follows. org.json also reads single-quoted strings, so lines can use
        // them.
        return call(words[0], words.length > 1 ? line.substring(words[0].length()) : "{}");
    }
    return null;
  }

  /* A new process; the preferences stay. */
  private void start() {
    // Clearing the static connection makes the new plugin build a fresh one, as after a new
    // process, while Robolectric keeps the app's SharedPreferences.
    ReflectionHelpers.setStaticField(RendatroPrinterPlugin.class, "CONNECTION", null);
    plugin = new RendatroPrinterPlugin();
    plugin.attach(app, (event, data) -> out.add("  event " + event + " " + data));
    plugin.load();
  }

  private String call(String method, String json) throws Exception {
    if (plugin == null) {
      start();
    }
    shadowOf(adapter).setBondedDevices(paired);
    LinkedBlockingQueue<String> answer = new LinkedBlockingQueue<>();
    // Calls the public method of that name reflectively; the PluginCall puts its answer in the
    // queue, which is polled for up to 30 s because the plugin can answer from another thread. The
    // reply is null if none comes.
    RendatroPrinterPlugin.class.getMethod(method, PluginCall.class)
      .invoke(plugin, new PluginCall(new JSONObject(json), answer::add));
    String reply = answer.poll(30, TimeUnit.SECONDS);
    out.add("  " + reply);
    // Robolectric's shadow keeps the last RFCOMM socket made; what the plugin wrote into it since
    // the last read is logged.
    BluetoothSocket serial = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
    if (serial != null) {
      InputStream sink = shadowOf(serial).getOutputStreamSink();
      byte[] bytes = new byte[sink.available()];
      if (bytes.length > 0) {
        out.add("  Bluetooth printer received " + JSONObject.quote(new String(bytes, 0, sink.read(bytes))));
      }
    }
    return reply;
  }

  private void nearby(String address, String name) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    // One advertising structure: a length byte counting the type byte and the name, then the type.
    // For "Kitchen" the array has 9 bytes and record[0] is 8.
    byte[] record = (".." + name).getBytes();
    record[0] = (byte) (record.length - 1);
    record[1] = 0x09; // its complete local name
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
    // When the plugin connects over GATT, the fake device offers one service and reports the
    // connection.
    shadowOf(device).setGattConnectionInterceptor(gatt -> {
      BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), 0);
      // 8 is PROPERTY_WRITE, so BleLink picks this characteristic; 16 is PERMISSION_WRITE.
      service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), 8, 16) { // write
        @Override
        public boolean setValue(byte[] value) {
          // BleLink sets each chunk here before writing it, so every chunk becomes its own
          // transcript line.
          out.add("  " + name + " received " + JSONObject.quote(new String(value)));
          return super.setValue(value);
        }
      });
      shadowOf(gatt).addDiscoverableService(service);
      shadowOf(gatt).notifyConnection(address);
    });
  }
}
