import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import org.junit.BeforeClass;
import org.junit.Test;

public class httpsocketTest {

  @BeforeClass
  public static void start() throws IOException{
    standins.start();
  }

  static httpsocket open(int muckport) throws IOException{
    return new httpsocket("localhost", muckport, "http", "localhost", standins.proxyport,
                          "/cgi-bin/httpsocket", standins.user, standins.password);
  }

  @Test(timeout = 20000)
  public void muckHangingUpEndsTheSocketAfterItsLastLine() throws Exception{
    httpsocket socket = open(standins.muckport);
    socket.getOutputStream().write("QUIT\n".getBytes());
    InputStream in = socket.getInputStream();
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    try{
      // Reads byte by byte to end of stream; an IOException also ends the loop, and the assertions
      // below check only what arrived before it.
      for (int c; (c = in.read()) >= 0; ) got.write(c);
    }catch (IOException e){
      // the pipe reports the end once the reader thread has stopped
    }
    assertEquals("Welcome to the MUCK stand-in.\nGoodbye.\n", got.toString());
    assertEquals(0, socket.open);
    socket.reader.join(5000);
    assertFalse(socket.reader.isAlive());
  }

  @Test(timeout = 20000)
  public void openToAPortWhereNothingListensThrowsTheProxysReason() throws Exception{
    // freeport binds port 0, reads the port chosen and closes it at once, so nothing listens there
    // when the proxy tries to connect.
    int closed = standins.freeport();
    SocketException e = assertThrows(SocketException.class, () -> open(closed));
    assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
  }
}
