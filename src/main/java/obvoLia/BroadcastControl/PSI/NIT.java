/*
 * Parses an NIT section into a network descriptor loop with a 12-bit length, then a 12-bit
 * transport stream loop length, then TSInfo entries. Each entry holds two ids and its own
 * descriptor loop. Every length is checked against the data before descriptors are walked. Any
 * overrun or malformed descriptor throws NIT_INV_DATA.
 */
package obvoLia.BroadcastControl.PSI;

import obvoLia.Util;

import java.util.ArrayList;
import java.util.List;

public class NIT extends Section {

	private static String TAG = "NIT";

    private static final boolean LOGV = false;

	public short network_id() { return table_id_ext; }

	public static final byte program_number = 0; //must be always 0
	public short nw_desc_len; // 12 bits
	public Types.SIDescriptor[] descriptors;
	public short ts_loop_len; // 12 bits
	public TSInfo[] tsInfo;

	/**
	 * Inner class, so each entry belongs to a NIT instance; size() is the 6 header bytes plus its
	 * descriptor loop and steps the parser forward.
	 */
	public class TSInfo {
        public int size() { return 6+ts_desc_len; }
		public short ts_id;
		public short orig_nw_id;
		public short ts_desc_len; // 12 bits
		public Types.SIDescriptor[] ts_desc;
		public TSInfo(byte[] buffer, int ptr) throws PSIException {
			if (ptr < 0 || ptr + 6 > buffer.length)
				throw new PSIException(PSIException.Error.NIT_INV_DATA);
			ts_id = Util.Buffer.GetShort(buffer, ptr);
			ptr += 2;
			orig_nw_id = Util.Buffer.GetShort(buffer, ptr);
			ptr += 2;
			ts_desc_len = Util.Buffer.GetShort12(buffer, ptr);
			ptr += 2;
			// The descriptor loop must fit the buffer before it is walked.
			if (ts_desc_len < 0 || ptr + ts_desc_len > buffer.length)
				throw new PSIException(PSIException.Error.NIT_INV_DATA);

			// ts_desc becomes an empty array, not null, when the loop is empty.
			List<Types.SIDescriptor> descs = new ArrayList<Types.SIDescriptor>();
			if (ts_desc_len > 0) {
				int desc_ptr = ptr;
				int desc_end = ptr + ts_desc_len;
				while (desc_ptr < desc_end) {
					// Each descriptor needs its two header bytes and a positive size within the
					// loop, which keeps the walk advancing.
					if (desc_ptr + 2 > desc_end)
						throw new PSIException(PSIException.Error.NIT_INV_DATA);
					Types.SIDescriptor desc = Types.SIDescriptor.factory(buffer, desc_ptr);
					if (desc.size() <= 0 || desc_ptr + desc.size() > desc_end)
						throw new PSIException(PSIException.Error.NIT_INV_DATA);
					descs.add(desc);
					desc_ptr += desc.size();
				}
			}
			ts_desc = descs.toArray(new Types.SIDescriptor[0]);
		}
	}


	public NIT(byte[] buffer, int ptr, int len) throws PSIException {
		super(buffer, ptr, len);

		// Check tableid
		if (table_id != Section.TABLE_ID.NIT_REAL_NW.id &&
				table_id != Section.TABLE_ID.NIT_OTHER_NW.id)
			throw new PSIException(PSIException.Error.NIT_INV_TABLEID);

		// Check data
		if (data.length < 2)
			throw new PSIException(PSIException.Error.NIT_INV_DATA);

		// Parsing data
		ptr = 0;
		// The network descriptor loop length comes first in data.
		nw_desc_len = Util.Buffer.GetShort12(data, ptr);
		ptr += 2;
		// Room is needed for both 2-byte length fields plus the network descriptors, so
		// nw_desc_len 10 needs at least 14 bytes.
		if (nw_desc_len < 0 || data.length < 2 + 2 + nw_desc_len)
			throw new PSIException(PSIException.Error.NIT_INV_DATA);
		List<Types.SIDescriptor> descs = new ArrayList<Types.SIDescriptor>();
		if (nw_desc_len > 0) {
			int desc_ptr = ptr;
			int desc_end = ptr + nw_desc_len;
			while (desc_ptr < desc_end) {
				if (desc_ptr + 2 > desc_end)
					throw new PSIException(PSIException.Error.NIT_INV_DATA);
				Types.SIDescriptor desc = Types.SIDescriptor.factory(data, desc_ptr);
				if (desc.size() <= 0 || desc_ptr + desc.size() > desc_end)
					throw new PSIException(PSIException.Error.NIT_INV_DATA);
				descs.add(desc);
				desc_ptr += desc.size();
			}
			// ptr lands after the network descriptors; with none it stays at 2.
			ptr = desc_ptr;
		}
		descriptors = descs.toArray(new Types.SIDescriptor[0]);
		ts_loop_len = Util.Buffer.GetShort12(data, ptr);
		ptr += 2;
		// With nw_desc_len 10 and ts_loop_len 12, data must hold at least 26 bytes. Entries below
		// are read until data ends, so ts_loop_len only enters this check.
		if (data.length < 2 + 2 + ts_loop_len + nw_desc_len)
			throw new PSIException(PSIException.Error.NIT_INV_DATA);
		List<TSInfo> tsis = new ArrayList<TSInfo>();
		while (ptr < data.length) {
			TSInfo tsi = new TSInfo(data, ptr);
			tsis.add(tsi);
			ptr += tsi.size();
		}
		tsInfo = tsis.toArray(new TSInfo[0]);
	}

}
