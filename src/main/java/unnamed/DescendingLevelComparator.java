/*
 * Sorts tasks by descending priority: the higher getPriority value comes first and equal
 * priorities give 0, so priorities 3 and 7 compare as 1.
 */
package unnamed;

import java.util.Comparator;

public class DescendingLevelComparator implements Comparator
   {
   public int compareLevels(Task t1, Task t2)
      {
      int result = 0;
      int y = t1.getPriority(), d = t2.getPriority();
      
      if (y > d)
         result = -1;
      else if (y < d)
         result = 1;
      
      return result;
      }
   
   @Override
   public int compare(Object o1, Object o2)
      {
      return compareLevels((Task)o1, (Task)o2);
      }

   }
