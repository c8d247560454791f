/*
 * Each test builds a new app with Emu.fresh, which replaces the app Emu hands out. The test then
 * ends it by a single path and reads its private destroyed flag by reflection.
 */
package sel2in;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Start and Exit, each on an app of its own, as each ends it. */
public class LifecycleTest {
  static boolean ended(FileTransHttp80 app) throws Exception {
    return ((Boolean) Emu.get(app, "destroyed")).booleanValue();
  }

  @Test
  public void startShowsTheEvalAlertAndEndsTheApp() throws Exception {
    FileTransHttp80 app = Emu.fresh();
    // startApp shows the alert and then ends the app, so it runs on its own thread while the test
    // watches the display. The join waits up to 20 seconds.
    Thread start = new Thread(app::startApp);
    start.start();
    assertTrue(((Alert) Emu.shown(Alert.class)).getTitle().startsWith("Eval period over"));
    start.join(20000);
    assertTrue(ended(app));
  }

  @Test
  public void exitEndsTheApp() throws Exception {
    FileTransHttp80 app = Emu.fresh();
    // Presses the command on the main form of the new app.
    Emu.press("exitCommand");
    assertTrue(ended(app));
  }

  @Test
  public void theViewersExitEndsTheApp() throws Exception {
    FileTransHttp80 app = Emu.fresh();
    Form view = (Form) Emu.get("viewText");
    // The viewer's own Exit command ends the app too.
    Emu.press((Command) Emu.get(view, "exitCommand"), view);
    assertTrue(ended(app));
  }
}
