/*
 * Table holding an event-group type plus array entries keyed by the ArrayField keys id, tsId,
 * networkId and serviceId. It is created through EPG.Entry.setEventGroup.
 */
package obvoLia.lua.event.si.epg;

import obvoLia.lua.Table;

public class EventGroup extends Table {

	public EventGroup( int type ) {

		super( 0, Field.values() );

		set( Field.type, type );
	}

	public void add( Object... args ) {

		Table t = new Table( ArrayField.values(), args );
		add( t );
	}



	public static enum Field implements Table.Field {

		type
	}



	public static enum ArrayField implements Table.Field {

		id, tsId, networkId, serviceId
	}
}
