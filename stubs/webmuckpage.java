/*
 * The start: does a browser's part for webmuck and no more. It is the
 * applet's AppletStub, whose code base and document base are the URL given
 * (its protocol, port and path are the parameters protocol, port and
 * proxurl); it makes the applet, calls init() and start(), setAuth when
 * credentials are given, and connect; then it sends each line of standard
 * input with sendData, and at the end of input calls disconnect().
 * The page's callbacks show through the JSObject stand-in.
 * Started as: webmuckpage CODEBASE MUCKHOST MUCKPORT [USER PASSWORD]
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class webmuckpage implements AppletStub {

  URL codebase;

  webmuckpage(URL codebasein){
    this.codebase = codebasein;
  }

  public boolean isActive(){
    // Always true here; a browser answers false once stop is due.
    return true;
  }

  public URL getDocumentBase(){
    return this.codebase;
  }

  public URL getCodeBase(){
    return this.codebase;
  }

  public String getParameter(String name){
    switch (name){
      case "protocol": return this.codebase.getProtocol();
      case "port": return String.valueOf(this.codebase.getPort() < 0
                                         ? this.codebase.getDefaultPort() : this.codebase.getPort());
      case "proxurl": return this.codebase.getPath();
      default: return null;
    }
  }

  public AppletContext getAppletContext(){
    // Null here, where a browser gives the applet its context.
    return null;
  }

  public void appletResize(int width, int height){
  }

  public static void main(String[] args) throws Exception{
    webmuck applet = new webmuck();
    applet.setStub(new webmuckpage(new URL(args[0])));
    applet.init();
    applet.start();
    if (args.length > 4) applet.setAuth(args[3], args[4]);
    applet.connect(args[1], Integer.parseInt(args[2]));
    if (applet.lifeline != null){
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = in.readLine()) != null; ) applet.sendData(line + "\n");
      applet.disconnect();
      // the applet's reader drops its stream once it has told the page disconnected()
      for (int i = 0; i < 100 && applet.is != null; i++) Thread.sleep(100);
    }
    System.exit(0);
  }
}
