/*
 * Defines the one exception type raised by the BIOP parsers in this package, each failure tagged
 * with an Error constant whose text says which structure or field was rejected. The constants fall
 * into groups for IOR parts, the common message framing and the per-kind message bodies, so the
 * constant shows a caller where parsing stopped.
 */
package obvoLia.BroadcastControl.BIOP;

import obvoLia.BroadcastControl.Types.BCException;

/**
 * BIOP/ISO13818-6 exception
 */
public class BIOPException extends BCException {
	private static final long serialVersionUID = 7071472109544832461L;
	
	/**
	 * Each constant supplies its readable text through description(), which overrides the BCError
	 * method; the text is fixed when the constant is built.
	 */
	public enum Error implements obvoLia.BroadcastControl.Types.BCException.BCError {
		INV_IOR_LEN("Invalid IOR length"),
		INV_PROF_LEN("Invalid Profile Body length"),
		INV_PROF_DATA("Invalid Profile Body data"),
		INV_COMP_LEN("Invalid Component length"),
		INV_COMP_DATA("Invalid Component data"),
		INV_LITE_COMP_LEN("Invalid Lite Component length"),
		INV_OBJ_LOC_LEN("Invalid Object Location length"),
		INV_CON_BND_LEN("Invalid Conn Binder length"),
		INV_CON_BND_DATA("Invalid Conn Binder data"),
		INV_TAP_LEN("Invalid Tap length"),

		INV_BIOP_VER("Unsupported BIOP version"),
		INV_MESSAGE_LEN("Invalid BIOP Message length"),
		INV_MESSAGE_DATA("Invalid BIOP Message data"),
		INV_MESSAGE_SIZE("Invalid BIOP Message size"),
		INV_MESSAGE_MAGIC("Invalid BIOP Message Magic field"),
		INV_MESSAGE_TYPE("Invalid BIOP Message type"),

		INV_DIR_LEN("Invalid Directory Message length"),
		INV_DIR_DATA("Invalid Directory Message data"),
		INV_FIL_LEN("Invalid File Message length"),
		INV_FIL_DATA("Invalid File Message data"),

		INV_STR_LEN("Invalid Stream Message length"),
		INV_STR_DATA("Invalid Stream Message data"),
		INV_SRG_LEN("Invalid ServiceGateway Message length"),
		INV_SRG_DATA("Invalid ServiceGateway Message data"),
		INV_STE_LEN("Invalid StreamEvent Message length"),
		INV_STE_DATA("Invalid StreamEvent Message data"),
		INV_BIND_LEN("Invalid Binding length"),
		INV_BIND_TYPE("Invalid Binding type");
		
		private String description;
		Error(String description) {
			this.description = description;
		}
		
		@Override
		public String description() {
			return description;
		}
	}
	
	public BIOPException(Error error) {
		super(error, null);
	}
	
	/**
	 * param carries the offending value for context, such as a buffer length, a bad count or a
	 * field name; the one-argument form passes null.
	 */
	public BIOPException(Error error, Object param) {
		super(error, param);
	}
}
