package sel2in;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;

/**
 * Test helper: starts the stub server of stubs/ on a free localhost port and headless MicroEmulator
 * with the shipped JAD (its url pointed at that port) and the JSR-75 file system under a temporary
 * user.home, once per test JVM; then drives the app as a user does.
 */
class Emu {
  static File home, served;
  static FileTransHttp80 app;
  static Display display;

  static synchronized FileTransHttp80 start() throws Exception {
    if (app != null) {
      return app;
    }
    home = Files.createTempDirectory("mft").toFile();
    served = new File(home, "served");
    served.mkdir();
    System.setProperty("user.home", home.getPath());
    System.setProperty("java.awt.headless", "true");
    int port;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    Process server = new ProcessBuilder(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/FileServer.java", "" + port, served.getPath()).inheritIO().start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/FileTransHttp80.jad")),
        StandardCharsets.UTF_8).replaceAll("url: .*", "url: http://localhost:" + port + "/");
    File jadFile = new File(home, "test.jad");
    Files.write(jadFile.toPath(), jad.getBytes(StandardCharsets.UTF_8));
    Headless.main(new String[] {"--appclassloader", "system", "--impl",
        "org.microemu.cldc.file.FileSystem", "sel2in.TestLauncher", "--propertiesjad",
        jadFile.getPath()});
    for (int i = 0; i < 300; i++) {
      if (TestLauncher.app != null && connects(port)) {
        break;
      }
      Thread.sleep(100);
    }
    app = TestLauncher.app;
    display = Display.getDisplay(app);
    return app;
  }

  private static boolean connects(int port) {
    try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  static Object get(Object o, String name) throws Exception {
    for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  static Object get(String name) throws Exception {
    return get(app, name);
  }

  /** Waits until no alert's timer is pending (it would end whatever alert is shown then), gives
   * the command to the listener of the screen or item, as a key press does, and waits for the
   * threads that it starts while they run the app's code, then for the display. */
  static void press(Command c, Object on) throws Exception {
    Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    for (Thread t : before) {
      for (int i = 0; i < 100 && runs(t, "javax.microedition.lcdui.Display$AlertTimeout"); i++) {
        Thread.sleep(100);
      }
    }
    if (on instanceof Item) {
      ((ItemCommandListener) get(on, "commandListener")).commandAction(c, (Item) on);
    } else {
      ((CommandListener) get(on, "listener")).commandAction(c, (Displayable) on);
    }
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      for (int i = 0; i < 300 && !before.contains(t) && t.isAlive()
          && (t.getStackTrace().length == 0 || runs(t, "sel2in.")); i++) {
        Thread.sleep(100);
      }
    }
    CountDownLatch shownAll = new CountDownLatch(1);
    display.callSerially(shownAll::countDown);
    shownAll.await(3, TimeUnit.SECONDS); // an ended app's display runs nothing more
  }

  private static boolean runs(Thread t, String classPrefix) {
    for (StackTraceElement e : t.getStackTrace()) {
      if (e.getClassName().startsWith(classPrefix)) {
        return true;
      }
    }
    return false;
  }

  static void press(String command) throws Exception {
    press((Command) get(command), (Displayable) get("mainForm"));
  }

  /** Waits until the display shows a screen of the given type, and returns it. */
  static Displayable shown(Class type) throws Exception {
    for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) {
      Thread.sleep(100);
    }
    return display.getCurrent();
  }

  /** The texts of a form's string items, one a line. */
  static String text(Form f) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < f.size(); i++) {
      Item it = f.get(i);
      if (it instanceof StringItem) {
        sb.append(((StringItem) it).getText()).append('\n');
      }
    }
    return sb.toString();
  }

  /** A new app, built as the launcher builds it, for a test that ends it. */
  static FileTransHttp80 fresh() throws Exception {
    start();
    app = new FileTransHttp80();
    display = Display.getDisplay(app);
    return app;
  }

  static File phoneFile(String path) {
    return new File(home, ".microemulator/filesystem/" + path);
  }
}
