package nl.evlavel.cheyenne.engine.components;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import nl.evlavel.cheyenne.engine.CheyenneEngineException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.support.DataSet;
import nl.evlavel.cheyenne.engine.support.SQLDataSet;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.FileUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.ObjectUtil;
import nl.zenvaro.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * This tag allows one to load, save or delete a text file.<br/>
 * The file is located under the path in the variable DD_TEXT_FILE_PATH, in two subfolders named after
 * the first and second character of the filename essence (lowercase letters and digits of the filename).<br/>
 * The load action registers a dataset with a column named content; the save action writes the data attribute to the file.
 */
public class Textfile extends Component
{
  private static final long serialVersionUID = 1;
  public final static String SOURCECODE_VERSION = "$Revision: 1.5 $";
  private static Logger log4j = Log4jUtil.createLogger();

  /** Reference to action. */
  private String iAction = Textfile.ACTION_LOAD;

  /** Actions to figure out the intended action to the component. */
  public static final String ACTION_LOAD = "load";
  public static final String ACTION_SAVE = "save";
  public static final String ACTION_DELETE = "delete";

  /** Every textfile has a name. */
  private String iFilename = null;

  /** The textfile may have a content . */
  private String iData = null;

  /** Constructor. */
  public Textfile()
    {
    super();
    this.construct();
    }

  /** Constructor. */
  public Textfile(final Dialog dialog)
    {
    super(dialog);
    this.construct();
    }

  /** Helper method for constructors. */
  private void construct()
    {
    this.setLog4j(Textfile.log4j);
    }

  /**
   * Action
   */
  public void setAction(final String value)
    {
    // Only the three action constants are accepted. Anything else throws and keeps the current
    // action.
    if (ObjectUtil.equals(value, Textfile.ACTION_LOAD) || ObjectUtil.equals(value, Textfile.ACTION_SAVE) || ObjectUtil.equals(value, Textfile.ACTION_DELETE))
      {
      this.iAction = value;
      }
    else
      {
      throw new IllegalArgumentException("Only load or save or delete allowed");
      }
    }
  /**
   * Action
   */
  public String getAction()
    {
    return this.iAction;
    }
  /**
   * Name of the file
   */
  public void setFilename(final String value)
    {
    // Trimmed so surrounding whitespace does not end up in the path.
    this.iFilename = (value == null) ? value : value.trim();
    }
  /**
   * Name of the file
   */
  public String getFilename()
    {
    return this.iFilename;
    }
  /**
   * Content of the file
   */
  public void setData(final String value)
    {
    this.iData = value;
    }
  /**
   * Content of the file
   */
  public String getData()
    {
    return this.iData;
    }

  @Override public void finish()
    {
    // Every action needs a filename, so it is checked before dispatch.
    if (this.getFilename() == null)
      {
      throw new CheyenneEngineException("filename is not set");
      }

    if (ObjectUtil.equals(Textfile.ACTION_LOAD, this.getAction()))
      {
      this.load();
      }
    else if (ObjectUtil.equals(Textfile.ACTION_SAVE, this.getAction()))
      {
      this.save();
      }
    else if (ObjectUtil.equals(Textfile.ACTION_DELETE, this.getAction()))
      {
      this.delete();
      }
    }

  /**
   * Load the text file and register a dataset through which the content is available.
   */
  private void load()
    {
    final File lPath = this.determinePath(this.getFilename());

    if (Textfile.log4j.isDebugEnabled())
      {
      Textfile.log4j.debug("Load " + lPath.getAbsolutePath());
      }

    // A missing file yields a dataset with empty content rather than an error.
    String lContent = "";

    if (!lPath.exists())
      {
      if (Textfile.log4j.isDebugEnabled())
        {
        Textfile.log4j.debug("File does not exist: " + lPath.getAbsolutePath());
        }
      }
    else
      {
      try
        {
        if (Textfile.log4j.isDebugEnabled())
          {
          Textfile.log4j.debug("Actually reading " + lPath.getAbsolutePath());
          }

        lContent = FileUtil.readIntoString(lPath);
        }
      catch (final FileNotFoundException e)
        {
        // A file that disappears between the exists check and the read is only logged, leaving the
        // content empty.
        Textfile.log4j.error(ExceptionUtil.describe(e));
        }
      catch (final IOException e)
        {
        throw new CheyenneEngineException(e);
        }
      }

    if (Textfile.log4j.isDebugEnabled())
      {
      Textfile.log4j.debug("Generate dataset " + this.getId());
      }

    // A single row with a single column named content.
    final DataSet lDataSet = new SQLDataSet("content", new String[] {lContent});
    lDataSet.setId(this.getId());
    this.getDialog().registerDataSet(lDataSet);
    }

  /**
   * Store the data as a text file.
   */
  private void save()
    {
    final File lPath = this.determinePath(this.getFilename());

    if (Textfile.log4j.isDebugEnabled())
      {
      Textfile.log4j.debug("Save content to " + lPath.getAbsolutePath());
      }

    // Creates the two letter folders on the first save.
    lPath.getParentFile().mkdirs();

    FileUtil.writeToFile(lPath, false, this.getData());
    }

  /**
   * Delete the text file based on the given name.
   */
  private void delete()
    {
    final File lPath = this.determinePath(this.getFilename());

    final boolean lExisted = lPath.exists();
    // Deleting a missing file just returns false. Neither outcome raises an error.
    final boolean lSuccess = lPath.delete();

    if (Textfile.log4j.isDebugEnabled())
      {
      Textfile.log4j.debug("Deleted " + lPath.getAbsolutePath() + ", success=" + lSuccess + ", existed=" + lExisted);
      }
    }

  /**
   * Determine the filename essence of a filename.
   */
  private String determineFilenameEssence(final String filename)
    {
    // Keeps only lowercase letters and digits. Example: "My-Report_01.txt" gives "myreport01txt".
    return StringUtil.filter(filename.toLowerCase(), "abcdefghijklmnopqrtsuvwxyz1234567890");
    }

  /**
   * Based on the filename and the DD_TEXT_FILE_PATH variable create the path where the file is stored.
   */
  private File determinePath(final String filename)
    {
    final String lFilenameEssence = this.determineFilenameEssence(filename);

    // At least three essence characters are required; the first two pick the folders.
    if (lFilenameEssence.length() < 3)
      {
      throw new IllegalArgumentException("Filename essenence length must be >= 3: " + filename);
      }

    // DD_TEXT_FILE_PATH is concatenated directly, so it must end with a separator. Example:
    // essence "myreport01txt" gives folder <path>m/y.
    final String lFoldername = this.getDialog().resolveSingleVariable("DD_TEXT_FILE_PATH") + lFilenameEssence.substring(0, 1) + File.separator + lFilenameEssence.substring(1, 2);
    // The full filename, not the essence, names the file.
    final String lPathname = lFoldername + File.separator + filename;

    final File lPath = new File(lPathname);

    try
      {
      final String lFolder = new File(lFoldername).getCanonicalPath();
      // Rejects names such as "../x" that resolve outside the folder. The appended separator stops
      // a sibling like ".../yz" from matching ".../y".
      if (!lPath.getCanonicalPath().startsWith(lFolder + File.separator))
        {
        throw new IllegalArgumentException("Filename must stay inside the text file folder: " + filename);
        }
      }
    catch (final IOException e)
      {
      throw new CheyenneEngineException(e);
      }

    return lPath;
    }
  }
