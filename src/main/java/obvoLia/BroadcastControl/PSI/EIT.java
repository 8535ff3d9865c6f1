/*
 * Parses an EIT section into header fields and a list of events. Each event has a 40-bit start
 * (16-bit MJD plus BCD HHMMSS), a BCD duration and descriptors. The constructor lets Section split
 * the buffer, then walks data one event at a time, stepping by each Event's size(). Date and Time
 * convert between the packed MJD/BCD form and calendar fields. Event uses them to compute end
 * times and, given a TOT, adjusted start and end times, caching each result. EPG merges events
 * from successive EITs, drops duplicates by id and start, and answers current, next and
 * time-window queries.
 */
package obvoLia.BroadcastControl.PSI;

import android.util.Log;

import obvoLia.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class EIT extends Section {

	private static String TAG = "EIT";

    private static final boolean LOGD = true;
    private static final boolean LOGV = false;

    /**
     * Taken from the table id extension field filled in by Section.
     */
    public short service_id() { return table_id_ext; }

	public short ts_id;
	public short orig_nw_id;
	public short prog_info_len;
	public short seg_last_sec_num;
	public byte last_table_id;
	public byte[] prog_info;
	public Event[] events;

	public static class Time {
		public byte hour;
		public byte minute;
		public byte second;
		/**
		 * Each field is two BCD digits of a 24-bit HHMMSS value, the tens nibble times ten plus
		 * the units nibble, so 0x123045 gives 12:30:45; bits above 23 are ignored.
		 */
		public Time(int bcd) {
			hour = (byte)((((bcd >> 20 ) & 0xF) * 10) + ((bcd >> 16) & 0xF));
			minute = (byte)((((bcd >> 12 ) & 0xF) * 10) + ((bcd >> 8) & 0xF));
			second = (byte)(((bcd >> 4 & 0xF) * 10) + (bcd & 0xF));
		}
		public Time(byte h, byte m, byte s) {
			hour = h; minute = m; second = s;
		}
	}
	/**
	 * Holds a date both as calendar fields and as the packed MJD/BCD long, which is computed
	 * lazily from the fields and dropped whenever they change.
	 */
	public static class Date {

		public short year;
		public byte month;
		public byte day;
		public byte dayOfWeek;
		public Time time;
	    /**
	     * Cached packed form; null means mjd_bcd() must rebuild it from the fields.
	     */
	    private Long mjd_bcd;

		/* Encodes the date as 16bit MJD + 24bit BCD HHMMSS */
		public long mjd_bcd() {
        	if (mjd_bcd == null) {
        		// Inverse of the conversion in Init(long), with January and February counted as
        		// months 13 and 14 of the previous year; for 2020-03-01 k is 0, 120*365.25 gives
        		// 43830 and 4*30.6001 gives 122, so MJD = 14956+1+43830+122 = 58909.
        		byte k = (byte) ((month == 1 || month == 2) ? 1 : 0);
        		long mjd = 14956 + day + (int)((year-1900-k) * 365.25) + (int)((month+1+k*12)*30.6001);
        		// MJD goes above bit 24 and each time field below it as two BCD nibbles, so
        		// 12:30:45 packs as 0x123045.
        		mjd_bcd = (mjd<<24)+((time.hour/10)<<20)+((time.hour%10)<<16)+
        			((time.minute/10)<<12)+((time.minute%10)<<8)+
        			((time.second/10)<<4)+(time.second%10);
        	}
        	return mjd_bcd;
		}

		/**
		 * Accepts a GregorianCalendar or a Long holding the packed form; any other object leaves
		 * every field at its default and time null, so mjd_bcd() would then throw.
		 */
		public Date(Object date) {
			if (date instanceof GregorianCalendar)
				Init((GregorianCalendar)date);
			else if (date instanceof Long)
				Init((Long) date);
		}

		/*
		 * Transform MJD date to dd/mm/yy (ETSI EN 300 468 Annex C)
		 *
		 * Y = INT((MJD - 15078.2) / 365.25)
		 * M = INT((MJD - 14956.1 - INT(Y * 365.25)) / 30.6001)
		 * D = MJD - 14956 - INT(Y * 365.25) - INT(M * 30.6001)
		 * K = if (M = 14 or M = 15) then 1; else 0
		 * y = Y + K + 1900
		 * m = M - 1 - K * 12
		 */
		private void Init(long mjd_bcd) {
			// The given value is cached as is, so mjd_bcd() returns it unchanged.
			this.mjd_bcd = mjd_bcd;
            // Only the 16 MJD bits above the 24 time bits are used.
            int mjd = (int)((mjd_bcd>>24)&0xFFFF);
            // For MJD 58909: Y = INT(43830.8/365.25) = 120, M = INT(122.9/30.6001) = 4, D =
            // 58909-14956-43830-122 = 1, giving 2020-03-01.
            short yline = (short) ((mjd - 15078.2) / 365.25);
            short mline = (short) ((mjd - 14956.1 - (int)(yline*365.25)) / 30.6001);
            day = (byte) (mjd - 14956 - (int)(yline*365.25) - (int)(mline*30.6001));
            byte k = (byte) (mline == 14 || mline == 15? 1 : 0);
            year = (short) (yline+k+1900);
            month = (byte) (mline - 1 - k * 12);
            // Monday is 1 and Sunday 7 here; 58909 gives (58911 % 7)+1 = 7.
            dayOfWeek = (byte) ((mjd + 2) % 7 + 1);
            // The low 24 bits hold the BCD time.
            time = new Time((int)mjd_bcd&0xFFFFFF);
		}
		private void Init(GregorianCalendar greg) {
			year = (short) greg.get(Calendar.YEAR);
			month = (byte) (greg.get(Calendar.MONTH)+1);
			day = (byte) greg.get(Calendar.DAY_OF_MONTH);
			// Calendar counts Sunday as 1, so this yields Sunday 0 through Saturday 6.
			dayOfWeek = (byte) (greg.get(Calendar.DAY_OF_WEEK)-1);
			time = new Time((byte) greg.get(Calendar.HOUR_OF_DAY),
					(byte) greg.get(Calendar.MINUTE),
					(byte) greg.get(Calendar.SECOND));
			// Clearing the cache makes mjd_bcd() derive the packed value from these fields.
			mjd_bcd = null;
		}
		/**
		 * Shifts the date by a signed offset whose magnitude is BCD HHMMSS, letting the calendar
		 * carry into the next or previous day, month or year; 23:30:00 plus 0x010000 becomes
		 * 00:30:00 of the following day. Zero returns at once and keeps the cache.
		 */
		public void sum(int offset) {

			if (offset == 0)
				return;
			// Broadcast times are plain clock times: no zone, so no daylight-saving shift
			Calendar g = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Calendar months are zero-based, hence month-1.
			g.set(year, month-1, day, time.hour, time.minute, time.second);
			// The sign is removed before BCD decoding and reapplied per field below.
			Time dur = new Time(Math.abs(offset));
			g.add(Calendar.HOUR_OF_DAY, offset>0?dur.hour:-dur.hour);
			g.add(Calendar.MINUTE, (offset>0?dur.minute:-dur.minute));
			g.add(Calendar.SECOND, (offset>0?dur.second:-dur.second));

			this.year = (short) g.get(Calendar.YEAR);
			this.month = (byte) (g.get(Calendar.MONTH)+1);
			this.day = (byte) g.get(Calendar.DAY_OF_MONTH);
			this.time.hour = (byte) g.get(Calendar.HOUR_OF_DAY);
			this.time.minute = (byte) g.get(Calendar.MINUTE);
			this.time.second = (byte) g.get(Calendar.SECOND);
			// The fields changed, so the packed form is rebuilt on the next mjd_bcd() call.
			this.mjd_bcd = null;
		}
    }

	/**
	 * One event loop entry: a 12-byte fixed header followed by desc_loop_len bytes of descriptors.
	 */
	public static class Event {
        public short event_id;
        private long start_time; /* 5bytes: 16bit MJD+24bit BCD HHMMSS */
        public int duration; /* 24bit BCD HHMMSS */
        public byte running_status; /* 3bit enum */
        public boolean free_ca_mode; /* 1 bit */
        public short desc_loop_len; /* 12 bit */
        public Types.SIDescriptor[] descriptors;
        /**
         * Filled on first request: end_time when no TOT is given, offset_end_time when one is.
         */
        private Long end_time;
        private Long offset_start_time; /* Include TOT*/
        private Long offset_end_time; /* include TOT*/

        /**
         * Without a TOT the raw start is returned and nothing is cached; with one, the first
         * adjusted result is cached and returned for every later non-null TOT.
         */
        public long getOffsetStartTime(TOT tot) {
            if (tot == null) return start_time;
            if (offset_start_time == null)
                offset_start_time = tot.getOffsetTime(start_time);
            return offset_start_time;
        }
        /**
         * Adds the BCD duration to the start in a UTC calendar so days and months roll over,
         * applies the TOT offset looked up for that end time, and re-encodes the result; start
         * 2020-03-01 23:00:00 with duration 0x013000 ends at MJD 58910, time 0x003000. Once
         * cached, a value is returned whatever non-null TOT is passed.
         */
        public long getOffsetEndTime(TOT tot) {
            if (tot == null && end_time != null) return end_time;
            if (tot != null && offset_end_time != null) return offset_end_time;
            Date start = new Date(start_time);
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.set(start.year, start.month-1, start.day,
                start.time.hour, start.time.minute, start.time.second);
            Time dur = new Time(duration);
            cal.add(Calendar.HOUR_OF_DAY, dur.hour);
            cal.add(Calendar.MINUTE, dur.minute);
            cal.add(Calendar.SECOND, dur.second);
            if (tot != null) {
                // The offset is looked up by the unshifted end time and decoded as signed BCD
                // HHMMSS, as in Date.sum.
                int offset = tot.getTimeOffset(new Date(cal).mjd_bcd());
                if (offset != 0) {
                    dur = new Time(Math.abs(offset));
                    cal.add(Calendar.HOUR_OF_DAY, offset>0?dur.hour:-dur.hour);
                    cal.add(Calendar.MINUTE, offset>0?dur.minute:-dur.minute);
                    cal.add(Calendar.SECOND, offset>0?dur.second:-dur.second);
                }
            }
            int d = cal.get(Calendar.DAY_OF_MONTH);
            // m holds the month for the MJD formula and is reused below for the minute.
            long m = cal.get(Calendar.MONTH)+1;
            int y = cal.get(Calendar.YEAR)-1900;
            // Same MJD conversion as Date.mjd_bcd(), with January and February treated as months
            // 13 and 14 of the prior year.
            int k = (m == 1 || m == 2) ? 1 : 0;
            long mjd = 14956 + d + (int)((y-k) * 365.25) + (int)((m+1+k*12)*30.6001);
            long h = cal.get(Calendar.HOUR_OF_DAY);
            m = cal.get(Calendar.MINUTE);
            long s = cal.get(Calendar.SECOND);
            long end = (mjd<<24)+((h/10)<<20)+((h%10)<<16)+((m/10)<<12)+((m%10)<<8)+
                    ((s/10)<<4)+(s%10);
            if (tot == null)
                end_time = end;
            else
                offset_end_time = end;
            return end;
        }

	    /**
	     * Reads event id (2 bytes), start time (5), duration (3), then a 2-byte word whose top 3
	     * bits are the running status, the next bit free CA mode, with the 12-bit loop length read
	     * from the same word. Every bounds failure throws EIT_INV_TABLEID.
	     */
	    public Event(byte[] buffer, int ptr) throws PSIException {
            // Fewer than the 12 header bytes are rejected before any read.
            if (ptr < 0 || ptr + 12 > buffer.length)
                throw new PSIException(PSIException.Error.EIT_INV_TABLEID);
            event_id = Util.Buffer.GetShort(buffer, ptr);
            ptr += 2;
            start_time = Util.Buffer.GetLong40(buffer, ptr);
            ptr += 5;
            duration = Util.Buffer.GetInt24(buffer, ptr);
            ptr += 3;
            running_status = (byte) ((buffer[ptr] >> 5) & 0x07);
            free_ca_mode = ((buffer[ptr] >> 4) & 0x01) == 1;
            desc_loop_len = Util.Buffer.GetShort12(buffer, ptr);
            ptr += 2;
            // The whole descriptor loop must lie inside the buffer.
            if (desc_loop_len < 0 || ptr + desc_loop_len > buffer.length)
                throw new PSIException(PSIException.Error.EIT_INV_TABLEID);
            // With an empty loop, descriptors stays null.
            if (desc_loop_len > 0) {
                List<Types.SIDescriptor> descs = new ArrayList<Types.SIDescriptor>();
                int desc_ptr = ptr;
                int desc_end = ptr + desc_loop_len;
                while (desc_ptr < desc_end) {
                    // A descriptor needs its two header bytes and a positive size that stays
                    // inside the loop, which keeps the walk advancing and bounded.
                    if (desc_ptr + 2 > desc_end)
                        throw new PSIException(PSIException.Error.EIT_INV_TABLEID);
                    Types.SIDescriptor desc = Types.SIDescriptor.factory(buffer, desc_ptr);
                    if (desc.size() <= 0 || desc_ptr + desc.size() > desc_end)
                        throw new PSIException(PSIException.Error.EIT_INV_TABLEID);
                    descs.add(desc);
                    desc_ptr += desc.size();
                }
                descriptors = descs.toArray(new Types.SIDescriptor[0]);
            }
	    }

        @Override
        public int hashCode() {
            // Puts the low byte of start_time, the BCD seconds, above the id; events equal under
            // equals() share both inputs and so hash alike.
            return (int) (((start_time & 0xFF) << 16) + event_id);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (o == null || !(o instanceof Event))
                return false;
            Event k = (Event) o;
            // The same id and start make the same event, and EPG relies on it to drop duplicates.
            return event_id == k.event_id && start_time == k.start_time;
        }

        /**
         * Bytes this entry occupies, used by the EIT constructor to reach the next event.
         */
        public int size() {
            return 12+desc_loop_len;
        }
	}

    /**
     * Packed start and end times compare chronologically as longs because the MJD sits above the
     * BCD time and each BCD field orders like its decimal value.
     */
    public static class EPG {

        private ArrayList<Event> events = new ArrayList<Event>();
        private EIT eit;

        /**
         * Null or empty sections are ignored and do not replace the remembered EIT. Duplicates are
         * skipped with a linear contains() scan, so the first copy added is kept.
         */
        public void addEit(EIT eit) {
            if (eit == null || eit.events == null || eit.events.length == 0) return;
            this.eit = eit;
            for (Event event : eit.events) {
                if (!events.contains(event))
                    events.add(event);
            }
        }
        public EIT getLastEit() {
            return eit;
        }

        /**
         * Returns the first stored event with that id, in insertion order.
         */
        public Event getEvent(short eventId) {
            for (Event event : events)
                if (event.event_id == eventId)
                    return event;
            return null;
        }
        /**
         * tot must be non-null. An event is current when now lies in [start, end); if several
         * match, the first added wins.
         */
        public Event getCurrent(TOT tot) {
            long now = tot.getOffsetTime();
            for (Event event : events) {
                if (event.getOffsetStartTime(tot) <= now && event.getOffsetEndTime(tot) > now)
                    return event;
            }
            return null;
        }
        public Event getNext(TOT tot) {
            return getNext(tot, null);
        }
        public Event getNext(TOT tot, Event cur) {
            // Picks the event with the earliest start that is strictly later than the current
            // event's start, or than now when no event is running.
            if (cur == null) cur = getCurrent(tot);
            long after = cur != null ? cur.getOffsetStartTime(tot) : tot.getOffsetTime();
            Event next = null;
            for (Event event : events) {
                if (event.getOffsetStartTime(tot) > after &&
                        (next == null || event.getOffsetStartTime(tot)< next.getOffsetStartTime(tot)))
                    next = event;
            }
            return next;
        }
        /**
         * Returns events that end after start and begin before end. Both bounds are a
         * GregorianCalendar or a packed Long and are compared unadjusted against the event times,
         * which are TOT-adjusted unless tot is null.
         */
        public Event[] getInterval(Object start, Object end, TOT tot) {
            ArrayList<Event> evts = new ArrayList<Event>();
            Date dStart = null, dEnd = null;
            long oStart, oEnd;
            dStart = new Date(start);
            dEnd = new Date(end);
            if (LOGD)
                Log.d(TAG, String.format("getInterval start:%x end:%x",
                dStart.mjd_bcd(), dEnd.mjd_bcd()));
            if (dStart != null && dEnd != null) {
                for (Event event : events) {
                    // oStart is assigned only when the end test passes; both values are read only
                    // for logging.
                    if ((oEnd = event.getOffsetEndTime(tot)) > dStart.mjd_bcd() &&
                            (oStart = event.getOffsetStartTime(tot)) < dEnd.mjd_bcd()) {
                        evts.add(event);
                        if (LOGD)
                            Log.d(TAG, String.format("getInterval event(%x,%x)",
                            	oStart, oEnd));
                    }
                }
            }
            return evts.toArray(new Event[0]);
        }
        public Event[] getEvents() {
            return events.toArray(new Event[0]);
        }
        public int getEventCount() {
            return events.size();
        }
        /**
         * Walks backwards so removing an entry does not skip the next one; an event ending exactly
         * now is kept.
         */
        public void removeOld(TOT tot) {
            long now = tot.getOffsetTime();
            for (int i = events.size()-1; i>=0; i--)
                if (events.get(i).getOffsetEndTime(tot) < now)
                    events.remove(i);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            events.clear();
        }
    }

	/**
	 * Offsets below are relative to data, so ptr restarts at zero.
	 */
	public EIT(byte[] buffer, int ptr, int len) throws PSIException {
	    super(buffer, ptr, len);

	    // Only table ids between these two ids, inclusive, are accepted.
	    if (table_id < TABLE_ID.EIT_PRES_CUR_STR.id ||
	    		table_id > TABLE_ID.EIT_SCHE_CUR_STR_F.id)
	        throw new PSIException(PSIException.Error.EIT_INV_TABLEID);

        // Six fixed bytes precede the events: transport stream id, original network id, segment
        // last section number and last table id.
        if (data.length < 6)
            throw new PSIException(PSIException.Error.EIT_INV_TABLEID);
        ptr = 0;
        ts_id = Util.Buffer.GetShort(data, ptr);
        ptr += 2;
        orig_nw_id = Util.Buffer.GetShort(data, ptr);
        ptr += 2;
        // Masked so the byte reads as 0..255.
        seg_last_sec_num = (short) (data[ptr++] & 0xFF);
        last_table_id = data[ptr++];
        List<Event> arrayEvents = new ArrayList<Event>();
        // Events are read until data is used up; an event whose header or descriptors would
        // overrun it makes the whole section fail.
        while (ptr < data.length) {
            Event event = new Event(data, ptr);
            arrayEvents.add(event);
            ptr += event.size();
        }
        events = arrayEvents.toArray(new Event[0]);
	}
}
