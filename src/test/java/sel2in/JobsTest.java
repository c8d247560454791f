/*
 * Drives the app's main form as a user would, through Emu, against the server's folder. Emu.start
 * hands every test the same app, and the server process lives as long as the JVM. setUp therefore
 * refills the user, password and pin fields, puts the main form back on the display and rewrites
 * the three served files before each test. Each test picks an entry in grpAction, presses
 * performActionCommand and reads either the texts of the form's string items or the alert that the
 * action shows.
 */
package sel2in;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the app's main form, run in MicroEmulator against the stub server. */
public class JobsTest {
  /**
   * Holds a tab, an LF end, a CRLF end and no final newline, so it is 32 chars in 3 lines. The
   * viewer test counts on these figures.
   */
  static final String NOTES = "name\tAlice\nplain line\r\nlast line";
  static final byte[] DATA = new byte[1500];
  static {
    // The fixed seed gives the same 1500 bytes on every run, and any byte value can occur, so the
    // download must pass binary data through unchanged.
    new Random(7).nextBytes(DATA);
  }

  FileTransHttp80 app;
  Form main;

  @Before
  public void setUp() throws Exception {
    // Returns the shared app after the first call, so nothing here starts from a new app.
    app = Emu.start();
    main = (Form) Emu.get("mainForm");
    // An earlier test may have left an alert, the viewer or the folder browser on screen.
    Emu.display.setCurrent(main);
    field("txUsr", "u1");
    field("txPwd", "p1");
    field("txPin", "1234");
    // Runs before every test because the folder browser test moves downloads into c/sub, while the
    // other download tests look for their files in c/.
    app.browseOver("file:///c/");
    // Rewritten on each setUp because listFillsFilesAndAddsDownload deletes every served file.
    serve("notes.txt", NOTES.getBytes(StandardCharsets.ISO_8859_1));
    serve("data.bin", DATA);
    StringBuilder lines = new StringBuilder();
    for (int i = 1; i <= 150; i++) {
      lines.append("line ").append(i).append('\n');
    }
    serve("long.txt", lines.toString().getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * The server lists this folder sorted by name, so the list reads data.bin, long.txt, notes.txt.
   */
  static void serve(String name, byte[] data) throws Exception {
    Files.write(new File(Emu.served, name).toPath(), data);
  }

  void field(String name, String value) throws Exception {
    ((TextField) Emu.get(name)).setString(value);
  }

  ChoiceGroup group(String name) throws Exception {
    return (ChoiceGroup) Emu.get(name);
  }

  /**
   * Matches on the exact text and selects only that entry. It throws when the entry is missing, so
   * a changed label fails loudly instead of running the wrong action.
   */
  static void choose(Choice c, String s) {
    for (int i = 0; i < c.size(); i++) {
      if (c.getString(i).equals(s)) {
        c.setSelectedIndex(i, true);
        return;
      }
    }
    throw new AssertionError(s + " is not offered");
  }

  /**
   * Emu.press waits for the threads the action starts and for the display. By the time this
   * returns, the form texts already hold the answer.
   */
  String act(String action) throws Exception {
    choose(group("grpAction"), action);
    Emu.press("performActionCommand");
    return Emu.text(main);
  }

  /**
   * Lists first, so grpFiles holds the current names and the Download action exists.
   */
  String download(String name) throws Exception {
    act("List files");
    choose(group("grpFiles"), name);
    return act("Download file");
  }

  /**
   * Emu.shown gives up after about ten seconds and returns whatever screen is current. A missing
   * alert then ends in a ClassCastException.
   */
  static String alertText() throws Exception {
    return ((Alert) Emu.shown(Alert.class)).getString();
  }

  @Test
  public void loginShowsTheServersAnswerOrItsRefusal() throws Exception {
    assertTrue(act("Login").contains("Welcome u1, you are logged in"));
    // The alert repeats the server's answer after "Response : ".
    assertEquals("Response : Welcome u1, you are logged in", alertText());
    field("txPwd", "wrong");
    assertTrue(act("Login").contains("Refused: wrong user id or password"));
  }

  @Test
  public void setPinChangesThePinThatListNeeds() throws Exception {
    field("txUsr", "u2");
    field("txPwd", "p2");
    field("txPin", "4321");
    assertTrue(act("Set pin").contains("Pin set for u2"));
    field("txPin", "5678");
    act("List files");
    // Only the pin differs from the one just set, so the refusal shows that the pin was checked.
    assertEquals("Response : Refused: wrong pin", alertText());
    field("txPin", "4321");
    assertTrue(act("List files").contains("Got files :"));
  }

  @Test
  public void listFillsFilesAndAddsDownload() throws Exception {
    act("List files");
    ChoiceGroup files = group("grpFiles");
    // Holds 3 entries in name order, and Download file is added as a fourth action.
    assertEquals(3, files.size());
    assertEquals("data.bin", files.getString(0));
    assertEquals("notes.txt", files.getString(2));
    assertEquals("Download file", group("grpAction").getString(3));

    // Empties the served folder, so the next listing is empty. The files become the placeholder
    // alone, and the actions shrink back to 3.
    for (File f : Emu.served.listFiles()) {
      f.delete();
    }
    assertTrue(act("List files").contains("No files please contact support"));
    assertEquals(1, files.size());
    assertEquals("-- none: refresh files --", files.getString(0));
    assertEquals(3, group("grpAction").size());
  }

  @Test
  public void downloadSavesTheFileAndTheWholeAnswer() throws Exception {
    Command view = (Command) Emu.get("viewCommand");
    // Removed first so the last assertion shows that the download adds the view command again.
    main.removeCommand(view);
    download("data.bin");
    assertArrayEquals(DATA, Files.readAllBytes(Emu.phoneFile("c/data.bin").toPath()));
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    // The _all.txt file keeps the whole answer: the marker block with the name, then the raw
    // bytes. data.bin itself keeps only the bytes.
    all.write("\n\n[*%#---\\\\file//\n\ndata.bin\n*%#]\n\n".getBytes(StandardCharsets.ISO_8859_1));
    all.write(DATA);
    assertArrayEquals(all.toByteArray(),
        Files.readAllBytes(Emu.phoneFile("c/data.bin_all.txt").toPath()));
    // getCommands is not public API, so it is reached by reflection.
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    assertTrue(((Vector) commands.invoke(main)).contains(view));
  }

  @Test
  public void downloadRefusesThePlaceholderAndNamesOutsideTheFolder() throws Exception {
    ChoiceGroup files = group("grpFiles");
    ChoiceGroup actions = group("grpAction");
    // Sets up the empty-list state by hand, without the server. Download is added only when the
    // action list still has 3 entries.
    files.deleteAll();
    files.append("-- none: refresh files --", null);
    if (actions.size() == 3) {
      actions.append("Download file", null);
    }
    // A missing "Opened site" shows that no request was sent.
    assertFalse(act("Download file").contains("Opened site"));
    assertTrue(alertText().startsWith("No file to download"));
    // Covers plain "..", dots escaped in mixed case, and backslash separators.
    for (String name : new String[] {"../x.txt", "%2e%2E/x.txt", "a\\..\\..\\x.txt"}) {
      files.append(name, null);
      choose(files, name);
      assertFalse(name, act("Download file").contains("Opened site"));
      assertEquals("File name points outside the save folder: " + name, alertText());
    }
  }

  @Test
  public void viewShowsTheLastDownloadUpTo100Lines() throws Exception {
    download("notes.txt");
    Emu.press((Command) Emu.get("viewCommand"), main);
    Form view = (Form) Emu.shown(ViewText.class);
    // Holds 5 items: item 0, the 3 lines at 1 to 3, and the summary at 4. The tab line is split
    // into a label and the text that starts with the tab.
    assertEquals(5, view.size());
    StringItem tab = (StringItem) view.get(1);
    assertEquals("name", tab.getLabel());
    assertEquals("\tAlice", tab.getText());
    assertEquals("plain line", ((StringItem) view.get(2)).getText());
    assertEquals("last line", ((StringItem) view.get(3)).getText());
    assertEquals(" " + NOTES.length() + " chars. Lines :3.", ((StringItem) view.get(4)).getText());

    download("long.txt");
    Emu.press((Command) Emu.get("viewCommand"), main);
    // Reuses the same view form, which now holds 102 items: the first 100 of the 150 lines at 1 to
    // 100, and the summary at 101, which reports 100 lines.
    assertEquals(102, view.size());
    assertEquals("line 100", ((StringItem) view.get(100)).getText());
    assertTrue(((StringItem) view.get(101)).getText().endsWith("Lines :100."));

    Emu.press((Command) Emu.get(view, "backCommand"), view);
    assertSame(main, Emu.display.getCurrent());
  }

  @Test
  public void folderBrowserChoosesWhereTheNextDownloadLands() throws Exception {
    // gone is listed and then deleted before it is opened, so opening a listed folder fails.
    Emu.phoneFile("c/sub").mkdirs();
    Files.write(Emu.phoneFile("c/f.txt").toPath(), new byte[] {1});
    Emu.phoneFile("c/gone").mkdirs();
    Object browser = Emu.get("folderBrowser");
    Emu.press("browseCommand");
    List roots = (List) Emu.shown(List.class);
    choose(roots, "c/");
    Emu.press((Command) Emu.get(browser, "OK"), roots);
    // OK on a root keeps that root as the save folder.
    assertEquals("file://localhost/c/", Emu.get("saveToFolder"));
    Emu.press("browseCommand");
    roots = (List) Emu.shown(List.class);
    choose(roots, "c/");
    Emu.press((Command) Emu.get(browser, "VIEW"), roots);
    List c = (List) Emu.display.getCurrent();
    assertEquals("..", c.getString(0));
    choose(c, "f.txt");
    // VIEW on a plain file shows the alert and stays on the listing of c/.
    Emu.press((Command) Emu.get(browser, "VIEW"), c);
    assertEquals("Please select a folder or press Ok to choose current folder", alertText());
    assertSame(c, Emu.shown(List.class));
    Emu.phoneFile("c/gone").delete();
    choose(c, "gone/");
    Emu.press((Command) Emu.get(browser, "VIEW"), c);
    assertTrue(alertText().startsWith("Cannot open file://localhost/c/gone/"));
    // Dismissing the failure alert returns to the listing it came from.
    Emu.press(Alert.DISMISS_COMMAND, Emu.display.getCurrent());
    assertSame(c, Emu.display.getCurrent());
    // OK on ".." keeps the folder being listed, not its parent.
    choose(c, "..");
    Emu.press((Command) Emu.get(browser, "OK"), c);
    assertEquals("file://localhost/c/", Emu.get("saveToFolder")); // still the folder listed
    Emu.press("browseCommand");
    c = (List) Emu.shown(List.class);

    choose(c, "sub/");
    Emu.press((Command) Emu.get(browser, "VIEW"), c);
    List sub = (List) Emu.display.getCurrent();
    assertEquals("c/sub/", sub.getTitle());
    // Nothing is chosen in sub, so VIEW acts on its selected entry, "..", and goes back up to c/.
    Emu.press((Command) Emu.get(browser, "VIEW"), sub);
    c = (List) Emu.display.getCurrent();
    assertEquals("c/", c.getTitle());
    choose(c, "sub/");
    Emu.press((Command) Emu.get(browser, "OK"), c);
    assertSame(main, Emu.display.getCurrent());

    // The download now lands under the chosen c/sub.
    download("notes.txt");
    assertEquals(NOTES, new String(Files.readAllBytes(Emu.phoneFile("c/sub/notes.txt").toPath()),
        StandardCharsets.ISO_8859_1));
  }

  @Test
  public void debugInfoAndBack() throws Exception {
    Emu.press("viewDebugCommand");
    Form debug = (Form) Emu.get("debugForm");
    assertSame(debug, Emu.display.getCurrent());
    Emu.press((Command) Emu.get("backCommand"), debug);
    assertSame(main, Emu.display.getCurrent());
  }

  @Test
  public void theFormsButtonPerformsTheAction() throws Exception {
    choose(group("grpAction"), "Login");
    StringItem button = (StringItem) Emu.get("btnPerformAction");
    // The button's default command does the same as performActionCommand.
    Emu.press((Command) Emu.get(button, "defaultCommand"), button);
    assertTrue(Emu.text(main).contains("Welcome u1, you are logged in"));
  }

  @Test
  public void editingTheUserIdResetsTheFiles() throws Exception {
    act("List files");
    TextField user = (TextField) Emu.get("txUsr");
    user.setString("u2");
    // Form's fireItemStateListener is not public API. Calling it acts as if the user had edited
    // the field, which clears the file list back to the placeholder.
    Method fire = Form.class.getDeclaredMethod("fireItemStateListener",
        javax.microedition.lcdui.Item.class);
    fire.setAccessible(true);
    fire.invoke(main, user);
    ChoiceGroup files = group("grpFiles");
    assertEquals(1, files.size());
    assertEquals("-- none: refresh files --", files.getString(0));
  }
}
