package obvoLia.BroadcastControl.PSI;

import android.util.Log;

import obvoLia.Util;

/* (ETSI EN 300 468 5.1)
 * In a TS multiplex, a PAT with table_id == 0x00 contains an entry
 * referencing program number == 0x0000 (used to reference the NIT).
 * If present, this entry always occurs first in the PAT.
 * Although there may be several NITs, only the actual NIT for
 * the multiplex shall be referenced with program number = 0x0000.
 * */
public class PAT extends Section {

	/* Public classes */
	public class Program {
		public short number; //16bit
		public short pid; //13bit
		/* Program number for NIT table */
		public static final short PROGRAM_NUMBER_NIT = 0x0000;

		public Program(short number, short pid) {
			this.number = number;
			this.pid = pid;
			// Logs every entry, whatever LOGI is set to.
			Log.i(TAG, String.format("Program number:%d, PID:%04x", number, pid));
		}
	}
	public Program[] programMap;

	private static String TAG = "PAT";

	private static final boolean LOGI = true;

	public short ts_id() { return table_id_ext; }

	/**
	 * The payload is a list of 4-byte entries: a 16-bit program number, then a 13-bit PID in the
	 * next two bytes. An empty payload gives an empty map.
	 */
	public PAT(byte[] buffer, int ptr, int len) throws PSIException {
		super(buffer, ptr, len);

		if (table_id != Section.TABLE_ID.PAT.id)
			throw new PSIException(PSIException.Error.PAT_INV_TABLEID);
		if (data.length%4 != 0)
			throw new PSIException(PSIException.Error.PAT_INV_DATA);

		programMap = new Program[data.length/4];
		for (int p=0; p*4 < data.length; p++) {
			final int ptr_prg = p*4;
			programMap[p] = new Program(Util.Buffer.GetShort(data, ptr_prg),
					Util.Buffer.GetShort13(data, ptr_prg+2));
		}
	}

}
