/*
 * Builds the "si.time" event keyed by the six Field names, year through seconds, and fills them
 * from args with set.
 */
package obvoLia.lua.event.si;

import obvoLia.lua.Table;
import obvoLia.lua.event.Event;

public class Time extends Event {

	public Time( Object... args ) {

		super( "si.time", Field.values() );
		set( args );
	}

	public static enum Field implements Table.Field {

		year, month, day, hours, minutes, seconds
	}
}
