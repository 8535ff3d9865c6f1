/*
 * Assembles one space-separated response line: the constructor seeds it with the type word, each
 * chained add appends a space and one encoded value, and build returns the whole text.
 */
package obvoLia.PresentationEngineAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

class ConsoleResponseBuilder {

	StringBuilder b;

	public ConsoleResponseBuilder(String type) {
		b = new StringBuilder(type);
	}

	public ConsoleResponseBuilder add(int value) {
		b.append(' ');
		b.append(value);
		return this;
	}

	public ConsoleResponseBuilder add(boolean value) {
		b.append(' ');
		b.append(value);
		return this;
	}

	public ConsoleResponseBuilder add(String value) {
		b.append(' ');
		try {
			// URL-encoding keeps a space inside a value from splitting the field; on failure null
			// is returned, ending the chain.
			b.append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		
		return this;
	}

	public ConsoleResponseBuilder add(Calendar value) {
		add(value.get(Calendar.YEAR));
		// Months count from zero, so January is written as 1.
		add(value.get(Calendar.MONTH) + 1);
		add(value.get(Calendar.DAY_OF_MONTH));
		add(value.get(Calendar.HOUR_OF_DAY));
		add(value.get(Calendar.MINUTE));
		add(value.get(Calendar.SECOND));

		return this;
	}

	public ConsoleResponseBuilder add(LuaTable value) {
		b.append(' ');
		b.append(value.toString());
		return this;
	}
	
	public ConsoleResponseBuilder add(LuaList value) {
		b.append(' ');
		b.append(value.toString());
		return this;
	}
	
	public String build() {
		return b.toString();
	}

}
