/*
 * Plain stand-in for the MUCK game server that webmuck's page talks to.
 * Started as: muckserver PORT. It listens on loopback, greets each
 * connection with one line, answers each line it gets with one line that
 * repeats it, and on the line QUIT says goodbye and hangs up.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class muckserver implements Runnable {

  Socket socket;

  muckserver(Socket socketin){
    this.socket = socketin;
  }

  public static void main(String[] args) throws IOException{
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50,
                                           InetAddress.getLoopbackAddress());
    System.out.println("MUCK stand-in listening on " + server.getLocalSocketAddress());
    Thread acceptor = new Thread(() -> {
      try{
        for ( ; ; ) new Thread(new muckserver(server.accept())).start();
      }catch (IOException e){
        System.out.println("MUCK stand-in stopped: " + e.getMessage());
      }
    });
    acceptor.start();
  }

  public void run(){
    try (Socket s = this.socket){
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
      PrintWriter out = new PrintWriter(s.getOutputStream(), true);
      out.println("Welcome to the MUCK stand-in.");
      String line;
      while ((line = in.readLine()) != null){
        if (line.equals("QUIT")){
          out.println("Goodbye.");
          return;
        }
        out.println("You said: " + line);
      }
    }catch (IOException e){
      System.out.println("MUCK stand-in connection: " + e.getMessage());
    }
  }
}
