/*
 * Defines the exception raised while parsing broadcast table sections, using a fixed set of error
 * codes that each carry a readable description. Parsers throw it with one of these codes and,
 * where useful, the offending value, such as a length, an offset or a formatted checksum pair;
 * both are passed on to BCException unchanged.
 */
package obvoLia.BroadcastControl.PSI;

import obvoLia.BroadcastControl.Types.BCException;
import obvoLia.BroadcastControl.Types.BCException.BCError;

public class PSIException extends BCException {

	private static final long serialVersionUID = -4848493007897687521L;

	/**
	 * Codes are grouped by the table or structure whose check failed; the first three apply to any
	 * section rather than to one table type.
	 */
	public enum Error implements BCError {
		INV_SECTION_LEN("Invalid section length"), 
		INV_SECTION_CRC32("Invalid section checksum"), 
		INV_TABLE_ID("Unknown Table ID"), 

		PAT_INV_TABLEID("Invalid PAT Table ID"), 
		PAT_INV_DATA("Invalid PAT data"), 

		PMT_INV_TABLEID("Invalid PMT Table ID"),
		PMT_INV_DATA("Invalid PMT data"),

		CAT_INV_TABLEID("Invalid CAT Table ID"),

		NIT_INV_DATA("Invalid NIT data"),
		NIT_INV_TABLEID("Invalid NIT Table ID"),

		TOT_INV_TABLEID("Invalid TOT Table ID"),

		AIT_INV_DATA("Invalid AIT data"),
		AIT_INV_TABLEID("Invalid AIT Table ID"),
		AIT_INV_DESC("Invalid AIT Descriptor"),

		UN_MSG_INV_DATA("Invalid U-N Message data"),
		UN_MSG_INV_TABLEID("Invalid U-N Message Table ID"),

		DL_DATA_MSG_INV_DATA("Invalid Download Data Message data"),
		DL_DATA_MSG_INV_TABLEID("Invalid Download Data Message Table ID"),

		SDT_INV_TABLEID("Invalid SDT Table ID"),
		EIT_INV_TABLEID("Invalid EIT Table ID"),

		MSG_HDR_INV_LEN("Message Header invalid length"),
		MSG_HDR_INV_PROT_DISCR("Message Header invalid protocolDiscriminator"),
		MSG_HDR_INV_DSMCC_TYPE("Message Header invalid dsmccType"),
		MSG_HDR_INV_MSG_ID("Message Header invalid messageID"),
		MSG_HDR_INV_TRANS_ID("Message Header invalid transID"),

		ADAPT_HDR_INV_LEN("Adaptation Header invalid length"),

		INV_SI_DESC("Invalid SI Descriptor");

		/**
		 * Set once from the constant's declaration and returned by description(), which overrides
		 * the BCError method.
		 */
		private String description;

		private Error(String description) {
			this.description = description;
		}

		@Override
		public String description() {
			return description;
		}
	}

	/**
	 * Constructor for a PSIException
	 * 
	 * @param error
	 *            Error type
	 */
	public PSIException(Error error) {
		// No parameter is attached, so BCException receives null for it.
		super(error, null);
	}

	/**
	 * Constructor for a PSIException
	 * 
	 * @param error
	 *            Error type
	 * @param param
	 *            Relevant parameter that caused the error
	 */
	public PSIException(Error error, Object param) {
		super(error, param);
	}

}
