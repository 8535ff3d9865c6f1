/*
 * Checked exception for transport stream parsing failures. Its message is the Error's fixed
 * description, followed by ": " and the param's text when a param is given; for example,
 * INV_PACKET_LEN with param 100 gives "Invalid packet length: 100".
 */
package obvoLia.BroadcastControl.TS;

public class TSException extends Exception {
	private static final long serialVersionUID = 2968614019673188161L;
	
	public enum Error {
		INV_PACKET_LEN("Invalid packet length"),
		INV_SYNC_BYTE("Invalid Sync byte"),
		CONTINUITY_FAILURE("Packet continuity failure"),
		INV_POINTER_FIELD("Invalid payload pointer_field"),
		UNHANDLED_ADAPT_FIELD("Unhandled adaptation field control");
		
		private String description;
		Error(String description) {
			this.description = description;
		}
	}
	
	private Error error;
	private Object param;
	
	public Error getError() {
		return error;
	}
	
	public TSException(Error error) {
		this(error, null);
	}
	
	public TSException(Error error, Object param) {
		this.error = error;
		this.param = param;
	}
	
	@Override
	public String getMessage() {
		return error.description + ((param != null) ? ": " + param.toString() : "");
	}
}
