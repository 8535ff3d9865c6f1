/*
 * Builds a CA-unit table holding its id and a component array with one {tag = n} table per
 * component.
 */
package obvoLia.lua.event.si.epg;

import obvoLia.lua.Table;

public class CaUnit extends Table {

	public CaUnit( int id, int count, int[] components ) {

		super( Field.values() );

		set( Field.id, id );
		
		Table components_t = new Table( components.length );
		set( Field.component, components_t );

		// Only the first count entries of components are used. For example, count 2 with {5, 7, 9}
		// gives tags 5 and 7, while a count larger than components.length throws
		// ArrayIndexOutOfBoundsException.
		for ( int i = 0; i < count; ++i ) {

			Table component_t = new Table( ComponentField.values() );
			component_t.set( ComponentField.tag, components[ i ] );
			components_t.add( component_t );
		}
	}



	public static enum Field implements Table.Field {

		id, component
	}



	public static enum ComponentField implements Table.Field {

		tag
	}
}
