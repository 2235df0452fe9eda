package blackboard.platform.security.authentication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5-based Unix crypt ("$1$salt$hash") used by older stored passwords.
 */
public class UnixMD5Crypt
{
  private static final String MAGIC = "$1$";
  /**
   * 64 output characters; to64 turns each 6 bits of a value into one of them.
   */
  private static final String ITOA64 = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

  /**
   * Emits n characters, lowest 6 bits first; for example v = 2, n = 2 gives "0.".
   */
  private static void to64(StringBuilder sb, int v, int n)
  {
    for (int i = 0; i < n; i++)
    {
      sb.append(ITOA64.charAt(v & 0x3f));
      v >>>= 6;
    }
  }

  /**
   * @param password the plain password
   * @param salt a salt, or a whole stored hash whose salt is used
   * @return the crypt string "$1$salt$hash"
   */
  public static String crypt(String password, String salt)
  {
    // The salt may be a whole stored hash: "$1$abcd$xyz" gives "abcd". It is then cut to at most 8
    // characters.
    String s = salt;
    if (s.startsWith(MAGIC))
    {
      s = s.substring(MAGIC.length());
    }
    int end = s.indexOf('$');
    if (end >= 0)
    {
      s = s.substring(0, end);
    }
    if (s.length() > 8)
    {
      s = s.substring(0, 8);
    }
    // Password and salt are hashed as UTF-8, so non-ASCII passwords match only hashes made from
    // their UTF-8 bytes.
    byte[] pw = password.getBytes(StandardCharsets.UTF_8);
    byte[] sb = s.getBytes(StandardCharsets.UTF_8);
    MessageDigest ctx;
    MessageDigest ctx1;
    try
    {
      ctx = MessageDigest.getInstance("MD5");
      ctx1 = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
    ctx.update(pw);
    ctx.update(MAGIC.getBytes(StandardCharsets.UTF_8));
    ctx.update(sb);
    ctx1.update(pw);
    ctx1.update(sb);
    ctx1.update(pw);
    byte[] fin = ctx1.digest();
    // The alternate digest is added once per password byte, in pieces of up to 16 bytes; a 20-byte
    // password adds 16, then 4.
    for (int pl = pw.length; pl > 0; pl -= 16)
    {
      ctx.update(fin, 0, Math.min(pl, 16));
    }
    // One step per bit of the password length, lowest bit first; this loop never runs for an empty
    // password, so pw[0] exists here.
    for (int i = pw.length; i != 0; i >>>= 1)
    {
      if ((i & 1) != 0)
      {
        ctx.update((byte) 0);
      }
      else
      {
        ctx.update(pw, 0, 1);
      }
    }
    fin = ctx.digest();
    // The 1000 rounds and the input choices set by i mod 2, 3 and 7 define the format; any change
    // stops stored hashes from matching.
    for (int i = 0; i < 1000; i++)
    {
      ctx1.reset();
      if ((i & 1) != 0)
      {
        ctx1.update(pw);
      }
      else
      {
        ctx1.update(fin, 0, 16);
      }
      if (i % 3 != 0)
      {
        ctx1.update(sb);
      }
      if (i % 7 != 0)
      {
        ctx1.update(pw);
      }
      if ((i & 1) != 0)
      {
        ctx1.update(fin, 0, 16);
      }
      else
      {
        ctx1.update(pw);
      }
      fin = ctx1.digest();
    }
    // The output repeats the trimmed salt; 16 digest bytes become 22 characters (5 groups of 4,
    // then 2).
    StringBuilder out = new StringBuilder(MAGIC).append(s).append('$');
    // This byte order is fixed by the format and must not be changed.
    to64(out, ((fin[0] & 0xff) << 16) | ((fin[6] & 0xff) << 8) | (fin[12] & 0xff), 4);
    to64(out, ((fin[1] & 0xff) << 16) | ((fin[7] & 0xff) << 8) | (fin[13] & 0xff), 4);
    to64(out, ((fin[2] & 0xff) << 16) | ((fin[8] & 0xff) << 8) | (fin[14] & 0xff), 4);
    to64(out, ((fin[3] & 0xff) << 16) | ((fin[9] & 0xff) << 8) | (fin[15] & 0xff), 4);
    to64(out, ((fin[4] & 0xff) << 16) | ((fin[10] & 0xff) << 8) | (fin[5] & 0xff), 4);
    to64(out, fin[11] & 0xff, 2);
    return out.toString();
  }
}
