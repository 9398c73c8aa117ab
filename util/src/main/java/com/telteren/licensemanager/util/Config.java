package com.telteren.licensemanager.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Properties;

/**
 * Static holder for the settings read from Config.properties, which is located next to this class
 * on the classpath and reloaded when its file timestamp changes.
 */
public abstract class Config
{
  public static final String
  DEBUG = "Debug",
  USE_TEST_SERVER = "UseTestServer";

  private static final String
  FILENAME = "Config.properties";

  private static long
  configFileLastModified = 0;

  private static Properties
  settings;

  static
  {
    try
    {
      // A missing or unreadable file leaves settings null here, and later calls then throw.
      settings = parseSettingsFromFileIfNecessary();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * returns an iterator which iterates through each setting=value pair.
   *
   * @return an iterator which iterates through each setting=value pair
   */
  public static Iterator getSettings()
  {
    return settings.entrySet().iterator();
  }

  /**
   * returns the setting's value for the specified config param.
   *
   * @param key the config param to retrieve the value for
   * @return the setting's value for the specified config param
   */
  public static String getSetting(String key) throws Exception
  {
    // Reloads first so an edited file takes effect without a restart.
    settings = parseSettingsFromFileIfNecessary();

    String val = (String) settings.get(key);
    if (val == null)
    {
      // A missing key yields an empty string rather than null, so callers can call equals on the
      // result.
      val = "";
    }

    return val;
  }

  /**
   * returns whether the Debug setting is "true".
   *
   * @return true if debugging is enabled
   * @throws Exception if the config file cannot be read
   */
  public static boolean debugging() throws Exception
  {
    // Only the exact lowercase text "true" enables debugging.
    return getSetting(Config.DEBUG).equals(Boolean.TRUE.toString());
  }

  /**
   * <br>sets the specified config param to the specified value.</br>
   * <br>
   * Note that setting a name/value pair with this method does NOT imply that the
   * new name/value pair will be in effect immediately particularly if the server
   * changes the value of the name/value pair.
   * </br>
   *
   * @param key the name of the parameter to set
   * @param val the value of the parameter to set
   */
  public static void setSetting(String key, String val) throws Exception
  {
    // The in-memory change is kept even if writing the file below fails.
    settings.put(key, val);

    // this takes care of any name=value pairs that might have been added.
    URL url = Config.class.getResource(FILENAME);
    if (url == null)
    {
      throw new Exception("Unable to find resource '" + FILENAME + "'.");
    }

    // Decodes escapes such as %20 so that a path containing spaces maps to the real file.
    url = new URL(URLDecoder.decode(url.toString(), "UTF-8"));

    File file = new File(url.getFile());
    FileOutputStream fos = new FileOutputStream(file);
    String desc = "Application Configuration";
    try
    {
      settings.store(fos, desc);
    }
    finally
    {
      fos.close();
    }
  }

  /**
   * reloads the config file if it was modified since the last load,
   * otherwise returns the currently loaded settings.
   */
  private static Properties parseSettingsFromFileIfNecessary() throws Exception
  {
    URL url = Config.class.getResource(FILENAME);
    if (url == null)
    {
      throw new Exception("Unable to find resource '" + FILENAME + "'.");
    }

    url = new URL(URLDecoder.decode(url.toString(), "UTF-8"));

    File file = new File(url.getFile());
    // A file whose timestamp is not newer than the last load keeps the cached settings, so the
    // file is read only once per change.
    if (file.lastModified() <= configFileLastModified)
    {
      return settings;
    }

    FileInputStream fis = new FileInputStream(file);

    Properties props = new Properties();
    try
    {
      props.load(fis);
    }
    finally
    {
      fis.close();
    }

    // Recorded only after a successful load, so a failed read is retried on the next call.
    configFileLastModified = file.lastModified();

    return props;
  }

}
