/*
 * One elementary-stream table keyed by pid, componentTag, type, regionSpecType and regionSpec. Its
 * nested Array is the list that Service keeps under its stream field.
 */
package obvoLia.lua.event.si.services;

import obvoLia.lua.Table;

public class Stream extends Table {

	public Stream() {

		super( Field.values() );
	}

	public Stream( Object... args ) {

		super( Field.values(), args );
	}

	public static class Array extends Table {

		public Array() { super( 0 ); }

		public Array( Object[][] streams ) {

			this();
			// Turns each Object[] row into a Stream in order; an empty outer array adds nothing.
			for ( Object[] stream : streams ) addStream( stream );
		}

		public Stream addStream( Object... args ) {

			Stream t = new Stream( args );
			add( t );
			return t;
		}
	}

	public static enum Field implements Table.Field {

		pid, componentTag, type, regionSpecType, regionSpec
	}
}
