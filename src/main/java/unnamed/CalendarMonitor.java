/*
 * Reads and writes device calendar data through Android content providers, using either the
 * platform calendar provider (the authority depends on SDK level) or a second "calendarEx"
 * provider, selected by a source index of 0 or 1. A source spec of the form "Source:Calendar Name"
 * is split by the static parsing helpers into an index and a calendar name, and calendar ids are
 * turned into names through getCalendarNameMap. An instance holds one resolver and source index.
 * It answers which filters match events happening now and when the next event boundary falls, and
 * it watches the events table through an observer between startUpdates and stopUpdates. The
 * remaining static helpers format times and dates, list event titles or locations, and insert
 * events.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class CalendarMonitor {
    /**
     * Non-null exactly while updates are running; isRunning tests this field, and stopUpdates
     * clears it after unregistering.
     */
    private DelayedContentObserver observer = null;
    private ContentResolver resolver = null;
    /**
     * 1 selects the "calendarEx" provider; any other value selects the platform calendar provider
     * in every URI builder below.
     */
    private int sourceIndex;
    /**
     * Position in this array is the source index, so "Google" is 0 and "Moto" is 1, matching the
     * provider choice made on index 1.
     */
    private static final String sourceNames[] = {"Google", "Moto"};

    public CalendarMonitor(ContentResolver resolver, int sourceIndex) {
        this.resolver = resolver;
        this.sourceIndex = sourceIndex;
    }

    /** @return minute of day in 24-hour time */
    public static int toMinuteOfDay(int hour, int minute) {
        // For example, 13:45 gives 13*60+45 = 825.
        return hour*60 + minute;
    }


    /**
     * Returns the index of the text before the first colon after trimming it, so "Google:Work"
     * gives 0 and " Moto :Home" gives 1; a spec with no colon, with an empty part before it
     * (":Work"), or with an unlisted name gives -1 and logs an error.
     */
    public static int parseSourceIndex(String source) {
        int colonPos = source.indexOf(":");
        if (colonPos == -1) {
            TaskerLog.e("MyCal", "bad cal spec, no :");
            return -1;
        }

        if (colonPos == 0) {
            TaskerLog.e("MyCal", "empty cal source");
            return -1;
        }
        String sourceName = source.substring(0, colonPos).trim();
        int index = -1;

        // Compares the name against getSourceCount() entries of sourceNames, so that count has to
        // match the array length.
        for (int i = 0; i < getSourceCount(); i++) {
            if (sourceName.equals(sourceNames[i])) {
                index = i;
                break;
            }
        }

        if (index == -1)
            TaskerLog.e("MyCal", "unknown calendar source: " + sourceName + " from spec: " + source);

        return index;
    }


    /**
     * Queries event instances between begin and end (epoch milliseconds) by appending both as path
     * segments, giving e.g. ".../instances/when/<begin>/<end>"; the provider expands recurring
     * events into instances over that range. May return null, which every caller checks.
     */
    private static Cursor queryInstances(ContentResolver resolver, int sourceIndex,
                    String[] projection, String query, long begin, long end, String sortOrder) {
        Uri.Builder builder;
        String authority = null;

        if (sourceIndex == 1)
            authority = "content://calendarEx/instances/when";
        else {
            // SDK level 8 and above use the "com.android.calendar" authority, older levels use
            // "calendar"; the same split is repeated in getCalendarNameMap, insertEvent,
            // getAuthority and startUpdates.
            if (TaskerUtils.getSdkVersion() >= 8)
                authority = "content://com.android.calendar/instances/when";
            else
                authority = "content://calendar/instances/when";
        }

        Uri rootUri = Uri.parse(authority);
        builder = rootUri.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        Uri uri = builder.build();
        return resolver.query(uri, projection, query, null, sortOrder);
    }


    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0..1, including the -1 that
     * parseSourceIndex returns on failure.
     */
    public final static String getSourceName(int index) {
        return sourceNames[index];
    }

    /**
     * Inverse of parseSourceIndex plus getSpecCalendarName: index 0 and "Work" give "Google:Work".
     */
    public static String buildSourceSpec(int sourceIndex, String calendarName) {
        return getSourceName(sourceIndex) + ":" + calendarName;
    }

    /** join all strings in the given array with the given operand (logical) */
    private String joinClauses(int operand, String[] strings) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            String s = strings[i];
            if (i > 0) {
                if (operand == Operand.And)
                    b.append(" AND ");
                else
                    b.append(" OR ");
            }
            b.append(s);
        }
        return b.toString();
    }

    public static String formatTimeMillis(long millis) {
        return formatTimeMillis(millis, false);
    }

    /**
     * Interprets millis in the default time zone, so 09:05:07 gives "09.05" or, with seconds,
     * "09.05.07".
     */
    public static String formatTimeMillis(long millis, boolean showSeconds) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(millis);
        return formatTime(now, showSeconds);
    }

    /**
     * Uses the default locale's short date style with "/" (File.separator on Android) turned into
     * "-", so a US-style "12/31/99" comes back as "12-31-99"; context is not read.
     */
    public static String formatDate(Context context, Calendar now) {
        Date date = new Date(now.getTimeInMillis());

        String dateString;
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);

        // fall back to day-month-year when no locale format is available
        if (format == null) {
            dateString = formatDayMonthYear(now);
            Log.e("MyCal", "getCalDateString: no DateFormat");
        }
        else {
            dateString = format.format(date);
            if (dateString == null) {
                Log.e("MyCal", "getCalDateString: no date from format");
                dateString = formatDayMonthYear(now);
            }
            else {
                // replaceAll treats File.separator as a regular expression, which is a literal "/"
                // here.
                dateString = dateString.replaceAll(File.separator, "-");
            }
        }

        return dateString;
    }

    public static String formatTime(Calendar now) {
        return formatTime(now, false);
    }

    public static String formatTimeWithSeparator(Calendar now, String separator) {
        return formatTimeWithSeparatorAndSeconds(now, separator, false);
    }

    /**
     * Zero-pads each field to two digits; hour 9, minute 5, second 7 with separator ":" give
     * "09:05" or "09:05:07".
     */
    private static String formatTimeWithSeparatorAndSeconds(Calendar now, String separator,
                    boolean showSeconds) {
        int current = now.get(Calendar.HOUR_OF_DAY);
        String hourString = Integer.toString(current);
        if (current < 10)
            hourString = "0" + hourString;
        String timeString = hourString + separator;

        current = now.get(Calendar.MINUTE);
        if (current < 10)
            timeString += "0";
        timeString += current;

        if (showSeconds) {
            timeString += separator;
            current = now.get(Calendar.SECOND);
            if (current < 10)
                timeString += "0";
            timeString += current;
        }

        return timeString;
    }

    public static String formatTime(Calendar now, boolean showSeconds) {
        return formatTimeWithSeparatorAndSeconds(now, ".", showSeconds);
    }

    /**
     * Gathers distinct non-empty titles or locations of event instances starting in the next ten
     * weeks across both sources, in first-seen order per source, source 0 first. With a calendar
     * name pattern, an event is dropped only when its calendar name is known and does not match;
     * events with no calendar id or an unknown one are kept.
     */
    private static List queryEventNames(ContentResolver resolver, int field,
                    String calendarNamePattern) {
        int calendarIDField;
        List result = new ArrayList();
        Set unique = new HashSet();

        Map calendarNameMap = null;
        long now = System.currentTimeMillis();

        if (!TextUtils.isEmpty(calendarNamePattern))
            calendarNameMap = CalendarMonitor.getCalendarNameMap(resolver, -1, false, true);

        for (int i = 0; i < getSourceCount(); i++) {
            Cursor c = queryInstances(resolver, i, new String[0], null, now,
                            now + DateUtils.WEEK_IN_MILLIS * 10, "begin ASC");
            if (c == null)
                continue;
            int fieldIndex;
            if (field == Field.Title)
                fieldIndex = c.getColumnIndex("title");
            else
                fieldIndex = c.getColumnIndex("eventLocation");

            calendarIDField = c.getColumnIndex("calendar_id");

            c.moveToFirst();
            while (!c.isAfterLast()) {
                String fieldContent = c.getString(fieldIndex);
                if (fieldContent != null && fieldContent.length() > 0) {
                    // The set keeps a value found in both sources, or in several instances of a
                    // recurring event, from appearing twice; a value that fails the pattern is not
                    // recorded, so a later instance of it in a matching calendar can still be
                    // added.
                    if (!unique.contains(fieldContent)) {
                        boolean add = true;
                        if (!TextUtils.isEmpty(calendarNamePattern)) {
                            String calID = c.getString(calendarIDField);
                            if (!TextUtils.isEmpty(calID)) {
                                String calendarName = (String)calendarNameMap.get(calID);
                                if (!TextUtils.isEmpty(calendarName)) {
                                    if (!TaskerUtils.matchPathPattern(calendarNamePattern,
                                                    calendarName, false)) {
                                        add = false;
                                    }
                                }
                            }
                        }

                        if (add) {
                            result.add(fieldContent);
                            unique.add(fieldContent);
                        }
                    }
                }
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    public static List getEventLocations(ContentResolver resolver, String calendarNamePattern) {
        return queryEventNames(resolver, Field.Location, calendarNamePattern);
    }

    /**
     * Builds a map between calendar ids and display names for one source, or for every source when
     * sourceIndex is -1. nameIsKey chooses name-to-id instead of id-to-name, and prefixSource
     * replaces the name with a spec such as "Moto:Home". Rows with an empty name or id are
     * skipped, and when two rows share a key the later one (rows come sorted by name) overwrites
     * the earlier.
     */
    public static Map getCalendarNameMap(ContentResolver resolver, int sourceIndex,
                    boolean nameIsKey, boolean prefixSource) {
        Map map = new HashMap();
        int sourceStart, sourceEnd;
        if (sourceIndex == -1) {
            sourceStart = 0;
            sourceEnd = CalendarMonitor.getSourceCount();
        }
        else {
            sourceStart = sourceIndex;
            sourceEnd = sourceIndex + 1;
        }

        for (int i = sourceStart; i < sourceEnd; i++) {

            String authority = null;
            if (i == 1)
                authority = "content://calendarEx/calendars";
            else {
                if (TaskerUtils.getSdkVersion() >= 8)
                    authority = "content://com.android.calendar/calendars";
                else
                    authority = "content://calendar/calendars";
            }

            Uri uri = Uri.parse(authority);
            Cursor c = resolver.query(uri, new String[] { "displayName", "_id" },
                            null, null, "displayName ASC");
            if (c == null) {
                // A missing provider is expected when scanning every source, so it is logged at
                // debug level there and as a warning only when one source was asked for.
                if (sourceIndex == -1)
                    TaskerLog.d("MyCal", "getCalendarIDToNameMap: null cursor from provider");
                else
                    TaskerLog.w("MyCal", "getCalendarIDToNameMap: null cursor from provider");
                continue;
            }
            int nameColumn = c.getColumnIndex("displayName");
            int idColumn = c.getColumnIndex("_id");
            if (nameColumn == -1) {
                TaskerLog.d("MyCal", "cal names: bad name index");

            }
            else {
                if (idColumn == -1) {
                    TaskerLog.d("MyCal", "cal names: bad id index ");
                }
                else {
                    c.moveToFirst();

                    while (!c.isAfterLast()) {
                        String calendarName = c.getString(nameColumn);
                        String calendarID = c.getString(idColumn);

                        if (TextUtils.isEmpty(calendarName)) {
                            TaskerLog.d("MyCal", "cal names: null or empty name for id " + calendarID);
                        }
                        else if (TextUtils.isEmpty(calendarID)) {
                            TaskerLog.d("MyCal", "cal names: null or empty id for " + calendarName);
                        }
                        else {
                            TaskerLog.d("MyCal", "found cal: src: " + i + " id: " + calendarID +
                                            " name: " + calendarName);
                            if (prefixSource)
                                calendarName = buildSourceSpec(i, calendarName);
                            if (nameIsKey)
                                map.put(calendarName, calendarID);
                            else
                                map.put(calendarID, calendarName);
                        }
                        c.moveToNext();
                    }
                }
            }
            c.close();
        }

        return map;
    }

    /**
     * Adds a timed event to the calendar named in calendarSpec and returns whether the provider
     * accepted it. start is in seconds and end is added to start, so end counts seconds after
     * start; both are then pushed forward to the next whole minute. Returns false without writing
     * when the calendar name is not found in the chosen source.
     */
    public synchronized static boolean insertEvent(ContentResolver cr, long start, long end,
                    String calendarSpec, String title, String description, String location,
                    boolean isFree) {
        int sourceIndex = parseSourceIndex(calendarSpec);

        String authority;
        if (sourceIndex == 1)
            authority = "content://calendarEx/events";
        else {
            if (TaskerUtils.getSdkVersion() >= 8)
                authority = "content://com.android.calendar/events";
            else
                authority = "content://calendar/events";
        }

        String calendarName = CalendarMonitor.getSpecCalendarName(calendarSpec);

        ContentValues values = new ContentValues();

        boolean ok = false;

        // The name map is built without the source prefix, so its keys are bare names that compare
        // directly with the part of the spec after the colon.
        Map calendarMap = CalendarMonitor.getCalendarNameMap(cr, sourceIndex, true, false);

        if (!calendarMap.containsKey(calendarName)) {
            TaskerLog.w("MyCal", "unknown calendar: " + calendarName);
        }
        else {
            String ID = (String)calendarMap.get(calendarName);
            values.put("calendar_id", ID);
            values.put("title", title);
            values.put("description", description);
            values.put("eventLocation", location);

            long startMillis = start * 1000;
            // move start and end onto the next minute boundary
            startMillis += DateUtils.MINUTE_IN_MILLIS - (startMillis % DateUtils.MINUTE_IN_MILLIS);
            long endMillis = (start + end) * 1000;
            endMillis += DateUtils.MINUTE_IN_MILLIS - (endMillis % DateUtils.MINUTE_IN_MILLIS);

            values.put("dtstart", startMillis);
            values.put("dtend", endMillis);
            // Transparency 1 marks the time as free and 0 as busy, which is the value
            // checkCurrentEvents compares its availability filter against.
            values.put("transparency", isFree ? 1 : 0);
            values.put("eventStatus", 1); // 0 = tentative, 1 = confirmed

            values.put("allDay", 0);
            values.put("hasAlarm", 0); // 0 for false, 1 for true
            Uri eventsUri = Uri.parse(authority);
            if (cr.insert(eventsUri, values) == null) {
                TaskerLog.w("MyCal", "insertion failed");
                ok = false;
            }
            else
                ok = true;
        }

        return ok;
    }

    public static boolean isProviderInstalled(PackageManager pm, int index) {
        return TaskerUtils.hasContentProvider(pm, getAuthority(index));
    }

    /**
     * Clears seconds and milliseconds in the default time zone, so 10:15:42.123 becomes
     * 10:15:00.000.
     */
    public static long truncateSeconds(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Source 1 gives "CalUpdate.1"; startUpdates passes this key to its observer.
     */
    public static String getUpdateKey(int index) {
        return "CalUpdate." + index;
    }

    /**
     * Returns the text after the first colon, untrimmed: "Google:Work" gives "Work", "Google:"
     * gives "", and a spec with no colon gives null after logging an error.
     */
    public static String getSpecCalendarName(String source) {
        String calendarName = null;
        int colonPos = source.indexOf(":");
        if (colonPos == -1) {
            TaskerLog.e("MyCal", "bad cal spec, no :");
        }
        else {
            if (colonPos >= source.length() - 1)
                calendarName = "";
            else
                calendarName = source.substring(colonPos + 1);
        }
        return calendarName;
    }

    public static String formatDayMonthYear(Calendar now) {
        int day = now.get(Calendar.DATE);
        // Calendar.MONTH counts from 0, hence the +1; 5 March 2024 gives "05-03-2024".
        int month = now.get(Calendar.MONTH) + 1;
        int year = now.get(Calendar.YEAR);
        StringBuilder result = new StringBuilder();
        if (day < 10)
            result.append("0");
        result.append(day).append("-");
        if (month < 10)
            result.append("0");
        result.append(month);
        result.append("-").append(year);
        return result.toString();
    }

    public static List getEventTitles(ContentResolver resolver, String calendarNamePattern) {
        return queryEventNames(resolver, Field.Title, calendarNamePattern);
    }

    public static int getSourceCount() {
        return 2;
    }

    /**
     * Bare authority names for the package manager lookup in isProviderInstalled, chosen by the
     * same rule as the content URIs.
     */
    private static String getAuthority(int sourceIndex) {
        String authority = null;

        if (sourceIndex == 1)
            authority = "calendarEx";
        else {
            if (TaskerUtils.getSdkVersion() >= 8)
                authority = "com.android.calendar";
            else
                authority = "calendar";
        }

        return authority;
    }

    public static String formatTimeWithSeconds(Calendar now) {
        int current = now.get(Calendar.SECOND);
        String secondString = Integer.toString(current);
        if (current < 10)
            secondString = "0" + secondString;
        // Builds hour and minute with "." and appends two-digit seconds, so 09:05:07 gives
        // "09.05.07".
        return formatTimeWithSeparator(now, ".") + "." + secondString;
    }

    public static Calendar now() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        return now;
    }

    /**
     * Falls back to "" when the default calendar reports no time zone or no id.
     */
    public static String getTimeZoneId() {
        String id = null;
        TimeZone tz = now().getTimeZone();
        if (tz != null)
            id = tz.getID();
        if (id == null)
            id = "";
        return id;
    }

    /**
     * Returns the next moment, in epoch milliseconds and strictly after now, at which the set of
     * current events can change, or -1 when nothing is scheduled within 13 weeks of the current
     * minute. Rows come sorted by start ascending, so the first start after now ends the scan,
     * while events already under way offer their end plus one minute as earlier candidates.
     * Example: at 10:00:30 an event 09:00 to 10:30 offers 10:31:00.001, then a row starting at
     * 10:15 sets 10:15:00.001 and stops the scan.
     */
    public long getNextEventTime(Context context) {
        long now = System.currentTimeMillis();
        // Querying from the start of the current minute keeps events that began earlier in this
        // minute in the result.
        long minuteStart = now - now % DateUtils.MINUTE_IN_MILLIS;
        Cursor cursor = queryInstances(resolver, sourceIndex, new String[] { "begin",
                        "end" }, null, minuteStart, minuteStart + DateUtils.WEEK_IN_MILLIS * 13,
                        "begin ASC, end DESC");

        long nextEvent = Long.MAX_VALUE;

        if (cursor == null) {
            TaskerLog.w("MyCal", "getNextEventTime: null cursor from calendar");
            return Long.MAX_VALUE;
        }
        else {
            cursor.moveToFirst();

            int startColumn = cursor.getColumnIndex("begin");
            int endColumn = cursor.getColumnIndex("end");

            // candidate times are one millisecond past an event start or end
            while (!cursor.isAfterLast()) {
                long start = cursor.getLong(startColumn);
                long end = cursor.getLong(endColumn);
                // Extends each end by a minute so the event still counts as current during its
                // final minute; the candidate then lies just after that extended end.
                end += DateUtils.MINUTE_IN_MILLIS;

                // With starts ascending, once a start is not earlier than the best candidate no
                // later row can beat it.
                if (start + 1 >= nextEvent)
                    break;
                else {
                    if (start > now) {
                        if (start + 1 < nextEvent) {
                            nextEvent = start + 1;
                            break;
                        }
                    }
                    else if (start < now && now < end) {
                        if (end + 1 < nextEvent)
                            nextEvent = end + 1;
                    }

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        if (nextEvent == Long.MAX_VALUE)
            nextEvent = -1;
        else {
            // Candidates at or before now are moved forward in whole minutes until they lie in the
            // future.
            while (nextEvent <= now)
                nextEvent += DateUtils.MINUTE_IN_MILLIS;
        }

        return nextEvent;
    }

    /**
     * Returns one flag per filter, true when at least one event instance spanning the current
     * minute meets every condition that filter sets; null filters stay false. Conditions left null
     * in a filter are skipped, and text conditions go through TaskerUtils.matchesPath, with a
     * missing event value counting as no match.
     */
    public boolean[] checkCurrentEvents(Context context, CalendarEntryFilter[] events) {
        boolean res[] = new boolean[events.length];
        for (int i = 0; i < res.length; i++)
            res[i] = false;

        long now = System.currentTimeMillis();
        Map eventMap = null;

        // The id-to-name map is fetched once, and only when some filter names a calendar; its
        // names carry the source prefix, so calendar filters are written against specs such as
        // "Google:Work".
        for (int i = 0; i < events.length; i++) {
            // retrieve calendar names if any calendar name filter is set
            if (events[i] != null
                            && (!TextUtils.isEmpty(events[i].calendar))) {
                eventMap = getCalendarNameMap(resolver, sourceIndex, false, true);
                break;
            }
        }

        // Truncating now to the whole minute means the begin<=now and end>=now selection picks
        // every instance overlapping the start of this minute.
        now -= now % DateUtils.MINUTE_IN_MILLIS;

        TaskerLog.d("MyCal", "checkCurrentEvents: " + getSourceName(sourceIndex));

        Cursor cursor = queryInstances(resolver, sourceIndex, new String[] {
                        "title", "eventLocation", "description",
                        "transparency", "calendar_id" },
                        joinClauses(Operand.And, new String[] { "begin<=" + now, "end>=" + now }),
                        now, now + DateUtils.DAY_IN_MILLIS * 10, "begin DESC, end DESC");


        if (cursor == null)
            TaskerLog.w("MyCal", "checkCurrentEvents: null cursor from calendar");
        else {
            int titleColumn = cursor.getColumnIndex("title");
            int locationColumn = cursor.getColumnIndex("eventLocation");
            int descriptionColumn = cursor.getColumnIndex("description");
            int eventTypeColumn = cursor.getColumnIndex("transparency");
            int calendarIDColumn = cursor.getColumnIndex("calendar_id");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String title = cursor.getString(titleColumn);

                // Each row is tested against every filter, so one event can set several flags, and
                // a flag once set is never cleared by a later row.
                for (int i = 0; i < res.length; i++) {
                    CalendarEntryFilter data = events[i];
                    if (data != null) {
                        boolean match = true;
                        if (data.calendar != null) {
                            String calendarID = cursor.getString(calendarIDColumn);
                            if (TextUtils.isEmpty(calendarID)) {
                                TaskerLog.w("MyCal", "no ID for cal match " + data.calendar);
                                match = false;
                            }
                            else {
                                // An event whose calendar id is missing from the map fails any
                                // filter that names a calendar.
                                if (eventMap.containsKey(calendarID)) {
                                    String calendarName = (String)eventMap.get(calendarID);
                                    if (!TaskerUtils.matchesPath(data.calendar, calendarName)) {
                                        match = false;
                                    }
                                }
                                else {
                                    TaskerLog.w("unknown calendar ID: ", calendarID);
                                    match = false;
                                }
                            }
                        }

                        if (match) {
                            if (data.title != null) {
                                if (title == null
                                                || !TaskerUtils.matchesPath(data.title, title)) {
                                    match = false;
                                }
                            }
                        }
                        if (match) {
                            if (data.location != null) {
                                String location = cursor.getString(locationColumn);
                                if (location == null
                                                || !TaskerUtils.matchesPath(data.location, location)) {
                                    match = false;
                                }
                            }
                        }
                        if (match) {
                            if (data.description != null) {
                                String description = cursor.getString(descriptionColumn);
                                if (description == null
                                                || !TaskerUtils.matchesPath(data.description, description)) {
                                    match = false;
                                }
                                else
                                    match = true;
                            }
                        }
                        if (match) {
                            // Availability 0 accepts any transparency. Otherwise availability - 1 must
                            // equal the column, so 1 means busy and 2 means free, matching the 0/1
                            // written by insertEvent.
                            if (data.availability > 0) {
                                int matchFlag = data.availability - 1;
                                if (matchFlag != cursor.getInt(eventTypeColumn)) { // 0 = busy,
                                                                                   // 1 = free
                                    match = false;
                                }
                            }
                        }
                        if (match)
                            res[i] = true;
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return res;
    }

    /**
     * Calls finish on the observer before unregistering it, then clears the field so isRunning
     * reports false; does nothing when not running.
     */
    public void stopUpdates() {
        if (isRunning()) {
            observer.finish();
            resolver.unregisterContentObserver(observer);
            observer = null;
        }
    }

    /**
     * Registers a new observer, keyed by getUpdateKey for this source and built with 5000 and the
     * handler, on the events URI with descendants included, so changes to any single event also
     * reach it.
     */
    public void startUpdates(Handler handler, Context context) {
        observer = new DelayedContentObserver(context, getUpdateKey(sourceIndex), 5000, handler);

        String authority;
        if (sourceIndex == 1)
            authority = "content://calendarEx/events";
        else {
            if (TaskerUtils.getSdkVersion() >= 8)
                authority = "content://com.android.calendar/events";
            else
                authority = "content://calendar/events";
        }
        TaskerLog.d("MyCal", "startUpdates: " + authority);
        resolver.registerContentObserver(Uri.parse(authority), true, observer);
    }

    public boolean isRunning() {
        return observer != null;
    }

    /**
     * Only And is defined; joinClauses treats every other value as OR.
     */
    private interface Operand {
        static final int And = 0;
    }

    /**
     * queryEventNames reads "title" for Title and "eventLocation" for any other value.
     */
    private interface Field {
        static final int Location = 0;
        static final int Title = 1;
    }


}
