package obvoLia.PresentationEngineAPI;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Each constant's char is written in front of its serialized value so the value's type can be read
 * back.
 */
public enum LuaType {
	NIL('V'),      		     // nil value
	INTEGER('I'),
	DOUBLE('D'),
	STRING('S'),
	CALENDAR('C'),
	BOOLEAN('Z'),
	LIST('['),
	TABLE('{');	    
    
    public final char type_char;
   
    private static final String TAG = "LuaType";
    private static final boolean LOGE = true;
    
    // char(s) to request the end of a list/table...
    public static final char SEPARATOR  = ' ';  // used to separate a fieldname from its typed value, and items of a table/list
    public static final char LIST_END    = ']'; // end of a list
    public static final char TABLE_END   = '}'; // end of a table
    
    /** Retains the associated char. */
    private LuaType(char type) { this.type_char = type; }
    
    /** Find correspondent LuaType of a char */
    public static LuaType lookup(char type) {
    	// Returns null for chars that are not type chars, including LIST_END and TABLE_END.
    	for(LuaType t : LuaType.values())
    		if(t.type_char == type) return t;
    	return null;
    }
    
    // This method does not return TABLE_END for tables or LIST_END for lists,
    // This method is concerned with the whole table or list, not the neither ending char.
    public static LuaType lookup(Object value) {
    	// Null maps to NIL so tables can hold nil entries.
    	if( value == null)      		   return NIL;
    	if( value instanceof Integer) 	   return INTEGER;
    	if( value instanceof Double)	   return DOUBLE;
    	if( value instanceof String)	   return STRING;
    	if( value instanceof LuaTable)	   return TABLE;
    	if( value instanceof Boolean)	   return BOOLEAN;
    	if( value instanceof LuaList)	   return LIST;
    	if( value instanceof Calendar)	   return CALENDAR;
    	// Null means the type cannot be serialized; LuaTable.add throws on it.
    	return null;
    }
    
    // Used to encode Strings inside Table/List LuaType serialization
    public static String encodeString(String s) {
    	try {
    		// Spaces become '+' and brackets and braces become %XX escapes, so an encoded string
    		// never contains SEPARATOR or an end char.
    		s = URLEncoder.encode(s,"UTF-8");
    	} catch(UnsupportedEncodingException e) {
    		// UTF-8 is required on every Java platform. If this branch ran, the string would be
    		// returned unencoded.
    		if(LOGE) Log.e(TAG,"Error URLEncode Lua string field/object");
    	}
    	return s;
    }
}
