/*
 * Time-of-day context: a window from an optional start to an optional end time, where an hour of
 * -1 marks an unset bound, optionally repeating every N hours or minutes. updateMatch sets the
 * inherited satisfied flag for a given time, and nextCalendarTime picks the next start, repeat or
 * end time after a given time. Both handle a window that spans midnight by shifting one bound by
 * 24 hours, depending on which side of midnight the checked time lies, and both compare times as
 * minutes of the day. toBundle and the PackedObject constructor round-trip the settings.
 */
package unnamed;

import android.text.format.Time;

import java.util.Calendar;

public class TimeContext extends TaskerContext implements BundleSource {
		private int fromHour	= -1; // is hour of day
		private int fromMinute;
		private int toHour	 	= -1; // is hour of day
		private int toMinute;
		private int repeatMode = 0;
		private int repeatValue = 0;
		
		public final static int REPEAT_OFF = 0;
		public final static int REPEAT_HOURS = 1;
		public final static int REPEAT_MINUTES = 2;
		
		/**
		 * Only the hour and minute of c are used. The result is a fresh CalendarMonitor.now() with
		 * its hour and minute replaced and its seconds zeroed, then moved forward a day and/or a
		 * minute. With no context the result is the given time on the next day. Otherwise it is
		 * today's start when before the window, tomorrow's start when after it, and inside it the
		 * next repeat or, without repeats, the minute after the end.
		 */
		public static Calendar nextCalendarTime(Calendar c, TimeContext tContext, int newFromHour, int newFromMinute) {
			int nowHour = c.get(Calendar.HOUR_OF_DAY);
			int nowMinute = c.get(Calendar.MINUTE);
			
			boolean incDay;
			boolean incMinute;
			int hour, minute;
			
			if (tContext == null) {
				incDay = true;
				incMinute = false;
				hour = newFromHour;
				minute = newFromMinute;
				
			} else { 
				// see where it is with respect to tContext			
				int nowTimeTwentyfourMinutes = CalendarMonitor.toMinuteOfDay(nowHour, nowMinute);
				int tContextFromHour;
				int tContextFromMinute;
				int tContextToHour;
				int tContextToMinute;
				
				// For a window spanning midnight, such as 22:00 to 06:00, a time of 02:00 (not
				// after the end) moves the start to -2:00, while 23:00 moves the end to 30:00, so
				// a plain from-to comparison works on either side.
				if (tContext.isAfterStart("getNextCalTime")) {
					if (nowTimeTwentyfourMinutes <= tContext.getToAllMinutes()) {
						// now = after midnight, before "to"
						tContextFromHour = tContext.getFromHour() - 24;
						tContextFromMinute = tContext.getFromMinute();
						
						tContextToHour = tContext.getToHour();
						tContextToMinute = tContext.getToMinute();
						
					} else { // now = after from, before midnight
						tContextFromHour = tContext.getFromHour();
						tContextFromMinute = tContext.getFromMinute();

						tContextToHour = tContext.getToHour() + 24;
						tContextToMinute = tContext.getToMinute();
					}					
				} else { // not wrapping
					// Unset bounds default to 00:00 and 23:59.
					tContextFromHour = tContext.hasFrom() ? tContext.getFromHour() : 0;
					tContextFromMinute = tContext.hasFrom() ? tContext.getFromMinute() : 0;
					tContextToHour = tContext.hasTo() ? tContext.getToHour() : 23;
					tContextToMinute = tContext.hasTo() ? tContext.getToMinute() : 59;
				}
							
				// before start?
				if (CalendarMonitor.toMinuteOfDay(nowHour, nowMinute) < CalendarMonitor.toMinuteOfDay(tContextFromHour, tContextFromMinute)) {
					// before start - move forward to the start time on the same day
					incMinute = false;
					incDay = false;
					
					// is where it is
					hour = tContextFromHour;
					minute = tContextFromMinute;
					
				} else if (CalendarMonitor.toMinuteOfDay(nowHour, nowMinute) > CalendarMonitor.toMinuteOfDay(tContextToHour, tContextToMinute)) {
					// move to the start time on the next day
					incMinute = false;
					incDay = true;
					hour = tContextFromHour;
					minute = tContextFromMinute;
					
				} else { // between the hours
					if (tContext.isRepeating()) {
						int firstTwentyFourMins = CalendarMonitor.toMinuteOfDay(tContextFromHour, tContextFromMinute);
						int lastTwentyFourMins = CalendarMonitor.toMinuteOfDay(tContextToHour, tContextToMinute);
						int newMins = firstTwentyFourMins;

						// REPEAT_HOURS values are converted to minutes, and REPEAT_MINUTES values
						// are used as they are.
						int interval = tContext.getRepeatMode() == TimeContext.REPEAT_HOURS ? tContext.getRepeatValue() * 60 : tContext.getRepeatValue();
						
						// move up until we are later than now
						while (newMins < nowTimeTwentyfourMinutes) 
							newMins += interval;
						
						if (newMins > lastTwentyFourMins) { // next event after "to" - start time on the next day
							incMinute = false;
							incDay = true;
							hour = tContextFromHour;
							minute = tContextFromMinute;
							
						} else { // use closest start time
							// A repeat that lands exactly on the current minute is moved one
							// minute later.
							incMinute = (newMins == nowTimeTwentyfourMinutes);
							incDay = false;
							
							hour = newMins / 60;
							minute = newMins % 60;
						}
					} else { // not repeating
						// - between "from" and "to", not repeating - so it must be immediately or at the end
						incMinute = true;
						incDay = false;
						
						hour = tContextToHour;
						minute = tContextToMinute;
					}
				}
			}
			
			Calendar r = CalendarMonitor.now();

			// Hours outside 0 to 23 that come from the midnight shift, such as 30, roll into the
			// adjacent day because Calendar is lenient by default.
			r.set(Calendar.HOUR_OF_DAY, hour);
			r.set(Calendar.MINUTE, minute);
			r.set(Calendar.SECOND, 0);
			r.set(Calendar.MILLISECOND, 0);
			
			if (incDay) r.add(Calendar.DATE, 1);
			if (incMinute) r.add(Calendar.MINUTE, 1);
			
			return r;
		}
		
		
		// used when from and to time are set - return true if from time is later in the day than to
		// ie. spanning midnight
		private boolean isAfterStart(String src) {
			// True only when both bounds are set and the start is later in the day than the end;
			// src is only passed on for logging.
			return hasFrom() && hasTo() && getFromAllMinutes(src) > getToAllMinutes();
		}

