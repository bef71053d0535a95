/*
 * Tunnels a socket-like byte stream through HTTP requests to a proxy URL. Every operation is one
 * request sent through the synchronized request method, which posts form fields and parses the
 * reply lines for a command, an error, a session id and base64 payload. The decoded payload is
 * queued in textbuffer, and a reader thread moves it into a pipe that callers read from. The same
 * thread keeps polling with GET requests, with a delay that grows while idle and drops back to the
 * minimum after any other command. The constructor sends OPEN and starts that thread; close sends
 * CLOSE, which ends the polling loop.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class httpsocket implements Runnable {

  /**
   * Session id taken from the server's "session: " line and sent back with every later request.
   */
  int session;
  String command = "";
  String error = "";
  int port;
  int proxyport;
  String host;
  String proxyhost;
  String proxyurl;
  String userid;
  String password;
  String protocol;
  /**
   * 1 while the session is open; 0 after close() or after the server replies with a close command.
   */
  int open;
  long mindelay = 200;
  long maxdelay = 30000;
  double delayinc = 1.25;
  /**
   * Poll interval for the reader thread. It grows by delayinc after each poll: 200, 250, 312, 390
   * and so on, capped at maxdelay (30000).
   */
  long readdelay = mindelay;
  /**
   * True only while the reader thread is in Thread.sleep, so another thread can interrupt it to
   * cut the wait short.
   */
  boolean sleeping = false;
  boolean debug = false;
  boolean running = false;
  String textbuffer = "";

  PipedInputStream buffer;
  PipedOutputStream bufferout = new PipedOutputStream();
  BufferedInputStream bufferfilt;
  Thread reader;

  public httpsocket( String hostin, int portin, String protocolin, 
                     String proxyhostin, int proxyportin, 
                     String proxyurlin,
                     String useridin, String passwordin ) throws IOException{

    // The pipe is connected here, before the reader thread starts writing to bufferout.
    this.buffer = new PipedInputStream(this.bufferout);
    this.bufferfilt = new BufferedInputStream(this.buffer);
    this.proxyhost = proxyhostin;
    this.proxyport = proxyportin;
    this.proxyurl = proxyurlin;
    this.protocol = protocolin;
    this.host = hostin;
    this.port = portin;
    this.userid = useridin;
    this.password = passwordin;
    this.open = 1;
    this.request("OPEN", host, String.valueOf(port), null);
    // Any "error: " line in the OPEN reply makes construction fail, and no reader thread is
    // started.
    if (this.error.length() > 0) {
        System.out.println("connection error "+this.error);
        throw new SocketException(this.error);
    }
    System.out.println("connect: "+this.error+this.session);
    System.out.println("starting reader thread");
    reader = new Thread(this);
    reader.setName("httpsocketreader");
    reader.start();
  }

  public void close() throws IOException{
    this.open = 0;
    this.request("CLOSE", null, null, null);
  }

  /**
   * Returns the pipe end that the reader thread fills with decoded server data.
   */
  public InputStream getInputStream() throws IOException{
    return this.buffer;
  }

  public OutputStream getOutputStream() throws IOException{
    return new httpOutputStream(this);
  }
  
  public static class httpInputStream extends InputStream{
    private final httpsocket owner;
    public httpInputStream(httpsocket owner){
      this.owner = owner;
    }
    public int available() throws IOException{
      return owner.bufferfilt.available();
    }
    public void close() throws IOException{
      this.owner.close();
    }
    public void mark(int none){
    }
    public boolean markSupported(){
      return false;
    }
    public int read() throws IOException{
      // Each read first polls the server, so fresh data may be in the pipe before the buffered
      // read.
      this.owner.request("GET", null, null, null);
      return this.owner.bufferfilt.read();
    }
    public int read(byte[] b) throws IOException{
      this.owner.request("GET", null, null, null);
      int n = this.owner.bufferfilt.read(b);
      // No data and a closed session are reported as end of stream.
      if (n <= 0 &&
          this.owner.open == 0) throw new EOFException();
      return n;
    }
    public int read(byte[] b, int off, int len) throws IOException{
      this.owner.request("GET", null, null, null);
      int n = this.owner.bufferfilt.read(b, off, len);
      if (n <= 0 && 
          this.owner.open == 0) throw new EOFException();
      return n;
    }
    public void reset(){
    }
    public long skip(long n){
      return 0;
    }
  }

  public static class httpOutputStream extends OutputStream{
    private final httpsocket owner;
    public httpOutputStream(httpsocket owner){
      this.owner = owner;
    }
    public void close() throws IOException{
      this.owner.close();
    }
    public void flush(){
    }
    public void write(int b) throws IOException{
      byte[] t = new byte[1];
      t[0] = (byte) b;
      // ISO-8859-1 maps each byte to one char in the range 0 to 255, so no byte value is lost
      // before encoding.
      this.owner.request("PUT", null, null, Base64Encoder.encode(new String(t, StandardCharsets.ISO_8859_1)));
    }
    public void write(byte[] b) throws IOException{
      this.owner.request("PUT", null, null, Base64Encoder.encode(new String(b, StandardCharsets.ISO_8859_1)));
    }
    public void write(byte[] b, int off, int len) throws IOException{
      byte[] t = new byte[len];
      System.arraycopy(b, off, t, 0, len);
      this.owner.request("PUT", null, null, 
                          Base64Encoder.encode(new String(t, StandardCharsets.ISO_8859_1)));
    }
  }

  public synchronized void request( String com, String host, String port, 
                                    String dat ) throws IOException{
    String base64 = "";
    // Any command other than a poll resets the delay so replies are fetched quickly after
    // activity.
    if (!com.equals("GET")) {
      readdelay = mindelay;
    }
    
    if (dat == null) dat = "";
    URL url = new URL(protocol, proxyhost, proxyport, proxyurl);

    URLConnection http = url.openConnection();
    http.setDoOutput(true);
    http.setRequestProperty("Method", "POST");
    http.connect();
    PrintStream post = new PrintStream(http.getOutputStream());
    // Fields go in a URL-encoded form body; the session is 0 until OPEN's reply sets it.
    String comstring = "command="+com+"&user="+formValue(userid)+
      "&pass="+formValue(password);
    comstring = comstring.concat("&base64="+URLEncoder.encode(dat)+
        "&server="+formValue(host)+"&port="+formValue(port)+
        "&session="+session);
    post.print(comstring);
    post.close();
    
    Object contentstream = http.getContent();
    InputStreamReader sr =  new InputStreamReader((InputStream) contentstream);
    BufferedReader br = new BufferedReader(sr);
    // Cleared per request so an earlier error does not outlive its reply.
    error = "";
    String linein;
    while ( (linein = br.readLine()) != null){
      if (linein.toLowerCase().startsWith("command: ")){
        command = linein.substring(9);
      }else if (linein.toLowerCase().startsWith("error: ")){
        error = linein.substring(7);
      }else if (linein.toLowerCase().startsWith("session: ")){
        session = Integer.parseInt(linein.substring(9));
      }else if (linein.toLowerCase().startsWith("base64: ")){
        base64 = linein.substring(8);
      }else{
        base64 = base64.concat(linein);
      }
    }
    br.close();
    if (base64.length() > 0){
      String b = Base64Decoder.decode(base64);
      // run() swaps textbuffer out under the same lock, so appended data is never dropped between
      // its read and reset.
      synchronized(this){
        textbuffer = textbuffer.concat(b);
        base64 = "";
      }
    }
    // After close() sets open to 0, the CLOSE request itself stops the reader loop.
    if (this.open == 0){
      running = false;
    }
    // A server close only clears open; the loop stops after the next request sees open == 0.
    if ((this.command != null) && (this.command.trim().equalsIgnoreCase("close"))){
          /* the server reported that the session is closed */
          this.open = 0;
    }
  }

  private static String formValue(String value){
    // String.valueOf turns a null field into the text "null" before encoding.
    return URLEncoder.encode(String.valueOf(value));
  }

  public void run(){
    this.running = true;
    while(this.running){
      if (textbuffer.length() > 0){
        byte[] b;
        // The length check above is unlocked; the copy and reset happen under the lock.
        synchronized(this){
          b = textbuffer.getBytes(StandardCharsets.ISO_8859_1);
          textbuffer = "";
        }
        try{
          // Writing to a pipe can block when the pipe's buffer is full, until the reader drains
          // it.
          bufferout.write(b,0,b.length);
        }catch(Exception e){
          System.out.println("failed buffer xfer");
        }
      }
      sleeping=true;
      try {
          Thread.sleep(readdelay);
      } catch (Exception e) {
          if(debug)System.out.println("read delay interrupted:"+e.getMessage());
      }
      sleeping=false;
      if (this.running){
        try{
          // Poll failures are ignored; the loop just retries after a longer delay.
          this.request("GET", null, null, null);
        }catch (Exception e){
        }
        readdelay = (long) (readdelay * delayinc);
        if (readdelay>maxdelay) readdelay = maxdelay;
        if (debug)System.out.println("Increased delay to "+readdelay);
      }
    }
    System.out.println("Httpsocket asked to exit.  Exiting.");
  }
}
