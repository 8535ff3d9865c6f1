package obvoLia.BroadcastControl.PSI;

import android.util.Log;

import obvoLia.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Program map section: a 13-bit PCR PID and a program info loop, then stream entries up to the end
 * of data.
 */
public class PMT extends Section {


    /* Stream type definitions
     *     0x00 ITU-T | ISO/IEC Reserved 
     *     0x01 ISO/IEC 11172 Video 
     *     0x02 ITU-T Rec. H.262 | ISO/IEC 13818-2 Video* or ISO/IEC 11172-2 constrained parameter video stream** 
     *     0x03 ISO/IEC 11172 Audio 
     *     0x04 ISO/IEC 13818-3 Audio 
     *     0x05 ITU-T Rec. H.222.0 | ISO/IEC 13818-1 private_sections 
     *     0x06 ITU-T Rec. H.222.0 | ISO/IEC 13818-1 PES packets containing private data 
     *     0x07 ISO/IEC 13522 MHEG 
     *     0x08 ITU-T Rec. H.222.0 | ISO/IEC 13818-1 Annex A DSM-CC 
     *     0x09 ITU-T Rec. H.222.1 
     *     0x0A ISO/IEC 13818-6 type A 
     *     0x0B ISO/IEC 13818-6 type B 
     *     0x0C ISO/IEC 13818-6 type C 
     *     0x0D ISO/IEC 13818-6 type D 
     *     0x0E ITU-T Rec. H.222.0 | ISO/IEC 13818-1 auxiliary 
     *     0x0F ISO/IEC 13818-7 Audio with ADTS transport syntax 
     *     0x10 ISO/IEC 14496-2 Visual 
     *     0x11 ISO/IEC 14496-3 Audio with the LATM transport syntax as defined in ISO/IEC 14496-3 / AMD 1 
     *     0x12 ISO/IEC 14496-1 SL-packetized stream or FlexMux stream carried in PES packets 
     *     0x13 ISO/IEC 14496-1 SL-packetized stream or FlexMux stream carried in ISO/IEC14496_sections. 
     *     0x14 ISO/IEC 13818-6 Synchronized Download Protocol 
     *     0x15-0x7F ITU-T Rec. H.222.0 | ISO/IEC 13818-1 Reserved 
     *     0x80-0xFF User Private 
     */ 
	public enum StreamType {
        /**
         * lookup() indexes by ordinal, so each constant's position must equal its stream_type
         * value. Inserting or reordering a constant shifts every later mapping.
         */
        ISO_RESERVED("ITU-T | ISO/IEC Reserved"),// 0x00
    	ISO_11172_VIDEO ("ISO/IEC 11172 Video"), // 0x01
        CONSTRAINED_PARAM_VS("ITU-T Rec. H.262 | ISO/IEC 13818-2 Video or ISO/IEC 11172-2 constrained parameter video stream"), // 0x02
        ISO_11172_AUDIO ("ISO/IEC 11172 Audio"), // 0x03
        ISO_13818_3_AUDIO ("ISO/IEC 13818-3 Audio"), // 0x04
        PRIVATE_SECTIONS ("ITU-T Rec. H.222.0 | ISO/IEC 13818-1 private_sections"), // 0x05
        PES_PKT_PRIV_DATA ("ITU-T Rec. H.222.0 | ISO/IEC 13818-1 PES packets containing private data"), // 0x06
        ISO_13522_MHEG ("ISO/IEC 13522 MHEG"), // 0x07
        DSMCC_ANNEX_A("ITU-T Rec. H.222.0 | ISO/IEC 13818-1 Annex A DSM-CC"), // 0x08
        ITU_H_222_1("ITU-T Rec. H.222.1"), // 0x09
        ISO_13818_6_A("ISO/IEC 13818-6 type A"), // 0x0a
        ISO_13818_6_B("ISO/IEC 13818-6 type B"), // 0x0b
        ISO_13818_6_C("ISO/IEC 13818-6 type C"), // 0x0c
        ISO_13818_6_D("ISO/IEC 13818-6 type D"), // 0x0d
        AUXILIARY ("ITU-T Rec. H.222.0 | ISO/IEC 13818-1 auxiliary"), // 0x0E
        ISO_13818_7_AUDIO_ADTS("ISO/IEC 13818-7 Audio with ADTS transport syntax"), // 0x0F
        ISO_14496_2_VISUAL ("ISO/IEC 14496-2 Visual"), // 0x10
        ISO_14496_3_AUDIO_LATM("ISO/IEC 14496-3 Audio with the LATM transport syntax as defined in ISO/IEC 14496-3 / AMD 1"), // 0x11
        ISO_14496_1_PES_PKTS("ISO/IEC 14496-1 SL-packetized stream or FlexMux stream carried in PES packets"), // 0x12
        ISO_14496_1_SECTIONS("ISO/IEC 14496-1 SL-packetized stream or FlexMux stream carried in ISO/IEC14496_sections."), // 0x13
        ISO_13818_6_SYNC_DL("ISO/IEC 13818-6 Synchronized Download Protocol"), // 0x14
        /**
         * These placeholders fill 0x15-0x1A so that H264_VIDEO sits at ordinal 0x1B.
         */
        UNKNOWN0("Unknown0"),
        UNKNOWN1("Unknown1"),
        UNKNOWN2("Unknown2"),
        UNKNOWN3("Unknown3"),
        UNKNOWN4("Unknown4"),
        UNKNOWN5("Unknown5"),
        H264_VIDEO("H.264 Video"),
        /**
         * UNKNOWN6-9 cover 0x1C-0x1F and ERROR falls at 0x20, so lookup(0x20) also returns ERROR.
         */
        UNKNOWN6("Unknown6"),
        UNKNOWN7("Unknown7"),
        UNKNOWN8("Unknown8"),
        UNKNOWN9("Unknown9"),
        ERROR("ERROR");

