// Stand-in for the platform's Bytes utility, which can't be had here: the two calls used, in UTF-8.
package co.renvarel.cdap.api.common;

import java.nio.charset.StandardCharsets;

public final class Bytes {

  private Bytes() {
  }

  public static byte[] toBytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static String toString(byte[] b) {
    return new String(b, StandardCharsets.UTF_8);
  }
}
