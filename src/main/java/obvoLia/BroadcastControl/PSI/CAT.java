/*
 * Wraps a conditional access table section: the constructor rejects any other table id, and
 * descriptor() returns Section's data array unparsed.
 */
package obvoLia.BroadcastControl.PSI;

/**
 * Conditional Access Information Table
 * 
 */
class CAT extends Section {

	/**
	 * CA descriptor
	 */

	public byte[] descriptor() {
		return data;
	}

	public CAT(byte[] buf, int start, int cap) throws PSIException {
		super(buf, start, cap);

		if (table_id != TABLE_ID.CAT.id)
			throw new PSIException(PSIException.Error.CAT_INV_TABLEID);
	}
}
