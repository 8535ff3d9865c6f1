package obvoLia.PresentationEngineAPI;

import android.util.Log;

import obvoLia.BroadcastControl.IBroadcastControlCC;
import obvoLia.MiddlewareManager.IMiddlewareManagerCC;

import jalvoRia.IPresentationEngineCB;

import java.io.InvalidObjectException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.Calendar;

/**
 * Parses data strings and triggers the corresponding handlers
 */
class ConsoleDataProcessor {

	/**
	 * The LOGE, LOGW and LOGD flags are derived from this level; at 3 all three are true.
	 */
	final private static String TAG = "Console";
	final private static int LOG_LEVEL = 3;
	final private static boolean LOGE = LOG_LEVEL >= 0, LOGW = LOG_LEVEL >= 1,
			LOGD = LOG_LEVEL >= 3;

	enum Opcode {
		LUA_EVENT, SMS_REGISTER, SMS_SEND, TCP_CONNECT;

		/**
		 * An exact, case-sensitive match against the constant names. Unknown text yields null
		 * instead of the exception Opcode.valueOf would throw.
		 */
		public static Opcode lookup(String data) {
			for (Opcode o : Opcode.values()) {
				if (o.name().equals(data))
					return o;
			}
			return null;
		}
	}

	/**
	 * The parser state lives in the outer fields data and offset, which every handler reads and
	 * advances.
	 */
	private ConsoleDataHandlers handlers = new ConsoleDataHandlers();

	IBroadcastControlCC broadcast;
	IPresentationEngineCB callbacks;

	public ConsoleDataProcessor(IMiddlewareManagerCC manager,
			IPresentationEngineCB callbacks) {
		this.broadcast = manager.getBroadcastControlInstance();
		this.callbacks = callbacks;
	}

	private String data;
	private int offset;

