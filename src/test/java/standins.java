import java.io.IOException;
import java.net.ServerSocket;

/* Starts the MUCK stand-in and the proxy once, on free loopback ports, for the tests. */
class standins {

  static final String user = "guest";
  static final String password = "secret";
  static int muckport;
  static int proxyport;

  static synchronized void start() throws IOException{
    // Both test classes call this, and the servers start only once.
    if (proxyport > 0) return;
    muckport = freeport();
    muckserver.main(new String[]{ String.valueOf(muckport) });
    proxyport = freeport();
    httpsocketserver.main(new String[]{ String.valueOf(proxyport), user, password });
  }

  static int freeport() throws IOException{
    // Port 0 lets the system pick; the port is released before the caller binds it.
    try (ServerSocket s = new ServerSocket(0)){
      return s.getLocalPort();
    }
  }
}
