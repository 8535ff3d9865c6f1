package obvoLia.lua.event;

import obvoLia.lua.Table;

import java.util.List;

/**
 * Represents an event which holds a list of fields in its unnamed first
 * parameter (represented using the regular Table object).
 */
public class FieldsEvent extends Event {
	private final Table fields;

	public FieldsEvent(String name, Table filter) {
		super(name);
		this.fields = filter;
	}

	public FieldsEvent(String name, Table.Field[] fields, Table filter) {
		super(name, fields);
		this.fields = filter;
	}

	/**
	 * The filter table forms the unnamed first parameter, so it goes before the event's own
	 * content. A null filter emits nothing.
	 */
	@Override
	public void encode(List<String> event) {
		if (fields != null) {
			fields.encode(event);
		}
		super.encode(event);
	}

	public Table getFields() {
		return fields;
	}
}
