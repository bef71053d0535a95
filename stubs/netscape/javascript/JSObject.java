/*
 * Stand-in for the browser's bridge from an applet to its page's JavaScript.
 * No browser that runs applets can be had here: the page's window is this
 * object, and each function the applet calls on it is printed on standard
 * output with its arguments.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

  public static JSObject getWindow(Applet applet){
    return new JSObject();
  }

  public Object call(String name, Object[] args){
    StringBuilder line = new StringBuilder(name).append("(");
    for (int i = 0; i < args.length; i++){
      if (i > 0) line.append(", ");
      line.append(args[i]);
    }
    System.out.println(line.append(")"));
    // Null here; a browser gives the function's result.
    return null;
  }
}
