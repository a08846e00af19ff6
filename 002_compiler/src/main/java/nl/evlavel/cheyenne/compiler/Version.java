/*
 * Loads release details once, at class initialization, from a release.properties resource beside
 * this class and exposes them as static fields that main prints.
 */
package nl.evlavel.cheyenne.compiler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Cheyenne release number
 */

public class Version 
	{
	public static String release; 
	public static String releaseProject;
	public static String releaseDate;
	public static String releaseTime;
	public static String releaseState;
	
	static 
		{
		// A property absent from the file leaves its field null, which main prints as null.
		try (InputStream lStream = Version.class.getResourceAsStream("release.properties")) 
			{
           // read Project Version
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
            // A read failure aborts class initialization, so any use of Version fails instead of
            // continuing with unset fields.
            throw new RuntimeException(e);
			}
		}
	
	public static void main(String [] args) 
		{
		System.out.println("Release: "+release+" ("+releaseDate+" "+releaseTime+" "+releaseState+")");
		}
	}
