/*
 * Holds one parsed PSI/SI section, plus the factory that turns raw bytes into the matching table
 * subclass. The constructor validates lengths, keeps a copy of the input bytes and decodes the
 * eight-byte common header. It then copies the payload between the header and the checksum into
 * data and checks the trailing MPEG CRC-32, throwing PSIException on any mismatch. Factory reads
 * the first byte, looks up the table id and dispatches to a subclass constructor; subclasses run
 * this constructor first and then parse data, and ids with no subclass produce a plain Section.
 */
package obvoLia.BroadcastControl.PSI;

import android.util.Log;

import obvoLia.Util;

public class Section {
	private static String TAG = "Section";
	private static final boolean LOGD = true;
	
	// Table IDs
	public enum TABLE_ID {
		PAT(0x00),                              // 0x00
		CAT(0x01),                              // 0x01
		PMT(0x02),                              // 0x02
		RESERVED_3A(0x3A),                      // 0x3A
		UN_MSG(0x3B),                           // 0x3B
		DL_DATA_MSG(0x3C),                      // 0x3C
		STREAM_DESCRIPTOR(0x3D),                // 0x3D
		PRIVATE_DATA(0x3E),                     // 0x3E
		RESERVED_3F(0x3F),                      // 0x3F
		NIT_REAL_NW(0x40),                      // 0x40
		NIT_OTHER_NW(0x41),                     // 0x41
		SDT_CUR_STR(0x42),                      // 0x42
		SDT_OTHER_STR(0x46),                    // 0x46
		EIT_PRES_CUR_STR(0x4E),                 // 0x4E
		EIT_SCHE_CUR_STR_0(0x50),               // 0x50 - 0x5F
		EIT_SCHE_CUR_STR_1(0x51),
		EIT_SCHE_CUR_STR_2(0x52),
		EIT_SCHE_CUR_STR_3(0x53),
		EIT_SCHE_CUR_STR_4(0x54),
		EIT_SCHE_CUR_STR_5(0x55),
		EIT_SCHE_CUR_STR_6(0x56),
		EIT_SCHE_CUR_STR_7(0x57),
		EIT_SCHE_CUR_STR_8(0x58),
		EIT_SCHE_CUR_STR_9(0x59),
		EIT_SCHE_CUR_STR_A(0x5A),
		EIT_SCHE_CUR_STR_B(0x5B),
		EIT_SCHE_CUR_STR_C(0x5C),
		EIT_SCHE_CUR_STR_D(0x5D),
		EIT_SCHE_CUR_STR_E(0x5E),
		EIT_SCHE_CUR_STR_F(0x5F),
		TOT(0x73),
		AIT(0x74);

		public byte id;

		private TABLE_ID(int id) {
			this.id = (byte) id;
		}

		/**
		 * Linear scan over all constants; an unlisted id returns null, which Factory reports as
		 * INV_TABLE_ID. Both sides are bytes widened to int, so they compare consistently.
		 */
		static TABLE_ID lookup(int id) {
			for (TABLE_ID tid : TABLE_ID.values())
				if (tid.id == id)
					return tid;
			return null;
		}
	}
	
	public byte table_id; // 1 byte
	    public boolean sec_syn_ind; // 1 bit
	    public boolean priv_ind; // 1 bit
	    public short   sec_len; // 12 bits
	    public short   table_id_ext; // 2 bytes
	    public byte    vers_num; // 5 bits
	    public boolean cur_next_ind; // 1 bit
	    public byte    sec_num; // 1 byte
	    public byte    last_sec_num; // 1 byte
	public byte[] data;
	public int crc;
	public byte[] original_buffer;
		
	protected Section(byte[] buffer) throws PSIException {
		this(buffer, 0, buffer.length);
	}
	
