/* The one printer connection and the remembered printer; run on the printer thread. */
package com.rendatro.app.printer;

import java.io.IOException;
import java.util.Locale;
import java.util.function.BiConsumer;

final class PrinterConnection {

  enum State {
    DISCONNECTED, CONNECTING, CONNECTED;

    /**
     * Lower-case name for replies and events, so CONNECTED becomes "connected".
     */
    final String wire = name().toLowerCase(Locale.ROOT);
  }

  interface Link {
    void write(byte[] bytes) throws IOException;
    void close();
  }

  interface Scheduler {
    void schedule(Runnable action, long afterMs);
    void cancelAll();
  }

  private static final long RETRY_MS = 3_000;

  private final AndroidLinks links;
  private final PreferenceTargetStore store;
  private final Scheduler scheduler;
  /**
   * Volatile so a listener set on another thread is seen here. It must be set before restore,
   * connect, forget or a failed write, which call it with no null check.
   */
  private volatile BiConsumer<State, String> listener;
  /**
   * The remembered printer stays set while the link is down, so name() and the retries can still
   * use it.
   */
  private PrinterTarget target;
  private Link link;

  PrinterConnection(AndroidLinks links, PreferenceTargetStore store, Scheduler scheduler) {
    this.links = links;
    this.store = store;
    this.scheduler = scheduler;
  }

  void setListener(BiConsumer<State, String> listener) {
    this.listener = listener;
  }

  /* Between tasks, no connect is under way. */
  State state() {
    return link == null ? State.DISCONNECTED : State.CONNECTED;
  }

  String name() {
    return target == null ? null : target.name;
  }

  void restore() {
    target = store.load();
    if (target != null && !reconnect()) {
      retryLater();
    }
  }

  /**
   * Pending retries are cancelled first so none runs after this connect. On failure the previous
   * target stays remembered and DISCONNECTED is sent with its name; only a successful open
   * replaces the target and saves it.
   */
  boolean connect(PrinterTarget next) {
    scheduler.cancelAll();
    close();
    listener.accept(State.CONNECTING, next.name);
    try {
      link = links.open(next);
    } catch (IOException failed) {
      listener.accept(State.DISCONNECTED, name());
      return false;
    }
    target = next;
    store.save(next);
    listener.accept(State.CONNECTED, next.name);
    return true;
  }

  boolean reconnect() {
    // Gives false with no event when nothing is remembered.
    return target != null && connect(target);
  }

  void forget() {
    scheduler.cancelAll();
    close();
    target = null;
    store.clear();
    listener.accept(State.DISCONNECTED, null);
  }

  void write(byte[] bytes) throws IOException {
    if (link == null) {
      throw new IOException("No printer connected");
    }
    try {
      link.write(bytes);
    } catch (IOException broken) {
      // A failed write drops the link, reports DISCONNECTED and starts retrying before the error
      // reaches the caller.
      close();
      listener.accept(State.DISCONNECTED, name());
      retryLater();
      throw broken;
    }
  }

  /**
   * Retries every 3 s; each attempt schedules the next only when it fails, until connect or forget
   * cancels them.
   */
  private void retryLater() {
    scheduler.schedule(() -> {
      if (!reconnect()) {
        retryLater();
      }
    }, RETRY_MS);
  }

  private void close() {
    if (link != null) {
      link.close();
      link = null;
    }
  }
}
