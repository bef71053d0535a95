import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

import netscape.javascript.JSObject;

/**
 * Applet that connects a JavaScript MUCK client to a host through an httpsocket.
 */
public class webmuck extends Applet implements Runnable {
        /**
         * Created by connect and kept by disconnect, so disconnect and sendData require a prior
         * successful connect.
         */
        httpsocket lifeline = null;
        InputStream is = null;
        OutputStream os = null;
        PrintWriter o = null;
        Thread readthread = null;
        String newline = "\n";
        String jvm = System.getProperty("java.vendor");
        JSObject jscript;
        boolean readerRunning = false;
        
        String user;
        String password;
        String host;
        String proxurl;
        String protocol;
        String callback;
        int port;

        /**
         * Initialization method that will be called after the Applet is loaded
         * into the browser.
         */
        public void init() {
                debug("JVM vendor: " + jvm);
                this.protocol = getParameter("protocol");
                // The proxy host is the server the applet was loaded from. The port parameter
                // gives the proxy port there, and a missing or non-numeric value makes init throw
                // NumberFormatException.
                this.host = getCodeBase().getHost();
                this.port = Integer.parseInt(getParameter("port"));
                this.proxurl = getParameter("proxurl");
                this.jscript = JSObject.getWindow(this);
        }
        
        /**
         * Initiates a connection to the specified host on the specified port.
         * @param desthost Host to connect to.
         * @param destport Port to connect on.
         */
        public void connect(String desthost, int destport) {
            try{
                debug("connecting to host " + desthost + "..." + newline);
                // desthost and destport are the target sent in each request, while this.host and
                // this.port address the proxy. setAuth must run before this, or the credentials go
                // out as "null".
                this.lifeline = new httpsocket(desthost, destport, this.protocol, this.host, 
                                      this.port, this.proxurl, 
                                      this.user, this.password);
                // Setting is wakes the reader thread, which waits in run until it is non-null.
                this.is = this.lifeline.getInputStream();
                this.os = this.lifeline.getOutputStream();
                this.o = new PrintWriter(this.os);
                debug("connected" + newline);
            }catch ( IOException e ) {
                debug("invalid host " + this.host
                      + " or bad net condition: " + e.getMessage() + newline);
            }catch ( NumberFormatException e ) {
                debug("bad port number" + newline);
            }
            // Wakes the socket's reader so that its first poll does not wait out the current
            // delay.
            if (this.lifeline != null && this.lifeline.sleeping){
                this.lifeline.reader.interrupt();
            }
        }
        
        /**
         * Closes the connection previously established by the 
         * <code>connect</code> method.
         */
        public void disconnect() {
            try{
                this.lifeline.close();
            }catch ( IOException e ) {
                debug( "Could not close connection: " + e.getMessage() 
                       + newline );
            }
            // close has already stopped the reader loop. The interrupt lets it exit without
            // finishing a sleep that can last up to 30 seconds.
            if (this.lifeline.sleeping){
                this.lifeline.reader.interrupt();
            }
        }

        /**
         * Sends data to the MUCK.
         * @param data Data to send.
         */
        public void sendData(String data) {
            // flush hands the text to the output stream, which sends it as one PUT. PrintWriter
            // encodes with the platform default charset.
            this.o.print( data );
            this.o.flush();
            // The PUT reset the poll interval, and the interrupt makes the reply poll happen at
            // once.
            if (this.lifeline.sleeping) this.lifeline.reader.interrupt();
        }
        
        /**
         * This method will be called when the Applet is started.
         */
        public void start() {
                // Only one reader thread exists no matter how often the applet is started.
                if ( this.readthread == null ) {
                        this.readthread = new Thread( this );
                        this.readthread.setName( "WebMuck" );
                        this.readthread.start();
                }
        }
        
        /**
         * Notifies JavaScript that connected successfully.
         */
        public void connected() {
            Object[] args = new Object[0];
            // This calls the function of the same name in the page's JavaScript, as do
            // disconnected and received.
            this.jscript.call("connected", args);
        }
        
        /**
         * Notifies JavaScript that disconnected.
         */
        public void disconnected() {
            Object[] args = new Object[0];
            this.jscript.call("disconnected", args);
        }
        
        /**
         * Stores authentication info in the Applet to be used on connect.
         * NOT SECURE!
         * @param myUser Username.
         * @param myPass Password.
         */
        public void setAuth(String myUser, String myPass) {
            debug("Username: " + myUser);
            user = myUser;
            password = myPass;
        }

        /**
         * Notifies JavaScript that data was received.
         * @param msg The information received from the MUCK.
         */
        public void received(String msg) {
            Object[] args = new Object[1];
            args[0] = msg;
            this.jscript.call("received", args);
        }

        /**
         * Debugging method.
         * @param msg Message to print out.
         */
        public void debug(String msg) {
            System.out.println(msg);
        }
    
        /**
         * Runs forever. Each pass waits for connect to supply a stream and relays its text to
         * JavaScript until a read fails. It then reports disconnected and waits for the next
         * connection.
         */
        public void run() {
                // This is what will be called when the readthread is started.
                for ( ; ; ) {
                    // Loop, as the user may disconnect and reconnect.
                    boolean bad = false;
                    // Cleared so that a finished connection's stream is not reused. The next
                    // connect sets it again.
                    this.is = null;
                    debug("Reader sleeping until socket connects...");
                    while ( this.is == null ) {
                        try {
                            // sleep is static, so this pauses the current thread, which is
                            // readthread.
                            this.readthread.sleep(1000);
                        }catch (Exception e)
                        { ; }
                    }
                    InputStreamReader reader
                        = new InputStreamReader( this.is );
                    int len = 1;
                    char[] buf = new char[1024];
                    String text = "";
                    debug("WebMuck reader started");
                    connected();
                    while (bad == false){
                        try{
                            // A brief pause between reads. The read itself blocks on the pipe
                            // until the socket's reader thread delivers data.
                            this.readthread.sleep(50);
                        }catch (Exception e){
                        }
                        try{
                            // Get data from the MUCK...
                            try {
                                len = reader.read( buf, 0, 1024 );
                                bad = false;
                            }catch (Exception e){
                                // After a failure bad stays true, which ends the inner loop after
                                // this pass.
                                if (bad == false){
                                    debug("read exception: "+e.getMessage());
                                    bad = true;
                                    buf = null;
                                }
                            }
                            // Send the data to JavaScript
                            text = new String( buf, 0, len );
                            if (text.length() > 0) received(text);
                        }catch ( Exception e ) {
                            debug(  "exception in reply processing" + newline
                                  + e.getMessage() );
                        }
                    }
                    disconnected();
                }
        }
        /**
         * Returns information about the applet.
         */
        public String getAppletInfo()
        {
            return "Northwind WebMuck client" + newline
                   + "Developed by Sam Carter"     + newline
                   + "using HttpSocket"             + newline
                   + "Developed by Alex Morgan"    + newline
                   +                                  newline
                   + "Distribute and use as you please for noncomercial purposes"
                   + ", but please "                + newline
                   + "give credit where credit is due."    + newline
                   + "For comercial use (i.e the system using it charges), please contact me at"
                   +                                       newline
                   + "contact@northwind.example"    + newline
                   + "or Alex Morgan at"           + newline
                   + "amorgan@mail.example"           + newline
                   +                                  newline;
        }
    
        /** Declare parameter with constraints */
        public String[][] getParameterInfo()
        {
            // Only port is declared, although init also reads protocol and proxurl.
            String[][] params = {{"port", "numeric", "connection port on host"}};
            return params;
        }
}
