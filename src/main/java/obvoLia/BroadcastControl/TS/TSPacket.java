/*
 * Parses one 188-byte MPEG-2 transport stream packet into public fields, all within the
 * constructor. It checks the remaining length and the sync byte, then decodes the 4-byte header.
 * It then copies the adaptation field body and the payload as the adaptation field control bits
 * select, and throws TSException on malformed input.
 */
package obvoLia.BroadcastControl.TS;

import android.util.Log;

import obvoLia.Util;

public class TSPacket {
	public enum AFC {
		RESERVED,
		PAYLOAD_ONLY,
		ADAPT_ONLY,
		ADAPT_AND_PAYLOAD,
		UNKNOWN // 2bits
	}
	
	public enum TSC {
		NOT_SCRAMBLED,
		RESERVED,
		SCRAMBLED_BY_EVEN_KEY,
		SCRAMBLED_BY_ODD_KEY,
		UNKNOWN // 2bits
	}
	
	public enum PID {
		PAT(0), CAT(1), TSDT(2), NIT(16), SDT(17), TOT(20), EIT(39),
		ONESEG(0x1FC8), DSMCC(0x38C), USER(0xFFFF);
		
		/**
		 * Held as a short, so USER's 0xFFFF is stored as -1.
		 */
		public short id;
		PID(int id) {
			this.id = (short)id;
		}
	}
	
	private static String TAG = "TSPacket";
	private static final boolean LOGW = true;
	private static final boolean LOGD = true;
	
	public static final int size = 188;
	public static final byte sync = 0x47;
	
	// PACKET HEADER
	public boolean transp_err_ind; // Transport error indicator
	public boolean pusi; // payload unit start indicator
	public boolean transp_prior; // transport priority
	public short pid; // Packet Identifier: 13 bits
	public TSC transp_scramb_ctrl; // Transport scrambling control: 2 bits
	public AFC adapt_field_ctrl; // Adaptation field control: 2 bits
	public byte cont_index; // continuity_counter: 4 bits
	
	public byte[] adapt_field;
	/**
	 * Set only when a payload is present: the first payload byte if pusi is set, otherwise -1.
	 */
	public byte ptr_field;
	
	/**
	 * When pusi is set this still begins with the pointer_field byte, because the copy starts at
	 * it.
	 */
	public byte[] payload;
		
	public TSPacket(byte[] buffer) throws TSException {
		this(buffer, 0);
	}
	
	public TSPacket(byte[] buffer, int offset) throws TSException {
		// At least 188 bytes must remain from offset, and any bytes after the packet are ignored.
		// The param reports the buffer length, or -1 for a null buffer.
		if((buffer == null) || (buffer.length - offset < TSPacket.size)) {
			throw new TSException(
					TSException.Error.INV_PACKET_LEN, 
					(buffer == null) ? -1 : buffer.length);
		}
		
		// One past the packet's last byte; the later bounds checks test against this rather than
		// buffer.length.
		final int end = offset + TSPacket.size;
		
		if(buffer[offset++] != sync) {
			throw new TSException(TSException.Error.INV_SYNC_BYTE);
		}
		
		// Read header
		transp_err_ind  = (byte)((buffer[offset] & 0x80) >> 7) == 1;
		pusi 			= (byte)((buffer[offset] & 0x40) >> 6) == 1;
		transp_prior 	= (byte)((buffer[offset] & 0x20) >> 5) == 1;
		// The PID spans these two bytes, and offset then moves to the byte holding the scrambling,
		// adaptation control and continuity bits.
		pid 			= Util.Buffer.GetShort13(buffer, offset);
		offset += 2;
		
		try {
			transp_scramb_ctrl = TSC.values()[(buffer[offset] & 0xC0) >> 6];
		} catch (ArrayIndexOutOfBoundsException e) {
			transp_scramb_ctrl = TSC.UNKNOWN;
		}
		
		try {
			adapt_field_ctrl = AFC.values()[(buffer[offset] & 0x30) >> 4];
		} catch (ArrayIndexOutOfBoundsException e) {
			adapt_field_ctrl = AFC.UNKNOWN;
			Log.w(TAG, "Invalid Adaptation Field Control value");
		}
		cont_index = (byte)(buffer[offset++] & 0x0F);
				
		if((adapt_field_ctrl == AFC.ADAPT_ONLY) || 
		   (adapt_field_ctrl == AFC.ADAPT_AND_PAYLOAD)) {
			Log.d(TAG, "Has adaptation field");
			
			// The length byte is read unsigned (0..255) and must fit before end. With the field
			// starting at packet byte 4, a length of 183 ends exactly at end, while 184 gives
			// 4+1+184 = 189 > 188 and throws.
			int adapt_len = buffer[offset] & 0xFF;
			if(offset + 1 + adapt_len > end) {
				throw new TSException(TSException.Error.INV_PACKET_LEN);				
			}
			
			adapt_field = new byte[adapt_len]; // length of body
			offset++;
			System.arraycopy(buffer, offset, adapt_field, 0, adapt_field.length);
			offset += adapt_field.length;
		}
		
		if((adapt_field_ctrl == AFC.PAYLOAD_ONLY) || 
		   (adapt_field_ctrl == AFC.ADAPT_AND_PAYLOAD)) {	
			// If the adaptation field already fills the packet, nothing is left for a payload, so
			// ADAPT_AND_PAYLOAD throws here.
			if(offset >= end) {
				throw new TSException(TSException.Error.INV_PACKET_LEN);
			}
			ptr_field = pusi ? buffer[offset] : -1;
			// Payload only: 188 - 4 = 184 bytes; with a 7-byte adaptation body: 188 - (4 + 1 + 7)
			// = 176 bytes.
			payload = new byte[end - offset]; // remainder of packet after header and adaptation field
			System.arraycopy(buffer, offset, payload, 0, payload.length);
		}
	}
}
