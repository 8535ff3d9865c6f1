/*
 * Parses a time offset section, in which a 40-bit UTC time follows the three-byte section start.
 * The payload in data then begins with a 12-bit descriptor loop length, followed by the
 * descriptors. getTimeOffset picks an offset from the first local time offset entry it finds and
 * caches that entry after the first call. getOffsetTime applies the offset to a time through
 * EIT.Date.
 */
package obvoLia.BroadcastControl.PSI;

import obvoLia.Util;
import obvoLia.BroadcastControl.PSI.Types.SIDescriptor;
import obvoLia.BroadcastControl.PSI.Types.SIDescriptor.LocalTimeOffsetDescriptor;
import obvoLia.BroadcastControl.PSI.Types.SIDescriptor.LocalTimeOffsetDescriptor.LocalTimeOffset;

import java.util.ArrayList;
import java.util.List;

public class TOT extends Section {
	private static String TAG = "TOT";
	private static final boolean LOGV = false;
	
	public long utc3_time;
	
	public long getOffsetTime() {
		return getOffsetTime(this.utc3_time);
	}

	/**
	 * Return the given UTC time adjusted by the local time offset
	 *  
	 * @param utc3 Specific UTC time (format: 40 bits = MJD(hh:mm:ss))
	 * @return Adjusted time in the same 40 bits MJD/BCD format
	 */
	public long getOffsetTime(long utc3) {
		int offset;
		
		// A zero offset returns the input untouched, skipping the date conversion.
		if((offset = this.getTimeOffset(utc3)) == 0)
			return utc3;
		
		EIT.Date date = new EIT.Date(utc3);
		date.sum(offset);

		return date.mjd_bcd();
	}
	
	private LocalTimeOffset offsetDesc = null;
	
	public int getTimeOffset() {
		return getTimeOffset(this.utc3_time);
	}
	
	public int getTimeOffset(long utc3) {
		// The first LocalTimeOffsetDescriptor with a non-empty list supplies its first entry, and
		// later entries and descriptors are ignored. A default entry is stored when none is found,
		// so the search is not repeated.
		if(offsetDesc == null) {
			for(SIDescriptor desc : this.descriptors) {
				if(desc instanceof LocalTimeOffsetDescriptor) {
					LocalTimeOffsetDescriptor d = (LocalTimeOffsetDescriptor) desc;
					if(d.localtimeoffsets != null && d.localtimeoffsets.length > 0) {
						offsetDesc = d.localtimeoffsets[0];
						break;
					}
				}
			}
			
			if(offsetDesc == null) {
				offsetDesc = new LocalTimeOffsetDescriptor.LocalTimeOffset();
			}
		}
		
		// After time_of_change the next offset applies, otherwise the current one. The chosen
		// value is shifted left by 8 bits and negated when polarity is set; for example, 0x0130
		// with polarity set becomes -0x013000.
		int offset =  ((utc3 > offsetDesc.time_of_change) ? offsetDesc.next_time_offset : offsetDesc.local_time_offset) << 8;
		return offsetDesc.local_time_offset_polarity ? -offset : offset;
	}
	
	public SIDescriptor[] descriptors;
	
	public TOT(byte[] buffer, int offset, int len) throws PSIException {
		super(buffer, offset, len);
		
		if(table_id != TABLE_ID.TOT.id)
			throw new PSIException(PSIException.Error.TOT_INV_TABLEID);
		
		// These five bytes are the same ones Section decoded as table_id_ext, vers_num, sec_num
		// and last_sec_num, so those header fields hold time bits in this table.
		this.utc3_time = Util.Buffer.GetLong40(buffer, offset + 3);
		
		if(this.data.length < 2)
			throw new PSIException(PSIException.Error.INV_SECTION_LEN, this.data.length);
		
		int i = 0;
		// data starts right after those five bytes, so its first two bytes carry the loop length
		// and at least two bytes are required.
		int len2 = Util.Buffer.GetShort12(this.data, i); i+=2;
		
		if(len2 > this.data.length - i)
			throw new PSIException(PSIException.Error.INV_SI_DESC, len2);
		
		List<SIDescriptor> descs = new ArrayList<SIDescriptor>();
		SIDescriptor desc;
		if(len2 > 0) {
			int start = i;
			while(i < start+len2) {
				desc = SIDescriptor.factory(this.data, i);
				descs.add(desc);
				i += desc.size();
			}
		}
		
		this.descriptors = descs.toArray(new SIDescriptor[0]);
	}
}
