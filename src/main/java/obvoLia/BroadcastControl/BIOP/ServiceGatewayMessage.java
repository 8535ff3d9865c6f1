/*
 * Parses a service gateway message, whose body has the directory layout, so all parsing comes from
 * DirectoryMessage.
 */
package obvoLia.BroadcastControl.BIOP;

public class ServiceGatewayMessage extends DirectoryMessage {
	
	public static final String object_kind = "srg";
	
	protected ServiceGatewayMessage(byte buffer[], int offset) throws BIOPException {
		super(buffer, offset);
	}
	
	protected ServiceGatewayMessage(Message.Header header, byte buffer[], int offset) throws BIOPException {
		super(header, buffer, offset);
	}
	
}
