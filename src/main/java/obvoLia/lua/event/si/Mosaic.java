/*
 * Builds the "si.mosaic" Lua event as an array of Column tables, each itself an array of Entry
 * tables. An Entry is filled from the Field keys through the Table constructor that takes the key
 * list, the event's shared fields table, a mask and the values. Each call to addColumn or addEntry
 * appends a new table and returns it, so the caller builds the grid column by column.
 */
package obvoLia.lua.event.si;

import obvoLia.lua.Table;
import obvoLia.lua.event.FieldsEvent;

public class Mosaic extends FieldsEvent {

	public Mosaic( Table fields ) {

		super( "si.mosaic", fields );
	}

	public static enum Field implements Table.Field {

		logicalId, presentationInfo,
		id, linkageInfo,
		bouquetId, networkId, tsId, serviceId, eventId
	}

	public Column addColumn() {
		
		Column column = new Column();
		add( column );
		return column;
	}
	
	public class Column extends Table {
		
		public Column() { super( 0 ); }
		
		public Entry addEntry( int mask, Object... args ) {

			Entry t = new Entry( mask, args );
			super.add( t );
			return t;
		}
	}

	/**
	 * Entry is an inner class so it can read Mosaic.this.getFields(). It can only be created
	 * through an existing Mosaic, which is what Column.addEntry does.
	 */
	public class Entry extends Table {

		public Entry( int mask, Object... args ) {

			super( Mosaic.Field.values(), Mosaic.this.getFields(), mask, args );
		}
	}
}
