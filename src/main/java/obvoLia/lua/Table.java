package obvoLia.lua;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a Lua Table.
 * 
 * There are two specialized modes available, Array and Record (Associative
 * Array). An Array table behaves as a list for indexed values. A Record table
 * behaves as maps for enumeration-keyed values.
 */
public class Table {
	/**
	 * Encodes an object into the textual Table representation expected by
	 * Lua, if it can handle the object's type.
	 */
	interface Encoder {
		/**
		 * Tries to encode an object.
		 * 
		 * @param event
		 *            The input event being generated
		 * @param value
		 *            The object to be encoded
		 * @return <code>true</code> if successful
		 */
		public boolean encode(List<String> event, Object value);
	}

	/**
	 * Encoders are tried in list order and the first that accepts wins. Encoders ends with a
	 * catch-all, so the throw below is reached only if that list is empty.
	 */
	private static final List<Encoder> encoders = new Encoders();

	private static void encode(List<String> event, Object value) {
		for (final Encoder encoder : encoders) {
			if (encoder.encode(event, value)) {
				return;
			}
		}
		throw new RuntimeException("Could not encode object of class "
				+ value.getClass().getSimpleName());
	}

	/**
	 * Array implementation.
	 */
	private static class Array {
		private final List<Object> values;

		public Array(int reserved) {
			values = new ArrayList<Object>(reserved);
		}

		/**
		 * The element count comes first, then each element's encoding. For example, [a, b] becomes
		 * "2", "a", "b".
		 */
		public void encode(List<String> event) {
			event.add(Integer.toString(size()));
			for (final Object value : values) {
				Table.encode(event, value);
			}
		}

		public void add(Object value) {
			values.add(value);
		}

		/**
		 * Fields match by name rather than identity, so equal names from different enums count as
		 * equal.
		 */
		public boolean contains(Object value) {
			if (value instanceof Field) {
				final String name = ((Field) value).name();
				for (final Object f : values) {
					if (f instanceof Field
							&& name.compareTo(((Field) f).name()) == 0) {
						return true;
					}
				}
				return false;
			} else {
				return values.contains(value);
			}
		}

		public Object get(int index) {
			return values.get(index);
		}

		public int size() {
			return values.size();
		}
	}

	/**
	 * Specifies default interface for Table Field enumerations.
	 */
	public interface Field {
		public String name();
	}

	/**
	 * Record implementation.
	 */
	private static class Record {
		private final Field[] fields;
		private final Map<Field, Object> values = new HashMap<Field, Object>();

		public Record(Field[] fields) {
			this.fields = fields;
		}

		/**
		 * Creates a bitmask where the nth bit indicates whether the instance's
		 * nth Field is present in the given subset.
		 * 
		 * @param subset
		 *            the subset of Fields being tested
		 * @return bitmask representing the supplied subset
		 */
		public int bitmask(Table subset) {
			// Bit n stands for fields[n]. For example, fields {a, b, c} with a and c in the subset
			// give 0b101 = 5. Only the first 32 fields fit in the int; later bits shift out.
			int bitmask = 0;
			int index = 1; /* 2^0 */
			for (final Field field : fields) {
				if (subset.contains(field)) {
					bitmask |= index;
				}

				index <<= 1; /* index = 2^(counter + 1) */
			}
			return bitmask;
		}

		/**
		 * Find field referenced by its name
		 * 
		 * @param name
		 *            field name
		 * @return matching field
		 * @throws IllegalArgumentException
		 *             if no field has the given name
		 */
		public Field field(String name) {
			for (final Field field : fields) {
				if (field.name().equals(name)) {
					return field;
				}
			}
			throw new IllegalArgumentException(
					"No field named \"" + name + "\" found");
		}

		public void encode(List<String> event) {
			final List<String> record = toInputEvent();
			event.addAll(record);
		}

		public List<String> toInputEvent() {
			int count = 0;
			final List<String> record = new ArrayList<String>(
					1 + 2 * fields.length);

			// This is a placeholder for the count, because null fields are skipped and the count
			// is only known after the loop. For example, 3 fields with 2 set give "2", name,
			// value, name, value.
			record.add("");

			// Fields are emitted in array declaration order, not HashMap order.
			for (final Field field : fields) {
				final Object value = get(field);
				if (value != null) {
					record.add(field.name());
					Table.encode(record, value);
					count++;
				}
			}

			/* Inject actual size */
			record.set(0, Integer.toString(count));

			return record;
		}

		/**
		 * This checks stored values, not keys. It is true only if some value is a Field with this
		 * name.
		 */
		public boolean contains(Object value) {
			if (value instanceof Field) {
				final String name = ((Field) value).name();
				for (final Map.Entry<Field, Object> f : values.entrySet()) {
					if (f.getValue() instanceof Field && name.compareTo(
							((Field) f.getValue()).name()) == 0) {
						return true;
					}
				}
				return false;
			} else {
				return values.containsValue(value);
			}
		}