		TimeContext() {
			super(1);
			
			Calendar now = CalendarMonitor.now();
			int nowHour = now.get(Calendar.HOUR_OF_DAY);
			int nowMinute = now.get(Calendar.MINUTE);

			// new contexts are single minute which is now
			fromHour = nowHour;
			fromMinute = nowMinute;
			toHour = fromHour;
			toMinute = fromMinute;
		}
		
		
		public TimeContext(PackedObject p) {
			super(1);

			setFrom(p.getIntOrDefault("fh"), p.getIntOrDefault("fm"));
			setTo(p.getIntOrDefault("th"), p.getIntOrDefault("tm"));
			setRepeat(p.getInt("rep", REPEAT_OFF), p.getIntOrDefault("repval"));
			
			super.readState(p);
		}		

		/**
		 * With no start set it logs a warning and returns 0, midnight; src only labels the log
		 * line.
		 */
		public int getFromAllMinutes(String src) {
			int result;
			if (hasFrom())
				result = CalendarMonitor.toMinuteOfDay(fromHour, fromMinute);
			else {
				TaskerLog.warn("TaskerContext", "getFromAllMinutes: no from time, source " + src + " name " + getContextName() + " hr: " + fromHour + " mn:" + fromMinute);  				
				result = 0;
			}

			return result;
		}

		public String getTypeName() {
			return "TimeContext";
		}
		