        private String description;
		public String getDesc(){return description;}
        
        private StreamType(String desc){
        	
        	this.description = desc;
        }
        
        /**
         * stream_type is a signed byte, so 0x80-0xFF give negative indices. These, like 0x21 and
         * above, fall through to ERROR.
         */
        public static StreamType lookup(byte id) {
        	
            try {
                return StreamType.values()[id];
            } catch (ArrayIndexOutOfBoundsException e) {
                return StreamType.ERROR;
            }
        }
    }
	
	private static String TAG = "PMT";
	
	private static final boolean LOGI = true;

	public short prog_num() { return table_id_ext; }

	public short pcr_pid; //13 bits
	public short prog_info_len; // 12bits
	public Types.SIDescriptor[] prog_info;
	public StreamInfo[] streamInfo;

	/* Stream info */
	public class StreamInfo {
		public static final short PID_NIT = 0x0020;
		public byte stream_type; //8 bits
		public short elementary_pid; // 13 bits
		public short es_info_len; // 12 bits
		public Types.SIDescriptor[] es_info;

		/**
		 * The header is 5 bytes: type, 13-bit PID and 12-bit info length. Descriptors must fill
		 * es_info_len exactly, and any mismatch throws PMT_INV_DATA.
		 */
		public StreamInfo(byte[] buffer, int ptr) throws PSIException {
			if (ptr < 0 || ptr + 5 > buffer.length)
				throw new PSIException(PSIException.Error.PMT_INV_DATA);
			stream_type = buffer[ptr++];
			elementary_pid = Util.Buffer.GetShort13(buffer, ptr);
			ptr += 2;
			es_info_len = Util.Buffer.GetShort12(buffer, ptr);
			ptr += 2;
			if (es_info_len < 0 || ptr + es_info_len > buffer.length)
				throw new PSIException(PSIException.Error.PMT_INV_DATA);

			List<Types.SIDescriptor> es_info_desc = new ArrayList<Types.SIDescriptor>();
			if (es_info_len > 0) {
				int desc_ptr = ptr;
				int desc_end = ptr + es_info_len;
				while (desc_ptr < desc_end) {
					if (desc_ptr + 2 > desc_end)
						throw new PSIException(PSIException.Error.PMT_INV_DATA);
					Types.SIDescriptor desc = Types.SIDescriptor.factory(buffer, desc_ptr);
					if (desc.size() <= 0 || desc_ptr + desc.size() > desc_end)
						throw new PSIException(PSIException.Error.PMT_INV_DATA);
					es_info_desc.add(desc);
					desc_ptr += desc.size();
				}
			}
			this.es_info = es_info_desc.toArray(new Types.SIDescriptor[0]);

			if (LOGI) {
				Log.i(TAG, String.format("StreamInfo: type %s PID %04x",
				        stream_type, elementary_pid));
				for (Types.SIDescriptor desc : this.es_info)
					Log.i(TAG, "\t"+desc.toString());
			}
		}
		/**
		 * Bytes this entry occupies; the parse loop advances by this amount.
		 */
		public int length() {return 5+es_info_len;}
	}

