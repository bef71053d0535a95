/*
 * Decodes Base64 into a string whose chars are the raw decoded bytes, one each.
 */
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Decoder {

  public static String decode(String base64){
    return new String(Base64.getDecoder().decode(base64), StandardCharsets.ISO_8859_1);
  }
}
