/*
 * Digests a sequence of strings as one MD5 message and keeps the 16 bytes for toHex, which renders
 * them as 32 lowercase hex digits; before any doIt, toHex returns an empty string.
 */
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// MD5 generator for Utilities.getMD5Hash

public class UIPCSHelper
{

  private MessageDigest md5        = null;
  private byte[]        lastDigest = new byte[0];

  // ******************
  public UIPCSHelper() throws NoSuchAlgorithmException
  // ******************
  {
    md5 = MessageDigest.getInstance("MD5");
  }

  // ******************
  public void doIt(String[] inString)
  // ******************
  {
    // The strings are digested in order as one message; digest() leaves md5 fresh for the next call.
    for (int i = 0; i < inString.length; i++)
    {
      md5.update(inString[i].getBytes(StandardCharsets.UTF_8));
    }
    lastDigest = md5.digest();
  }

  // ******************
  public String toHex()
  // ******************
  {
    StringBuffer hex = new StringBuffer();
    for (int i = 0; i < lastDigest.length; i++)
    {
      // %02x pads to two digits and prints a negative byte as its unsigned value, so 0x0f gives 0f
      // and -1 gives ff.
      hex.append(String.format("%02x", lastDigest[i]));
    }
    return hex.toString();
  }

}
