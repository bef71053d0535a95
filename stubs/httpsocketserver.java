/*
 * Small working replacement for the proxy on the web server that httpsocket
 * tunnels through. Started as: httpsocketserver PORT [USER PASSWORD].
 * It listens on loopback; any path is the proxy. Each POST carries the form
 * fields command (OPEN, PUT, GET, CLOSE), user, pass, base64, server, port
 * and session, and is answered with text lines: session, base64, error,
 * command: close.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class httpsocketserver {

  static final Map<Integer, Socket> sessions = new HashMap<>();
  static int lastsession = 0;
  static String user;
  static String password;

  public static void main(String[] args) throws IOException{
    if (args.length > 2){
      user = args[1];
      password = args[2];
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(
        InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", httpsocketserver::handle);
    server.start();
    System.out.println("proxy listening on " + server.getAddress());
  }

  static synchronized void handle(HttpExchange exchange) throws IOException{
    String reply;
    try{
      reply = answer(form(exchange.getRequestBody()));
    }catch (IOException | RuntimeException e){
      reply = "error: " + e.getMessage() + "\n";
    }
    byte[] body = reply.getBytes();
    exchange.getResponseHeaders().set("Content-Type", "text/plain");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()){
      out.write(body);
    }
  }

  static Map<String, String> form(InputStream in) throws IOException{
    Map<String, String> fields = new HashMap<>();
    for (String pair : new String(in.readAllBytes()).split("&")){
      int eq = pair.indexOf('=');
      if (eq > 0) fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return fields;
  }

  static String answer(Map<String, String> fields) throws IOException{
    if (user != null && !(user.equals(fields.get("user")) && password.equals(fields.get("pass")))){
      return "error: bad user or password\n";
    }
    String command = String.valueOf(fields.get("command"));
    if (command.equals("OPEN")){
      Socket muck = new Socket(fields.get("server"), Integer.parseInt(fields.get("port")));
      sessions.put(++lastsession, muck);
      return "session: " + lastsession + "\n";
    }
    Integer session = Integer.valueOf(fields.get("session"));
    Socket muck = sessions.get(session);
    if (muck == null || command.equals("CLOSE")){
      return drop(session);
    }
    if (command.equals("PUT")){
      muck.getOutputStream().write(Base64.getDecoder().decode(fields.get("base64")));
    }
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    boolean ended = receive(muck, received);
    String reply = received.size() > 0
        ? "base64: " + Base64.getEncoder().encodeToString(received.toByteArray()) + "\n" : "";
    return ended ? reply + drop(session) : reply;
  }

  /* Takes what the MUCK has sent, waiting briefly when nothing has come; true when it hung up. */
  static boolean receive(Socket muck, ByteArrayOutputStream received) throws IOException{
    InputStream in = muck.getInputStream();
    byte[] buf = new byte[4096];
    muck.setSoTimeout(100);
    try{
      do{
        int len = in.read(buf);
        if (len < 0) return true;
        received.write(buf, 0, len);
      }while (in.available() > 0);
    }catch (SocketTimeoutException e){
    }
    return false;
  }

  static String drop(Integer session) throws IOException{
    Socket muck = sessions.remove(session);
    if (muck != null) muck.close();
    return "command: close\n";
  }
}
