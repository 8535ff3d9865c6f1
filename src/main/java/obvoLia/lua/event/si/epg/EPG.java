/*
 * Builds the "si.epg" Lua event as an array of Entry tables. Each Entry is keyed by EPG.Field, and
 * its set passes the value through that field's toValue, so plain Java values become nested
 * tables. A char array becomes contentDescription, and Object arrays become linkage, hyperlink and
 * series. Event and component groups are attached through their own setters, which skip that
 * conversion.
 */
package obvoLia.lua.event.si.epg;

import obvoLia.lua.Table;
import obvoLia.lua.event.FieldsEvent;

public class EPG extends FieldsEvent {

	public EPG( Table fields ) {

		super( "si.epg", fields );
	}

	public Entry addEntry( int mask, Object... args ) {

		Entry t = new Entry( mask, args );
		add( t );
		return t;
	}

	public class Entry extends Table {

		public Entry( int mask, Object... args ) {

			super( EPG.Field.values(), EPG.this.getFields(), mask, args );
		}

		/**
		 * The cast means only EPG.Field keys may be passed; any other Table.Field throws
		 * ClassCastException. The converted value is then stored by Table.set.
		 */
		@Override
		public void set( Table.Field field, Object value ) {

			value = ( (EPG.Field)field ).toValue( value );
			super.set( field, value );
		}

		/**
		 * Java chooses this overload only when more than one value follows the field; a single
		 * value goes to the override above. The args array itself goes to toValue, so
		 * set(Field.series, id, label, ...) stores a Series table, while a plain field stores the
		 * Object[] as is.
		 */
		public void set( EPG.Field field, Object... args ) {

			super.set( field, field.toValue( args ) );
		}

		/**
		 * Uses super.set, so the group is stored unconverted. The new group is returned for the
		 * caller to fill.
		 */
		public EventGroup setEventGroup( int type ) {
			EventGroup t = new EventGroup( type );
			super.set( EPG.Field.eventGroup, t );
			return t;
		}

		public ComponentGroup setComponentGroup( int type ) {
			ComponentGroup t = new ComponentGroup( type );
			super.set( EPG.Field.componentGroup, t );
			return t;
		}
	}

	public static enum Field implements Table.Field {

		startTime, endTime, runningStatus, name,
		originalNetworkId, shortDescription, extendedDescription,
		copyrightId, copyrightInfo,
		parentalRating, parentalRatingDescription,
		audioLanguageCode, audioLanguageCode2,
		dataContentLanguageCode, dataContentText,
		hasInteractivity, logoURI,
		contentDescription {

			@Override
			public Object toValue( Object value ) {

				Table t = new Table( 4 );
				// Each char is stored as its int code, so {'A', 'B'} gives {65, 66}. Any value
				// that is not a char[] throws ClassCastException.
				for ( char c : (char[])value )
					t.add( (int)c );
				return t;
			}
		},
		linkage {

			@Override
			public Object toValue( Object value ) {

				// The value must be an Object[] whose items line up with the Linkage keys.
				// Hyperlink and series below follow the same pattern with their own enums.
				return new Table( Linkage.values(), (Object[])value );
			}
		},
		hyperlink {

			@Override
			public Object toValue( Object value ) {
				return new Table( Hyperlink.values(), (Object[])value );
			}
		},
		series {

			@Override
			public Object toValue( Object value ) {
				return new Table( Series.values(), (Object[])value );
			}
		},
		eventGroup, componentGroup;

		/**
		 * Fields without a body store the value unchanged.
		 */
		public Object toValue( Object value ) { return value; }
	}



	public static enum Series implements Table.Field {

		id, repeatLabel, programPattern,
		episodeNumber, lastEpisodeNumber, name
	}



	public static enum Hyperlink implements Table.Field {

		type, destinationType, tsId, networkId, eventId,
		componentTag, moduleId, serviceId, contentId, url
	}



	public static enum Linkage implements Table.Field {

		tsId, networkId, serviceId, type, data
	}
}
