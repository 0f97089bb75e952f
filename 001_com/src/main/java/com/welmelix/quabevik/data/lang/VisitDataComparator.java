/*
 * Orders VisitData objects by ascending date, using explicit less-than and greater-than tests so
 * large long gaps cannot overflow an int result.
 */
package com.welmelix.quabevik.data.lang;

import java.util.Comparator;

public class VisitDataComparator implements Comparator
{
   public int compare(Object o1, Object o2) {
      VisitData v1 = (VisitData)o1;
      VisitData v2 = (VisitData)o2;
      if (v1.getDate() < v2.getDate())
         return -1;
      else if (v1.getDate() > v2.getDate()) 
         return 1;
      else
         return 0;
   }
}