	/**
	 * Processes data as described by the protocol
	 * 
	 * @param data
	 *            a String containing the data as defined by the protocol
	 */
	public boolean processReceivedData(String data) {
		try {
			// processReceivedData resets the shared cursor, so calls must not overlap or they
			// would corrupt each other's offset.
			this.data = data;
			offset = 0;

			//Get the opcode that specifies the data format and decode.
			String requestName = handlers.readString();
			Opcode reqcode = Opcode.lookup(requestName);
			// Unknown opcodes are rejected before logging, so only recognised requests appear in
			// the log.
			if (reqcode == null) {
				return false;
			}

			Log.d(TAG, ("<< " + data));

			switch (reqcode) {
			case LUA_EVENT:
				handlers.LuaEvent();
				return true;
			case SMS_REGISTER:
				handlers.SMSRegister();
				return true;
			case SMS_SEND:
				handlers.SMSSend();
				return true;
			case TCP_CONNECT:
				handlers.TCPConnect();
				return true;
			}

			// This line is reached only if an Opcode constant has no case above.
			Log.w(TAG, "request " + requestName + " not handled yet");

		} catch (Exception e) {
			// Any parse failure, such as NumberFormatException from readInt or a missing token,
			// ends up here and makes the call return false.
			Log.e(TAG, "Error in ConsoleDataSession.processData", e);
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * This class handles the user commands
	 * 
	 */
	private class ConsoleDataHandlers {

		/**
		 * Parses a String, scanning until a space (' ') or the end of the data
		 * string is reached.
		 * 
		 */
		private String readString() {
			// Tokens are separated by single spaces. Two adjacent spaces produce an empty token.
			int idx = data.indexOf(' ', offset);
			String r;

			// The last token runs to the end of the data, and offset is set to the length so later
			// reads see no more input.
			if (idx < 0) {
				r = data.substring(offset);
				offset = data.length();
			} else {
				r = data.substring(offset, idx);
				offset = idx + 1;
			}

			try {
				// Tokens are URL-decoded, so a space inside a value must arrive as '+' or %20.
				r = URLDecoder.decode(r, "UTF-8");
				return r;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Parses a number
		 * 
		 * @return the int value corresponding to the number in data
		 */
		private int readInt() {
			// Integer.decode also accepts hex and octal forms: "0x1F" gives 31 and "010" gives 8.
			return Integer.decode(readString());
		}

		/**
		 * Parses a boolean value
		 * 
		 * @return the respective truth value in data
		 */
		private boolean readBoolean() {
			// Any token other than "true", in any letter case, reads as false.
			return Boolean.valueOf(readString());
		}

		/**
		 * Parses a calendar
		 * 
		 * @return a Calendar object with the respective Java value in data
		 * 
		 */
		private Calendar readCalendar() {
			Calendar value = Calendar.getInstance();
			// Java evaluates the arguments left to right, so the fields must appear in the order
			// year, month, day, hour, minute, second. The wire month is 1-based and Calendar
			// months are 0-based, so 3 becomes 2.
			value.set(readInt(), readInt() - 1, readInt(), readInt(),
					readInt(), readInt());
			return value;
		}

		/**
		 * Parses a LuaList from data
		 * 
		 * @return a LuaList object corresponding to data
		 * @throws ParseException
		 * @throws InvalidObjectException
		 */
		private LuaList readList() throws ParseException, InvalidObjectException {
			LuaList list = new LuaList();

			if ((offset < data.length())
					&& (data.charAt(offset) == LuaType.LIST.type_char)) {
				offset++;
				LuaType listType = (offset < data.length()) ? LuaType.lookup(data.charAt(offset)) : null;
				if (listType == null) {
					throw new InvalidObjectException("List data type error");
				}
				// Tables and lists as elements carry their own marker; other types give it once
				if (listType != LuaType.TABLE && listType != LuaType.LIST)
					offset++;

				/* Read each value of the list */
				while (true) {
					if (offset >= data.length()) {
						throw new ParseException("List start end error", offset);
					}

					if (data.charAt(offset) == ']') {
						offset++;
						skipSeparator();
						break;
					}

					switch (listType) {
					case INTEGER:
						list.add(readInt());
						break;
					case STRING:
						list.add(readString());
						break;
					case CALENDAR:
						list.add(readCalendar());
						break;
					case BOOLEAN:
						list.add(readBoolean());
						break;
					case LIST:
						list.add(readList());
						break;
					case TABLE:
						list.add(readTable());
						break;
					default:
						throw new InvalidObjectException(
								"List data type can't be " + listType);
					}
				}

			} else {
				throw new ParseException("List start parse error", offset);
			}
			return list;
		}

		/**
		 * Parses a LuaTable from data
		 * 
		 * @return a LuaTable object corresponding to data
		 * @throws ParseException
		 * @throws InvalidObjectException
		 */
		private LuaTable readTable() throws ParseException, InvalidObjectException {
			LuaTable table = new LuaTable();

			if ((offset < data.length())
					&& (data.charAt(offset) == LuaType.TABLE.type_char)) {
				offset++;

				/* Read each name and value of the table */
				while (true) {
					if (offset >= data.length()) {
						throw new ParseException(
								"Data underflow during table field name parsing",
								offset);
					}
					if (data.charAt(offset) == '}') {
						offset++;
						break;
					}

					String fieldName = readString();
					if (offset >= data.length()) {
						throw new ParseException(
								"Data underflow during table field value parsing",
								offset);
					}

					Object fieldValue;
					// Each field is a name token followed by a type marker and then the value.
					LuaType obj_type = LuaType.lookup(data.charAt(offset));
					if (obj_type == null) {
						throw new InvalidObjectException(
								"Invalid object when decoding table Entry");
					}
					switch (obj_type) {
					case NIL:
						// Scalar values skip their marker here before the value is read. LIST and
						// TABLE values keep their marker, because readList and readTable check it
						// themselves.
						offset++;
						fieldValue = null;
						break;
					case INTEGER:
						offset++;
						fieldValue = readInt();
						break;
					case STRING:
						offset++;
						fieldValue = readString();
						break;
					case CALENDAR:
						offset++;
						fieldValue = readCalendar();
						break;
					case BOOLEAN:
						offset++;
						fieldValue = readBoolean();
						break;
					case LIST:
						fieldValue = readList();
						break;
					case TABLE:
						fieldValue = readTable();
						break;
					default:
						throw new InvalidObjectException(
								"This should never happen.");
					}

					table.add(fieldName, fieldValue);
				}
			} else {
				throw new ParseException("Table start parse error", offset);
			}

			// After '}' only a separator or the end may follow
			if (offset < data.length() && data.charAt(offset) != LuaType.SEPARATOR) {
				throw new ParseException("Table end parse error", offset);
			}
			skipSeparator();

			return table;
		}

		private void skipSeparator() {
			if (offset < data.length() && data.charAt(offset) == LuaType.SEPARATOR)
				offset++;
		}

		/**
		 * Handles an event. Nested inside a Lua object
		 * 
		 */
		private void LuaEvent() {
			LuaTable event = null;
			try {
				// A malformed event is logged and dropped rather than reported to the caller.
				event = readTable();
			} catch (InvalidObjectException e) {
				Log.w(TAG, "Invalid data parsing Lua Event (ignored)");
			} catch (ParseException e) {
				Log.w(TAG, "Parse error on Lua Event (ignored)");
			}

			if (event != null) {
				String event_class = event.getString("class");

				//Generic script interface
				if ("si".equals(event_class)) {
					broadcast.notifyLuaEvent(event);

				} else if ("sms".equals(event_class)) {
					String type = event.getString("type");

					// An sms event with no type is treated as a send.
					if ((type == null) || "send".equals(type)) {
						String to = event.getString("to");
						String message = event.getString("value");
						String operation_id = event.getString("id");
						callbacks.OnSendSMS(to, message, operation_id);

					} else if ("register".equals(type)) {
						int port = event.getInteger("port");
						callbacks.OnSMSRegisterPort(port, true);

					} else if ("unregister".equals(type)) {
						int port = event.getInteger("port");
						callbacks.OnSMSRegisterPort(port, false);
					}
				}
			}
		}

		/**
		 * This method handles the registration and deregistration of ports to
		 * interact with SMS service.
		 */
		public void SMSRegister() {
			// Arguments are read in wire order, port first and then the register flag.
			int port = readInt();
			boolean register = readBoolean();

			callbacks.OnSMSRegisterPort(port, register);
		}

		/**
		 * This method is invoked to send an SMS message to sms device
		 */
		public void SMSSend() {
			String phone_number = readString();
			String message = readString();
			String operation_id = readString();

			callbacks.OnSendSMS(phone_number, message, operation_id);
		}

		public void TCPConnect() {
			String host = readString();
			String port = readString();
			String operationId = readString();

			callbacks.OnConnectTCP(host, port, operationId);
		}
	}
}
