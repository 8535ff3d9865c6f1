package obvoLia.lua.event;

import obvoLia.lua.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an Event which can be generalized to conform both with a Record
 * and an Array input. It can be used both as a container for Fields and as a
 * convenient means of holding raw input event data.
 */
public class Event extends Table {
	private final String name;

	/**
	 * This is an array-mode Table with no record fields.
	 */
	public Event(String name) {
		super(0);
		this.name = name;
	}

	public Event(String name, Table.Field[] fields) {
		super(fields);
		this.name = name;
	}

	/**
	 * The name is always the first element, followed by the Table encoding.
	 */
	public List<String> toInputEvent() {
		final List<String> event = new ArrayList<String>();
		event.add(name);
		encode(event);
		return event;
	}
}
