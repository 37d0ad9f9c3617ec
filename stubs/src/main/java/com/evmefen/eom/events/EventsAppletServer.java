/* Stand-in for the maker's library class com.evmefen.eom.events.EventsAppletServer (can't be
 * had): the socket server browser applets connect to for repository events, in its plainest form. */
package com.evmefen.eom.events;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Listens at "host:port" or "port" and keeps each applet connection open until the applet closes
 * it or the server stops. No events are produced, so nothing is written to the connections.
 */
public class EventsAppletServer {

  static Logger log = Logger.getLogger(EventsAppletServer.class);

  private ServerSocket server;
  private Thread acceptor;
  private final List<Socket> clients = new ArrayList<Socket>();

  public EventsAppletServer() {
  }

  /**
   * Binds the address and starts accepting. A failure is logged and leaves the server stopped.
   */
  public synchronized void start(String address, boolean daemon) {
    if (server != null)
      return;
    try {
      String host = null;
      String port = address.trim();
      int colon = port.lastIndexOf(':');
      if (colon >= 0) {
        host = port.substring(0, colon);
        port = port.substring(colon + 1);
      }
      server = new ServerSocket();
      server.setReuseAddress(true);
      int p = Integer.parseInt(port.trim());
      server.bind(host == null || host.length() == 0
          ? new InetSocketAddress(p) : new InetSocketAddress(host, p));
      log.info("listening at " + server.getLocalSocketAddress());
    }
    catch (Exception ex) {
      log.error("start: " + address + ": " + ex);
      closeQuietly(server);
      server = null;
      return;
    }
    final ServerSocket ss = server;
    acceptor = new Thread("EventsAppletServer") {
      @Override
      public void run() {
        while (!ss.isClosed()) {
          try {
            final Socket s = ss.accept();
            synchronized (clients) {
              clients.add(s);
            }
            Thread reader = new Thread("EventsAppletClient") {
              @Override
              public void run() {
                drain(s);
              }
            };
            reader.setDaemon(true);
            reader.start();
          }
          catch (IOException ex) {
            if (!ss.isClosed())
              log.error("accept: " + ex);
          }
        }
      }
    };
    acceptor.setDaemon(daemon);
    acceptor.start();
  }

  /**
   * Reads what the applet sends (nothing is expected) until it closes the connection.
   */
  void drain(Socket s) {
    try {
      InputStream in = s.getInputStream();
      byte[] buf = new byte[512];
      while (in.read(buf) >= 0)
        ;
    }
    catch (IOException ex) {
      // connection closed
    }
    finally {
      synchronized (clients) {
        clients.remove(s);
      }
      closeQuietly(s);
    }
  }

  /**
   * Closes the listening socket and every applet connection.
   */
  public synchronized void stopServer() {
    closeQuietly(server);
    server = null;
    synchronized (clients) {
      for (Socket s : clients)
        closeQuietly(s);
      clients.clear();
    }
    acceptor = null;
  }

  private static void closeQuietly(java.io.Closeable c) {
    if (c != null) {
      try {
        c.close();
      }
      catch (IOException ex) {
        // ignored
      }
    }
  }
}
