/*
 * One service table inside the "si.services" event, keyed by Field. Every call to set passes the
 * value through the field's toValue. For the stream field, set therefore stores a Stream.Array
 * whether it is given one or given raw Object[][] rows. addStream builds on that, creating the
 * array on first use and appending one Stream per call.
 */
package obvoLia.lua.event.si.services;

import obvoLia.lua.Table;

public class Service extends Table {

	public Service() {

		super( Field.values() );
	}

	public Service( Table fields, int mask, Object... args ) {

		super( Field.values(), fields, mask, args );
	}

	public Stream addStream( Object... args ) {

		// The cast expects the stream value to be a Stream.Array, which set produces. When nothing
		// is stored yet, a new array is created and saved before the first Stream is added.
		Stream.Array streams_y = (Stream.Array)get( Field.stream );
		if ( streams_y == null ) {
			
			streams_y = new Stream.Array();
			set( Field.stream, streams_y );
		}

		Stream t = new Stream( args );
		streams_y.add( t );
		return t;
	}

	@Override
	public void set( Table.Field field, Object value ) {
		
		// Only Service.Field keys are accepted; any other Table.Field throws ClassCastException.
		value = ( (Field)field ).toValue( value );
		super.set( field, value );
	}

	public static enum Field implements Table.Field {

		id, isAvailable, isPartialReception, parentalControlRating,
		runningStatus, serviceType, providerName, serviceName,

		stream {

			@Override
			public Object toValue( Object value ) {

				if ( value instanceof Stream.Array )
					return value;

				// Each row becomes one Stream, so two rows give a Stream.Array with two entries.
				Object[][] streams = (Object[][])value;
				return new Stream.Array( streams );
			}
		};

		public Object toValue( Object value ) { return value; }
	}
}
