/*
 * Checks Utl's URL encoding and decoding against fixed strings, including refusals.
 */
package sel2in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The URL encoding that the requests and answers rest on. */
public class UtlTest {
  @Test
  public void encodeURLEscapesAllButLettersDigitsAndMarks() throws Exception {
    // Escapes use uppercase hex. Letters, digits, -_.!~*'() and the double quote stay as they are.
    assertEquals("u%201%2B%26%3D%25%2F%0Aok-_.!~*'()\"", Utl.encodeURL("u 1+&=%/\nok-_.!~*'()\""));
    // é becomes two UTF-8 bytes and € becomes three.
    assertEquals("caf%C3%A9%E2%82%AC", Utl.encodeURL("caf\u00e9\u20ac"));
  }

  @Test
  public void decodeUrlReadsPlusEscapeRunsAndUtf8() throws Exception {
    // Lowercase hex is accepted, and + decodes to a space.
    assertEquals("\n\nRESP x", Utl.decodeUrl("%0A%0aRESP%20x"));
    assertEquals("price \u20ac1", Utl.decodeUrl("price+%E2%82%AC1"));
    String plain = "no escapes";
    // Text without escapes comes back as the same instance.
    assertSame(plain, Utl.decodeUrl(plain));
  }

  @Test
  public void decodeUrlRefusesIncompleteAndBadEscapes() throws Exception {
    // A truncated escape and non-hex digits both throw.
    for (String bad : new String[] {"abc%4", "%zz"}) {
      try {
        Utl.decodeUrl(bad);
        fail(bad);
      } catch (IllegalArgumentException expected) {
        // refused
      }
    }
  }
}
