/*
 * Looks up text by key in a resource bundle that is loaded once, when the class loads.
 */
package com.telteren.licensemanager.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
  private static final String BUNDLE_NAME =
    "com.telteren.licensemanager.util.license_management_messages";

  private static final ResourceBundle RESOURCE_BUNDLE =
      ResourceBundle.getBundle(BUNDLE_NAME);

  public static String getString(String key)
  {
    try
    {
      return RESOURCE_BUNDLE.getString(key);
    }
    catch (MissingResourceException e)
    {
      // A missing key yields the key wrapped in '!' marks instead of an exception, e.g. "title"
      // becomes "!title!".
      return '!' + key + '!';
    }
  }
}
