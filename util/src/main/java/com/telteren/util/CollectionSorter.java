package com.telteren.util;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * <p> Description: Sorts collections by a property of their elements. </p>
 */
public final class CollectionSorter
{

  /**
   * sorts the vector in place by what the named method returns for each element.
   *
   * @param  v           the vector to sort
   * @param  methodName  a public no-argument method of the elements that returns a Comparable,
   *                     e.g. "getName"
   */
  public static void sort(Vector v, final String methodName)
  {
    // Collections.sort is stable, so elements with equal values keep their order. A null value or
    // values of mismatched types throw during the sort.
    Collections.sort(v, new Comparator()
    {
      public int compare(Object a, Object b)
      {
        return ((Comparable) valueOf(a, methodName)).compareTo(valueOf(b, methodName));
      }
    });
  }

  private static Object valueOf(Object o, String methodName)
  {
    try
    {
      // getMethod finds only public methods, including inherited ones.
      Method m = o.getClass().getMethod(methodName);
      // the element's class may be non-public even where the method is public
      m.setAccessible(true);
      return m.invoke(o);
    }
    catch (Exception e)
    {
      // The sort stops at the first element the method cannot be called on.
      throw new IllegalArgumentException("Unable to call " + methodName + " on " + o, e);
    }
  }
}
