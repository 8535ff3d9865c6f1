/*
 * Supplies the ordered encoders that Table tries in turn until one accepts a value: Tables recurse
 * into their own encoding, Calendars expand to seven strings, and anything else falls back to its
 * string form.
 */
package obvoLia.lua;

import obvoLia.lua.Table.Encoder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds the encoders used by {@link obvoLia.lua.Table Table}.
 */
@SuppressWarnings("serial")
class Encoders extends ArrayList<Encoder> {
	Encoders() {
		// OBJECT must stay last because it accepts every value, so any encoder added after it
		// would never be reached.
		add(TABLE);
		add(CALENDAR);
		add(OBJECT);
	}

	private final Encoder CALENDAR = new Encoder() {
		@Override
		public boolean encode(List<String> event, Object value) {
			if (!(value instanceof Calendar)) {
				return false;
			}

			final Calendar calendar = (Calendar) value;
			event.add(String.valueOf(calendar.get(Calendar.YEAR)));
			// Calendar months count from zero, so March (2) is written as "3".
			event.add(String.valueOf(calendar.get(Calendar.MONTH) + 1));
			event.add(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			event.add(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
			event.add(String.valueOf(calendar.get(Calendar.MINUTE)));
			event.add(String.valueOf(calendar.get(Calendar.SECOND)));
			// The daylight flag is judged in the default time zone, not the calendar's own zone.
			event.add(String.valueOf(
					TimeZone.getDefault().inDaylightTime(calendar.getTime())));
			return true;
		}
	};

	private final Encoder TABLE = new Encoder() {
		@Override
		public boolean encode(List<String> event, Object value) {
			if (!(value instanceof Table)) {
				return false;
			}

			final Table table = (Table) value;
			table.encode(event);
			return true;
		}
	};

	private final Encoder OBJECT = new Encoder() {
		@Override
		public boolean encode(List<String> event, Object value) {
			event.add(value.toString());
			return true;
		}
	};
}