		public Object get(Field key) {
			return values.get(key);
		}

		public void set(Field field, Object value) {
			values.put(field, value);
		}
	}

	/**
	 * A Table may hold an array part, a record part or both. The part not in use is null.
	 */
	private final Array array;
	private final Record record;

	/*
	 * Array constructors
	 */

	public Table(int reserved, Field[] fields) {
		array = new Array(reserved);
		record = new Record(fields);
	}

	public Table(int reserved, Field[] fields, Object[] values) {
		this(reserved, fields);
		set(values);
	}

	public Table(int reserved) {
		array = new Array(reserved);
		record = null;
	}

	public <T> Table(Collection<T> values) {
		this(values.size());
		for (final T value : values) {
			add(value);
		}
	}

	/*
	 * Record constructors
	 */

	public Table(Field[] fields) {
		array = null;
		record = new Record(fields);
	}

	public Table(Field[] fields, Object[] values) {
		this(fields);
		set(values);
	}

	public Table(Field[] fields, int bitmask, Object[] values) {
		this(fields);
		set(bitmask, values);
	}

	public Table(Field[] fields, Table subset, int bitmask, Object[] values) {
		this(fields);
		set(subset, bitmask, values);
	}

	/*
	 * Methods
	 */

	/**
	 * Creates a bitmask where the nth bit indicates whether its respective
	 * Record's nth Field is present in the given subset. Returns 0 for Arrays.
	 * 
	 * @param fields
	 *            the subset of Fields being tested
	 * @return the bitmask representing the available Fields in the given
	 *         subset, or 0 if it is an Array
	 */
	public int bitmask(Table fields) {
		return record != null ? record.bitmask(fields) : 0;
	}

	/**
	 * The record part is encoded before the array part when both exist.
	 */
	public void encode(List<String> event) {
		if (record != null) {
			record.encode(event);
		}

		if (array != null) {
			array.encode(event);
		}
	}

	public void add(Object value) {
		if (array == null) {
			throw new IllegalStateException(
					"Cannot call add(Object value) on a non-array Table");
		}
		array.add(value);
	}

	public boolean contains(Object value) {
		if ((array != null && array.contains(value))
				|| (record != null && record.contains(value))) {
			return true;
		}
		return false;
	}

	/**
	 * The cast is unchecked, so a wrong T fails with ClassCastException at the caller.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(int index) {
		if (array == null) {
			throw new IllegalStateException("Cannot call get(int index) "
					+ "on a non-array Table");
		}
		return (T) array.get(index);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Field field) {
		if (record == null) {
			throw new IllegalStateException("Cannot call get(Field field) "
					+ "on a non-record Table");
		}
		return (T) record.get(field);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String name) {
		if (record == null) {
			throw new IllegalStateException("Cannot call get(String name) "
					+ "on a non-record Table");
		}

		final Field field = record.field(name);
		return (T) get(field);
	}

	public void set(Field field, Object value) {
		if (record == null) {
			throw new IllegalStateException("Cannot call set(Field field, "
					+ "Object value) on a non-record Table");
		}
		record.set(field, value);
	}

	public void set(String name, Object value) {
		if (record == null) {
			throw new IllegalStateException("Cannot call set(String name, "
					+ "Object value) on a non-record Table");
		}

		final Field field = record.field(name);
		set(field, value);
	}

	/**
	 * Bit i selects values[i] for fields[i]. Extra values or fields are ignored, and clear bits
	 * keep existing values. For example, bitmask 5 over 3 fields sets fields[0] and fields[2].
	 */
	public void set(int bitmask, Object[] values) {
		if (record == null) {
			throw new IllegalStateException("Cannot call set(int bitmask, "
					+ "Object[] values) on a non-record Table");
		}

		final Field[] fields = record.fields;
		int index = 1; /* 2^0 */
		final int n = Math.min(fields.length, values.length);
		for (int i = 0; i < n; i++) {
			if ((index & bitmask) != 0) {
				set(fields[i], values[i]);
			}
			index <<= 1; /* index = 2^(counter + 1) */
		}
	}

	/**
	 * Only fields both in bitmask and present in subset are set.
	 */
	public void set(Table subset, int bitmask, Object[] values) {
		set(bitmask & bitmask(subset), values);
	}

	/**
	 * Values are assigned by position. Nulls are stored too, but encoding skips them.
	 */
	public void set(Object[] values) {
		if (record == null) {
			throw new IllegalStateException("Cannot call set(Object[] values) "
					+ "on a non-record Table");
		}

		final Field[] fields = record.fields;
		final int n = Math.min(fields.length, values.length);
		for (int i = 0; i < n; i++) {
			set(fields[i], values[i]);
		}
	}

	@Override
	public String toString() {
		return null;
	}
}
