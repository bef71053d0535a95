import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/* Drives webmuck through the page stand-in, as its README starts it, and reads the page's calls back. */
public class webmuckTest {

  /**
   * The current test's child process; stop() kills it after each test so no page outlives its
   * test.
   */
  Process page;
  BufferedReader out;

  @BeforeClass
  public static void start() throws IOException{
    standins.start();
  }

  @After
  public void stop(){
    if (page != null) page.destroyForcibly();
  }

  void load(String user, String password) throws IOException{
    // Runs the same JDK's java with only java.se and jdk.httpserver modules, giving the proxy URL
    // as code base, then MUCK host, port and credentials; stderr is merged so error text also
    // reaches readUntil.
    page = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "--limit-modules", "java.se,jdk.httpserver", "-cp", "target/classes", "webmuckpage",
        "http://localhost:" + standins.proxyport + "/cgi-bin/httpsocket",
        "localhost", String.valueOf(standins.muckport), user, password)
        .redirectErrorStream(true).start();
    out = new BufferedReader(new InputStreamReader(page.getInputStream()));
  }

  /* What the page prints up to the first line that holds the text, or to its end. */
  String readUntil(String text) throws IOException{
    StringBuilder seen = new StringBuilder();
    // Stops after the first matching line, which is included; if the child's output ends first,
    // everything read is returned with no match, so callers assert on the text itself.
    for (String line; (line = out.readLine()) != null; ){
      seen.append(line).append("\n");
      if (line.contains(text)) break;
    }
    return seen.toString();
  }

  @Test(timeout = 20000)
  public void connectTellsThePageConnectedAndPassesTheGreeting() throws Exception{
    load(standins.user, standins.password);
    String shown = readUntil("received(");
    assertTrue(shown, shown.contains("connected()\n"));
    assertTrue(shown, shown.endsWith("received(Welcome to the MUCK stand-in.\n"));
  }

  @Test(timeout = 20000)
  public void sentTextComesBackFromTheMuck() throws Exception{
    load(standins.user, standins.password);
    // Consumes the greeting first, so the next received( line is the echo of the line written, not
    // the greeting.
    readUntil("received(Welcome");
    Writer in = page.outputWriter();
    in.write("look around\n");
    in.flush();
    assertTrue(readUntil("received(").endsWith("received(You said: look around\n"));
  }

  @Test(timeout = 20000)
  public void disconnectTellsThePageDisconnected() throws Exception{
    load(standins.user, standins.password);
    readUntil("received(Welcome");
    // Closing standard input ends the page's input loop, which then calls disconnect() and exits
    // through System.exit(0), hence the expected exit code 0.
    page.getOutputStream().close();
    String shown = readUntil("disconnected()");
    assertTrue(shown, shown.endsWith("disconnected()\n"));
    assertEquals(0, page.waitFor());
  }

  @Test(timeout = 20000)
  public void wrongCredentialsGiveTheProxysReasonAndNoConnected() throws Exception{
    load(standins.user, "wrong");
    // No line holds this text, so this reads all the child prints until its output ends.
    String shown = readUntil("no such line");
    assertTrue(shown, shown.contains("bad net condition: bad user or password"));
    assertFalse(shown, shown.contains("connected()"));
  }
}
