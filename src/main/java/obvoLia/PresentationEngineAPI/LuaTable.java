/*
 * Stores named Lua values in a map and serializes them into a compact typed text form. Each add
 * call classifies its value through LuaType.lookup and keeps it with that type in a LuaObject, so
 * toString can switch on the stored type without inspecting the value again. Typed getters read
 * back the raw value and return it only when its class matches. Nested tables and lists are
 * serialized through their own toString.
 */
package obvoLia.PresentationEngineAPI;

import java.io.InvalidObjectException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class LuaTable {
	private HashMap<String,LuaObject> data = new HashMap<String,LuaObject>();
	
	/**
	 * Counts every field, including ones stored as NIL.
	 */
	public int length() { return data.size(); }
	
	/**
	 * Rejects a null or empty name and any value LuaType.lookup cannot classify; a null value is
	 * accepted and stored as NIL. Adding an existing name replaces its earlier entry. Returns this
	 * so calls can be chained.
	 */
	public LuaTable add(String fieldName, Object object) throws InvalidObjectException {
		if(fieldName == null || fieldName.isEmpty()) throw new InvalidObjectException("LuaTable.add(): null or empty field name");
		LuaType type = LuaType.lookup(object);
		if(type == null) throw new InvalidObjectException("Invalid Object as Lua table entry");
		
		data.put(fieldName, new LuaObject(type,object));
		
		return this;
	}
	
	public LuaTable add(String fieldName, int val) throws InvalidObjectException      { return add(fieldName,(Integer) val); }
	/**
	 * Widens to Integer because lookup recognizes only Integer, so a boxed Byte or Short would be
	 * rejected.
	 */
	public LuaTable add(String fieldName, byte val) throws InvalidObjectException     { return add(fieldName,(Integer) ((int) val)); }
	public LuaTable add(String fieldName, short val) throws InvalidObjectException    { return add(fieldName,(Integer) ((int) val)); }
	
	// -----------------------------------------------------------------------------------------
	
	public Object  get(String key)             { LuaObject luaObj = ( data.get(key) ); return (luaObj != null) ? luaObj.object : null; }
	/**
	 * Returns null when the key is missing, holds NIL or holds another type, so callers cannot
	 * tell these cases apart.
	 */
	public String  getString(String key)       { Object o =  get(key); return ((o instanceof String)  ? (String)  get(key) : null); }
	public Integer getInteger(String key)      { Object o =  get(key); return ((o instanceof Integer) ? (Integer) get(key) : null); }
	public Double  getDouble(String key)       { Object o =  get(key); return ((o instanceof Double)  ? (Double)  get(key) : null); }
	public LuaTable getTable(String key)       { Object o =  get(key); return ((o instanceof LuaTable) ? (LuaTable) get(key) : null); }
	public LuaList getList(String key)         { Object o =  get(key); return ((o instanceof LuaList) ? (LuaList) get(key) : null); }
	public Calendar getCalendar(String key)    { Object o =  get(key); return ((o instanceof Calendar) ? (Calendar) get(key) : null); }
	public Boolean getBoolean(String key)      { Object o =  get(key); return ((o instanceof Boolean) ? (Boolean) get(key) : null); }
	
	// ----------------------------------------------------------

	// Serialize in a LuaType format
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append((char) LuaType.TABLE.type_char);
		
		// Entries come out in HashMap iteration order, not insertion order; an empty table
		// serializes as "{}".
		for(Map.Entry<String, LuaObject> e : data.entrySet()) {
			// Field name followed by a separator
			b.append(LuaType.encodeString(e.getKey()));
			b.append(LuaType.SEPARATOR);
			
			Object value = e.getValue().object;
			LuaType value_type = e.getValue().type;
			
			switch(value_type) {
				case NIL:
					b.append(value_type.type_char);
					break;
				case INTEGER:
					b.append(value_type.type_char);
					b.append(((Integer) value).intValue());
					break;
				case DOUBLE:
					b.append(value_type.type_char);
					b.append(((Double) value).doubleValue());
					break;
				case STRING:
					b.append(value_type.type_char);
					b.append(LuaType.encodeString((String) value));
					break;
				case CALENDAR:
					Calendar c = (Calendar) value;
					b.append(value_type.type_char);
					b.append(c.get(Calendar.YEAR));		b.append(LuaType.SEPARATOR);
					// Calendar.MONTH counts from zero, so March, stored as 2, is written as 3.
					b.append(c.get(Calendar.MONTH) + 1); b.append(LuaType.SEPARATOR);
					b.append(c.get(Calendar.DATE));	    b.append(LuaType.SEPARATOR);
					b.append(c.get(Calendar.HOUR_OF_DAY)); b.append(LuaType.SEPARATOR);
					b.append(c.get(Calendar.MINUTE));	   b.append(LuaType.SEPARATOR);
					b.append(c.get(Calendar.SECOND));
					break;
				case BOOLEAN:
					b.append(value_type.type_char);
					b.append(((Boolean) value).booleanValue());
					break;
				case LIST:
					b.append(((LuaList) value).toString());
					break;
				// No type char is written here because a nested table's toString already begins
				// with its own '{'.
				case TABLE:
					b.append(((LuaTable) value).toString());
					break;					
			}
			// Separators between element
			b.append(LuaType.SEPARATOR);
		}

		// Closing table
		b.append(LuaType.TABLE_END);
		
		return b.toString();
	}
		
	/**
	 * Pairs a value with the type chosen for it at add time.
	 */
	public class LuaObject {
		final LuaType type;
		final Object object;
		
		public LuaObject(LuaType type, Object object) {
			this.type   = type;
			this.object = object;
		}
	}
}
