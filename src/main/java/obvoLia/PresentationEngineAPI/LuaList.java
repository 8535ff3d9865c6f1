package obvoLia.PresentationEngineAPI;

import android.util.Log;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Wrapper for several basic datatypes.
 */
public class LuaList {

	final private static String TAG = "LuaList";
	final private static boolean LOGE = true;

	private ArrayList<Object> data;
	/**
	 * This field stays null until the first element is added. It then fixes the element type for
	 * every later add.
	 */
	private LuaType list_type;

	public LuaList() {
		data = new ArrayList<Object>();
		list_type = null;
	}

	/**
	 * Get the element at position i
	 * 
	 * @param i
	 *            position
	 * @return
	 */
	public Object get(int i) {
		return data.get(i);
	}

	/**
	 * This is the way to iterate over the list
	 * 
	 * @return An iterator for this list
	 */
	public Iterator<Object> getIterator() {
		return data.iterator();
	}

	/**
	 * 
	 * @return The number of elements in this list.
	 */
	public int getSize() {
		return data.size();
	}

	/**
	 * Add a LuaObject to the List
	 * 
	 * @param value
	 * @return
	 * @throws InvalidObjectException
	 */
	public LuaList add(Object value) throws InvalidObjectException {
		// Values that LuaType cannot classify are rejected, so the list never holds an untyped
		// element.
		LuaType obj_type = LuaType.lookup(value);
		if (obj_type == null) {
			throw new InvalidObjectException("Invalid Object as Lua table entry");
		}

		if (list_type == null) {
			list_type = obj_type;
			data.add(value);

		} else if (list_type.equals(obj_type)) {
			data.add(value);

		} else {
			throw new InvalidObjectException("Invalid Object type " + obj_type
					+ " for this Lua list. List is of " + list_type);
		}

		return this;
	}

	/**
	 * 
	 * Convenience functions
	 */
	public LuaList add(int value) throws InvalidObjectException {
		return add(Integer.valueOf(value));
	}

	public LuaList add(char value) throws InvalidObjectException {
		// A char is stored as its code, so 'A' becomes the integer 65.
		return add(Integer.valueOf(value));
	}

	public LuaList add(char[] value) throws InvalidObjectException {
		return add(new String(value));
	}

	public LuaList add(boolean value) throws InvalidObjectException {
		return add(Boolean.valueOf(value));
	}

	public LuaList add(float value) throws InvalidObjectException {
		// The float is widened to Double, so 0.1f is stored as 0.10000000149011612.
		return add(Double.valueOf(value));
	}

	public LuaList add(double value) throws InvalidObjectException {
		return add(Double.valueOf(value));
	}


	/**
	 * Add all members of an array to this list
	 * 
	 * @param list
	 * @return
	 * @throws InvalidObjectException
	 */
	public LuaList addAll(Object[] list) throws InvalidObjectException {
		for (Object object : list) {
			this.add(object);
		}
		return this;
	}

	public LuaList addAll(int[] list) throws InvalidObjectException {
		for (int i : list) {
			this.add(i);
		}
		return this;
	}

	/**
	 * Clear this list
	 */
	public void clear() {
		// Resetting the type lets a cleared list take elements of a different type.
		list_type = null;
		data.clear();
	}

	public boolean contains(Object obj) {
		return data.contains(obj);
	}

	/**
	 * 
	 * @return the protocol representation of the LuaList
	 */
	@Override
	public String toString() {
		// A list with no elements has no type and encodes as "{}".
		if (list_type == null) {
			return "{}";
		}
		StringBuilder b = new StringBuilder();
		b.append(LuaType.LIST.type_char);
		// Table and list elements carry their own markers, so no element type character is written
		// for them.
		if ((LuaType.TABLE.equals(list_type)) || (LuaType.LIST.equals(list_type))) {
			/* Empty: lists or tables may be heterogeneous */
		} else {
			b.append(list_type.type_char);
		}

		for (Object value : data) {
			switch (list_type) {
			case NIL:
				Log.e(TAG, "Tried to encode a list of NIL values (?!)");
				break;
			case INTEGER:
				b.append(((Integer) value).intValue());
				break;
			case DOUBLE:
				b.append(((Double) value).doubleValue());
				break;
			case STRING:
				b.append(LuaType.encodeString((String) value));
				break;
			case TABLE:
				b.append(((LuaTable) value).toString());
				break;
			case CALENDAR:
				Calendar c = (Calendar) value;
				b.append(c.get(Calendar.YEAR));
				b.append(' ');
				b.append(c.get(Calendar.MONTH) + 1);
				b.append(' ');
				b.append(c.get(Calendar.DAY_OF_MONTH));
				b.append(' ');
				b.append(c.get(Calendar.HOUR_OF_DAY));
				b.append(' ');
				b.append(c.get(Calendar.MINUTE));
				b.append(' ');
				b.append(c.get(Calendar.SECOND));
				break;
			case BOOLEAN:
				b.append(((Boolean) value).booleanValue());
				break;
			case LIST:
				b.append(((LuaList) value).toString());
				break;
			default:
				break;
			}
			// Add space character
			b.append(' ');
		}
		b.append(']');
		return b.toString();
	}
}
