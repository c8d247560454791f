/*
 * A MIDlet that posts the user id, password, pin and a chosen action number to a configurable HTTP
 * URL, then shows the reply or saves it to a file. Two static forms hold the shared state. The
 * main form carries the input fields and short status lines, and the debug form receives every
 * status line plus raw dumps. The Perform Server Action command starts a thread whose run calls
 * the synchronized performAction. That method builds the form-encoded POST and reads the reply in
 * chunks or one byte at a time. For login, pin and listing it parses a marked payload; for a
 * download it hands each chunk to process, which writes the file bytes that follow a name marker.
 * A successful listing adds a fourth action choice, and browseOver sets the save folder.
 */
package sel2in;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class FileTransHttp80 extends MIDlet implements CommandListener,
  Runnable, ItemCommandListener, FileBrowserListener, ItemStateListener {

  /**
   * Read buffer size for downloads; other actions size the buffer to the byte count that
   * available() first reports.
   */
  final static int STREAM_CHUNK_SIZE = 500;

  /**
   * These two markers delimit the payload of a login, pin or list reply. performAction keeps only
   * the text strictly between them, after URL-decoding the reply.
   */
  final static String START_RESP = "\n\nRESP START\n\n";
  final static String END_RESP = "\n\nRESP END\n\n";

  /**
   * The connection and streams of the current request live in fields; performAction opens them and
   * its finally block closes them.
   */
  HttpConnection htcon = null;
  InputStream is = null;
  OutputStream os = null;

  private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
  private final Command viewCommand = new Command("View File", Command.ITEM, 1);
  private final Command browseCommand = new Command("Select save folder", Command.ITEM, 1);
  private final Command performActionCommand = new Command("Perform Server Action", Command.ITEM, 1);
  private final Command viewDebugCommand = new Command("View Debug Info", Command.ITEM, 1);
  private final Command backCommand = new Command("Back ", Command.OK, 2);
  private final StringItem btnPerformAction = new StringItem("",
                                             " Perform Server Action",
                                             StringItem.BUTTON);

  private ViewText viewText;

  /**
   * Static, so getForm and both append helpers always reach the same two forms.
   */
  private static Form mainForm, debugForm;

  private Display display;
  private Vector downloadedFiles = new Vector();
  private FolderBrowser folderBrowser;
  private String saveToFolder;
  private TextField txUrl, txUsr, txPwd, txPin;
  private ChoiceGroup grpAction, grpFiles;
  /**
   * Placeholder file entry; while it is selected a download is refused, and itemStateChanged puts
   * it back.
   */
  private static String DEF_FILE = "-- none: refresh files --";

  public FileTransHttp80() {

    display = Display.getDisplay(this);

    txUrl = new TextField("Url", getAppProperty("url", "http://mft.example:80"),
                          150, TextField.ANY);
    txUsr = new TextField("User id", getAppProperty("usr", "u1"), 50, TextField.ANY);
    txPwd = new TextField("Password", getAppProperty("pwd", "p1"), 50, TextField.ANY);
    txPin = new TextField("Pin", getAppProperty("pin", "1234"), 50, TextField.ANY);
    grpAction = new ChoiceGroup("Action", Choice.POPUP,
                                new String[] {"Login", "Set pin", "List files"},
                                null);
    grpFiles = new ChoiceGroup("Files", Choice.POPUP, new String[] {DEF_FILE}, null);

    mainForm = new Form(
      "Mobile File Transfer http://mft.example Copyrght 2007-2008 ");
    debugForm = new Form(
      "Mobile File Transfer http://mft.example Debug");

    mainForm.setItemStateListener(this);
    debugForm.setItemStateListener(this);
    display.setCurrent(mainForm);

    viewText = new ViewText(display, this);

    folderBrowser = new FolderBrowser(this, display);
    saveToFolder = getAppProperty("saveFolder", "file:///c:/a/");
    // The folder must end in '/' because file paths are built by plain concatenation; an empty
    // property value would throw here.
    if (saveToFolder.charAt(saveToFolder.length() - 1) != '/') {
      saveToFolder = saveToFolder + "/";
    }

    mainForm.append(txUrl);
    mainForm.append(txUsr);
    mainForm.append(txPwd);
    mainForm.append(txPin);
    mainForm.append(grpAction);
    mainForm.append(grpFiles);

    mainForm.append(btnPerformAction);
    btnPerformAction.setDefaultCommand(performActionCommand);
    btnPerformAction.setItemCommandListener(this);

    appendBoth("", "");
    appendBoth(
      "Welcome, App Version " + getVersion() +  " . Choose option  ", null);

    appendBoth("", "");

    mainForm.addCommand(exitCommand);
    mainForm.addCommand(browseCommand);

    mainForm.addCommand(performActionCommand);
    mainForm.addCommand(viewDebugCommand);

    mainForm.setCommandListener(this);

    debugForm.addCommand(backCommand);
    debugForm.setCommandListener(this);

    initList();
  }

  /**
   * Removes status lines left by earlier runs. The main form keeps its first 11 items, and the
   * debug form keeps the three lines the constructor appended to it.
   */
  private void initList() {
    while (mainForm.size() > 11) {
      mainForm.delete(mainForm.size() - 1);
    }

    while (debugForm.size() > 3) {
      debugForm.delete(debugForm.size() - 1);
    }
  }

  /**
   * When the current date is past a fixed cut-off or outside a fixed year, this shows an alert,
   * waits, opens the web page and exits; any failure also exits.
   */
  public void startApp() {
    try {

      java.util.Calendar cal = java.util.Calendar.getInstance();
      java.util.Calendar calend = java.util.Calendar.getInstance();
      calend.set(java.util.Calendar.MONTH, 2);
      calend.set(java.util.Calendar.DATE, 30);
      calend.set(java.util.Calendar.YEAR, 2922);

      if (cal.after(calend)
          || cal.get(Calendar.YEAR) != 2008
          ) {
        final String msgOver =
          "Eval period over. Can goto web site to order ";
        final String siteUrl = "http://mft.example";
        Utl.showInfoAlertF(msgOver + siteUrl
                                        , "Hope you liked the it", 5000, null,
                                        this);
        Thread.sleep(4000);

        platformRequest(siteUrl);
       notifyDestroyed();
      }

    }
    catch (Throwable t) {
      u.se(t, t);
      notifyDestroyed();
    }
  }

  /**
   * Runs on the thread that the Perform Server Action command starts, so the network work happens
   * outside the command callback.
   */
  public void run() {
    performAction(txUrl.getString());
  }

  /**
   * Being synchronized, a second request waits until the running one ends. Returns false when a
   * download is refused or any step throws, and true otherwise; sAction names the current step for
   * error messages.
   */
  private synchronized boolean performAction(String sUrl) {


    initList();
    appendBoth("Getting info", null);

    OutputStream ostFile = null;
    OutputStream ostFAll = null;

    byte[] reqData = new byte[1];

    String sAction = " L1 ";

    // iAction Login(1),  SetPin(2), Files(3), Download(4),
    final int iAction = grpAction.getSelectedIndex() + 1;
    try {

      // A download needs a real name from the file list, and that name must not climb out of the
      // save folder.
      if (iAction == 4) {
        String sd = grpFiles.getString(grpFiles.getSelectedIndex());
        if (DEF_FILE.equals(sd)) {
          Utl.showInfoAlertF("Cannot Download", "No file to download, please refresh files list"
                             , 4500, mainForm, this);
          return false;
        }
        if (!staysInFolder(sd)) {
          Utl.showInfoAlertF("Cannot Download", "File name points outside the save folder: " + sd
                             , 4500, mainForm, this);
          return false;
        }
      }

      sAction = " l3 ";
      // The third argument asks for timeout exceptions.
      htcon = (HttpConnection) Connector.open(sUrl, Connector.READ_WRITE,
                                              true);

      u.sl("re opened " + sUrl);

      sAction = " L2b ";

      appendBoth("Opened site " + sUrl, null);

      htcon.setRequestMethod("POST");

      htcon.setRequestProperty(
        "Content-Type", "application/x-www-form-urlencoded");

      htcon.setRequestProperty(
        "User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");

      htcon.setRequestProperty("If-Modified-Since",
                               "29 Oct 1999 19:43:31 GMT");

      htcon.setRequestProperty("Content-Language", "en-US");

      u.sl("get out ");
      os = htcon.openOutputStream();
      u.sl("opened out ");
      appendDebug("opened stream ", null);
      u.sl("os = open output");

      // Form-encoded body carrying the user id, password, action number and pin; each text value
      // is URL-encoded.
      String sData =
          "askdjas=" + Utl.encodeURL(txUsr.getString()) +
          "&klisf=" + Utl.encodeURL(txPwd.getString()) +
          "&msowew=" + iAction +
          "&oplkoa=" + Utl.encodeURL(txPin.getString())
          ;
      // A download resets the marker state used by process and names the local file after the
      // remote one. Other actions only show the fixed name in the Save to line.
      if (iAction == 4) {
         dSavedFileCnt = 0;
         inFile = 0; debCntPros = 0;
         sRemoteFile = grpFiles.getString(grpFiles.getSelectedIndex());
        sData += "&dfdkjl=" + Utl.encodeURL(sRemoteFile);

      } else
         sRemoteFile = "MobDocRec_tmp.txt";

        appendDebug("debCntPros A " + debCntPros + " " + sRemoteFile+ "]]]\n",
                             null);

      reqData = sData.getBytes();

      u.sl("going to write s2 "+sData);
      appendDebug(iAction + "-> act write " +sData ,
                                          null);
      os.write(reqData);
      os.flush();

      u.sl( "rtn code " );

      int res = htcon.getResponseCode();
      appendBoth("Site response code " + htcon.getResponseCode(), null);
      u.sl( "respo code " + res );

      u.sl(
        "opened url htcon.getResponseCode() " + htcon.getResponseCode());

      is = htcon.openInputStream();
      u.sl("got is");

      sAction = " l5 ";

      String sType = htcon.getType();

      u.sl("opened url type " + sType);

      // Content length, or -1 when the server sends none; it is only reported.
      long len = htcon.getLength();
      long bytesRead = 0;

      sAction = " l4b ";
      String sPath = saveToFolder + sRemoteFile;

      try {

        appendBoth("Save to " + sPath, null);

         // Each download replaces any existing file. A second file with the _all.txt suffix
         // receives every raw reply byte, marker included. Closing the connections leaves the
         // opened streams writable.
         if (iAction == 4) {
           downloadedFiles.addElement(sPath);

           FileConnection fcConn4 = (FileConnection) Connector.open(
             sPath);

           if (fcConn4.exists()) {
             fcConn4.delete();
           }
           fcConn4.create(); // create the file if it doesn't exist
           ostFile = fcConn4.openOutputStream();
           fcConn4.close(); // the stream stays open until it is closed

           FileConnection fcConnA = (FileConnection) Connector.open(
             sPath + "_all.txt");

           if (fcConnA.exists()) {
             fcConnA.delete();
           }
           fcConnA.create(); // create the file if it doesn't exist
           ostFAll = fcConnA.openOutputStream();
           fcConnA.close();
         }

      }
      catch (Throwable t) {
        u.se(t, t);
        appendBoth("Err at " + sAction + " " + t, null);
        throw t; // nothing can be saved
      }

      u.sl("s4 " + sPath);

      // sb0 collects reply text for parsing; sb2 is the buffer in which process searches for the
      // file marker.
      final StringBuffer sb0 = new StringBuffer();

      StringBuffer sb2 = new StringBuffer();

      long iTotBytes = 0;

      sAction = "read dat";

        // The branch depends on what available() reports before the first read; zero sends the
        // reply through the byte-at-a-time loop.
        int av = is.available();

        int d = 5;
        byte[] bufData = null;
        if (av > 0) {

        	if (iAction == 4)
        		bufData = new byte[STREAM_CHUNK_SIZE];
        	else
          bufData = new byte[av];
          d = 1;
          sAction = "read dat2 avail2 " + av;

          appendDebug("Got len " + len, null);
          // d starts at 1 so the loop is entered; a read returning -1 or 0 ends it.
          while (d > 0) {

            sAction = "read dat2 avail2b " + av;

            d = is.read(bufData, 0, bufData.length);

            sAction = "read dat2 avail2c " + d;
            if (d > 0) {
              iTotBytes += d;

              if (debCntPros < 3) {
                String sPreProc = new String(bufData, 0, d > 100? 100:d);
                appendDebug( "Got at pre proc [] debCntPros " + debCntPros + " iAction " + iAction + "  [[[\n" + sPreProc + "\n]]]"
                                  , null);
              }

              // In chunked mode a download never fills sb0, so the preview and Done alert further
              // down run only for downloads read byte by byte.
              if (iAction == 4) {
                sAction = "read dat2 avail2d " +  d;
                if(ostFile != null)
                process(bufData, sb2, d, ostFile);
              } else {

                sAction = "read dat2 avail e " +  d;
                sb0.append(new String(bufData, 0, d)); // the whole answer, up to its end marker
              }

              sAction = "read dat2 avail f " +  d;
              if(ostFAll != null)
              ostFAll.write(bufData, 0, d);

            } //if d found data
          } //read chunks
        }
        else // nothing reported available, read byte by byte
        {
          bufData = new byte[2];

          sAction = "read dat 3 " ;

          int iByte = is.read();
          while (iByte != -1) {
            bufData[0] = (byte) iByte;

            iTotBytes++;
           if(ostFAll != null)
                  ostFAll.write(bufData, 0, 1);
            if (debCntPros++ < 3) {
              String sPreProc = new String(bufData, 0, 1);
              appendDebug("Got at pre proc Bit debCntPros " + debCntPros +
                                " [[[\n" + sPreProc + "\n]]]", null);
            }

            if (iAction == 4)
              if(ostFile != null)
                  process(bufData, sb2, 1, ostFile);


            // For downloads only the first 200 bytes reach sb0, which feeds only the preview of at
            // most 250 chars.
            if (iTotBytes > 200 && iAction == 4) {

            } else {
              sb0.append((char) bufData[0]);

            }

            iByte = is.read();

          }
        }

        sAction = "read dat4 ";
        // The file streams are closed before View File is offered.
        if(ostFile != null)
            ostFile.close();
        sAction = "read datb ";
         if(ostFAll != null)
            ostFAll.close();
        ostFile = null;

        if (iAction == 4)
          mainForm.addCommand(viewCommand);

        if (true) {

          sAction = "read dat4c ";

          if (iAction == 4 && sb0 != null && sb0.length() > 0) {
            appendDebug("First " +
                                (sb0.length() > 250 ? 250 : sb0.length()) +
                                " chars received, main file  cnt " +
                                dSavedFileCnt, null);
            appendDebug(  sb0.toString().substring(0,
                sb0.length() > 250 ? 250 : sb0.length()), null);
            // todo check if there is an error response and display the page

            Utl.showInfoAlertF(" Done", "Downloaded" + sRemoteFile, 3500, mainForm, this);

          }

          sAction = "got dat" ;
          if (len > 0)
            appendDebug( " " + sAction + " Got len " + len, null);
          else
            appendDebug(" " + sAction +  " Bit Saved bytes " + len, null);

          appendDebug("Initial available was " + av + " read " +
                            iTotBytes +
                            " Can choose View file if text.", null);

          // Shows a preview of at most 60 chars of the marker search buffer.
          int itmp = sb2.length() > 60 ? 60 : sb2.length();
          appendDebug("sb2\n[[[" + sb2.toString()
                            .substring(0, itmp) + "]]]\n", null);


         sAction = "det resp A " ;
          String respDesc = "Undertermined";

          if (iAction != 4) { //login pin in

            appendDebug("\nGOt[[[\n" +  sb0  + "\n]]]\n", null);
            String resp = Utl.decodeUrl(sb0.toString());
            appendDebug("\nGOt resp [[[\n" + resp  + "\n]]]\n", null);
            // The payload is used only when both markers exist and the end follows the start. For
            // example, "x" + START_RESP + "ok" + END_RESP gives data2 "ok".
            int i = resp.indexOf(END_RESP);
            int j = resp.indexOf(START_RESP);
            sAction = "det resp B i " + i + " j " + j + " ";

            String data2 = null;
            if (i > -1 && i > j && j > -1) {
              data2 = resp.substring(j + START_RESP.length(), i);
              appendDebug("resp i j l :" +
                                i + " " + j + " " + (START_RESP.length()) +
                                " dat len " + bufData.length, null);

              appendBoth("Got Response :", null);
              if (i > -1 && i > j && j > -1) {
                if (iAction == 3) // List
                {
                  // Each line of the payload becomes one file choice, with the last one added
                  // after the loop. For example, "a.txt\nb.txt" gives nl 5 and entry "a.txt", then
                  // idx0 6 and entry "b.txt". A trailing newline leaves an empty last entry.
                  grpFiles.deleteAll();
                  final int nl = data2.indexOf("\n");
                  // With no newline the list counts as empty, even if it holds a single name. The
                  // fourth action is then removed, so iAction 4 cannot be chosen.
                  if (nl < 0) { //no nl => no files
                    grpFiles.append(DEF_FILE, null);
                    appendBoth("No files please contact support or ask the Doctor to upload files." , null);
                    if (grpAction.size() > 3)
                      grpAction.delete(3);
                   }
                  else {
                    // "Download file" is appended only once, as the fourth choice, which maps to
                    // iAction 4.
                    if (grpAction.size() <= 3)
                      grpAction.append("Download file", null);
                    appendBoth("Got files :", null);
                    int idx0 = 0;

                    int k = nl;
                    while (k > -1) {

                      sAction = "det resp C i " + k + " j " + idx0 + " ";
                      final String s2 = data2.substring(idx0, k);
                        appendBoth(  s2 , null);
                      grpFiles.append(data2.substring(idx0, k), null);
                      idx0 = k + 1;
                      k = data2.indexOf("\n", idx0);
                    }

                      appendBoth(  data2.substring(idx0) , null);
                     grpFiles.append(data2.substring(idx0), null);

                  }
                }
                else
                {

                    appendBoth(  data2, null);
                }
              }
              else {
                data2 = "Response not determined A :" + resp;
                 appendBoth(resp + " i " + i + " " + j, null);

              }

            } else {
              data2 = "Response not determined B :" + resp;
               appendBoth(resp + " i " + i + " " + j, null);
            }
            Utl.showInfoAlertF(" Done ", "Response : " + data2, 3500, mainForm, this);

          }

        }


    }
    catch (Throwable t) {
      u.se(t, t);

      Utl.showErrorAlert(" " + sAction, t.getMessage(), 5000, mainForm, this);
      appendBoth("Err at " + sAction, null);
      appendBoth(" " + t, null);
      return false;

    }
    finally {

      // Each close has its own try, so a failure in one still lets the later ones run.
      try {
        if (is != null)
          is.close();
      }
      catch (Exception ex) {
      }
      try {
        if (os != null)
          os.close();
      }
      catch (Exception ex) {
      }
      try {
        if (htcon != null)
          htcon.close();
      }
      catch (Exception ex) {
      }
      try {
        if (ostFile != null)
          ostFile.close();
        if (ostFAll != null)
          ostFAll.close();
      }
      catch (Exception ex) {
      }
      try {
        if (htcon != null)
          htcon.close();
      }
      catch (Exception ex) {
      }

    }
    return true;
  }

  public void destroyApp(boolean unconditional) {

    notifyDestroyed();
  }

  public void pauseApp() {
  }

  /**
   * Back and View Debug Info switch forms, Perform Server Action runs performAction on a new
   * thread, and Select save folder starts the folder browser.
   */
  public void commandAction(final Command c, Displayable s) {

    if (c == backCommand) {
      display.setCurrent(mainForm);

      return;
    }


    if (c == viewDebugCommand) {
      display.setCurrent(debugForm);

      return;
    }

    if (c == exitCommand) {
      this.destroyApp(false);
      return;
    }

    else if (c == viewCommand) {

      appendDebug("Opening viwer", null);
      viewText.viewLastDownload();

    }

    else if (c == performActionCommand) {
      new Thread(this).start();

    }
    else if (c == browseCommand) {
      // Any failure shows an alert that stays until dismissed and adds hints to the debug form.
      try {
        folderBrowser.startBrowse();
      }
      catch (Throwable t) {
        t.printStackTrace();

        final Alert a = new Alert("Error",
                                  "Application not authorized to access the restricted File API " + t,
                                  null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        appendDebug("Cannot access FileConnection " + t, null);
        appendDebug("Clue : You cannot run this MIDlet with the current permissions. Sign the MIDlet suite, or run it in a different security domain ", null);

        display.setCurrent(a, mainForm);
      }
    }

  }

  /**
   * Item commands from the button are handled as if they were issued on the main form.
   */
  public void commandAction(final Command command, final Item item) {
    commandAction(command, mainForm);
  }

  /**
   * Returns defaultVal only when the property is absent; a present but empty value is returned as
   * is.
   */
  private String getAppProperty(String key, String defaultVal) {
    String val = getAppProperty(key);
    if (val == null)
      return defaultVal;
    else {
      return val;
    }
  }

  /**
   * Paths of the files saved in this session, in download order; the field itself is returned.
   */
  Vector getDownloadedFiles() {
    return downloadedFiles;
  }

  /**
   * 1 gives the main form, and any other number gives the debug form.
   */
  public Form getForm(int formNr) {
    return formNr == 1 ? mainForm : debugForm;
  }

  /**
   * Stores the chosen folder, adding a trailing '/' as the constructor does, then returns to the
   * main form; an empty string would throw.
   */
  public void browseOver(String folder) {

    saveToFolder = folder;
    if (saveToFolder.charAt(saveToFolder.length() - 1) != '/') {
      saveToFolder = saveToFolder + "/";
    }
    display.setCurrent(mainForm);
  }

  /**
   * The second argument is ignored; every line ends with a newline.
   */
  private void appendDebug(String s, Object o) {
    debugForm.append(s + "\n");
  }

  private void appendBoth(String s, Object o) {
    mainForm.append(s + "\n");
    appendDebug(s, o);
  }

  public static String getVersion() {
    return "0.2.04";
  }

  /**
   * Rejects names that contain a ".." path segment once escapes are undone. The check lowercases
   * the name, decodes %2e to '.', decodes %2f and %5c to '/', and turns '\' into '/'. It then
   * wraps the result in slashes and looks for "/../". For example, "%2E%2E%2Fx" becomes "/../x/"
   * and is rejected, "a..b" passes, and ".." alone is rejected. Each escape is decoded only once.
   */
  private static boolean staysInFolder(String name) {
    String s = name.toLowerCase();
    StringBuffer sb = new StringBuffer();
    for (int k = 0; k < s.length(); k++) {
      char c = s.charAt(k);
      if (c == '%' && k + 2 < s.length()) {
        String hex = s.substring(k + 1, k + 3);
        if (hex.equals("2e")) {
          c = '.';
          k += 2;
        } else if (hex.equals("2f") || hex.equals("5c")) {
          c = '/';
          k += 2;
        }
      }
      if (c == '\\') {
        c = '/';
      }
      sb.append(c);
    }
    String p = "/" + sb.toString() + "/";
    return p.indexOf("/../") < 0;
  }

  /**
   * Editing the user id resets the file list to the single placeholder, so the download has to
   * wait for a fresh listing.
   */
  public void itemStateChanged(Item item) {

    if (item == txUsr) {
      final String sd = grpFiles.getString(0);

      if ( !DEF_FILE.equals(sd) || grpFiles.size() != 1) {
        grpFiles.deleteAll();
        grpFiles.append(DEF_FILE, null);
      }
    }
  }

  /**
   * Remote name of the current request; it is used in the save path and in the marker that process
   * searches for.
   */
  private String sRemoteFile;

  /**
   * Stays 0 while process is still searching for the marker and becomes 1 once file bytes are
   * written; only a new download resets it.
   */
  private byte inFile = 0;

  /**
   * Reset for each download and shown in the preview line; nothing else changes it.
   */
  private long dSavedFileCnt ;
  
  /**
   * Until the marker is found, each chunk is appended to sb0 as text and the whole buffer is
   * searched again. The bytes after the marker in that chunk go to the file, and every later chunk
   * is written whole. Offsets count decoded characters but index bufData bytes. Errors are logged
   * and shown, not rethrown.
   */
  private void process(byte[] bufData, StringBuffer sb0, int d, OutputStream ostFile) {

    // The marker embeds sRemoteFile, so it differs for each file requested.
    final String sMarker =
         "\n\n[*%#---\\\\file//\n\n" + sRemoteFile + "\n*%#]\n\n";

      int iOldLen = sb0.length();
    try {

      debCntPros++;

      if (debCntPros < 8) {
        String sPreProc = new String(bufData, 0, d);
        appendDebug("debCntPros A " + debCntPros + " " + sPreProc  + "]]]\n",
            null);
      }


      if (inFile == 0) { //still in main file

        String sRead = new String(bufData, 0, d);
        if (++debCntPros < 8)
          appendDebug("debCntPros  " + debCntPros + " " + sRead + "]]]\n",
                          null);

          sb0.append(sRead);

          int i = sb0.toString().indexOf(sMarker);


        if (i > -1) {

          inFile = 1; //in file

          // start of the file
          if (i < sb0.length()) {

            // iDif is where the file content starts inside this chunk. For example, with iOldLen
            // 40, a marker found at i 30 and a marker length of 50, iDif is 40. With d 500 this
            // gives canWite 460, so bytes 40 to 499 are written.
            int iDif = (i - iOldLen) + sMarker.length();
            int canWite = d - iDif;
                      

            u.sl( "start file iDif " + iDif + "] canWrite :"+ canWite      + " \nread :" + d +
                        " oldLen " + iOldLen + "\nsb2 \n" + sb0);
            
             appendDebug( "\n", null);
                  
                  appendDebug( "start file iDif " + iDif + "] canWrite :"+ canWite      + " \nread :" + d +
                              " oldLen " + iOldLen + "\nsb2 \n" + sb0, null);
            
            // When the marker ends exactly at the chunk end, iDif equals d and nothing is written
            // here; in byte-by-byte mode that is always the case.
            if (canWite>0 && iDif < d && iDif > 0) {
              ostFile.write(bufData, iDif, canWite);
            }
          }

        }
      }
      else //inFile
      {
        ostFile.write(bufData, 0, d);
      }

    }

    catch (Throwable t) {
        u.se(t, t);
                  appendBoth( " " + t                                    , null);
    }

  }

/**
 * Limits the debug dumps to the first few chunks. It is reset for each download and incremented
 * here, twice per chunk in process, and in the byte loop.
 */
private int debCntPros = 0;


}
