/*
 * Parses DSM-CC messages carried in sections. MessageHeader decodes a fixed 12-byte header and,
 * when its adaptation length is non-zero, a DsmccAdaptationHeader right after it. DsmCCMsg reads
 * that header from the start of the section data and copies the bytes after the header and
 * adaptation into dsmcc_payload. UNMsg and DlData differ only in the table id they accept and in
 * how they name ext_id. Their table id check runs after the superclass has parsed everything, so a
 * section from another table may fail with a header or payload error first.
 */
package obvoLia.BroadcastControl.PSI;

import obvoLia.Util;

/**
 * Digital Storage Media Command and Control description of MPEG-2 standards
 * 
 * 
 */
public class DsmCC {
	private static String TAG = "DSMCC";
	private static final boolean LOGV = false;

	/** DSM-CC Adaptation header - Table 2-5 */
	public static class DsmccAdaptationHeader {
		public enum ADAPT_TYPE {
			/** Reserved */
			RESERVED, /*
			 * Select this type when sending DSM-CC Conditional Access data
			 * (e.g., DVAD etc.)
			 */
			DSMCC_COND_ACCESS, /*
			 * Select this type when sending specific user data (e.g., user
			 * name, user id that is required by the server, etc.)
			 */
			DSMCC_USER_ID, /*
			 * Identifies to the DII message number associated with the current
			 * PES packet
			 */
			DII_MSG_NUM
		};

		/**
		 * The first of the adaptation_len bytes is the type, and the other adaptation_len minus
		 * one bytes are copied, so a length of 4 gives one type byte and three data bytes.
		 * MessageHeader only builds this when adapt_len is positive.
		 */
		public DsmccAdaptationHeader(byte[] buf, int start, int adaptation_len)
				throws PSIException {
			if (buf.length < start + adaptation_len) {
				throw new PSIException(PSIException.Error.ADAPT_HDR_INV_LEN);
			}
			int offset = start;
			adapt_type = (byte) (buf[offset++] & 0xff);
			adapt_data = new byte[adaptation_len - 1];
			System.arraycopy(buf, offset, adapt_data, 0, adaptation_len - 1);
		}

		public byte adapt_type;
		public byte[] adapt_data;
	}

	/** Common DSM-CC Message Header - Table 2-4 */
	public static class MessageHeader {
		public static final byte prot_discrim = (byte) 0x11; // ISO/IEC 13818-6

		public enum DSMCC_TYPE {
			/** Reserved */
			RESERVED, /*
			 * Boot strap message exchanged between DownloadServerInitiate on
			 * the server and DownloadServerStub on the client.
			 */
			UN_CONFIG, /*
			 * Session message exchanged between server and client. The type of
			 * messages used are: the Passthrough/Passthrough_Reply messages.
			 */
			UN_SESSION, /*
			 * Download Message exchanged between server and client. Messages
			 * included in the Download protocol are:
			 * DownloadServerInitiate/DownloadServerStub,
			 * DirectoryServerInfo/DirectoryInfoRequest,
			 * FileServerInfo/FileInfoRequest.
			 */
			UN_DOWNLOAD, /* Reserved for MPEG-2 DSM-CC */
			SDB_CH_CNG_PROT, /* Reserved for MPEG-2 DSM-CC (private) */
			UN_PASS_THRU
		};

		public enum MSG_ID {
			DII(0x1002, "Download Info Indication"), DDB(0x1003,
					"Download Data Block"), DSI(0x1006,
					"Download Server Initiate");

			public short id;
			public String description;

			MSG_ID(int an_id, String a_desc) {
				id = (short) an_id;
				description = a_desc;
			}

			public static MSG_ID lookup(int msgId) {
				for (MSG_ID i : values()) {
					if (i.id == msgId) {
						return i;
					}
				}
				return null;
			}
		};

		public enum TRANS_ID_ORIG {
			CLIENT, SERVER, NETWORK
		};

		/**
		 * The 12 header bytes plus the adaptation bytes, which is the offset where DsmCCMsg starts
		 * the payload.
		 */
		public int size() {
			return 12 + adapt_len;
		}

