/*
 * Command-line client that finds a server registered as "dasSrvr" in a CORBA naming service and
 * runs one operation on it. The operations cover controller startup, shutdown, restart or ping,
 * starting or stopping polling for one device, a connection test for one device or a filtered set,
 * and fetching the event or exception log. main sorts the arguments by count and checks them with
 * goodCommand. It then resolves the server into the static dasRef, which the helper methods share,
 * and dispatches on the op string. Results go to stdout, mostly with a "%%" prefix, and the exit
 * code tells which stage failed.
 */
import _dasPackage.DeviceInfoSequenceHolder;
import _dasPackage.dasServer;
import _dasPackage.dasServerHelper;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.SystemException;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

public class dasKlient 
{
  /**
   * Set once in main after the name lookup; performDeviceTesting and buildDeviceHashtable read it,
   * so they may only run after that.
   */
  static dasServer dasRef = null;
  /**
   * Always true here, so stackTrace prints the full trace for every exception it reports.
   */
  static boolean showStackTrace = true;

  public static void main(String[] argv) 
  {
    // Exit codes: 0 success, 1 bad arguments, 2 other exceptions, 33 name service failed, 34
    // server lookup failed, 35 ping failed, and 16 plus the server's status after a successful
    // -ping.
    int exitCode = 1;
    String theHost = null;
    String theOp = null;
    String theIP=null;
    String theDevType = null;
    exitCode = 0;

    // Arguments are placed by count. One is the op alone. Two are "-bulktest type", "-op ip" or
    // "host op". Three are "-op ip type" or "host op ip". Four are "host op ip type". A host
    // always comes first and is told apart by not starting with "-".
    if (argv.length == 1)
    {
      theOp = argv[0];
      if ( goodCommand(theOp, theIP, theDevType) == false )
      {
        usage();
        System.exit(1);
      }
    }
    else if (argv.length == 2)
    {
      // -bulktest is tested before the general dash case, so its second argument is read as a
      // device type rather than an IP.
      if ( argv[0].equals( "-bulktest") )
      {
        theOp = argv[0];
        theDevType = argv[1];
      }
      else if ( argv[0].startsWith("-") )
      {
        theOp = argv[0];
        theIP = argv[1];
      }
      else
      {
        theHost = argv[0];
        theOp = argv[1];
      }

      if ( goodCommand(theOp, theIP, theDevType) == false )
      {
        usage();
        System.exit(1);
      }

    }
    else if (argv.length == 3)
    {

      if ( argv[0].startsWith("-") )
      {
        theOp = argv[0];
        theIP = argv[1];
        theDevType = argv[2];
      }
      else
      {
        theHost = argv[0];
        theOp = argv[1];
        theIP = argv[2];
      }

      if ( goodCommand(theOp, theIP, theDevType) == false )
      {
        usage();
        System.exit(1);
      }

    }
    else if (argv.length == 4)
    {
      theHost = argv[0];
      theOp = argv[1];
      theIP = argv[2];
      theDevType = argv[3];

      if ( goodCommand(theOp, theIP, theDevType) == false )
      {
        usage();
        System.exit(1);
      }
    }
    else
    {
      usage();
      System.exit(1);
    }

    try 
    {

      // init ORB
      String port = "1700";
      // Without a host argument, the local machine's address is used; the naming service is always
      // reached on port 1700.
      String iHostName =
                  InetAddress.getLocalHost().getHostAddress();
      if (theHost == null) theHost = iHostName;
      Properties props = new Properties();
      props.put("org.omg.CORBA.ORBInitialHost", theHost );
      props.put("org.omg.CORBA.ORBInitialPort", port );

      // ORB.init gets two empty strings as arguments, so only props set the initial host and port.
      String [] args = {"",""};

      ORB orb = ORB.init(args, props);

      // obj reference
      NamingContext ncRef = null;
      try
      {
        org.omg.CORBA.Object objRef = 
        orb.resolve_initial_references("NameService");
        ncRef = NamingContextHelper.narrow(objRef);
      }
      catch (Exception e)
      {
        // Each rethrow reaches the outer catch, which keeps this stage code because it only
        // replaces a zero.
        exitCode = 33;
        throw e;
      }

      try
      {
      NameComponent nc = new NameComponent("dasSrvr", "");

        NameComponent path[] = {nc};
        // The server is looked up under the single-component name "dasSrvr" with an empty kind.
        dasRef = dasServerHelper.narrow(ncRef.resolve(path));
      }

      catch (Exception e)
      {
        exitCode = 34;
        throw e;
      }

      // decode the op

      if (theOp.compareTo("-startup") == 0)
      {                                                                                          
        System.out.println(">> starting controller ... ");

        try
        {
          StringHolder message = new StringHolder();

          // rc 0 and rc 1 each print a line; any other value prints nothing, and message is never
          // shown.
          int rc = dasRef.startup(message);
          if (rc == 0)
          {
            System.out.println("%%Normal startup");
          }
          else if ( rc == 1)
          {
            System.out.println("%%Already running");
          }
        }
        catch (SystemException e)
        {
          stackTrace(e);
        }
      }
      else if (theOp.compareTo("-shutdown") == 0)
      {
        System.out.println(">> shutting down controller ... ");
        try
        {
          StringHolder message = new StringHolder();

          int rc = dasRef.shutdown(message);
          if (rc == 0)
          {
            System.out.println("%%Normal shutdown");
          }
          else if ( rc == 1)
          {
            System.out.println("%%Nothing running");
          }
        }
        catch (SystemException e)
        {
          stackTrace(e);
        }
      }
      else if (theOp.compareTo("-restart") == 0)
      {
        System.out.println(">> re-starting controller ... ");
        try
        {
          StringHolder message = new StringHolder();

          // The result and message are ignored, so restart prints nothing beyond its banner.
          dasRef.restart(message);
        }
        catch (SystemException e)
        {
          stackTrace(e);
        }
      }
      else if (theOp.compareTo("-ping") == 0)
      {
        System.out.println(">> pinging controller ... ");
        try
        {
          // The exit code carries the controller status offset by 16, so a status of 1 exits with
          // 17 and stays apart from the client's own codes. A failure in either call turns it into
          // 35.
          exitCode = dasRef.status() + 16;
        }
        catch (SystemException e)
        {
          exitCode = 35;
          throw e;
        }

        try
        {
          String message = dasRef.ping();
          System.out.println(message);
        }
        catch (SystemException e)
        {
          exitCode = 35;
          throw e;
        }
      }
      else if (theOp.compareTo("-test") == 0)
      {
        performDeviceTesting(theIP, theDevType);
      }
      else if (theOp.compareTo("-bulktest") == 0)
      {
        Hashtable theDevices = new Hashtable();
        StringHolder oError = new StringHolder();

        // A non-zero result means nothing is tested, while an exception from the device lookup
        // reaches the outer catch.
        if ( buildDeviceHashtable(theDevType, theDevices, oError) != 0)
        {
          System.out.println("%%Error: Preparing device list failed" + oError.value);
        }
        else
        {
          int testResult = 0;
          // Hashtable order is unspecified, so devices are tested in no fixed order. Each device's
          // outcome is printed by performDeviceTesting, and any failed device gives the summary line.
          Enumeration devices = theDevices.keys();
          while ( devices.hasMoreElements() )
          {
            String aDev = (String)devices.nextElement();
            // Bitwise OR keeps testResult non-zero once any device returns a non-zero status.
            testResult |= performDeviceTesting(aDev, (String)theDevices.get(aDev));
          }
          if (testResult != 0)
          {
            System.out.println("%%Error: Connection Test failed");
          }
        }

      }
      else if (theOp.compareTo("-start") == 0)
      {
        System.out.println(">> starting device " + theIP + " polling ...");

        try { 

          StringHolder message = new StringHolder();

          // On a non-zero rc, the server's message is printed as the error text.
          int rc = dasRef.startDevicePolling(theIP, theDevType, message);
          if (rc == 0)
          {
            System.out.println("%%polling started ... ");
          }
          else
          {
            System.out.println("%%Error: " + message.value);
          }
        }
        catch (SystemException e)
        {
          stackTrace(e);
        }

      }
      else if (theOp.compareTo("-stop") == 0)
      {
        System.out.println(">> stopping device " + theIP + " polling ...");

        try { 

          StringHolder message = new StringHolder();

          int rc = dasRef.stopDevicePolling(theIP, message);
          if (rc == 0)
          {
            System.out.println("%%polling stopped ... ");
          }
          else
          {
            System.out.println("%%Error: " + message.value);
          }
        }
        catch (SystemException e)
        {
          stackTrace(e);
        }
      }
      else if (theOp.compareTo("-eventLog") == 0)
      {
        try
        { 
          StringHolder log = new StringHolder();
          StringHolder message = new StringHolder();

          // The log is printed only when rc is 0; otherwise nothing is shown.
          int rc = dasRef.getEventLog(log, message);

          if ( rc == 0 )
          {
            System.out.println(log.value);
          }
        }
        catch (SystemException e)
        {
          stackTrace(e);
        }
      }
      else if (theOp.compareTo("-exceptionLog") == 0)
      {
        try
        { 
          StringHolder log = new StringHolder();
          StringHolder message = new StringHolder();

          int rc = dasRef.getExceptionLog(log, message);

          if ( rc == 0 )
          {
            System.out.println(log.value);
          }
        }
        catch (SystemException e)
        {
          stackTrace(e);
        }
      }

    } 
    catch (Exception e) 
    {
      // CORBA can't be used to get to the exception logs, sending to stdout
      System.out.println("%%CORBA bind exception: bad host, no server ");
      stackTrace(e);

      // Keeps 33, 34 or 35 if a stage set one; anything else thrown, such as from getLocalHost,
      // ORB.init or buildDeviceHashtable, exits with 2.
      if (exitCode == 0) exitCode = 2;

    }

    // exit to OS
    System.exit(exitCode);

  }

