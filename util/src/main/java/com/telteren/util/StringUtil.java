package com.telteren.util;

import java.util.regex.Pattern;

/**
 * <p> Description: String helpers. </p>
 */
public final class StringUtil
{

  /**
   * splits a string around each occurrence of the delimiter, which is taken literally.
   *
   * @param  str        the string to split, e.g. "3.0.5"
   * @param  delimiter  the delimiter, e.g. "." (not a regular expression)
   * @return the parts between the delimiters; trailing empty parts are dropped
   */
  public static String[] split(String str, String delimiter)
  {
    // Without quoting, "." would match every character. For example, "3..5" gives {"3", "", "5"}.
    return str.split(Pattern.quote(delimiter));
  }
}
