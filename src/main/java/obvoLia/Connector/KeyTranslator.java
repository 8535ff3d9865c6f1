/*
 * Translates Android key codes to string key names and back, using three tables chosen by
 * capitalization: lower-case letters, upper-case letters, and a shared table for digits, function,
 * navigation and media keys. Each encode overload reduces its input to an action, a key code and a
 * caps mode, then builds a message of "key", the name and "true" or "false" for key-up. A lookup
 * in a caps table falls back to the shared table, while parsing a name searches all three tables.
 * The tables are filled once, in the private constructor of the single shared instance.
 */
package obvoLia.Connector;

import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyTranslator {

	/**
	 * Two-way map between key code and name. Setting a code that is already present replaces its
	 * name, so code-to-name keeps only the last name given for that code, while name-to-code keeps
	 * every name.
	 */
	private static class KeyEntries {
		private final SparseArray<String> codeToName = new SparseArray<String>();
		private final Map<String, Integer> nameToCode = new HashMap<String, Integer>();

		public String get(Integer code) {
			return codeToName.get(code);
		}

		public Integer get(String name) {
			return nameToCode.get(name);
		}

		public void set(Integer code, String name) {
			codeToName.put(code, name);
			nameToCode.put(name, code);
		}
	}

	/**
	 * Single shared instance; the constructor is private, and the tables are only written while it
	 * runs.
	 */
	public static final KeyTranslator keyTranslator = new KeyTranslator();

	/**
	 * Indexes into codeTables, so the order of the three entries in that array must match these
	 * values.
	 */
	private static final int NO_CAPS = 0;
	private static final int LO_CAPS = 1;
	private static final int HI_CAPS = 2;

	private final KeyEntries[] codeTables = { new KeyEntries(),
			new KeyEntries(), new KeyEntries() };

	private KeyTranslator() {
		addCode(LO_CAPS, KeyEvent.KEYCODE_A, "a");
		addCode(LO_CAPS, KeyEvent.KEYCODE_B, "b");
		addCode(LO_CAPS, KeyEvent.KEYCODE_C, "c");
		addCode(LO_CAPS, KeyEvent.KEYCODE_D, "d");
		addCode(LO_CAPS, KeyEvent.KEYCODE_E, "e");
		addCode(LO_CAPS, KeyEvent.KEYCODE_F, "f");
		addCode(LO_CAPS, KeyEvent.KEYCODE_G, "g");
		addCode(LO_CAPS, KeyEvent.KEYCODE_H, "h");
		addCode(LO_CAPS, KeyEvent.KEYCODE_I, "i");
		addCode(LO_CAPS, KeyEvent.KEYCODE_J, "j");
		addCode(LO_CAPS, KeyEvent.KEYCODE_K, "k");
		addCode(LO_CAPS, KeyEvent.KEYCODE_L, "l");
		addCode(LO_CAPS, KeyEvent.KEYCODE_M, "m");
		addCode(LO_CAPS, KeyEvent.KEYCODE_N, "n");
		addCode(LO_CAPS, KeyEvent.KEYCODE_O, "o");
		addCode(LO_CAPS, KeyEvent.KEYCODE_P, "p");
		addCode(LO_CAPS, KeyEvent.KEYCODE_Q, "q");
		addCode(LO_CAPS, KeyEvent.KEYCODE_R, "r");
		addCode(LO_CAPS, KeyEvent.KEYCODE_S, "s");
		addCode(LO_CAPS, KeyEvent.KEYCODE_T, "t");
		addCode(LO_CAPS, KeyEvent.KEYCODE_U, "u");
		addCode(LO_CAPS, KeyEvent.KEYCODE_V, "v");
		addCode(LO_CAPS, KeyEvent.KEYCODE_W, "w");
		addCode(LO_CAPS, KeyEvent.KEYCODE_X, "x");
		addCode(LO_CAPS, KeyEvent.KEYCODE_Y, "y");
		addCode(LO_CAPS, KeyEvent.KEYCODE_Z, "z");
		addCode(HI_CAPS, KeyEvent.KEYCODE_A, "A");
		addCode(HI_CAPS, KeyEvent.KEYCODE_B, "B");
		addCode(HI_CAPS, KeyEvent.KEYCODE_C, "C");
		addCode(HI_CAPS, KeyEvent.KEYCODE_D, "D");
		addCode(HI_CAPS, KeyEvent.KEYCODE_E, "E");
		addCode(HI_CAPS, KeyEvent.KEYCODE_F, "F");
		addCode(HI_CAPS, KeyEvent.KEYCODE_G, "G");
		addCode(HI_CAPS, KeyEvent.KEYCODE_H, "H");
		addCode(HI_CAPS, KeyEvent.KEYCODE_I, "I");
		addCode(HI_CAPS, KeyEvent.KEYCODE_J, "J");
		addCode(HI_CAPS, KeyEvent.KEYCODE_K, "K");
		addCode(HI_CAPS, KeyEvent.KEYCODE_L, "L");
		addCode(HI_CAPS, KeyEvent.KEYCODE_M, "M");
		addCode(HI_CAPS, KeyEvent.KEYCODE_N, "N");
		addCode(HI_CAPS, KeyEvent.KEYCODE_O, "O");
		addCode(HI_CAPS, KeyEvent.KEYCODE_P, "P");
		addCode(HI_CAPS, KeyEvent.KEYCODE_Q, "Q");
		addCode(HI_CAPS, KeyEvent.KEYCODE_R, "R");
		addCode(HI_CAPS, KeyEvent.KEYCODE_S, "S");
		addCode(HI_CAPS, KeyEvent.KEYCODE_T, "T");
		addCode(HI_CAPS, KeyEvent.KEYCODE_U, "U");
		addCode(HI_CAPS, KeyEvent.KEYCODE_V, "V");
		addCode(HI_CAPS, KeyEvent.KEYCODE_W, "W");
		addCode(HI_CAPS, KeyEvent.KEYCODE_X, "X");
		addCode(HI_CAPS, KeyEvent.KEYCODE_Y, "Y");
		addCode(HI_CAPS, KeyEvent.KEYCODE_Z, "Z");
		addCode(NO_CAPS, KeyEvent.KEYCODE_0, "0");
		addCode(NO_CAPS, KeyEvent.KEYCODE_1, "1");
		addCode(NO_CAPS, KeyEvent.KEYCODE_2, "2");
		addCode(NO_CAPS, KeyEvent.KEYCODE_3, "3");
		addCode(NO_CAPS, KeyEvent.KEYCODE_4, "4");
		addCode(NO_CAPS, KeyEvent.KEYCODE_5, "5");
		addCode(NO_CAPS, KeyEvent.KEYCODE_6, "6");
		addCode(NO_CAPS, KeyEvent.KEYCODE_7, "7");
		addCode(NO_CAPS, KeyEvent.KEYCODE_8, "8");
		addCode(NO_CAPS, KeyEvent.KEYCODE_9, "9");
		addCode(NO_CAPS, KeyEvent.KEYCODE_PAGE_DOWN, "PAGE_DOWN");
		addCode(NO_CAPS, KeyEvent.KEYCODE_PAGE_UP, "PAGE_UP");
		addCode(NO_CAPS, KeyEvent.KEYCODE_F1, "F1");
		addCode(NO_CAPS, KeyEvent.KEYCODE_F2, "F2");
		addCode(NO_CAPS, KeyEvent.KEYCODE_F3, "F3");
		addCode(NO_CAPS, KeyEvent.KEYCODE_F4, "F4");
		addCode(NO_CAPS, KeyEvent.KEYCODE_F5, "F5");
		addCode(NO_CAPS, KeyEvent.KEYCODE_F6, "F6");
		addCode(NO_CAPS, KeyEvent.KEYCODE_F7, "F7");
		addCode(NO_CAPS, KeyEvent.KEYCODE_F8, "F8");
		addCode(NO_CAPS, KeyEvent.KEYCODE_F9, "F9");
		addCode(NO_CAPS, KeyEvent.KEYCODE_F10, "F10");
		addCode(NO_CAPS, KeyEvent.KEYCODE_F11, "F11");
		addCode(NO_CAPS, KeyEvent.KEYCODE_F12, "F12");
		addCode(NO_CAPS, KeyEvent.KEYCODE_PLUS, "PLUS_SIGN");
		addCode(NO_CAPS, KeyEvent.KEYCODE_MINUS, "MINUS_SIGN");
		addCode(NO_CAPS, KeyEvent.KEYCODE_STAR, "ASTERISK");
		addCode(NO_CAPS, KeyEvent.KEYCODE_POUND, "NUMBER_SIGN");
		addCode(NO_CAPS, KeyEvent.KEYCODE_PERIOD, "PERIOD");
		// KEYCODE_UNKNOWN receives many names here and below, and each later one replaces the
		// earlier in code-to-name. After construction, encoding KEYCODE_UNKNOWN yields "NULL",
		// while parsing "SUPER", "EXIT", "TAP" and the like each yields KEYCODE_UNKNOWN.
		addCode(NO_CAPS, KeyEvent.KEYCODE_UNKNOWN, "SUPER");
		addCode(NO_CAPS, KeyEvent.KEYCODE_SYSRQ, "PRINTSCREEN");
		addCode(NO_CAPS, KeyEvent.KEYCODE_MENU, "MENU");
		addCode(NO_CAPS, KeyEvent.KEYCODE_INFO, "INFO");
		addCode(NO_CAPS, KeyEvent.KEYCODE_GUIDE, "EPG");
		addCode(NO_CAPS, KeyEvent.KEYCODE_DPAD_DOWN, "CURSOR_DOWN");
		addCode(NO_CAPS, KeyEvent.KEYCODE_DPAD_LEFT, "CURSOR_LEFT");
		addCode(NO_CAPS, KeyEvent.KEYCODE_DPAD_RIGHT, "CURSOR_RIGHT");
		addCode(NO_CAPS, KeyEvent.KEYCODE_DPAD_UP, "CURSOR_UP");
		addCode(NO_CAPS, KeyEvent.KEYCODE_CHANNEL_DOWN, "CHANNEL_DOWN");
		addCode(NO_CAPS, KeyEvent.KEYCODE_CHANNEL_UP, "CHANNEL_UP");
		addCode(NO_CAPS, KeyEvent.KEYCODE_VOLUME_DOWN, "VOLUME_DOWN");
		addCode(NO_CAPS, KeyEvent.KEYCODE_VOLUME_UP, "VOLUME_UP");
		addCode(NO_CAPS, KeyEvent.KEYCODE_ENTER, "ENTER");
		addCode(NO_CAPS, KeyEvent.KEYCODE_DPAD_CENTER, "OK");
		addCode(NO_CAPS, KeyEvent.KEYCODE_PROG_RED, "RED");
		addCode(NO_CAPS, KeyEvent.KEYCODE_PROG_GREEN, "GREEN");
		addCode(NO_CAPS, KeyEvent.KEYCODE_PROG_YELLOW, "YELLOW");
		addCode(NO_CAPS, KeyEvent.KEYCODE_PROG_BLUE, "BLUE");
		addCode(NO_CAPS, KeyEvent.KEYCODE_DEL, "BACKSPACE");
		addCode(NO_CAPS, KeyEvent.KEYCODE_BACK, "BACK");
		addCode(NO_CAPS, KeyEvent.KEYCODE_ESCAPE, "ESCAPE");
		addCode(NO_CAPS, KeyEvent.KEYCODE_UNKNOWN, "EXIT");
		addCode(NO_CAPS, KeyEvent.KEYCODE_POWER, "POWER");
		addCode(NO_CAPS, KeyEvent.KEYCODE_MEDIA_REWIND, "REWIND");
		addCode(NO_CAPS, KeyEvent.KEYCODE_MEDIA_STOP, "STOP");
		addCode(NO_CAPS, KeyEvent.KEYCODE_MEDIA_EJECT, "EJECT");
		addCode(NO_CAPS, KeyEvent.KEYCODE_MEDIA_PLAY, "PLAY");
		addCode(NO_CAPS, KeyEvent.KEYCODE_MEDIA_RECORD, "RECORD");
		addCode(NO_CAPS, KeyEvent.KEYCODE_MEDIA_PAUSE, "PAUSE");
		addCode(NO_CAPS, KeyEvent.KEYCODE_UNKNOWN, "GREATER_THAN_SIGN");
		addCode(NO_CAPS, KeyEvent.KEYCODE_UNKNOWN, "LESS_THAN_SIGN");
		addCode(NO_CAPS, KeyEvent.KEYCODE_UNKNOWN, "TAP");
		addCode(NO_CAPS, KeyEvent.KEYCODE_MUTE, "MUTE");
		addCode(NO_CAPS, KeyEvent.KEYCODE_UNKNOWN, "AUDIO");
		addCode(NO_CAPS, KeyEvent.KEYCODE_UNKNOWN, "CHANNEL");
		addCode(NO_CAPS, KeyEvent.KEYCODE_UNKNOWN, "FAVORITES");
		addCode(NO_CAPS, KeyEvent.KEYCODE_UNKNOWN, "SUBTITLE");
		addCode(NO_CAPS, KeyEvent.KEYCODE_UNKNOWN, "ASPECT");
		addCode(NO_CAPS, KeyEvent.KEYCODE_UNKNOWN, "CH34");
		addCode(NO_CAPS, KeyEvent.KEYCODE_UNKNOWN, "VIDEO");
		addCode(NO_CAPS, KeyEvent.KEYCODE_UNKNOWN, "NAV");
		addCode(NO_CAPS, KeyEvent.KEYCODE_UNKNOWN, "NULL");
	}

	/**
	 * caps must be NO_CAPS, LO_CAPS or HI_CAPS; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void addCode(int caps, Integer intCode, String gingaCode) {
		codeTables[caps].set(intCode, gingaCode);
	}

	/**
	 * Returns null when neither table knows the code. For example, HI_CAPS with KEYCODE_5 misses
	 * the upper-case table and falls back to the shared one, giving "5"; NO_CAPS with KEYCODE_A
	 * gives null because letters live only in the caps tables.
	 */
	private String getCode(int caps, Integer intCode) {
		String result = codeTables[caps].get(intCode);
		if (result != null)
			return result;
		return codeTables[NO_CAPS].get(intCode);
	}

	public List<String> encode(int eventType, int keyCode, int capsMode) {
		// Becomes "true" only for ACTION_UP; ACTION_DOWN and any other action give "false".
		String isUp = "" + (eventType == KeyEvent.ACTION_UP);
		// capsMode outside 0 to 2 throws ArrayIndexOutOfBoundsException before the unknown-key
		// check runs.
		String code = getCode(capsMode, keyCode);
		if (code == null) {
			throw new RuntimeException("Key Event \""
					+ KeyEvent.keyCodeToString(keyCode) + "\" unknown");
		}
		// Message order is fixed: the tag "key", then the name, then the key-up flag. The list
		// returned by Arrays.asList cannot grow or shrink.
		return Arrays.asList("key", code, isUp);
	}

	public List<String> encode(int keyCode) {
		// Shorthand for a lower-case key press, so KEYCODE_A encodes as ["key", "a", "false"].
		return encode(KeyEvent.ACTION_DOWN, keyCode, LO_CAPS);
	}

	public List<String> encode(KeyEvent event) {
		int capsMode;
		// isCapsLockOn was added in API level 11, so older devices decide case from Shift alone.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			capsMode = event.isShiftPressed() ? HI_CAPS : LO_CAPS;
		else
			capsMode = event.isShiftPressed() || event.isCapsLockOn() ? HI_CAPS
					: LO_CAPS;
		// Shift or Caps Lock picks the upper-case table, but getCode still falls back to the
		// shared table. For example, Shift with KEYCODE_1 gives "1".
		return encode(event.getAction(), event.getKeyCode(), capsMode);
	}

	public KeyEvent parse(String code) {
		int keyCode = parseKeyCode(code);
		// The event carries no meta state, so "A" and "a" both produce an unshifted KEYCODE_A
		// press.
		return new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
	}

	public int parseKeyCode(String code) {
		// Starts at -1 so that a miss can be told apart from a match; every code in the tables is
		// zero or more.
		int result = -1;
		// Names are case-sensitive, so "a" matches in the lower-case table and "A" in the
		// upper-case one. No name appears in two tables, so the search order does not change the
		// result.
		for (KeyEntries codeTable : codeTables) {
			Integer intCode = codeTable.get(code);
			if (intCode != null) {
				result = intCode;
				break;
			}
		}
		if (result == -1) {
			throw new RuntimeException("Key Event \"" + code + "\" unknown");
		}
		return result;
	}

}