  /**
   * Returns the server's status. 0 prints the device response and 1 prints the error; other values
   * print nothing but are still returned. A SystemException counts as 1.
   */
  private static int performDeviceTesting(String deviceID, String devType)
  {
    int status = 0;
    System.out.println(">> testing device " + deviceID + "...");

    try
    {
      StringHolder oMsg = new StringHolder();
      StringHolder oError = new StringHolder();

      status = dasRef.performDeviceTesting(deviceID, devType, oMsg, oError);

      if (status == 0)
      {
        System.out.println("%%Normal Completion:  device response");
        System.out.println(oMsg.value);
      }
      else if (status == 1)
      {
        System.out.println("%%Error: " + oError.value);
      }

    }
    catch (SystemException e)
    {
      status = 1;
      stackTrace(e);
    }                        
    return status;
  }

  /**
   * Fills theDevices with device_id to pgo_id pairs from the server's full device list. An entry
   * is kept only if its pgo_id equals theDevType, or theDevType is "all", and isActiveDevice
   * returns true for that pgo_id. A device_id already in the table is skipped. The list is scanned
   * only when getAllDevicesInfo returns 0, and that result is returned.
   */
  private static int buildDeviceHashtable(String theDevType, Hashtable theDevices, StringHolder oError)
  {
    DeviceInfoSequenceHolder oNonActiveDevices = new DeviceInfoSequenceHolder();                                 
    int result = dasRef.getAllDevicesInfo(oNonActiveDevices, oError);
    if (result == 0 )
    {
      for (int i = 0; i < oNonActiveDevices.value.length; i++)
      {
        String aDevID = oNonActiveDevices.value[i].device_id;

        String aDevType = oNonActiveDevices.value[i].pgo_id;

        if ( theDevices.containsKey(aDevID) == false )
        {
          if ( theDevType.equals("all") || theDevType.equals(aDevType) )
          {
            if (dasRef.isActiveDevice(aDevType) == true)
            {
              theDevices.put(aDevID, aDevType);
            }
          }
        }
      }
    }

    return result;
  }      

