/*
 * Callbacks that take a chosen folder path and a destroy notification; the MIDlet implements both.
 */
package sel2in;

interface FileBrowserListener {

  public void browseOver(String folder);

  public void notifyDestroyed();

}
