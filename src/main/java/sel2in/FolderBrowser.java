package sel2in;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
* FolderBrowser.java
*/
public class FolderBrowser
  extends Form
    implements CommandListener
{
  private static final String[] attrList = {
    "Read", "Write", "Hidden"
  };
  private static final String[] typeList = {
    "Regular File", "Directory"
  };
  private static final String[] monthList = {
    "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
      "Nov", "Dec"
  };
  /**
   * The UP_DIRECTORY
   */
  private static final String UP_DIRECTORY = "..";
  /**
   * The MEGA_ROOT
   */
  private static final String MEGA_ROOT = "/";
  /**
   * The SEP_STR
   */
  public static final String SEP_STR = "/";
  /**
   * The SEP
   */
  public static final char SEP = '/';
  /**
   * The currDirName
   */
  private String currDirName;
  /**
   * The OK
   */
  private Command OK;
  /**
   * The VIEW
   */
  private Command VIEW;
  /**
   * The back
   */
  private Command back;
  /**
   * The exit
   */
  private Command exit;
  /**
   * The typeInput
   */
  private ChoiceGroup typeInput;
  /**
   * The dirIcon
   */
  private Image dirIcon;
  /**
   * The fileIcon
   */
  private Image fileIcon;
  /**
   * The iconList
   */
  private Image[] iconList;
  /**
   * The sPath
   */
  private String sPath;
  /**
   * The fileBrowserListener
   */
  FileBrowserListener fileBrowserListener;
  /**
   * The display
   */
  Display display;
  /**
  * Constructor for FolderBrowser.
  */
  public FolderBrowser(FileBrowserListener fileBrowserListener, Display display)
  {
    super("");
    this.display = display;
    OK = new Command("Select folder", Command.OK, 1);
    VIEW = new Command("View", Command.OK, 2);
    back = new Command("Back", Command.BACK, 2);
    exit = new Command("Exit Application", Command.EXIT, 3);
    sPath = "";
    this.fileBrowserListener = fileBrowserListener;
    currDirName = MEGA_ROOT;
    try
    {
      dirIcon = Image.createImage("/icons/dir.png");
    } catch (IOException ioe)
    {
      dirIcon = null;
    }
    try
    {
      fileIcon = Image.createImage("/icons/file.png");
    } catch (IOException ioe)
    {
      fileIcon = null;
    }
    // Index 0 is the file icon and 1 the directory icon, matching typeList; either may be null if
    // its image failed to load.
    iconList = new Image[]
    {
      fileIcon, dirIcon
    };
  }

  /**
   * Method startBrowse.
   */
  public void startBrowse()
  {
    // Any failure while listing, including a JSR-75 permission refusal, ends up here and shows the
    // permission message.
    try
    {
      // this directly causes the first directory to be shown.
      showCurrDir();
    } catch (Throwable t)
    {
      t.printStackTrace();
      Alert alert = new Alert("Error",
                              "Application not authorized to access the restricted File API",
                              null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      Form form = new Form("Cannot access FileConnection");
      form.append(new StringItem(null,
                                 "You cannot run this MIDlet with the current permissions. Sign the MIDlet suite, or run it in a different security domain"));
      form.addCommand(OK);
      form.setCommandListener(this);
      // The alert stays until dismissed, then the form is shown, whose OK command comes back to
      // commandAction.
      display.setCurrent(alert, form);
    }
  }

  /**
   * Method pauseApp.
   */
  public void pauseApp()
  {
  }

  /**
   * Method destroyApp.
   * @param unconditional
   */
  public void destroyApp(boolean unconditional)
  {
    fileBrowserListener.notifyDestroyed();
  }

  //---------------------------------------------------------------
  // Command Listener implementation methods
  //---------------------------------------------------------------

  /**
   * Method commandAction.
   * @param c
   * @param s
   */
  public void commandAction(Command c, Displayable s)
  {
    if (c == OK)
    {
      // the OK was pressed
      if (s instanceof List)
      {
        List lst = (List) s;
        String s1 = lst.getString(lst.getSelectedIndex());
        // Only a folder entry (trailing '/') changes sPath; with a file or ".." selected, OK
        // returns the path set by the last listing.
        if (s1.endsWith(SEP_STR))
        {
          sPath = "file://localhost/" + (MEGA_ROOT.equals(currDirName) ? "" : currDirName) + s1;
        }
      }
      fileBrowserListener.browseOver(sPath);
    } else if (c == back)
    {
      showCurrDir();
    } else if (c == exit)
    {
      destroyApp(false);
    } else if (c == VIEW)
    {
      List lst = (List) s;
      String s1 = lst.getString(lst.getSelectedIndex());
      // ".." is also followed, even though it has no trailing '/'.
      if (s1.endsWith(SEP_STR) || s1.equals(UP_DIRECTORY))
      {
        traverseDirectory(s1);
      } else
      {
        Alert alert = new Alert("Folder chooser",
                                "Please select a folder or press Ok to choose current folder",
                                null, AlertType.INFO);
        alert.setTimeout(3000);
        display.setCurrent(alert, s);
      }
    }
  }

  //---------------------------------------------------------------
  // Other auxiliary methods
  //---------------------------------------------------------------

  /**
   * Method showCurrDir.
   * @return false if the folder could not be listed
   */
  boolean showCurrDir()
  {
    Enumeration e;
    boolean bMegaRoot = false;
    FileConnection currDir = null;
    List lst;
    Alert alert = null;
    try
    {
      if (MEGA_ROOT.equals(currDirName))
      {
        // in case of the small root, we will enumerate the filesystem roots
        // this is the JSR-75 case.
        e = FileSystemRegistry.listRoots();
        lst = new List(currDirName, Choice.IMPLICIT);
        bMegaRoot = true;
      } else
      {
        // sPath is set to the listed folder first, so OK without choosing a subfolder returns this
        // folder.
        sPath = "file://localhost/" + currDirName;
        alert = new Alert("Path", sPath, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        // The path alert is replaced when the list is made current below.
        display.setCurrent(alert);
        currDir = (FileConnection) Connector.open(sPath);
        e = currDir.list();
        lst = new List(currDirName, Choice.IMPLICIT);
        lst.append(UP_DIRECTORY, dirIcon);
      }
      // now fill in the listbox file/folder names.
      while (e.hasMoreElements ())
      {
        String fileName = (String) e.nextElement ();
        if (bMegaRoot)
        {
          // the first root becomes the default path
          bMegaRoot = false;
          // At the roots list, the first root name becomes the default path, so OK with nothing
          // else chosen still returns a value.
          sPath = fileName;
        }
        // JSR-75 names directories and roots with a trailing '/', which is the only test used to
        // tell them from files.
        if (fileName.charAt(fileName.length() - 1) == SEP)
        {
          lst.append(fileName, dirIcon);
        } else
        {
          lst.append(fileName, fileIcon);
        }
      }
      lst.setSelectCommand(VIEW);
      lst.addCommand(exit);
      lst.addCommand(OK);
      lst.setCommandListener(this);
      // The enumeration has already been read, so the connection can be closed before the list is
      // shown.
      if (currDir != null)
      {
        currDir.close();
      }
      display.setCurrent(lst);
      return true;
    } catch (IOException ioe)
    {
      ioe.printStackTrace();
      try
      {
        if (currDir != null)
          currDir.close();
      } catch (IOException ioe2)
      {
      }
      // Only opening or listing a folder fails, after the path alert was shown: it tells of the
      // failure, and its OK goes back to the screen that was shown before.
      alert.setString("Cannot open " + sPath + ": " + ioe.getMessage());
      alert.setType(AlertType.ERROR);
    }
    return false;
  }

  /**
   * Method traverseDirectory.
   * @param fileName
   */
  void traverseDirectory(String fileName)
  {
    String prevDirName = currDirName;
    String prevPath = sPath;
    // if we are in mega-root and have selected a directory from the filesystem
    // roots enumeration.
    if (currDirName.equals(MEGA_ROOT))
    {
      if (fileName.equals(UP_DIRECTORY))
      {
        // can't go up from here, do nothing.
        return;
      }
      // Goto the selected directory
      currDirName = fileName;
    } else if (fileName.equals(UP_DIRECTORY))
    {
      // Go up one directory
      int i = currDirName.lastIndexOf(SEP, currDirName.length() - 2);
      if (i != -1)
      {
        currDirName = currDirName.substring(0, i + 1);
      } else
      {
        currDirName = MEGA_ROOT;
      }
    } else
    {
      // Goto the selected directory
      currDirName = currDirName + fileName;
    }
    if (!showCurrDir())
    {
      // stay in the folder that was listed
      currDirName = prevDirName;
      sPath = prevPath;
    }
  }

  /**
   * Method myDate.
   * @param l
   * @return String
   */
  private String myDate(long l)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(l));
    StringBuffer stringbuffer = new StringBuffer();
    // Fields are not zero-padded: a time of 09:05:03 shows as "9:5:3".
    stringbuffer.append(calendar.get(Calendar.HOUR_OF_DAY));
    stringbuffer.append(':');
    stringbuffer.append(calendar.get(Calendar.MINUTE));
    stringbuffer.append(':');
    stringbuffer.append(calendar.get(Calendar.SECOND));
    stringbuffer.append(',');
    stringbuffer.append(' ');
    stringbuffer.append(calendar.get(Calendar.DAY_OF_MONTH));
    stringbuffer.append(' ');
    // Calendar.MONTH is 0-based, so it indexes monthList directly.
    stringbuffer.append(monthList[calendar.get(Calendar.MONTH)]);
    stringbuffer.append(' ');
    stringbuffer.append(calendar.get(Calendar.YEAR));
    return stringbuffer.toString();
  }

  /**
   * Method getPath.
   * @return String
   */
  String getPath()
  {
    return sPath;
  }
}