		public int compareContexts(TaskerContext tA_) {

			// are they the same class/type -
			if (tA_.getClass() != TimeContext.class) 
				return 0;
			
			// if other has name and this doesn't - bigger
			int ret;
			// When both contexts are named, the other's name is compared with this one's, ignoring
			// case. When only the other is named the result is -1, and when only this one is named
			// it is 1.
			if (tA_.hasContextName()) { // treat it as latest
				ret = hasContextName()?
						tA_.getContextName().compareToIgnoreCase(
								getContextName()) 
									: 
										-1; // other latest			
			} else { // other has zero starts
				if (hasContextName()) 
					ret = 1;
				else {
					TimeContext tA = (TimeContext)tA_;
					
					// A context that repeats with no bounds gives 1 against another of the same
					// kind and -1 otherwise. Otherwise start times are compared, then end times,
					// each as the other's value against this one's. When the other lacks the bound
					// being compared the result is 1, and when this context has neither bound it
					// is 0.
					if (isRepeating() && !hasFrom() && !hasTo()) 
						ret = (tA.isRepeating() && !tA.hasFrom() && !tA.hasTo()) ? 1 : -1;
					else {
						if (hasFrom()) {    // this has from time
				 			ret =  tA.hasFrom() ? new Integer(CalendarMonitor.toMinuteOfDay(tA.getFromHour(),tA.getFromMinute())).compareTo(CalendarMonitor.toMinuteOfDay(getFromHour(),getFromMinute()))
				 						: 1; // other earlier
				 		} else {
				 			if (hasTo())
				 				ret =  tA.hasTo() ? new Integer(CalendarMonitor.toMinuteOfDay(tA.getToHour(),tA.getToMinute())).compareTo(CalendarMonitor.toMinuteOfDay(getToHour(),getToMinute()))
				 						: 1; // other earlier
				 			else
				 				ret = 0;
						};
					}
				}					
			};
			
			return ret;
		}

		public void setFrom(int h, int m) {
			fromHour = h;
			fromMinute = m;
		}

		public void updateMatch(Calendar c) {
			int chkHour = c.get(Calendar.HOUR_OF_DAY);
			int chkMinute = c.get(Calendar.MINUTE);
			
			// Cleared first, so satisfied is true only when this call matched.
			satisfied = false;		
			
			// we want to know whether between from and to, taking into account of passing midnight
			int chkTimeTwentyfourMinutes = CalendarMonitor.toMinuteOfDay(chkHour, chkMinute);
			
			int useFromHour;
			int useFromMinute;
			int useToHour;
			int useToMinute;
			
			// Shifts one bound by 24 hours just as nextCalendarTime does, so a 22:00 to 06:00
			// window matches both 23:00 and 02:00.
			if (isAfterStart("checkMatch")) {
				if (chkTimeTwentyfourMinutes <= getToAllMinutes()) {
					// now = after midnight, before "to"
					useFromHour = fromHour - 24;
					useFromMinute = fromMinute;

					useToHour = toHour;
					useToMinute = toMinute;
				} else { // now = after from, before midnight
					useFromHour = fromHour;
					useFromMinute = fromMinute;

					useToHour = toHour + 24;
					useToMinute = toMinute;
				}
			} else { // not wrapping
				useFromHour = fromHour;
				useFromMinute = fromMinute;
				useToHour = toHour;
				useToMinute = toMinute;
			}
						

			// An hour of -1 leaves that side of the window open.
			if ((useFromHour == -1 || chkTimeTwentyfourMinutes >= CalendarMonitor.toMinuteOfDay(useFromHour, useFromMinute)) && 
				(useToHour == -1 || chkTimeTwentyfourMinutes <= CalendarMonitor.toMinuteOfDay(useToHour, useToMinute))) {	

				if (repeatMode == REPEAT_HOURS) {
					
					// check minutes first
					if (!(chkMinute == (hasFrom() ? fromMinute : 0) && (chkHour - (hasFrom() ? useFromHour : 0)) % repeatValue == 0))
						return;

					// ok
				} else if (repeatMode == REPEAT_MINUTES) {
					
					// Minute repeats match when the minutes since the start, or since midnight
					// without a start, are a multiple of repeatValue: from 09:00 every 20m, 09:40
					// matches and 09:50 does not.
					if (!((chkTimeTwentyfourMinutes - (!hasFrom() ? 0 : 
						CalendarMonitor.toMinuteOfDay(useFromHour, fromMinute))) % repeatValue == 0))
							return;

					// ok

				}
					
				satisfied = true;
			}
		}