		/**
		 * In order: a discriminator byte that must equal prot_discrim, a type byte, a 2-byte
		 * message id, a 4-byte ext_id, a reserved byte, an unsigned adaptation length byte and a
		 * 2-byte message length, twelve bytes in all.
		 */
		public MessageHeader(byte[] buf, int start) throws PSIException {
			if (buf == null || buf.length < start + 12) {
				throw new PSIException(PSIException.Error.MSG_HDR_INV_LEN);
			}
			int offset = start;

			if (buf[offset++] != prot_discrim) {
				throw new PSIException(PSIException.Error.MSG_HDR_INV_PROT_DISCR);
			}
			dsmcc_type = (byte) (buf[offset++] & 0xff);
			msg_id = Util.Buffer.GetShort(buf, offset);
			offset += 2;

			ext_id = Util.Buffer.GetInt(buf, offset);
			offset += 4;

			// skip reserved byte
			offset++;

			adapt_len = (short) (buf[offset++] & 0xff);

			// Masked to 0..65535, so 0x8000 reads as 32768 instead of a negative number.
			msg_len = (Util.Buffer.GetShort(buf, offset) & 0xffff);
			offset += 2;

			if (adapt_len > 0) {
				if (offset + 1 > buf.length) {
					throw new PSIException(PSIException.Error.MSG_HDR_INV_LEN);
				}
				dsmcc_adapt_hdr = new DsmccAdaptationHeader(buf, offset,
						adapt_len);
			}
		}

		/** Indicates the type of DSM-CC Message */
		public byte dsmcc_type;
		/** Identifies the DSMCC Message being sent. */
		public short msg_id;
		/** identifier of the DSM-CC session / module being sent */
		public int ext_id;
		/** Indicates if an adaptation header is present in the DSM-CC Message */
		public short adapt_len;
		/**
		 * Covers the adaptation and payload bytes together; DsmCCMsg subtracts adapt_len from it
		 * to size the payload.
		 */
		public int msg_len;
		public DsmccAdaptationHeader dsmcc_adapt_hdr;
	}

	/** Common DSM-CC Message structure */
	public static class DsmCCMsg extends Section {
		/**
		 * The payload length is msg_len minus adapt_len: msg_len 20 with adapt_len 4 copies 16
		 * bytes starting at offset 16. A msg_len below adapt_len, or a payload running past data,
		 * throws UN_MSG_INV_DATA for both subclasses.
		 */
		protected DsmCCMsg(byte[] buf, int start, int cap) throws PSIException {
			super(buf, start, cap);
			msg_hdr = new MessageHeader(data, 0);
			int offset = msg_hdr.size();
			if (msg_hdr.msg_len < msg_hdr.adapt_len)
				throw new PSIException(PSIException.Error.UN_MSG_INV_DATA);
			dsmcc_payload = new byte[msg_hdr.msg_len - msg_hdr.adapt_len];
			if (offset + dsmcc_payload.length > data.length) {
				throw new PSIException(PSIException.Error.UN_MSG_INV_DATA);
			}
			System.arraycopy(data, offset, dsmcc_payload, 0,
					dsmcc_payload.length);
		}

		public MessageHeader msg_hdr;
		public byte[] dsmcc_payload;
	}

	public static class UNMsg extends DsmCCMsg {
		public int trans_id() {
			return msg_hdr.ext_id;
		}

		public int trans_num() {
			// Masking off the top two bits keeps the low 30, so 0x80000005 gives 5.
			return trans_id() & 0x3fffffff; // clear the originator bits
		}

		public UNMsg(byte[] buf, int start, int cap) throws PSIException {
			super(buf, start, cap);
			if (table_id != TABLE_ID.UN_MSG.id) {
				throw new PSIException(PSIException.Error.UN_MSG_INV_TABLEID);
			}
		}
	}

	public static class DlData extends DsmCCMsg {
		/**
		 * The same header ext_id that UNMsg exposes as trans_id.
		 */
		public int dl_id() {
			return msg_hdr.ext_id;
		}

		public DlData(byte[] buf, int start, int cap) throws PSIException {
			super(buf, start, cap);
			if (table_id != TABLE_ID.DL_DATA_MSG.id) {
				throw new PSIException(PSIException.Error.DL_DATA_MSG_INV_TABLEID);
			}
		}
	}
}
