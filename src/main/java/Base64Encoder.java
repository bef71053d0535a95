/*
 * Base64-encodes a string taking each char as one ISO-8859-1 byte, the decoder's inverse.
 */
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Encoder {

  public static String encode(String text){
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.ISO_8859_1));
  }
}