		public int getFromHour() {
			return fromHour;
		}

		public void setTo(int newToHour, int newToMinute) {
			toHour = newToHour;
			toMinute = newToMinute;
		}

		public int getFromMinute() {
			return fromMinute;
		}
		public void setRepeat(int newRepeatMode, int newRepeatValue) {
			repeatMode = newRepeatMode;
			repeatValue = newRepeatValue;
		}
		

		public int getToHour() {
			return toHour;
		}

		public int getToMinute() {
			return toMinute;
		}

		public int getRepeatMode() {
			return repeatMode;
		}

		public int getRepeatValue() {
			return repeatValue;
		}


		public int  getToAllMinutes() {
			int result;
			if (hasTo())
				result = CalendarMonitor.toMinuteOfDay(toHour, toMinute);
			else {
				TaskerLog.warn("TaskerContext", "getToAllMinutes: no to time specified");
				// An unset end counts as 23:59.
				result = 23 * 60 + 59;  				
			}

			return result;
		}


		public boolean isAnytime() {		
			// && binds tighter than ||, so this is true either for a set single-minute window or
			// for any repeating context.
			return hasFrom() && hasTo() && fromHour == toHour && fromMinute == toMinute || isRepeating();
		}


		public boolean hasFrom() {
			return fromHour != -1;
		}

		public boolean hasTo() {
			return toHour !=-1;
		}


		public boolean isRepeating() {
			return repeatMode != REPEAT_OFF; 
		}
		
		public void updateNow() {
			updateMatch(CalendarMonitor.now());
		}

		@Override
		public int compareTo(Object ob) {
			return compareContexts((TaskerContext) ob);
		}

		@Override
		public TimeContext specialize() {
			// Copies by round-tripping through toBundle, so the copy holds exactly what toBundle
			// writes.
			return new TimeContext(toBundle(0));
		}

		@Override
		public PackedObject toBundle(int flags) {
			PackedObject pO = new PackedObject(getTypeName(), 1);
			
			pO.putInt("fh", fromHour);
			pO.putInt("fm", fromMinute);
			pO.putInt("th", toHour);
			pO.putInt("tm", toMinute);
			// Repeat fields are written only for a repeating context; the PackedObject constructor
			// reads a missing rep as REPEAT_OFF.
			if (repeatMode != REPEAT_OFF) {
				pO.putInt("rep", repeatMode);
				pO.putInt("repval", repeatValue);
			}
			
			super.writeState(pO, flags);
					
			return pO;
		}
		
		@Override
		public String toString() {
			// Builds text such as "From 09:00 every 2h Till 17:00", or "till 17:00" when only an
			// end is set. "Every" is capitalized when there is no start, and a window whose start
			// equals its end prints only the start time, dropping any repeat text.
			String fromText = null;
			String toText = null;
			String repeatText = null;
					
			if (fromHour != -1) {
				Time t = new Time();
					t.set(0,fromMinute,fromHour,0,0,0);
					fromText = t.format("%H:%M");
			}
			if (repeatMode != REPEAT_OFF) {
				repeatText = (fromHour == -1 ? "Every " : "every ") + repeatValue;
				repeatText += (repeatMode == REPEAT_HOURS) ? "h" : "m";
			}
			if (toHour != -1) {
				Time t2 = new Time();
				t2.set(0,toMinute,toHour,0,0,0);
				toText = repeatText == null && fromText == null ? "till " : "Till ";
				toText += t2.format("%H:%M");
			}
			
			String outString = "";
			if (fromText != null)
				outString += "From " + fromText;

			if (repeatText != null) {
				if (outString.length() > 0)
					outString += " ";
				outString += repeatText;
			}

			if (toText != null) {
				if (fromText != null && fromHour == toHour && fromMinute == toMinute)
					outString = fromText;
				else {
					if (outString.length() > 0)
						outString += " ";
					outString += toText;
				}
			}
			
			return outString;
		}	
		
}
