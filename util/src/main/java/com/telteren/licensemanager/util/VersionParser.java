package com.telteren.licensemanager.util;

import com.telteren.util.StringUtil;

/**
 * <p> Description: Simple versionParserUtil class that parses version number
 *     into integer array. </p>
 */
public final class VersionParser
{

  /**
   * splits a dotted version string into its major, minor and patch numbers.
   * @param  versionNumber  a version string such as "3.0.5"
   * @return integer array containing the version numbers; missing parts are 0.<br>
   *    element 0 is the major version number.<br>
   *    element 1 is the minor version number.<br>
   *    element 2 is the patch version number.
   */
  public static int[] parseVersion(String versionNumber)
  {
    // only the first 3 components are used; any further ones are ignored.
    String[] s = StringUtil.split(versionNumber, ".");

    // Starts at zero, so "3" parses as 3.0.0.
    int[] iVersionNums = {0, 0, 0};

    for (int i = 0; i < s.length && i < iVersionNums.length; i++)
    {
      // Throws NumberFormatException if any of the first three parts is not a plain integer, such
      // as "1.0-beta".
      iVersionNums[i] = Integer.parseInt(s[i]);
    }

    return iVersionNums;
  }
}
