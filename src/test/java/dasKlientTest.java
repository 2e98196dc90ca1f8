/*
 * Checks dasKlient's exit codes and printed text, each call a fresh JVM whose whole output klient
 * keeps in output for the assertions after it. Before any test the naming service is started and
 * pinged until the exit code moves from 33 to 34, then dasSrvr is started and pinged until 17, so
 * tests begin with the controller bound but stopped. All tests share that one controller and its
 * devices, so device ids carry tag plus a letter per test and each test creates the state it
 * asserts on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs dasKlient as its own JVM, as the README does, against the naming service and the controller
// stand-in, both started here on port 1700 of this machine.

public class dasKlientTest
{
  /**
   * Started once for the whole class and destroyed in stopServers.
   */
  static Process nameService, controller;
  /**
   * Everything the last klient call printed.
   */
  static String output;
  // device ids of this run, as the log files outlive it
  static String tag = "m" + ProcessHandle.current().pid();

  /**
   * Runs a child JVM with this test's own java binary, the built classes and the jars in
   * target/lib; its output is merged and discarded, so a server never blocks on a full pipe.
   */
  static ProcessBuilder java(String mainClass, String... args)
  {
    // The connect timeouts only shorten the ORB's retries against a host that is not there.
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-Dorg.glassfish.gmbal.no.multipleUpperBoundsException=true",
        "-Dcom.sun.corba.ee.transport.ORBTCPConnectTimeouts=100:500:100",
        "-cp", "target/classes" + File.pathSeparator + "target/lib/*", mainClass));
    cmd.addAll(Arrays.asList(args));
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
  }

  static int klient(String... args) throws Exception
  {
    // Only klient pipes the output, and it reads all of it before waitFor so the child cannot
    // stall writing.
    Process p = java("dasKlient", args).redirectOutput(ProcessBuilder.Redirect.PIPE).start();
    output = new String(p.getInputStream().readAllBytes());
    return p.waitFor();
  }

  @BeforeClass
  public static void startServers() throws Exception
  {
    nameService = java("com.sun.corba.ee.impl.naming.cosnaming.TransientNameServer", "-ORBInitialPort", "1700").start();
    int rc = 33;
    // Exit 33 means no naming service answers yet; there is no pause, since each attempt starts a
    // JVM, and twenty attempts bound the wait.
    for (int i = 0; i < 20 && rc == 33; i++)
    {
      rc = klient("-ping");
    }
    // the naming service answers, and no "dasSrvr" is bound yet
    assertEquals(34, rc);
    assertTrue(output.contains("%%CORBA bind exception: bad host, no server"));

    controller = java("dasSrvr").start();
    // 34 turns to 17 once dasSrvr has bound itself: found, but not started.
    for (int i = 0; i < 20 && rc == 34; i++)
    {
      rc = klient("-ping");
    }
    assertEquals(17, rc);
  }

  @AfterClass
  public static void stopServers()
  {
    nameService.destroy();
    controller.destroy();
  }

  @Test
  public void badArgumentsPrintUsage() throws Exception
  {
    // An unknown option, -test without a device type, -stop without a device, and an extra
    // argument after the type.
    String[][] calls = {{"-bogus"}, {"-test", "meter1"}, {"-stop"}, {"localhost", "-test", "meter1", "NSD", "extra"}};
    for (String[] call : calls)
    {
      assertEquals(1, klient(call));
      assertTrue(output.contains("usage: java dasKlient host -op"));
    }
  }

  @Test
  public void unknownHostExits33() throws Exception
  {
    // The .invalid domain never resolves, and the bind message is the first thing printed.
    assertEquals(33, klient("nohost.invalid", "-ping"));
    assertTrue(output.startsWith("%%CORBA bind exception: bad host, no server"));
  }

  @Test
  public void controllerStartupShutdownRestartPing() throws Exception
  {
    // Only this test starts the controller, so it is still stopped here; dasKlient prints its own
    // %% messages, not dasSrvr's text.
    klient("-startup");
    assertTrue(output.contains("%%Normal startup"));
    klient("-startup");
    assertTrue(output.contains("%%Already running"));
    klient("-shutdown");
    assertTrue(output.contains("%%Normal shutdown"));
    klient("-shutdown");
    assertTrue(output.contains("%%Nothing running"));
    // Exit 17 reports a stopped controller and 16 a running one; -restart leaves it running from
    // either state.
    assertEquals(17, klient("-ping"));
    assertTrue(output.contains("controller stopped"));
    assertEquals(0, klient("-restart"));
    assertEquals(16, klient("localhost", "-ping"));
    assertTrue(output.contains("controller running"));
  }

  @Test
  public void startAndStopPolling() throws Exception
  {
    klient("-start", tag + "p", "GAS");
    assertTrue(output.contains("%%polling started ... "));
    klient("-stop", tag + "p");
    assertTrue(output.contains("%%polling stopped ... "));
    // The second stop is refused, and the controller's message is printed after %%Error: .
    klient("-stop", tag + "p");
    assertTrue(output.contains("%%Error: stop: device " + tag + "p not polled"));
  }

  @Test
  public void testDevice() throws Exception
  {
    klient("-start", tag + "t", "ELE");
    klient("-test", tag + "t", "ELE");
    assertTrue(output.contains("%%Normal Completion:  device response\ntest: device " + tag + "t of type ELE answers"));
    // tag + u was never started, so the controller does not know it at all.
    klient("-test", tag + "u", "ELE");
    assertTrue(output.contains("%%Error: test: device " + tag + "u unknown"));
  }

  @Test
  public void bulktestReportsAnyFailedDevice() throws Exception
  {
    // The failed device is the one that dasKlient's Hashtable lists first, so that it is not tested last.
    Hashtable<String, String> order = new Hashtable<String, String>(Map.of(tag + "b1", "", tag + "b2", ""));
    String failed = order.keys().nextElement();
    String passed = failed.equals(tag + "b1") ? tag + "b2" : tag + "b1";
    klient("-start", failed, "NSD");
    klient("-start", passed, "NSD");
    klient("-start", tag + "b3", "WAT");
    // A stopped device stays known to the controller, so its test reports not polled rather than
    // unknown.
    klient("-stop", failed);
    klient("-bulktest", "NSD");
    assertTrue(output.contains("test: device " + passed + " of type NSD answers"));
    assertTrue(output.contains("%%Error: test: device " + failed + " not polled"));
    // Naming NSD keeps the WAT device out of the bulk test.
    assertFalse(output.contains(tag + "b3"));
    // The overall failure is printed last, even though a passing device is tested after the failed
    // one.
    assertTrue(output.endsWith("%%Error: Connection Test failed\n"));
    // all tests every known device whatever its type.
    klient("-bulktest", "all");
    assertTrue(output.contains("test: device " + tag + "b3 of type WAT answers"));
  }

  @Test
  public void logsShowWhatWasLogged() throws Exception
  {
    // Stopping a device never started is refused, and a refusal goes to both the event log and the
    // exception log.
    klient("-stop", tag + "l");
    klient("-eventLog");
    assertTrue(output.contains("dasSrvr: stop: device " + tag + "l not polled"));
    klient("-exceptionLog");
    assertTrue(output.contains("dasSrvr: stop: device " + tag + "l not polled"));
  }

}
