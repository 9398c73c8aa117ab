package com.telteren.util;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p> Description: A text with [[name]] placeholders. Each placeholder that has a value is
 *     replaced by it in getText(); a value stays until it is set again, and a placeholder with
 *     no value stays as written. </p>
 */
public class ScriptTemplate
{
  /**
   * The reluctant match makes "[[a]] and [[b]]" give the two names a and b. A placeholder cannot
   * span a line break.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\[\\[(.*?)\\]\\]");

  private final String text;

  /**
   * Hashtable rejects null, so setValue with a null name or value throws.
   */
  private final Hashtable values = new Hashtable();

  /**
   * @param text the template text, e.g. "CREATE TABLE [[TableName]]"
   */
  public ScriptTemplate(String text)
  {
    this.text = text;
  }

  /**
   * sets the value of the named placeholder.
   *
   * @param name  the placeholder's name, without brackets
   * @param value the text to put in its place
   */
  public void setValue(String name, String value)
  {
    values.put(name, value);
  }

  /**
   * @return the text with each placeholder that has a value replaced by it
   */
  public String getText()
  {
    Matcher m = PLACEHOLDER.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      String value = (String) values.get(m.group(1));
      // quoteReplacement keeps $ and \ in a value literal. An unset placeholder is put back
      // unchanged.
      m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
