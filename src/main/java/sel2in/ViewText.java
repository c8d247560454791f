/*
 * Shows the most recently downloaded file, whose URL is the last entry of the midlet's download
 * list, as a form of up to 100 text items, one per line. viewLastDownload clears the form, reads
 * the file byte by byte, builds the items and then makes the form current; on any failure it
 * reports on the midlet's form 1 instead. Either way a read summary is appended to form 2
 * afterwards. Back returns to form 1 and Exit ends the midlet.
 */
package sel2in;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class ViewText extends Form implements CommandListener
{
  private final Command backCommand = new Command("Back", Command.OK, 2);
  private final Command exitCommand = new Command("Exit", Command.EXIT, 3);
  FileTransHttp80 midlet;
  Display display;

  public ViewText(Display display, FileTransHttp80 fr)
  {
    super("View file");
    addCommand(exitCommand);
    addCommand(backCommand);
    setCommandListener(this);
    midlet = fr;
    this.display = display;
  }

  void viewLastDownload()
  {
    // Cleared first so repeated views don't pile items from earlier files onto this one.
    deleteAll();
    InputStream fis = null;
    FileConnection fc = null;
    // r holds each byte read, -1 at end of stream; linNr counts appended line items and charRead
    // counts bytes, both reported at the end.
    int r, linNr = 0, charRead = 0;
    StringBuffer sb = new StringBuffer();
    try
    {
      Vector downloadedFiles = midlet.getDownloadedFiles();
      // Only the last downloaded file is shown; an empty list throws here and the error goes to
      // the main form.
      fc = (FileConnection) Connector.open((String) downloadedFiles.elementAt(downloadedFiles.size() - 1));
      fis = fc.openInputStream();

      append(new StringItem("File ", (String) downloadedFiles.elementAt(downloadedFiles.size() - 1)));
            StringItem stringItem = null;

      // show at most 100 lines; a tab splits a line into label and text
      while ((r = fis.read()) > -1 && linNr < 100)
      {
        charRead++;
        // Each byte becomes one char, so a multi-byte UTF-8 character shows as several separate
        // chars.
        char c = (char) r;
        if (c == '\n' || c == '\r')
        {
          // Empty buffers are skipped, so a CRLF pair or blank lines add no item and are not
          // counted as lines.
          if (sb.length() > 0)
          {
            int splitIndex = sb.toString().indexOf("\t");
            // A line with no tab, a tab at position 0, or fewer than 2 chars is shown whole with
            // an empty label.
            if (sb == null || sb.length() < 2 || splitIndex<=0)
            {
              stringItem = new StringItem("", sb.toString());
            } else
            {
              // For "Name\tBob" splitIndex is 4, giving label "Name" and text "\tBob", with the
              // tab kept at the start of the text.
              stringItem = new StringItem(sb.toString().substring(0,
                  splitIndex), sb.toString().substring(splitIndex));
            }

            append(stringItem);
            linNr++;
              sb.delete(0, sb.length());
          }

          sb.delete(0, sb.length());
        } else
        {
          sb.append(c);
        }
      }
      // Text after the last line break, when the file doesn't end with one, becomes a final item.
      if (sb.length() > 0)
      {
        linNr++;
        int splitIndex = sb.toString().indexOf("\t");

        if (sb == null || sb.length() < 2 || splitIndex<=0)
        {
          stringItem = new StringItem("", sb.toString());
        } else
        {
          stringItem = new StringItem(sb.toString().substring(0,
              splitIndex), sb.toString().substring(splitIndex));
        }
        append(stringItem);
      }
      append(new StringItem("viewer read ",
                            " "+charRead+" chars. Lines :"+linNr+"."));

      display.setCurrent(this);

    } catch (Throwable e)
    {
      u.se(e, e);
      midlet.getForm(1).append("View err " + e);
      display.setCurrent(midlet.getForm(1));
    } finally
    {
      // Close errors are ignored so they don't replace the screen already shown.
      try
      {
        if (fis != null)
          fis.close();
        if (fc != null)
          fc.close();
      } catch (Throwable e1)
      { // ignore
      }
    }
    // Runs after both success and failure, so form 2 always gets the counts.
    midlet.getForm(2).append("viewer read " + charRead +
                                       " chars. lines :" + linNr + ". s len " +
                                       sb.length());
  }

  public void commandAction(Command c, Displayable s)
  {
    if (c == exitCommand)
    {
      midlet.destroyApp(true);
    } else
    if (c == backCommand)
    {
    // Back returns to form 1, the same screen that read errors are reported on.
    display.setCurrent(midlet.getForm(1));
    }

  }
}
