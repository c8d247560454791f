package sel2in;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Utl
{
  /**
   * These punctuation marks pass through encodeURL unescaped.
   */
  private static String mark = "-_.!~*'()\"";

  public static void showErrorAlert(String title, String message, int time_out_ms,
                                    Form current, MIDlet midlet)
  {
    Alert alert = new Alert(title, message, null, AlertType.ERROR);
    alert.setTimeout(time_out_ms);
    Display.getDisplay(midlet).setCurrent(alert, current);
  }

  public static void showErrorAlert(String title, String message, int time_out_ms,
                                    List current, MIDlet midlet)
  {
    Alert alert = new Alert(title, message, null, AlertType.ERROR);
    alert.setTimeout(time_out_ms);
    Display.getDisplay(midlet).setCurrent(alert, current);
  }

  public static void showInfoAlertF(String title, String message,
                                    int time_out_ms,
                                    Form current, MIDlet midlet)
  {
    Alert alert = new Alert(title, message, null, AlertType.INFO);
    alert.setTimeout(time_out_ms);
    Display.getDisplay(midlet).setCurrent(alert, current);
  }

  public static void showInfoAlert(String title, String message, int
                                   time_out_ms,
                                   List current, MIDlet midlet)
  {
    Alert alert = new Alert(title, message, null, AlertType.INFO);
    alert.setTimeout(time_out_ms);
    Display.getDisplay(midlet).setCurrent(alert, current);
  }

  /**
   * Decodes a URL encoded string using the UTF-8 encoding scheme.
   *
   * @param s The URL-encoded string
   * @return the decoded string
   * @throws UnsupportedEncodingException If character encoding needs to be consulted,
   * but named character encoding is not supported
   */

  public static String decodeUrl(String s) throws UnsupportedEncodingException {
    String enc = "UTF-8";

    boolean needToChange = false;
    int numChars = s.length();
    // Long inputs get half the capacity, as decoding only shrinks the text.
    StringBuffer sb = new StringBuffer(numChars > 500 ? numChars / 2 : numChars);
    int i = 0;

    char c;
    byte[] bytes = null;
    while (i < numChars) {
      c = s.charAt(i);
      switch (c) {
        case '+':
          sb.append(' ');
          i++;
          needToChange = true;
          break;
        case '%':
          /*
           * Starting with this instance of %, process all
           * consecutive substrings of the form %xy. Each
           * substring %xy will yield a byte. Convert all
           * consecutive  bytes obtained this way to
           * whatever character all consecutive
           * 3-tuples % xy  represent.
           */

          try {

            // From the first '%', at most (numChars - i) / 3 escapes can follow, e.g. "a%20b"
            // gives (5 - 1) / 3 = 1; later runs start further on, so the same buffer is big
            // enough.
            if (bytes == null)
              bytes = new byte[(numChars - i) / 3];
            int pos = 0;

            // Needs two characters after '%'; a run stops at the first character that is not '%'.
            while (((i + 2) < numChars) &&
                   (c == '%')) {
              bytes[pos++] =
                  (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
              i += 3;
              if (i < numChars) {
                c = s.charAt(i);
              }
            }

            // A trailing, incomplete byte encoding such as
            // "%x" will cause an exception to be thrown

            if ((i < numChars) && (c == '%')) {
              throw new IllegalArgumentException(
                  "URLDecoder: Incomplete trailing escape (%) pattern");
            }

            // Consecutive escapes are decoded together so that a multi-byte UTF-8 character is
            // rebuilt from all its bytes.
            sb.append(new String(bytes, 0, pos, enc));
          }

          catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                "URLDecoder: Illegal hex characters in escape (%) pattern - "
                + e.getMessage());
          }
          needToChange = true;
          break;
        default:
          sb.append(c);
          i++;
          break;
      }
    }

    // Input with no '+' or '%' is returned as the same object.
    return (needToChange ? sb.toString() : s);
  }

  public static String encodeURL(String original) throws UnsupportedEncodingException
  {
    StringBuffer result = new StringBuffer();
    int i = 0;
    // Encoded byte by byte in UTF-8, as decodeUrl reads it.
    byte[] bytes = original.getBytes("UTF-8");
    int l = bytes.length;
    while (i < l)
    {
      char c = (char) (bytes[i] & 0xff);
      if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
      {
        result.append(c);
      } else if (mark.indexOf(c) >= 0)
      {
        result.append(c);
      } else
      {
        // Example: a space, 0x20, becomes "%20".
        result.append('%');
        result.append(toHexChar((c & 0xf0) >> 4));
        result.append(toHexChar(c & 0xf));
      }
      i++;
    }
    return result.toString();
  }

  /**
   * Takes 0 to 15; 48 is '0' and 65 is 'A', so digits above 9 are uppercase.
   */
  private static char toHexChar(int i)
  {
    if (i < 10)
    {
      return (char) (48 + i);
    } else
    {
      return (char) (65 + (i - 10));
    }
  }
}
