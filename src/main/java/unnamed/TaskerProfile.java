/*
 * Holds one profile: its id, display and scheduling settings, a list of TaskerContext objects and
 * two mid slots, and converts it to and from a PackedObject through toBundle and loadFromPacked.
 * The run limit flag and remaining run count are not fields but entries in two SharedPreferences
 * files keyed by the id as a decimal string, so every method touching them depends on id and on
 * the Context field. Contexts are looked up by getType, and putContext keeps one entry per type by
 * replacing the first match. Satisfied marks on the contexts are counted by countMarked,
 * countUnmarked and allMarked.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskerProfile implements BundleSource
   {
   /**
    * Besides identifying the profile, its decimal string is the key for the run count and limit
    * entries in SharedPreferences.
    */
   private int id;
   private int priority;
   /**
    * Held in seconds: timeUntilCoolDown multiplies it by 1000 to add it to millisecond times.
    */
   private int coolDown = 0;
   private boolean disableOnDismiss;
   private boolean locked;
   private boolean clearPending;
   private String name;
   /**
    * -1 marks an unset value; toBundle writes none of the three while it is -1.
    */
   private int tab, tabPosition, flatPosition;

   /**
    * Two slots, index 0 and 1; -1 means empty, and countMids counts the slots not holding -1.
    */
   private int[] midIds = new int[] { -1, -1};
   /**
    * Untyped list whose elements are cast to TaskerContext when read.
    */
   private List contexts = new ArrayList();
   private Context context;

   /**
    * Starts with priority 5 and no cooldown, the same values toBundle treats as defaults and
    * leaves out.
    */
   public TaskerProfile(Context ctxt, int id)
      {
      this.id = id;
      context = ctxt;
      disableOnDismiss = false;
      priority = 5;
      locked = false;
      clearPending = false;
      tab = -1;
      tabPosition = -1;
      flatPosition = -1;
      name = null;
      }

   public TaskerProfile(Context ctxt, PackedObject p)
      {
      // Takes the id stored under "id" in the bundle itself.
      loadFromPacked(ctxt, p, p.getIntOrDefault("id"));
      }

   public TaskerProfile(TaskerProfile p, int profileId)
      {
      // Copies through a bundle built with flags 0, so tab and list positions, lock and
      // clear-pending are kept, but limit and repeats are not written and so are not carried to
      // the new id.
      loadFromPacked(p.context, p.toBundle(0), profileId);
      }

   private void loadFromPacked(Context ctxt, PackedObject p, int profileId)
      {
      context = ctxt;

      // Set before persistLimit and setRunCount below, since both key their SharedPreferences
      // entries by id.
      id = profileId;  

      tab = p.getInt("ct", -1);
      tabPosition = p.getInt("ctp", -1);
      flatPosition = p.getInt("ftp", -1);
      clearPending = p.getBooleanOr("clp", false);
      disableOnDismiss = p.getBooleanOr("dod", false);
      locked = p.getBooleanOr("lk", false);
      priority = p.getInt("pri", 5);
      // "cld" value is scaled by 60, "cldm" is taken as is
      if (p.containsKey("cld"))
         coolDown = p.getIntOrDefault("cld") * 60;
      else
         coolDown = p.getInt("cldm", 0);
      name = p.getString("nme");

      // Only a present key turns the limit on; its absence leaves any limit already stored for
      // this id as it was.
      if (p.containsKey("limit"))
         persistLimit(true);

      if (p.containsKey("repeats"))
         setRunCount(p.getIntOrDefault("repeats"));

      // Reads indexed "con" entries from index 0 upward and stops at the first one that is
      // missing, so entries after a gap are never read.
      int stateCount = 0;
      for (int i = 0; ; i++)
         {
         PackedObject sub = p.getPacked(PackedObject.indexedKey("con", i));
         if (sub == null)
            break;
         
         String ctxtName = sub.getString("c.");
         
         if (ctxtName.equals("AppContext"))
            {
            AppContext ac = new AppContext(sub);
            contexts.add(ac);
            }
         else if (ctxtName.equals("TimeContext"))
            contexts.add(new TimeContext(sub));
         else if (ctxtName.equals("DayContext"))
            contexts.add(new DayContext(sub));
         else if (ctxtName.equals("LocContext"))
            contexts.add(new LocationContext(sub));
         else if (ctxtName.equals("EventContext"))
            {
            EventContext ec = new EventContext(sub);
            // An event context is loaded only while isActive is false; active ones are dropped.
            if (!ec.isActive())
               contexts.add(ec);
            }
         else if (ctxtName.equals("StateContext"))
            {
            TaskerStateContext tsc = new TaskerStateContext(sub);
            // The first state context keeps its type; every later one is given type 5.
            if (stateCount > 0)
               tsc.setType(5);
            contexts.add(tsc);
            stateCount++;
            }
         else
            TaskerLog.error("TaskerProfile", "TaskerProfile(PackedObject): bad subcontext");
         }

      // Missing "mid" entries restore the empty value -1.
      for (int i = 0; i < 2; i++)
         midIds[i] = p.getInt(PackedObject.indexedKey("mid", i), -1);
      }

    /**
     * Run limit code.
     */
    
   public boolean consumeRepeat()
      {
      // Returns true only on the call that lowers the stored count from 1 to 0; for example a
      // count of 2 becomes 1 and gives false, then 1 becomes 0 and gives true. With no limit or a
      // count already at 0, nothing is written and false is returned.
      boolean ranAll = false;
      if (isLimited())
         {
         SharedPreferences sp = context.getSharedPreferences("net.ixletro.android.tasker.runny", 0);
         String key = Integer.toString(id);
         int n = sp.getInt(key, 0);
         if (n > 0)
            {
            n--;
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt(key, n);
            spe.commit();
            
            if (n == 0)
               ranAll = true;
            }
         }
      return ranAll;
      }
   
   public void resetRepeats()
      {
      // Passing 0 deletes the stored count rather than storing 0.
      setRunCount(0);
      }
   
   public void disableLimit()
      {
      persistLimit(false);
      }

   public String describeSettings()
      {
      // Empty when both settings are at their defaults; for example priority 7 with cooldown 0
      // gives "Priority: 7 CoolDown: 0".
      return (coolDown <= 0 && priority == 5)
               ? "" :
                  "Priority: " + priority + " CoolDown: " + coolDown;
      }

   public void enableClearPending()
      {
      clearPending = true;
      }
   
   public boolean isInstant()
      {
      boolean instant = false;
      // Every type 6 or type 1 context overwrites the result, so the last such context decides: a
      // type 6 followed by a type 1 that is not anytime gives false.
      for (Iterator<TaskerContext> i = contexts.iterator(); i.hasNext(); )
         {
         TaskerContext c = i.next();
         int type = c.getType();
         
         if (type == 6)
            instant = true;
         else
            if (type == 1)
            instant = ((TimeContext)c).isAnytime();
         }
      return instant;
      }

   public String getKind()
      {
      return "Profile";
      }

   public String describeContexts(Resources res, boolean useUnambiguousAppName, boolean forExport, boolean contextName)
      {
      String text = "";

      // Export output puts each context on its own tab-indented line; otherwise contexts are
      // joined with ", ".
      for (int ci = 0; ci < getContextCount(); ci++)
         {
         if (ci > 0)
            text += forExport ? "\n" : ", ";
         
         TaskerContext c = getContext(ci);
         if (forExport)
            text += "\t";

         if (useUnambiguousAppName && c.hasContextName())
            text += c.getContextName();
         else
            {
            if (contextName)
               text += TaskerContext.subcontextName(res, c.getType()) + ": ";

            text += c.toString();
            }
         }
      
      return text;
      }

   public void changeId(int newId)
      {
      // Run count and limit are read under the old id and removed before the id changes, then
      // written again under the new id; reordering these steps would leave the entries under the
      // old key or lose them.
      int runCount = getRunCount();
      boolean limited = isLimited();
      disableLimit();
      resetRepeats();
      id = newId;
      setRunCount(runCount);
      persistLimit(limited);
      }
   
   public void setMid(int i, int mid)
      {
      // i must be 0 or 1, the only indexes of midIds.
      midIds[i] = mid;
      }
   
   public void putContext(TaskerContext c)
      {
      // Replaces the first context of the same type in place, keeping its position; otherwise
      // appends.
      int ci = indexOfType(c.getType());
      if (ci == -1)
         contexts.add(c);
      else
         contexts.set(ci, c);
      }

   public void setName(String name)
      {
      this.name = name;
      }

   public void setDisableOnDismiss(boolean disable)
      {
      disableOnDismiss = disable;
      }

   public boolean isCoolingDown(long nowMS)
      {
      return timeUntilCoolDown(nowMS) > 0;
      }

   public long timeUntilCoolDown(long nowMS)
      {
      // For example, coolDown 60 and a nowMS 20000 ms before the current clock give 40000, so
      // isCoolingDown stays true until 60 s after nowMS.
      return (long)coolDown * 1000 + nowMS - System.currentTimeMillis();
      }
   
   @Override
   public PackedObject toBundle(int flags)
      {
      PackedObject p = new PackedObject(getKind(), 1);

      // With flag bit 2, a fixed id 9999 is written and tab, positions, clear-pending and lock are
      // left out.
      if ((flags & 2) > 0)
         {
         p.putInt("id", 9999);
         }
      else
         {
         if (tab != -1)
            p.putInt("ct", tab);
         if (tabPosition != -1)
            p.putInt("ctp", tabPosition);
         if (flatPosition != -1)
            p.putInt("ftp", flatPosition);
         if (clearPending)
            p.putBoolean("clp", clearPending);
         if (locked)
            p.putBoolean("lk", locked);
         p.putInt("id", id);
         }

      if (disableOnDismiss)
         p.putBoolean("dod", disableOnDismiss);

      if (priority != 5)
         p.putInt("pri", priority);

      // Cooldown is always written in seconds under "cldm", which loadFromPacked reads unscaled.
      if (coolDown != 0)
         p.putInt("cldm", coolDown);

      if (name != null)
         p.putString("nme", name);

      // Flag bit 1 adds the limit and run count, which otherwise stay only in SharedPreferences.
      if ((flags & 1) > 0)
         {
         if (isLimited())
            p.putBoolean("limit", isLimited());
         if (getRunCount() > 0)
            p.putInt("repeats", getRunCount());
         }
      

      // defaults are -1, only set if path be taken
      for (int i = 0; i < 2; i++)
         {
         if (midIds[i] != -1)
            p.putInt(PackedObject.indexedKey("mid", i), midIds[i]);
         }
      
      // The same flags are passed on to the packing of the contexts.
      p.putList("con", contexts, flags);

      return p;
      }
   
   public void setLocked(boolean b)
      {
      locked = b;
      }

   public boolean hasName()
      {
      return name != null;
      }
   
   public String getName()
      {
      return name;
      }
   
   public void setClearPendingFlag(boolean v)
      {
      clearPending = v;
      }

   public void setPriority(int p)
      {
      priority = p;
      }
   
   public String getDisplayName()
      {
      return hasName() ?
               getName()
               :
                  String.valueOf(getId());
      }
   
   public void persistLimit(boolean b)
      {
      // False is stored by removing the key; isLimited reads a missing key as false.
      SharedPreferences sp = context.getSharedPreferences("net.ixletro.android.tasker.limmy", 0);
      SharedPreferences.Editor spe = sp.edit();
      String key = Integer.toString(id);
      if (b)
         spe.putBoolean(key, b);
      else
         spe.remove(key);
      spe.commit(); 
      }

   public void setCoolDown(int v)
      {
      coolDown = v;
      }
   
   public int getPriority()
      {
      return priority;
      }

   /**
    * Sets each context's satisfied mark; the profile's own locked field is untouched.
    */
   public void setAllSatisfied(boolean b)
      {
      for (Iterator<TaskerContext> i = contexts.iterator(); i.hasNext(); )
         i.next().setSatisfied(b);
      }

   public TaskerContext getContext(int i)
      {
      return (TaskerContext)contexts.get(i);
      }
   
   public int getCoolDown()
      {
      return coolDown;
      }

   /**
    * Returns the slot's value and empties the slot to -1.
    */
   public int takeMid(int i)
      {
      int mid = midIds[i];
      midIds[i] = -1;
      return mid;
      }

   public boolean isDisableOnDismiss()
      {
      return disableOnDismiss;
      }
   
   public void clearMidValue(int mid)
      {
      // Checks both slots, so a mid held in both is cleared from both.
      for (int i = 0; i < midIds.length; i++)
         if (midIds[i] == mid)
            takeMid(i);
      }

   public int countUnmarked()
      {
      return getContextCount() - countMarked();
      }

   public TaskerContext removeContext(int i)
      {
      return (TaskerContext)contexts.remove(i);
      }

   public int countMarked()
      {
      int c = 0;
      for (int i = 0; i < contexts.size(); i++)
         if (((TaskerContext)contexts.get(i)).isSatisfied())
            c++;
      return c;
      }

   public TaskerContext removeContextType(int type)
      {
      // Removes only the first context of that type; returns null when none exists.
      TaskerContext c = null;
      for (int i = 0; i < contexts.size(); i++)
         {
         if (((TaskerContext)contexts.get(i)).getType() == type)
            {
            c = removeContext(i);
            break;
            }
         }

      return c;
      }

   public int getContextType(int i)
      {
      return ((TaskerContext)contexts.get(i)).getType();
      }

   public boolean allMarked()
      {
      // An empty context list counts as all marked, since 0 equals 0.
      return countMarked() == contexts.size();
      }

   public void resetContexts()
      {
      for (int i = 0; i < contexts.size(); i++)
         ((TaskerContext)contexts.get(i)).reset();
      }
   
   public boolean hasContextType(int type)
      {
      return findContextType(type) != null;
      }

   public int getContextCount()
      {
      return contexts.size();
      }

   public boolean hasMid(int taskKey)
      {
      return getMid(taskKey) != -1;
      }

   public int size()
      {
      return contexts.size();
      }

   public TaskerContext findContextType(int type)
      {
      TaskerContext c = null;
      int ci = indexOfType(type);
      if (ci >= 0)
         c = (TaskerContext)contexts.get(ci);
      
      return c;
      }

   /**
    * Runs once, with i = 5: a type 5 context with no type 4 present gets type 4 and goes back in
    * through putContext.
    */
   public void upgradeStates()
      {
      for (int i = 5; i <= 5; i++)
         {
         if (hasContextType(i) && !hasContextType(i - 1))
            {
            TaskerStateContext tsc = (TaskerStateContext)removeContextType(i);
            tsc.setType(i - 1);
            // No type 4 exists at this point, so putContext appends the context to the end of the
            // list.
            putContext(tsc);
            }
         }
      }

   public int getMid(int taskKey)
      {
      return midIds[taskKey];
      }

   public int getId()
      {
      return id;
      }

   /**
    * Index of the first context of the given type, or -1 if there is none.
    */
   public int indexOfType(int type)
      {
      int ci = -1;
      for (int i = 0; i < contexts.size(); i++)
         if (((TaskerContext)contexts.get(i)).getType() == type)
            {
            ci = i;
            break;
            }
      return ci;
      }

   public int countMids()
      {
      int n = 0;
      if (hasMid(0)) n++;
      if (hasMid(1)) n++;
      return n;
      }

   public void setTab(int tab)
      {
      this.tab = tab;
      }
   
   public void setTabPosition(int tabPosition)
      {
      this.tabPosition = tabPosition;
      }
   
   public boolean isLocked()
      {
      return locked;
      }
   
   public void setFlatPosition(int flatPosition)
      {
      this.flatPosition = flatPosition;
      }
   
   public boolean isClearPending()
      {
      return clearPending;
      }

   public int getTab()
      {
      return tab;
      }
   
   public void setRunCount(int runCount)
      {
      SharedPreferences sp = context.getSharedPreferences("net.ixletro.android.tasker.runny", 0);
      SharedPreferences.Editor spe = sp.edit();
      String key = Integer.toString(id);
      // A zero count removes the key; getRunCount reads a missing key as 0.
      if (runCount == 0)
         spe.remove(key);
      else
         spe.putInt(key, runCount);
      spe.commit(); 
      }

   public int getTabPosition()
      {
      return tabPosition;
      }

   public int getFlatPosition()
      {
      return flatPosition;
      }
   
   public boolean toggleClearPending()
      {
      clearPending = !clearPending;
      return clearPending;
      }

   public String getSummary()
      {
      String text = "";
      if (hasName())
         text = getName();
      else
         {
         for (int i = 0; i < contexts.size(); i++)
            {
            TaskerContext c = (TaskerContext)contexts.get(i);
            text += i > 0 ? "," : "";

            // Names from hasContextName are used whole, without truncation.
            if (c.hasContextName())
               text += c.getContextName();
            else
               {
               String str = c.toString();
               // Strings longer than 22 characters are cut to 20 plus "..", 22 in all; a
               // 30-character string becomes 22.
               if (str.length() > 22)
                  str = str.substring(0, 20) + "..";
               text += str;
               }
            }
         }
      
      return text;
      }

   public int getRunCount()
      {
      return context.getSharedPreferences("net.ixletro.android.tasker.runny", 0)
            .getInt(Integer.toString(id), 0);
      }
   
   public boolean isRunnable()
      {
      // Unlimited profiles can always run; limited ones only while the stored count is above 0.
      return !isLimited() || getRunCount() > 0;
      }

   public boolean isLimited()
      {
      SharedPreferences sp = context.getSharedPreferences("net.ixletro.android.tasker.limmy", 0);
      return sp.getBoolean(Integer.toString(id), false);
      }
   }
