/*
 * Shared static helpers for a set of CORBA programs: timestamped logging to two log files, date
 * and timer arithmetic, a process-id lookup through ps, a hash call handed to a helper built on
 * first use, and file copying and compression. The logger works as a small state machine.
 * startLogger opens both writers and sets canLog. While canLog is set, logException and logMessage
 * each write one flushed line; otherwise they print to stdout. stopLogger closes the writers and
 * clears canLog. Failures are mostly printed or passed to logException, not thrown; getPid and
 * copyFile instead return numeric codes and fill buffers the caller supplies.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// common elements for CORBA applications

public class Utilities
{

  // constants

  private static final String EVENT_LOG_FILE          = "/var/opt/meter/exceptions/_eventLog.txt";
  /**
   * Both log paths are fixed absolute paths that startLogger appends to and the show and get
   * methods read back, so a missing directory makes FileWriter fail and logging fall back to
   * stdout.
   */
  private static final String EXCEPTION_LOG_FILE      = "/var/opt/meter/exceptions/_exceptionLog.txt";

  // static members

  private static BufferedWriter eventLogWriter        = null;
  /**
   * These stay null until startLogger opens them, and stopLogger closes them without setting them
   * back to null, so only canLog tells whether they may be written.
   */
  private static BufferedWriter exceptionLogWriter    = null;
  /**
   * Stays false until startLogger opens both files, and is false again after stopLogger; while
   * false, logException and logMessage print to stdout instead of a file.
   */
  private static boolean        canLog                = false;
  /**
   * All three formatters use this fixed en-US locale, so month and zone text do not depend on the
   * host's default locale.
   */
  private static Locale         currentLocale         = new Locale("en","US");
  /**
   * Gives two-digit month and day, a four-digit year, 24-hour time to the second and the zone
   * abbreviation, used as the prefix of every log line.
   */
  private static SimpleDateFormat timeStampFormatter  =  new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z", currentLocale);
  private static SimpleDateFormat dateFormatter  =  new SimpleDateFormat("MMddyyyy", currentLocale);
  /**
   * HHmm stops at minutes, so two file stamps taken within the same minute are identical.
   */
  private static SimpleDateFormat fileStampFormatter  =  new SimpleDateFormat("MMddyyyy_HHmm", currentLocale);
  /**
   * Built on the first getMD5Hash call and then shared by both overloads for every later call.
   */
  private static UIPCSHelper    md5Generator          = null;                                                                    

  // ******************
  public static void startLogger()
  // ******************
  {
    // Both files are opened in append mode, so earlier entries survive a restart, and canLog is
    // set only after both opens succeed.
    try
    {
      FileWriter logStream = new FileWriter(EVENT_LOG_FILE, true);
      eventLogWriter = new BufferedWriter(logStream);                                                            
      logStream = new FileWriter(EXCEPTION_LOG_FILE, true);
      exceptionLogWriter = new BufferedWriter(logStream);                                                            
      canLog = true;
    }
    catch (IOException e)
    {
      {
        // writes to stdout
        System.out.println("Utilities: " + e.getMessage());
      }
  
      canLog = false;

    }

  }

  // ******************
  public static void logException(String message)
  // ******************
  {
    // The timestamp prefix gives the same line shape whether the entry goes to the file or to
    // stdout.
    String formatted = getTimeStamp() + " " +  message;

    if (canLog)
    {
      try
      {
        exceptionLogWriter.write(formatted, 0, formatted.length());
        exceptionLogWriter.newLine();
        // Flushing after every line puts each entry on disk at once, at the cost of one write per
        // call.
        exceptionLogWriter.flush();
      }
      catch (IOException e)
      {
        // even the exception logger can't help
        System.out.println("Utilities: " + e.getMessage());
      }
  
    }
    else
    {
      System.out.println(formatted);
    }
        

  }

  // ******************
  public static void logMessage(String message)
  // ******************
  {
    String formatted = getTimeStamp() + " " +  message;

    if (canLog)
    {
      try
      {
        eventLogWriter.write(formatted, 0, formatted.length());
        eventLogWriter.newLine();
        eventLogWriter.flush();
      }
      catch (IOException e)
      {
        {
          // writes to stdout
          System.out.println("Utilities: " + e.getMessage());
        }
  
      }
  
    }
    else
    {
      System.out.println(formatted);
    }
  }   

  // ******************
  public static void stopLogger()
  // ******************
  {
    // Each writer is checked on its own because startLogger may have opened only the first before
    // failing; errors on close are ignored.
    if (eventLogWriter != null)
    {
      try
      {
        eventLogWriter.flush();
        eventLogWriter.close();
      }
      catch (IOException e)
      {
      }
    }

    if (exceptionLogWriter != null)
    {
      try
      {
        exceptionLogWriter.flush();
        exceptionLogWriter.close();
      }
      catch (IOException e)
      {
      }
    }

    // Later log calls go to stdout again.
    canLog = false;
  }   

  // ******************
  public static String getTimeStamp()
  // ******************
  {
    return timeStampFormatter.format(new Date());
  }

  // ******************
  public static String getCurrentDate()
  // ******************
  {
    return dateFormatter.format(new Date());
  }

  // ******************
  public static String getFileTimeStamp()
  // ******************
  {
    return fileStampFormatter.format(new Date());
  }

  // ******************
  public static Locale getCurrentLocale()
  // ******************
  {
    return currentLocale;
  } 

  // ******************
  public static long millisTillEndOfDay()
  // ******************
  {
    // Counts to the next midnight as the hours left before 23:00, plus the minutes to the next
    // full hour, minus the seconds already gone. At 22:30:15 this is (1*3600 + 30*60 - 15)*1000 =
    // 5,385,000 ms, i.e. 1h 29m 45s; milliseconds within the current second are not subtracted.
    Calendar now = Calendar.getInstance();
    long result = ((23 - now.get(Calendar.HOUR_OF_DAY)) * 3600 
                  + (60 - now.get(Calendar.MINUTE)) * 60
                  - now.get(Calendar.SECOND)) * 1000L;
    return result;
  }


  // ******************
  public static int getPid(String commandName, StringBuffer pidReturn, StringBuffer error)
  // ******************
  {
    // Returns 0 with the pid appended to pidReturn, or 1 with "Not found" appended to error; both
    // buffers are appended to, never cleared.
    int returnCode = 0;
    boolean success = false;
    String commandToRun = "ps -elf";


    try
    {
      // Output is read while ps runs, so a listing larger than the pipe buffer can't block it.
      Process proc = Runtime.getRuntime().exec(commandToRun);

      InputStream str = proc.getInputStream();
      InputStreamReader istr_reader = new InputStreamReader(str);
      BufferedReader buff_reader = new BufferedReader(istr_reader);

      String resultString;

      do
      {
        resultString = buff_reader.readLine();
        if (resultString != null)
        {
          int index = resultString.indexOf(commandName);
          // A line counts only when commandName appears after its first character, and the first
          // such line ends the search.
          if (index > 0)
          {
            // The pid is the fourth field of the ps -elf line, after F, S and UID.
            pidReturn.append(resultString.trim().split(" +")[3]);
            success = true;
            error.append("");
            break;
          }
        }
      }
      
      while (resultString != null);

      // Closing the reader first lets ps end even when the rest of its listing was not read.
      buff_reader.close();
      proc.waitFor();
    }

    catch (IOException e)
    {
      // An I/O failure here, or an interrupt while waiting below, is reported the same way as no
      // match.
      success = false;
    }

    catch (InterruptedException e1)
    {
      success = false;
    }

    if (!success)
    {
      pidReturn.append("");
      error.append("Not found");
      returnCode = 1;
    }

    return returnCode;

  }

  // ******************
  public static String stripSpaces(String inString)
  // ******************
  {
    // Removes only the space character; tabs and other whitespace are kept.
    return inString.replace(" ", "");
  }

  // ******************
  public static long millisTill3am()
  // ******************
  {
    Calendar now = Calendar.getInstance();
    // Counts to the next 03:00 as (26 - hour) hours plus the minutes to the next full hour minus
    // the seconds gone. At 10:00:00 this gives 17h. At 01:00:00 it gives 26h, cut to 2h below. At
    // exactly 03:00:00 it gives 24h, which is not reduced, so the wait is a full day.
    long result = ((26 - now.get(Calendar.HOUR_OF_DAY)) * 3600 
                  + (60 - now.get(Calendar.MINUTE)) * 60
                  - now.get(Calendar.SECOND)) * 1000L;
    // Before 03:00 the sum runs past the next 03:00 by a day.
    if (result > 24 * 3600 * 1000L)
    {
      result -= 24 * 3600 * 1000L;
    }
    return result;
  }

  //*******************
  public static boolean is3am( )
  //*******************
  {
   Calendar now = Calendar.getInstance();
   // True for the whole hour from 03:00:00 to 03:59:59, not just the instant.
   if ( now.get( Calendar.HOUR_OF_DAY ) == 3 )
   {
     return true;
   }
   return false;
  }

  // ******************
  public static String getMD5Hash(String inString)
  // ******************
  {
    // Wraps the single string so both overloads pass an array to the helper's doIt.
    String[] newArray = new String[1];
    newArray[0] = inString;

    // If the constructor throws, md5Generator stays null, "bad hash" is returned, and the next
    // call tries to build it again.
    if (md5Generator == null)
    {
      try
      {
        md5Generator = new UIPCSHelper();
      }
      catch (Exception e)
      {
        System.out.println("Utilities: " + e.getMessage());
      }
    }

    if( md5Generator != null )
    {
      md5Generator.doIt(newArray);
      return md5Generator.toHex();
    }
    else
    {
      return "bad hash";
    }
  }

  // ******************
  public static String getMD5Hash(String[] inString)
  // ******************
  {
   // Same lazy construction as the single-string overload, sharing the same helper instance.
   if (md5Generator == null)
   {
    try
    {
      md5Generator = new UIPCSHelper();
    }
    catch (Exception e)
    {
      System.out.println("Utilities: " + e.getMessage());
    }
  }

  if( md5Generator != null )
  {
      md5Generator.doIt(inString);
      return md5Generator.toHex();
  }
  else
  {
      return "bad hash";
  }
  }




  // ******************
  public static String getEventLogFile()
  // ******************
  {
    return EVENT_LOG_FILE; 
  }


  // ******************
  public static void showEventLog()
  // ******************
  {
    // Prints the whole file to stdout under a banner line; read errors are printed, not thrown.
    Utilities.dumpFile(EVENT_LOG_FILE);

  }


  // ******************
  public static String getExceptionLogFile()
  // ******************
  {
    return EXCEPTION_LOG_FILE;
  }

  // ******************
  public static void showExceptionLog()
  // ******************
  {

    Utilities.dumpFile(EXCEPTION_LOG_FILE);
  }

  // ******************
  public static String getEventLog()
  // ******************
  {
    // Returns the file text under a banner line, even when the file could not be read.
    return Utilities.textFileStringified(EVENT_LOG_FILE);

  }

  // ******************
  public static String getExceptionLog()
  // ******************
  {
    return Utilities.textFileStringified(EXCEPTION_LOG_FILE);

  }

  // ******************
  public static void dumpFile( String filename )
  // ******************
  {
    // The banner is printed before the file is opened, so a missing file still shows its name,
    // followed by the error message.
    System.out.println("****** " + filename + " *******");

    FileReader file;
    BufferedReader reader;

    try
    {
      file = new FileReader(filename);
      reader = new BufferedReader(file);

      String result;

      do
      {
        // readLine strips line terminators, and println adds the platform's own back.
        result = reader.readLine();
        if (result != null)
        {
          System.out.println(result);
        }
      }
      
      while (result != null);

      reader.close();
    }
    catch (IOException e)
    {
      {
        // writes to stdout
        System.out.println("Utilities: " + e.getMessage());
      }
    }


  }

  // ******************
  public static String textFileStringified( String filename )
  // ******************
  {
    // Each line gets "\n" whatever the file's own line endings were, and on a read failure the
    // text gathered so far is still returned.
    StringBuffer stringifiedText = new StringBuffer();
    
    stringifiedText.append("****** " + filename + " *******\n");

    FileReader file;
    BufferedReader reader;

    try
    {
      file = new FileReader(filename);
      reader = new BufferedReader(file);

      String result;

      do
      {
        result = reader.readLine();
        if (result != null)
        {
          stringifiedText.append(result + "\n");
        }
      }
      
      while (result != null);

      reader.close();
    }
    catch (IOException e)
    {
      {
        // writes to stdout
        System.out.println("Utilities: " + e.getMessage());
      }
    }

    return stringifiedText.toString();

  }

  // ******************
  public static void compressFile(String sourceFileName, String destFileName, boolean removeOld)
  // ******************
  {
    try
    {
      // gzip the whole source file; an empty source is just removed
      File inf = new File(sourceFileName);
      // The stream is opened before the exists check, so a missing source throws
      // FileNotFoundException here and only produces an exception-log entry.
      DataInputStream in = new DataInputStream(new FileInputStream(inf));

      if (inf.exists())
      {
        // The whole file is read into one array sized by its length, in a single readFully, before
        // compression.
        int length = (int)inf.length();

        if (length > 0)
        {
          byte[] zippedData = new byte[length];
          in.readFully(zippedData);
          in.close();

          // destFileName receives a gzip stream, and a file already there is replaced.
          FileOutputStream fos = new FileOutputStream (new File(destFileName));
          GZIPOutputStream gzos = new GZIPOutputStream(fos);
          gzos.write (zippedData, 0, zippedData.length);
          // finish writes the gzip trailer before the stream is closed.
          gzos.finish ();
          gzos.close ();

          // The source is deleted only after the compressed copy is closed, and only when
          // removeOld is set.
          if (removeOld)
          {
            inf.delete();
          }
        }
        else
        {
          in.close();
          inf.delete();
        }
      }
    }
    catch (IOException e)
    {
      Utilities.logException("$$Utilities compressFile : " + e);
    }
  }

  // ******************
  public static void compressDirectory(String dirPath, String destFileName, boolean removeOld)
  // ******************
  {

    // Records each archived file, so that removeOld deletes exactly those and only after the
    // archive is closed.
    Vector filesAdded = new Vector();

    try
    {
      // unzipped files are read from the specified directory
      File folder = new File(dirPath);
  
      if ( folder.isDirectory() )
      {
        // Obtain the names of the files
        String files[] = folder.list();
  
        // copy buffer
        byte[] buf = new byte[ 4096 ];
    
        ZipOutputStream out = new ZipOutputStream( new FileOutputStream( destFileName ));
    
        // Subdirectories are skipped, not recursed into; only plain files at the top level are
        // archived.
        for ( int i = 0; i < files.length; i++ )
        {
    
          File file = new File(folder, files[i]);

          if (!file.isDirectory())
          {
            
            // The entry name comes from file.getPath(), so it keeps the dirPath prefix as given:
            // dirPath "logs" and file "a.txt" give the entry "logs/a.txt".
            FileInputStream in = new FileInputStream( file );
    
            // Add ZIP entry to output stream.
            out.putNextEntry( new ZipEntry(file.getPath()) );
    
            int len;
    
            while( ( len = in.read(buf) ) != -1 )
            {
               out.write( buf, 0, len );
            }
    
            in.close();
            filesAdded.add(file);
          }
        }
    
        // Closing writes the zip's central directory; an exception before this point skips all
        // deletions.
        out.close();

        if (removeOld)
        {
          for (int j = 0; j < filesAdded.size(); j++)
          {
            File f = (File)(filesAdded.elementAt(j));
            f.delete();
          }
        }

      }
      else
      {
        Utilities.logException("$$Utilities compressDirectory :  no directory " + dirPath);
      }

    }
    catch (IOException e)
    {
      Utilities.logException("$$Utilities compressDirectory : " + e);
    }




  }

  // ******************
  public static int copyFile(String sourceFileName, String destFileName, boolean overWrite, StringBuffer resultText )
  // ******************
  {
    // The checks run in order and stop at the first failure, each with its own code: 1 missing
    // source, 11 not a regular file, 12 unreadable, 2 destination unwritable, 21 destination
    // exists and overWrite is false, 9 I/O exception during the copy. 0 means the file was copied.
    // Messages are appended to resultText, each starting with "%%".
    int result = 0;

    try
    {
      File source = new File(sourceFileName);
      File destination = new File(destFileName);

      if (source.exists() == false)
      {
        result = 1;
        resultText.append("%%" + sourceFileName + " does not exist. ");
      }
      if (result == 0 && source.isFile() == false)
      {
        result = 11;
        resultText.append("%%" + sourceFileName + " is not a file. ");
      }
      if (result == 0 && source.canRead() == false)
      {
        result = 12;
        resultText.append("%%" + sourceFileName + " unreadable. ");
      }
      if (result == 0)
      {
        // A directory destination means a copy under the source's own name, so source /a/x.txt and
        // destination /b give /b/x.txt, and the checks below then apply to that file.
        if (destination.isDirectory())
        {
          destination = new File( destination, source.getName() );
        }
      }
      if (result == 0 && destination.exists() )
      {
        if (destination.canWrite() == false)
        {
          result = 2;
          resultText.append("%%" + destFileName + " unwriteable. ");
        }
        if (result == 0 && overWrite == false)
        {
          result = 21;
          resultText.append("%%" + destFileName + " exists - aborting.");
        }
      }

      if (result == 0)
      {
        FileInputStream fis = new FileInputStream( source );
        // FileOutputStream truncates an existing destination; overWrite has already been checked
        // above.
        FileOutputStream fos = new FileOutputStream( destination );
        byte[] buf = new byte[4096];
        int i = 0;
        while( (i = fis.read(buf)) != -1 )
        {
          fos.write(buf, 0, i);
        }
        fis.close();
        fos.close();
      }
    }
    catch (IOException e)
    {
      resultText.append("%%Unexpected exception " + e);
      result = 9;
    }

    return result;

  }                                        

}
