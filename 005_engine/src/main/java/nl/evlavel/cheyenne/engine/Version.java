/*
 * Loads release metadata from a release.properties resource beside this class into public static
 * fields once, when the class is first initialized, and main prints it on one line.
 */
package nl.evlavel.cheyenne.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Version {
    public static String  release;
    public static String  releaseProject;
    public static String  releaseDate;
    public static String  releaseTime;
    public static String  releaseState;

    /**
     * Retrieve Version properties from release.properties file.
     */
    static {
        // An IOException while reading is rethrown unchecked, so class initialization fails and
        // Version cannot be used afterwards.
        try (InputStream lStream = Version.class.getResourceAsStream("release.properties")) {
            Properties lProperties = new Properties();
            
            lProperties.load(lStream);

            // A key absent from the file leaves its field null, and main then prints "null" in
            // that position.
            release          = lProperties.getProperty("release");
            releaseProject   = lProperties.getProperty("releaseProject");
            releaseDate      = lProperties.getProperty("releaseDate");
            releaseTime      = lProperties.getProperty("releaseTime");
            releaseState     = lProperties.getProperty("releaseState");
        } catch(IOException e) {
            throw new RuntimeException( e );
        }
    }

    /**
     * Prints the release information.
     * 
     * @param args ignored
     */
    public static void main(String[] args) {
        System.out.println( "Release: " + release + " ("+ releaseDate + " " + releaseTime + " " + releaseState + ")" );
    }
}