  /**
   * Prints the pid that Utilities.getPid finds for commandName, or its error text.
   */
  private static void showPid(String commandName)
  {
    StringBuffer pid = new StringBuffer();
    StringBuffer error = new StringBuffer();

    int result = Utilities.getPid(commandName, pid, error);
    if ( result == 0 )
    {
      System.out.println(pid.toString());
    }
    else
    {
      System.out.println("%%Error: " + error.toString());
    }

  }

  /**
   * Prints a fixed "%%CORBA exception" line for any exception passed in, then the trace when
   * showStackTrace is set.
   */
  private static void stackTrace(Exception e)
  {
    System.out.println("%%CORBA exception ");
    if (showStackTrace == true)
    {
      System.out.println("%%Stack trace:");
      e.printStackTrace(System.out);
    }
  }

  /**
   * Valid when theOp is one of the ten known ops, -test, -start and -stop have an IP, and -test,
   * -bulktest and -start have a device type. -stop needs no type, and ops that take no IP or type
   * ignore any extra values.
   */
  private static boolean goodCommand(String theOp, String theIP, String theDevType)
  {
    boolean good = true;

    if (theOp.compareTo("-startup") != 0 &&
        theOp.compareTo("-shutdown") != 0 &&
        theOp.compareTo("-restart") != 0 &&
        theOp.compareTo("-ping") != 0 &&
        theOp.compareTo("-test") != 0 &&
        theOp.compareTo("-bulktest") != 0 &&
        theOp.compareTo("-start") != 0 &&
        theOp.compareTo("-stop") != 0 &&
        theOp.compareTo("-eventLog") != 0 &&
        theOp.compareTo("-exceptionLog") != 0)
    {
      good = false;
    }

    if (good == true)
    {
      if (theOp.compareTo("-test") == 0 || theOp.compareTo("-start") == 0 || theOp.compareTo("-stop") == 0)
      {
        if (theIP == null)
        {
          good = false;
        }
      }
    }

    if (good == true)
    {
      if (theOp.compareTo("-test") == 0 || theOp.compareTo("-bulktest") == 0 || theOp.compareTo("-start") == 0)
      {
        if (theDevType == null)
        {
          good = false;
        }
      }
    }

    return good;
  }

  /**
   * Prints help text only; the argument placement main actually accepts is given at its parsing
   * step.
   */
  private static void usage()
  {
    System.out.println("            usage: java dasKlient host -op");
    System.out.println("             host: optional, default localHost");
    System.out.println("                    valid ops");
    System.out.println("          -startup: start the controller");
    System.out.println("         -shutdown: shutdown the controller");
    System.out.println("          -restart: restart the controller");
    System.out.println("             -ping: ping the controller");
    System.out.println("                             ");
    System.out.println("-start <ip> <type>: start device polling, type NSD etc");
    System.out.println("        -stop <ip>: stop device polling");
    System.out.println("        -test <ip> <type>: test device");
    System.out.println("        -bulktest <type>/all: test devices of <type>/all ");
    System.out.println("                             ");
    System.out.println("         -eventLog: show event log");
    System.out.println("     -exceptionLog: show exception log");
  }

}