	protected Section(byte[] buffer, int offset, int len) throws PSIException {
		super();
		int mCrcVal;
		int i = offset;
		
		// Eight bytes is the smallest window that can hold the header. len may extend past the
		// section, because only sec_len decides where the CRC sits.
		if (buffer == null || offset + len > buffer.length || len < 8)
			throw new PSIException(PSIException.Error.INV_SECTION_LEN, len);

		// original_buffer keeps all len bytes, including any that follow the section's CRC.
		this.original_buffer = new byte[len];
		System.arraycopy(buffer, offset, this.original_buffer, 0, len);
		
		// Parse the PSI header section
		this.table_id      = buffer[i++];
		this.sec_syn_ind   = ((buffer[i] & 0x80) >> 7) == 1;
		this.priv_ind      = ((buffer[i] & 0x40) >> 6) == 1;
		this.sec_len       = Util.Buffer.GetShort12(buffer, i); i+=2;
		// sec_len counts the bytes after the length field, so it plus the three leading bytes must
		// fit in len. The minimum of 9 covers the five remaining header bytes plus the 4-byte CRC;
		// for example, sec_len 13 needs len of at least 16.
		if(sec_len < 9 || sec_len > len - 3)
			throw new PSIException(PSIException.Error.INV_SECTION_LEN, sec_len);
		this.table_id_ext  = Util.Buffer.GetShort(buffer, i); i+=2;
		// The version is taken from bits 5 to 1 of this byte and current/next from bit 0; the top
		// two bits are not stored.
		this.vers_num      = (byte) ((buffer[i] & 0x3E) >> 1);
		this.cur_next_ind  = (buffer[i++] & 0x01) == 1;
		this.sec_num       = buffer[i++];
		this.last_sec_num  = buffer[i++];

		// Read out the data (section length minus 5 header bytes and 4 CRC bytes)
		this.data = new byte[sec_len - 9];
		// For sec_len 13, data gets 4 bytes starting at offset+8, and the CRC is then read at
		// offset+12.
		System.arraycopy(buffer, i, this.data, 0, data.length); i+=data.length;

		// Verify the crc
		this.crc = Util.Buffer.GetInt(buffer, i);
		try {
			// The checksum covers every byte from table_id up to, but not including, the stored
			// CRC (12 bytes in the sec_len 13 example). Any exception inside the calculation is
			// reported as a checksum failure.
			mCrcVal = Util.MpegCrc32.calc(buffer, offset, i - offset);
		}
		catch(Exception e){
			throw new PSIException(PSIException.Error.INV_SECTION_CRC32);
		}
		if(mCrcVal != crc) {
			throw new PSIException(PSIException.Error.INV_SECTION_CRC32, String.format("%08x != %08x", crc, mCrcVal));
		}
	}
	
	public static Section Factory(byte[] buffer) throws PSIException {
		return Factory(buffer, 0, buffer.length);
	}
	
	public static Section Factory(byte[] buffer, int offset, int len) throws PSIException {
		TABLE_ID mTableID;
		Section mResult;
		
		// Only two bytes from offset are required here; the full length checks happen in the
		// constructor that is dispatched to.
		if(buffer==null 
				|| offset + 1 >= buffer.length)
			throw new PSIException(PSIException.Error.INV_SECTION_LEN, len);
		
		if((mTableID = TABLE_ID.lookup(buffer[offset])) == null)
			throw new PSIException(PSIException.Error.INV_TABLE_ID, 
					String.format("0x%02x", buffer[offset]));

		// Each case builds its subclass over the same buffer window. The reserved, stream
		// descriptor, private data and other-stream SDT ids fall to default and yield a bare
		// Section.
		switch(mTableID) {
		case PAT:
			mResult = new PAT(buffer, offset, len);
			break;
		case CAT:
			mResult = new CAT(buffer, offset, len);
			break;
		case PMT:
			mResult = new PMT(buffer, offset, len);
			break;
		case UN_MSG:
			mResult = new DsmCC.UNMsg(buffer, offset, len);
			break;
		case DL_DATA_MSG:
			mResult = new DsmCC.DlData(buffer, offset, len);
			break;
		case NIT_OTHER_NW:
		case NIT_REAL_NW:
			mResult = new NIT(buffer, offset, len);
			break;
		case SDT_CUR_STR:
			mResult = new SDT(buffer, offset, len);
			break;
		case AIT:
			mResult = new AIT(buffer, offset, len);
			break;
		case EIT_PRES_CUR_STR:
		case EIT_SCHE_CUR_STR_0:
		case EIT_SCHE_CUR_STR_1:
		case EIT_SCHE_CUR_STR_2:
		case EIT_SCHE_CUR_STR_3:
		case EIT_SCHE_CUR_STR_4:
		case EIT_SCHE_CUR_STR_5:
		case EIT_SCHE_CUR_STR_6:
		case EIT_SCHE_CUR_STR_7:
		case EIT_SCHE_CUR_STR_8:
		case EIT_SCHE_CUR_STR_9:
		case EIT_SCHE_CUR_STR_A:
		case EIT_SCHE_CUR_STR_B:
		case EIT_SCHE_CUR_STR_C:
		case EIT_SCHE_CUR_STR_D:
		case EIT_SCHE_CUR_STR_E:
		case EIT_SCHE_CUR_STR_F:
			mResult = new EIT(buffer, offset, len);
			break;
		case TOT:
			mResult = new TOT(buffer, offset, len);
			break;
		default:
			mResult = new Section(buffer, offset, len);
		}
		
		// LOGD is a constant true, so every successfully parsed table is logged by its enum name.
		if(LOGD) 
			Log.d(TAG, "Received "+mTableID+" table");
		
		return mResult;
	}

}