	public PMT(byte[] buffer, int ptr, int len) throws PSIException {
		super(buffer, ptr, len);

		// Check tableid
		if (table_id != Section.TABLE_ID.PMT.id)
			throw new PSIException(PSIException.Error.PMT_INV_TABLEID);

		// Check data
		if (data.length < 4) 
			throw new PSIException(PSIException.Error.PMT_INV_DATA);

		// Parsing data
		ptr = 0;
		// PCR PID and prog_info_len take the first 4 bytes of data.
		pcr_pid = Util.Buffer.GetShort13(data, ptr);
		ptr += 2;
		prog_info_len = Util.Buffer.GetShort12(data, ptr);
		ptr += 2;
		// The program info descriptors must fit in data after the 4-byte header.
		if (prog_info_len < 0 || data.length < 4 + prog_info_len)
			throw new PSIException(PSIException.Error.PMT_INV_DATA);
		List<Types.SIDescriptor> prog_info_desc = new ArrayList<Types.SIDescriptor>();
		if (prog_info_len > 0) {
			int desc_ptr = ptr;
			int desc_end = ptr + prog_info_len;
			while (desc_ptr < desc_end) {
				if (desc_ptr + 2 > desc_end)
					throw new PSIException(PSIException.Error.PMT_INV_DATA);
				Types.SIDescriptor desc = Types.SIDescriptor.factory(data, desc_ptr);
				if (desc.size() <= 0 || desc_ptr + desc.size() > desc_end)
					throw new PSIException(PSIException.Error.PMT_INV_DATA);
				prog_info_desc.add(desc);
				desc_ptr += desc.size();
			}
			// With no descriptors, ptr stays at 4.
			ptr = desc_ptr;
		}
		prog_info = prog_info_desc.toArray(new Types.SIDescriptor[0]);

		if (LOGI) {
			StringBuilder str = new StringBuilder();
			str.append(String.format("prog_num:%04x, PCR PID: %04x", prog_num(), pcr_pid));
			if (prog_info != null)
				for (Types.SIDescriptor desc : prog_info)
					str.append("\n\t"+desc.toString());
			Log.i(TAG, str.toString());
		}

		List<StreamInfo> siList = new ArrayList<StreamInfo>();
		// Stream entries run to the end of data. A trailing fragment shorter than 5 bytes throws.
		while(ptr < data.length) {
			StreamInfo si = new StreamInfo(data, ptr);
			siList.add(si);
			ptr += si.length();
		}
		streamInfo = siList.toArray(new StreamInfo[0]);
	}
	
	/**
	 * Returns doc_res from the first type 0x0B stream that carries a DataComponentDescriptor with
	 * a non-null add_ginga_j_info. Returns -1 otherwise.
	 */
	public byte getGingaDocRes() {
		if (streamInfo != null) {
			for (StreamInfo si : streamInfo) {
				if (StreamType.lookup(si.stream_type) == StreamType.ISO_13818_6_B
						&& si.es_info != null) {
					for (Types.SIDescriptor desc : si.es_info) {
						if (desc instanceof Types.SIDescriptor.DataComponentDescriptor) {
							Types.SIDescriptor.DataComponentDescriptor dataComp =
									(Types.SIDescriptor.DataComponentDescriptor) desc;
							if (dataComp.add_ginga_j_info != null)
								return dataComp.add_ginga_j_info.doc_res;
						}
					}
				}
			}
			return -1;
		}
		return -1;
	}
}
