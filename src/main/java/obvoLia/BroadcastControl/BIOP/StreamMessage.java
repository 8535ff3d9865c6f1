/*
 * Stream message that parses only the common framing and the object info length; its body fields
 * are left unread.
 */
package obvoLia.BroadcastControl.BIOP;

public class StreamMessage extends Message {
	
	public static final String object_kind = "str";
	
	protected StreamMessage(byte buffer[], int offset) throws BIOPException {
		super(buffer, offset);
	}
	
	protected StreamMessage(Header header, byte buffer[], int offset) throws BIOPException {
		super(header, buffer, offset);
	}
	
}
