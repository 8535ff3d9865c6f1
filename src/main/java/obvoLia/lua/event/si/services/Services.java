/*
 * Builds the "si.services" event. addService creates each Service from the event's shared fields,
 * a mask and the values, then appends it to the event and returns it.
 */
package obvoLia.lua.event.si.services;

import obvoLia.lua.Table;
import obvoLia.lua.event.FieldsEvent;

public class Services extends FieldsEvent {
	
	public Services( Table fields ) {
		
		super( "si.services", fields );
	}

	public Service addService( int mask, Object... args ) {

		Service t = new Service( getFields(), mask, args );
		add( t );
		return t;
	}
}
