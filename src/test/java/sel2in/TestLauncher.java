package sel2in;

import javax.microedition.midlet.MIDlet;

/**
 * Test-only MIDlet that the emulator starts in place of FileTransHttp80: it constructs the app,
 * which builds every screen, and never calls its startApp, so nothing of the expiry check runs.
 */
public class TestLauncher extends MIDlet {
  static volatile FileTransHttp80 app;

  protected void startApp() {
    app = new FileTransHttp80();
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
