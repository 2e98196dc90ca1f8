// Stand-in for the controller "dasSrvr". The real one commands the meter devices and is not rebuilt
// here: this one keeps the controller's and the devices' state in memory and answers from it, so that
// dasKlient can run. It binds itself as "dasSrvr" in the naming service on port 1700 of the host
// given as its argument (default localhost) and runs until killed.

import _dasPackage.DeviceInfo;
import _dasPackage.DeviceInfoSequenceHolder;
import _dasPackage._dasServerImplBase;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

public class dasSrvr extends _dasServerImplBase
{
  private boolean   running       = false;
  // every device ever started, id to type, and the ids polled now
  private Hashtable devices       = new Hashtable();
  private Vector    polled        = new Vector();

  // ******************
  public static void main(String[] argv) throws Exception
  // ******************
  {
    new File(Utilities.getEventLogFile()).getParentFile().mkdirs();
    Utilities.startLogger();

    Properties props = new Properties();
    props.put("org.omg.CORBA.ORBInitialHost", argv.length > 0 ? argv[0] : "localhost");
    props.put("org.omg.CORBA.ORBInitialPort", "1700");
    ORB orb = ORB.init(new String[0], props);

    dasSrvr servant = new dasSrvr();
    orb.connect(servant);
    NamingContext ncRef = NamingContextHelper.narrow(orb.resolve_initial_references("NameService"));
    NameComponent path[] = {new NameComponent("dasSrvr", "")};
    ncRef.rebind(path, servant);
    Utilities.logMessage("dasSrvr: bound");
    orb.run();
  }

  // ******************
  private int answer(int rc, StringHolder message, String text)
  // ******************
  {
    // Every answer goes to the event log, a refusal to the exception log too.
    message.value = text;
    Utilities.logMessage("dasSrvr: " + text);
    if (rc != 0)
    {
      Utilities.logException("dasSrvr: " + text);
    }
    return rc;
  }

  // ******************
  public synchronized int startup(StringHolder message)
  // ******************
  {
    if (running)
    {
      return answer(1, message, "startup: controller already running");
    }
    running = true;
    return answer(0, message, "startup: controller started");
  }

  // ******************
  public synchronized int shutdown(StringHolder message)
  // ******************
  {
    if (!running)
    {
      return answer(1, message, "shutdown: nothing running");
    }
    running = false;
    return answer(0, message, "shutdown: controller stopped");
  }

  // ******************
  public synchronized int restart(StringHolder message)
  // ******************
  {
    running = true;
    return answer(0, message, "restart: controller stopped and started");
  }

  // ******************
  public synchronized int status()
  // ******************
  {
    Utilities.logMessage("dasSrvr: status: " + (running ? "running" : "stopped"));
    return running ? 0 : 1;
  }

  // ******************
  public synchronized String ping()
  // ******************
  {
    String reply = "dasSrvr: controller " + (running ? "running" : "stopped") + ", " + polled.size() + " devices polled";
    Utilities.logMessage(reply);
    return reply;
  }

  // ******************
  public synchronized int performDeviceTesting(String device_id, String pgo_id, StringHolder oMsg, StringHolder oError)
  // ******************
  {
    oMsg.value = "";
    oError.value = "";
    if (!devices.containsKey(device_id))
    {
      return answer(1, oError, "test: device " + device_id + " unknown");
    }
    if (!polled.contains(device_id))
    {
      return answer(1, oError, "test: device " + device_id + " not polled");
    }
    if (!devices.get(device_id).equals(pgo_id))
    {
      return answer(1, oError, "test: device " + device_id + " is of type " + devices.get(device_id) + ", not " + pgo_id);
    }
    return answer(0, oMsg, "test: device " + device_id + " of type " + pgo_id + " answers");
  }

  // ******************
  public synchronized int startDevicePolling(String device_id, String pgo_id, StringHolder message)
  // ******************
  {
    if (polled.contains(device_id))
    {
      return answer(1, message, "start: device " + device_id + " polled already");
    }
    devices.put(device_id, pgo_id);
    polled.add(device_id);
    return answer(0, message, "start: device " + device_id + " of type " + pgo_id + " polled");
  }

  // ******************
  public synchronized int stopDevicePolling(String device_id, StringHolder message)
  // ******************
  {
    if (!polled.remove(device_id))
    {
      return answer(1, message, "stop: device " + device_id + " not polled");
    }
    return answer(0, message, "stop: device " + device_id + " no longer polled");
  }

  // ******************
  public synchronized int getEventLog(StringHolder log, StringHolder message)
  // ******************
  {
    answer(0, message, "eventLog: sent");
    log.value = Utilities.getEventLog();
    return 0;
  }

  // ******************
  public synchronized int getExceptionLog(StringHolder log, StringHolder message)
  // ******************
  {
    answer(0, message, "exceptionLog: sent");
    log.value = Utilities.getExceptionLog();
    return 0;
  }

  // ******************
  public synchronized int getAllDevicesInfo(DeviceInfoSequenceHolder devicesHolder, StringHolder error)
  // ******************
  {
    devicesHolder.value = new DeviceInfo[devices.size()];
    Enumeration ids = devices.keys();
    for (int i = 0; ids.hasMoreElements(); i++)
    {
      String id = (String)ids.nextElement();
      devicesHolder.value[i] = new DeviceInfo(id, (String)devices.get(id));
    }
    error.value = "";
    Utilities.logMessage("dasSrvr: devices: " + devices.size() + " known");
    return 0;
  }

  // ******************
  public synchronized boolean isActiveDevice(String pgo_id)
  // ******************
  {
    Enumeration ids = polled.elements();
    while (ids.hasMoreElements())
    {
      if (devices.get(ids.nextElement()).equals(pgo_id))
      {
        Utilities.logMessage("dasSrvr: active: " + pgo_id + " polled");
        return true;
      }
    }
    Utilities.logMessage("dasSrvr: active: " + pgo_id + " not polled");
    return false;
  }

}
