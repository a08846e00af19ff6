/*
 * Lists a directory, copies or moves files by running operating system commands, and reports
 * success as a zero exit code. On Windows each operation goes through cmd.exe under the windir
 * directory with quoted arguments, since dir, copy and move are shell built-ins. Elsewhere ls, cp
 * and mv are started directly from an argument array, with "--" so that names beginning with a
 * dash are not read as options. execute starts the process, echoes its output and error streams to
 * standard output on two threads, and blocks until the process exits.
 */
package nl.evlavel.cheyenne.daemon.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public class SysCalls {
  private static final long serialVersionUID = 1L;

  public final static String SOURCECODE_VERSION = "$Revision: 1.4 $";


  private static Logger log4j = Log4jUtil.createLogger();

  private Runtime        iRuntime = null; 
  /**
   * Set from the windir environment variable only on Windows; it is the directory under which
   * cmd.exe is looked up.
   */
  private String         iOSHome = null; 

  public SysCalls() {
    iRuntime = Runtime.getRuntime();
    if (isWindows()) {
      iOSHome = System.getenv("windir");
    }
    
  }

  /**
   * Case-insensitive substring match on os.name, so both "Windows 10" and "windows" count.
   */
  public static boolean isWindows() {
    if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
      return true;
    }
    else {
      return false;
    }
  }

  public boolean dir(String file) {
    if (isWindows()) {
        return executeCommand("dir " + quoteForCmd(file));
    } else {
        return execute(new String[] { "ls", "-al", "--", file });
    }
  }
  
  public boolean cp(String src, String dest) {
        if (isWindows()) {
            return executeCommand("copy " + quoteForCmd(src) + " " + quoteForCmd(dest));
        } else {
            return execute(new String[] { "cp", "--", src, dest });
        }
  }

  public boolean mv(String src, String dest) {
        if (isWindows()) {
            // move, as ren takes only a new name and no other directory
            return executeCommand("move " + quoteForCmd(src) + " " + quoteForCmd(dest));
        } else {
            return execute(new String[] { "mv", "--", src, dest });
        }
  }

    // Windows file names cannot contain double quotes, so a quoted argument is taken literally by cmd.exe
    private static String quoteForCmd(String arg) {
        // Embedded quotes are removed, not escaped: a"b c becomes "ab c". A null argument becomes
        // "null".
        return "\"" + String.valueOf(arg).replace("\"", "") + "\"";
    }

    /**
     * Wraps one command string for a shell: cmd.exe with /y /c on Windows, and /bin/sh -c
     * elsewhere. In these methods it is reached only from the Windows branches.
     */
    private boolean executeCommand(String command) {
        String[] finalCommand;
        if (isWindows()) {
            finalCommand = new String[4];
            finalCommand[0] = iOSHome + "\\system32\\"+"cmd.exe";
            finalCommand[1] = "/y";
            finalCommand[2] = "/c";
            finalCommand[3] = command;
        } else {
            finalCommand = new String[3];
            finalCommand[0] = "/bin/sh";
            finalCommand[1] = "-c";
            finalCommand[2] = command;
        }
        return execute(finalCommand);
    }

    /**
     * Blocks until the process exits. True when it exits with code 0; errors are printed and give
     * false.
     */
    private boolean execute(String[] finalCommand) {
        try {
            final Process pr = iRuntime.exec(finalCommand);
    
            // Reads standard output line by line and prints each line with a prefix until the
            // process closes the stream.
            new Thread(new Runnable() {
                public void run() {
                    BufferedReader br_in = null;
                    try {
                        br_in = new BufferedReader(
                                new InputStreamReader(pr.getInputStream()));
                        String buff = null;
                        while ((buff = br_in.readLine()) != null) {
                            System.out.println("Process out :" + buff);
                        }
                        br_in.close();
                    } catch (IOException ioe) {
                        System.out.println("Exception caught printing process output.");
                        ioe.printStackTrace();
                    } finally {
                                        try {
                                                br_in.close();
                                        } catch (Exception ex) {
                                        }
                    }
                }
    }).start();
    
            // Reads the error stream in the same way, on its own thread, so that neither stream
            // can stall the other.
            new Thread(new Runnable() {
        public void run() {
            BufferedReader br_err = null;
            try {
                br_err = new BufferedReader(
                        new InputStreamReader(pr.getErrorStream()));
                String buff = null;
                while ((buff = br_err.readLine()) != null) {
                    System.out.println("Process err :" + buff);
                }
                br_err.close();
            } catch (IOException ioe) {
                System.out.println("Exception caught printing process error.");
                ioe.printStackTrace();
            } finally {
                                        try {
                                                br_err.close();
                                        } catch (Exception ex) {
                                        }
                                }
                    }
                }).start();

            // wait only after the readers run, so a full output pipe cannot block the process
            return pr.waitFor() == 0;

        } catch (Exception ex) {
            // Any failure to start the process or to wait for it, including an interrupt, is
            // printed and reported as false.
            System.out.println(ex.getLocalizedMessage());
            return false;
        }

    }
  
}
