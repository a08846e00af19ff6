package nl.evlavel.cheyenne.engine.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class contains the current version of the Cheyenne Engine. It contains the information of the last
 * release and update.
 */
public class Version
{
  /** The current release of this application. */
  public static String release;
  
  /** The current project of this application. */
  public static String releaseProject;
  
  /** The date of the most recent release of this application. */
  public static String releaseDate;

  /** The time of the most recent release of this application. */
  public static String releaseTime;

  /** The state of the most recent release of this application. */
  public static String releaseState;
  
  /**
   * release.properties is read from this class's package when the class is initialised. A read
   * failure, or a missing resource (where load receives null), makes class initialisation fail.
   * Keys absent from the file leave their fields null.
   */
  static
  {
    try (InputStream lStream = Version.class.getResourceAsStream("release.properties"))
    {
      Properties lProperties = new Properties();
      lProperties.load(lStream);
      
      release = lProperties.getProperty("release");
      releaseProject = lProperties.getProperty("releaseProject");
      releaseDate = lProperties.getProperty("releaseDate");
      releaseTime = lProperties.getProperty("releaseTime");
      releaseState = lProperties.getProperty("releaseState");
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Application for showing the release state.
   *
   * @param args The runtime arguments, which default to nothing.
   */
  public static void main(String[] args)
  {
    // Fields that were not set print as "null".
    System.out.println("Release: " + release + " (" + releaseDate + " " + releaseTime + " " + releaseState + ")");
  }
}
