/*
 * Checks Utilities' static helpers against real files, processes and the system clock, asserting
 * the exact return codes and messages they give, so a changed code in Utilities needs the matching
 * change here. Inputs are written through file under the TemporaryFolder root, which JUnit creates
 * afresh for each test and deletes afterwards, so no test sees another's files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  byte[] bytes = "first line\nsecond line\n".getBytes();

  File file(String name, byte[] content) throws Exception
  {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), content);
    return f;
  }

  @Test
  public void md5Hash()
  {
    assertEquals("900150983cd24fb0d6963f7d28e17f72", Utilities.getMD5Hash("abc"));
    // Array elements are digested back to back with no separator, so a and bc hash exactly like
    // abc.
    assertEquals("900150983cd24fb0d6963f7d28e17f72", Utilities.getMD5Hash(new String[] {"a", "bc"}));
    // Even empty input yields a full 32-digit digest, the standard MD5 of no bytes.
    assertEquals("d41d8cd98f00b204e9800998ecf8427e", Utilities.getMD5Hash(""));
  }

  @Test(timeout = 30000)
  public void getPid() throws Exception
  {
    // A 100 kB command line makes the ps listing larger than the pipe buffer.
    Process big = new ProcessBuilder("sh", "-c", "sleep 98764; :", "x".repeat(100000)).start();
    // The command line sleep 98765 matches only this process, as big's command line and its
    // shell's child hold sleep 98764 instead.
    Process sleeper = new ProcessBuilder("sleep", "98765").start();
    try
    {
      StringBuffer pid = new StringBuffer();
      StringBuffer error = new StringBuffer();
      // On a match getPid returns 0 and puts the process id, as decimal text, into pid.
      assertEquals(0, Utilities.getPid("sleep 98765", pid, error));
      assertEquals(String.valueOf(sleeper.pid()), pid.toString());
    }
    finally
    {
      sleeper.destroy();
      // Descendants go first, because destroying only sh would leave its sleep child running.
      big.descendants().forEach(ProcessHandle::destroy);
      big.destroy();
    }
    StringBuffer error = new StringBuffer();
    // With no matching process getPid returns 1 and writes Not found to error.
    assertEquals(1, Utilities.getPid("no such command 98765", new StringBuffer(), error));
    assertEquals("Not found", error.toString());
  }

  @Test
  public void millisTill3amAndEndOfDay()
  {
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(System.currentTimeMillis() + Utilities.millisTill3am());
    assertEquals("03:00:00", String.format("%tT", at));
    at.setTimeInMillis(System.currentTimeMillis() + Utilities.millisTillEndOfDay());
    assertEquals("00:00:00", String.format("%tT", at));
    // In a zone where it is now 01:xx, 03:00 is under two hours away.
    TimeZone zone = TimeZone.getDefault();
    // Shifting the zone by (25 - UTC hour) mod 24 puts local time at 01:xx: at 10:00 UTC the
    // offset is 15, and 10 + 15 = 25 wraps to 01; at 00:00 UTC the offset is 1.
    int hour = (25 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24;
    TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + hour));
    try
    {
      // From 01:xx the next 03:00 falls on the same day, so a result counting to the following
      // day's 03:00 would exceed two hours.
      assertTrue(Utilities.millisTill3am() <= 2 * 3600 * 1000L);
    }
    finally
    {
      // The default zone is JVM-wide, so it is put back even when the assertion fails.
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void copyFile() throws Exception
  {
    File source = file("source.txt", bytes);
    File folder = tmp.newFolder("folder");
    StringBuffer text = new StringBuffer();
    // 0 means copied; copying into a folder keeps the source's name, a missing source gives 1 and
    // a folder as source gives 11.
    assertEquals(0, Utilities.copyFile(source.getPath(), tmp.getRoot() + "/copy.txt", false, text));
    assertArrayEquals(bytes, Files.readAllBytes(new File(tmp.getRoot(), "copy.txt").toPath()));
    assertEquals(0, Utilities.copyFile(source.getPath(), folder.getPath(), false, text));
    assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "source.txt").toPath()));
    assertEquals(1, Utilities.copyFile(tmp.getRoot() + "/none", folder.getPath(), false, text));
    assertEquals(11, Utilities.copyFile(folder.getPath(), tmp.getRoot() + "/copy2", false, text));
    // copy.txt exists since the first copy, so with the third argument false this copy is refused
    // with 21.
    assertEquals(21, Utilities.copyFile(source.getPath(), tmp.getRoot() + "/copy.txt", false, text));
  }

  @Test
  public void compressFile() throws Exception
  {
    File source = file("log.txt", bytes);
    Utilities.compressFile(source.getPath(), source + ".gz", false);
    assertArrayEquals(bytes, new GZIPInputStream(new FileInputStream(source + ".gz")).readAllBytes());
    assertTrue(source.exists());
    // With true the source is removed once its .gz is written.
    Utilities.compressFile(source.getPath(), source + ".gz", true);
    assertFalse(source.exists());
    File empty = file("empty.txt", new byte[0]);
    // An empty source is deleted and no .gz is written, even though the last argument is false.
    Utilities.compressFile(empty.getPath(), empty + ".gz", false);
    assertFalse(empty.exists());
    assertFalse(new File(empty + ".gz").exists());
  }

  @Test
  public void compressDirectory() throws Exception
  {
    File a = file("a.txt", bytes);
    File b = file("b.txt", bytes);
    File sub = tmp.newFolder("sub");
    File zip = new File(tmp.newFolder("out"), "all.zip");
    // Only a.txt and b.txt are zipped, each entry named by the file's full path; files inside
    // subfolders, out/all.zip among them, are left out, and with true the zipped files are deleted
    // while sub stays.
    Utilities.compressDirectory(tmp.getRoot().getPath(), zip.getPath(), true);
    Set<String> entries = new HashSet<String>();
    ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
    for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
    {
      entries.add(e.getName());
    }
    assertEquals(Set.of(a.getPath(), b.getPath()), entries);
    assertFalse(a.exists() || b.exists());
    assertTrue(sub.exists());
    File noZip = new File(tmp.getRoot(), "no.zip");
    // A file path given in place of a folder produces no archive.
    Utilities.compressDirectory(b.getPath(), noZip.getPath(), false);
    assertFalse(noZip.exists());
  }

  @Test
  public void textFileStringified() throws Exception
  {
    File f = file("text.txt", bytes);
    // A starred header line with the path comes first, then the file's content unchanged.
    assertEquals("****** " + f + " *******\nfirst line\nsecond line\n", Utilities.textFileStringified(f.getPath()));
    // A missing file yields only the header, with no exception.
    assertEquals("****** none *******\n", Utilities.textFileStringified("none"));
  }

}
