/*
 * Tests the version parser, the settings store and message lookup. The settings test edits
 * Config.properties in place, both through Config and by rewriting the file directly. It saves the
 * file's bytes and timestamp first and restores them in a finally block, so later runs read the
 * original settings.
 */
package com.telteren.licensemanager.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class UtilTest
{
  @Test
  public void versionParser()
  {
    assertArrayEquals(new int[] {3, 0, 5}, VersionParser.parseVersion("3.0.5"));
    // A version with one part is padded with zeros to three parts.
    assertArrayEquals(new int[] {3, 0, 0}, VersionParser.parseVersion("3"));
  }

  @Test(expected = NumberFormatException.class)
  public void versionParserRejectsAPartThatIsNotANumber()
  {
    VersionParser.parseVersion("1.0-beta");
  }

  @Test
  public void configReadsWritesAndReloads() throws Exception
  {
    // The file is found through the classpath, so the test edits the copy the running Config
    // reads.
    File file = new File(Config.class.getResource("Config.properties").toURI());
    byte[] original = Files.readAllBytes(file.toPath());
    long originalModified = file.lastModified();
    try
    {
      checkConfig(file);
    }
    finally
    {
      Files.write(file.toPath(), original);
      file.setLastModified(originalModified);
    }
  }

  private void checkConfig(File file) throws Exception
  {
    assertEquals("false", Config.getSetting(Config.USE_TEST_SERVER));
    // A key that is not present gives an empty string, not null.
    assertEquals("", Config.getSetting("NoSuchKey"));
    assertFalse(Config.debugging());

    Config.setSetting(Config.DEBUG, "true");
    assertTrue(Config.debugging());

    // an edit of the file itself is picked up once its timestamp changes
    Properties props = new Properties();
    props.setProperty(Config.DEBUG, "false");
    props.setProperty("Added", "yes");
    FileOutputStream fos = new FileOutputStream(file);
    props.store(fos, null);
    fos.close();
    // Moving the timestamp ten seconds ahead guarantees that it differs from the last one seen,
    // whatever the file system's time resolution.
    file.setLastModified(System.currentTimeMillis() + 10000);
    assertEquals("yes", Config.getSetting("Added"));
    // The value from the rewritten file replaces the true set earlier through setSetting.
    assertFalse(Config.debugging());
  }

  @Test
  public void messages()
  {
    assertEquals("Cancel", Messages.getString("CANCEL_ACTION_NAME"));
    // A missing key gives the key wrapped in exclamation marks.
    assertEquals("!NO_SUCH_KEY!", Messages.getString("NO_SUCH_KEY"));
  }
}
