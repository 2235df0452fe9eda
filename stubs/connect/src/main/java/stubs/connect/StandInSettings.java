package stubs.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Stand-in support: the settings of the Connect stand-ins, from connect-standins.properties on the class path; a JVM
 * property of the same name wins.
 */
final class StandInSettings
{
  private static final Properties SETTINGS = new Properties();

  static
  {
    try (InputStream in = StandInSettings.class.getResourceAsStream("/connect-standins.properties"))
    {
      SETTINGS.load(in);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  private StandInSettings()
  {
  }

  static String get(String name)
  {
    return System.getProperty(name, SETTINGS.getProperty(name));
  }
}
