package sel2in;

public final class u
{
  /**
   * Method sl.
   * @param o
   */
  public static final void sl(Object o) {
    // Writes one object to standard error.
    System.err.println(o);
  }
  /**
* Method se.
* @param o
* @param e
*/
  public static final void se(Object o, Throwable e) {
    // Prints the message, then the stack trace.
    System.err.println(o);
    e.printStackTrace();
  }
}
