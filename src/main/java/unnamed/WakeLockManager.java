/*
 * Keeps named wake locks in a static map and can release them automatically after a delay. Every
 * acquire method goes through acquireLock, which creates and holds one lock per id or resets the
 * existing entry. When auto-release is requested, it reschedules a single broadcast alarm aimed at
 * ReceiverStaticAlwaysOn. releaseExpired frees every held lock, and release removes one id and
 * cancels the alarm once the map is empty. The public methods are synchronized on the class, which
 * guards both the map and the shared alarm handle.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.ixletro.android.taskercupcake.ReceiverStaticAlwaysOn;

public class WakeLockManager {
    /**
     * Handle of the pending clear alarm. cancelClearAlarm uses it, and it is null when nothing has
     * been scheduled or after releaseExpired.
     */
    private static PendingIntent clearAlarmIntent;
    private static Map wakeLocks;

    static {
        wakeLocks = new HashMap();
        clearAlarmIntent = null;
    }

    private static synchronized long getClearDelay(Context ctx) {
        // The preference is read in seconds, padded by 4 and floored at 40, then converted to
        // milliseconds. For example, 60 gives 64000 ms and 10 gives 40000 ms.
        return Math.max(40, TaskerUtils.getAppPreferences(ctx).getLong("sows", 60) + 4) * 1000;
    }

    public static synchronized void releaseExpired() {
        Set<String> cleared = new HashSet();
        // Released ids are collected here and removed only after the loop, because removing
        // entries while iterating the entry set would throw ConcurrentModificationException.
        // Entries that are not held stay in the map.
        for (Map.Entry<String, TimedWakeLock> entry : (Set<Map.Entry<String, TimedWakeLock>>) wakeLocks.entrySet()) {
            String lockId = (String) entry.getKey();
            TimedWakeLock lock = (TimedWakeLock) entry.getValue();
            if (lock.isHeld()) {
                if (lock.isKeepAlive()) {
                    TaskerLog.warn("WakeLockManager", "auto-release " + lockId + " age: " + lock.elapsedMillis());
                }
                lock.release();
                cleared.add(lockId);
                TaskerLog.debug("WakeLockManager", "auto-released wakelock: " + lockId + " age: " + lock.elapsedMillis());
            } else {
                TaskerLog.debug("WakeLockManager", "ignored auto-release for wakelock: " + lockId);
            }
        }
        for (String s : cleared) {
            wakeLocks.remove(s);
        }
        // Only the handle is dropped; the alarm is not cancelled. A later release or
        // cancelClearAlarm therefore has nothing to cancel.
        clearAlarmIntent = null;
    }

    public static synchronized void acquire(Context ctx, String id) {
        acquireTimed(ctx, id, true, true);
    }

    /**
     * Not synchronized itself. Every caller is a synchronized method, which protects the map.
     */
    private static void acquireLock(Context ctx, String id, int levelAndFlags, boolean release, boolean logging) {
        if (wakeLocks.containsKey(id)) {
            ((TimedWakeLock) wakeLocks.get(id)).reset();
        } else {
            PowerManager pm = (PowerManager) ctx.getSystemService("power");
            if (pm != null) {
                android.os.PowerManager.WakeLock lock = pm.newWakeLock(levelAndFlags, id);
                // With reference counting off, one release frees the lock however often acquire
                // ran. A repeated id is reset instead of acquired again.
                lock.setReferenceCounted(false);
                lock.acquire();
                wakeLocks.put(id, new TimedWakeLock(lock, release, logging));
                TaskerLog.debug("WakeLockManager", "acquired lock for " + id + " autorelease: " + release + " warn: " + logging);
            }
        }
        // Every auto-release acquire reschedules the alarm from now, which pushes back the clear
        // time for all held locks.
        if (release) {
            scheduleClearAlarm(ctx);
        }
    }

    public static synchronized void acquireWarn(Context ctx, String wl, boolean warning) {
        int wakeLockFlags = 0x10000000 | 6;
        // The sLockB preference switches between the two flag combinations passed to newWakeLock.
        if (TaskerUtils.getAppPreferences(ctx).getBoolean("sLockB", false)) {
            wakeLockFlags = 0x10000000 | 0xa;
        }
        acquireLock(ctx, wl, wakeLockFlags, true, warning);
    }

    public static synchronized void acquireTimed(Context ctx, String id, boolean release, boolean logging) {
        acquireLock(ctx, id, 1, release, logging);
    }

    public static synchronized boolean isHeld(String id) {
        return wakeLocks.containsKey(id);
    }

    private static void scheduleClearAlarm(Context ctx) {
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService("alarm");
        if (alarmMgr != null) {
            // The previous alarm is cancelled first, so at most one clear alarm is pending.
            cancelClearAlarm(ctx);
            Intent i = new Intent(ctx, ReceiverStaticAlwaysOn.class);
            i.setAction("net.ixletro.android.tasker.AWAKEY");
            clearAlarmIntent = PendingIntent.getBroadcast(ctx, 0, i, 268435456);
            long clearDelay = getClearDelay(ctx);
            long nowTime = System.currentTimeMillis();
            long clearTime = nowTime + clearDelay;
            // The delay is at least 40000 ms, so this branch is reached only when the addition
            // overflows. It returns without setting an alarm.
            if (clearTime <= nowTime) {
                TaskerLog.debug("WakeLockManager", "setClearAllAlarm: now: " + nowTime + " + clear: " + clearDelay + " = " + clearTime);
                TaskerLog.warn("WakeLockManager", "clear time in past! " + clearDelay);
                return;
            }
            alarmMgr.set(0, clearTime, clearAlarmIntent);
        }
    }

    public static synchronized void release(Context ctx, String id) {
        TaskerLog.debug("WakeLockManager", "release: " + id);
        if (wakeLocks.containsKey(id)) {
            ((TimedWakeLock) wakeLocks.remove(id)).release();
        }
        // The alarm is cancelled once no entries remain, including when id was never held.
        if (wakeLocks.size() == 0) {
            cancelClearAlarm(ctx);
        }
    }

    public static synchronized void setAutoClear(Context ctx, String id, boolean keepAlive) {
        if (wakeLocks.containsKey(id)) {
            // exchangeHeld returns the previous setting. The alarm is restarted only when
            // auto-clear changes from off to on.
            boolean prevKeepAlive = ((TimedWakeLock) wakeLocks.get(id)).exchangeHeld(keepAlive);
            if (keepAlive && !prevKeepAlive) {
                TaskerLog.debug("WakeLockManager", "start clear timer, previously indefinite");
                scheduleClearAlarm(ctx);
            }
        } else {
            TaskerLog.warn("WakeLockManager", "trying to set auto clear " + keepAlive + " for unheld lock " + id);
        }
    }

    public static synchronized void acquireScreenDim(Context ctx, String id, boolean release, boolean logging) {
        acquireLock(ctx, id, 6, release, logging);
    }

    private static void cancelClearAlarm(Context ctx) {
        if (clearAlarmIntent != null) {
            ((AlarmManager) ctx.getSystemService("alarm")).cancel(clearAlarmIntent);
        }
    }
}
