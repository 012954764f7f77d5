/*
 * Each test feeds HostExample the same command lines a calls file would hold, then checks the last
 * reply or the whole transcript. run performs the lines in order and returns the last reply with
 * double quotes turned into single ones, so expected replies can be written inline; expect asserts
 * that reply. networkPrinter binds a local ServerSocket that serves as a TCP printer and returns
 * the connect line for it. waitFor polls for results that come from the connection's own retry
 * schedule.
 */
package com.rendatro.app.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Each job through the example's host, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PrinterPluginTest {

  private static final String BLE = "connect {'kind':'ble','address':'AA:BB:CC:DD:EE:01'}";
  private static final String NEARBY = "nearby AA:BB:CC:DD:EE:01 Kitchen";
  private static final String WRITE = "write {'data':'VGFibGUgNDogMiBzb3VwcywgMSBzYWxhZCwgMyB0ZWFz'}";
  /**
   * The reply to a write when no printer is connected or the write fails.
   */
  private static final String REFUSED = "reject The printer did not take the job";
  private final HostExample host = new HostExample();
  private ServerSocket printer;

  @Test
  public void startRestoresTheRememberedPrinter() throws Exception {
    // Restarting keeps the preferences, so the new plugin reconnects to the saved printer on load.
    expect("resolve {'state':'connected','name':'Bar'}", networkPrinter(0), "restart", "status");
  }

  @Test
  public void statusAnswersTheState() throws Exception {
    expect("resolve {'state':'disconnected'}", "status");
  }

  @Test
  public void connectAnswersConnectedAndEveryChangeIsAnEvent() throws Exception {
    expect("resolve {'connected':true}", networkPrinter(0));
    // The connecting event must come right before the connected one.
    assertTrue(transcript().contains("status {'state':'connecting','name':'Bar'}\n  event status {'state':'connected'"));
  }

  @Test
  public void listBluetoothAnswersThePairedPrinters() throws Exception {
    expect("resolve {'devices':[{'name':'Counter','address':'00:11:22:33:44:55'}]}",
      "bluetooth on", "grant BLUETOOTH_CONNECT", "paired 00:11:22:33:44:55 Counter", "listBluetooth");
  }

  @Test
  public void scanBleAnswersTheNamedPrintersHeard() throws Exception {
    expect("resolve {'devices':[{'name':'Kitchen','address':'AA:BB:CC:DD:EE:01'}]}",
      "bluetooth on", "grant BLUETOOTH_CONNECT BLUETOOTH_SCAN", NEARBY, "scanBle");
  }

  @Test
  public void writeReachesBluetoothAndBlePrintersWholeAndInOrder() throws Exception {
    run("bluetooth on", "grant BLUETOOTH_CONNECT", "paired 00:11:22:33:44:55 Counter",
      "connect {'kind':'bluetooth','address':'00:11:22:33:44:55'}", WRITE, NEARBY, BLE, WRITE);
    assertTrue(transcript().contains("Bluetooth printer received 'Table 4: 2 soups, 1 salad, 3 teas'")
      && transcript().contains("Kitchen received 'Table 4: 2 soups, 1 '\n  Kitchen received 'salad, 3 teas'"));
  }

  @Test
  public void reconnectAnswersForTheRememberedPrinter() throws Exception {
    // With nothing remembered reconnect answers false; once a printer is saved it answers true.
    expect("resolve {'connected':false}", "reconnect");
    expect("resolve {'connected':true}", networkPrinter(0), "reconnect");
  }

  @Test
  public void forgetDropsTheRememberedPrinter() throws Exception {
    // forget clears the preferences, so after a restart nothing is restored.
    expect("resolve {'state':'disconnected'}", networkPrinter(0), "forget", "restart", "status");
  }

  @Test
  public void refusedPermissionsAndBluetoothOffReject() throws Exception {
    expect("reject Bluetooth permission refused", "listBluetooth");
    expect("reject Bluetooth search refused", "scanBle");
    // Before a Bluetooth permission is granted, a connect is rejected outright.
    expect("reject Bluetooth permission refused", BLE);
    expect("reject Bluetooth is off", "grant BLUETOOTH_CONNECT BLUETOOTH_SCAN", "listBluetooth");
    expect("reject Bluetooth is off", "scanBle");
    // With permission granted but the adapter off, open throws "Bluetooth is off", which connect
    // turns into connected false.
    expect("resolve {'connected':false}", BLE);
  }

  @Test
  public void writeAndConnectRejectBadInput() throws Exception {
    // One byte more than 512 KiB; like missing, empty and non-Base64 data, it must be rejected.
    String tooLong = "'data':'" + Base64.getEncoder().encodeToString(new byte[512 * 1024 + 1]) + "'";
    for (String data : new String[] {"", "'data':''", "'data':'%%'", tooLong}) {
      expect("reject Not a print job", "write {" + data + "}");
    }
    // Valid data is still refused while no printer is connected.
    expect(REFUSED, WRITE);
    expect("reject Unknown printer kind", "connect {'kind':'usb'}");
    expect("reject Bad Bluetooth address", "connect {'kind':'bluetooth','address':'printer'}");
    expect("reject No printer host", "connect {'kind':'network'}");
    expect("reject Bad printer port", "connect {'kind':'network','host':'127.0.0.1','port':0}");
  }

  @Test
  public void aBrokenLinkIsReconnectedOnceThePrinterIsBack() throws Exception {
    run(networkPrinter(0));
    // Accepting and closing the connection, then closing the server, breaks the link. A write may
    // still pass until TCP notices, so the write is repeated until refused.
    printer.accept().close();
    printer.close();
    waitFor(() -> run(WRITE).equals(REFUSED));
    expect("resolve {'state':'disconnected','name':'Bar'}", "status");
    // Rebinding the same port brings the printer back; setReuseAddress allows that bind right
    // after the close. The next 3 s retry then connects.
    networkPrinter(printer.getLocalPort());
    waitFor(() -> run("status").contains("'connected'"));
  }

  private String run(String... lines) throws Exception {
    String reply = null;
    for (String line : lines) {
      reply = host.perform(line);
    }
    // The last line must be a plugin call; a host command leaves reply null here.
    return reply.replace('"', '\'');
  }

  private void expect(String reply, String... lines) throws Exception {
    assertEquals(reply, run(lines));
  }

  private String transcript() {
    return String.join("\n", host.out).replace('"', '\'');
  }

  /* A network printer; answers the line that connects to it. */
  private String networkPrinter(int port) throws Exception {
    // Port 0 lets the system choose a free port, read back below.
    printer = new ServerSocket();
    printer.setReuseAddress(true);
    printer.bind(new InetSocketAddress("127.0.0.1", port));
    return "connect {'kind':'network','host':'127.0.0.1','port':" + printer.getLocalPort() + ",'name':'Bar'}";
  }

  private static void waitFor(Callable<Boolean> check) throws Exception {
    // Checks every 100 ms and fails the assertion once 15 s have passed.
    for (long end = System.currentTimeMillis() + 15_000; !check.call(); Thread.sleep(100)) {
      assertTrue(System.currentTimeMillis() < end);
    }
  }
}
