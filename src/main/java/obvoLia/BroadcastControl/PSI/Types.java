/*
 * Decodes broadcast service-information descriptors from byte arrays into typed objects, each with
 * a readable toString. SIDescriptor.factory reads the tag byte at the given offset and looks it up
 * in the DESC_TAG table. It passes the same array and offset to the matching subclass, which lets
 * the base Descriptor constructor run and then walks a cursor through the inherited data array
 * from index zero. Entries that repeat report their byte count through size(), and the loop adds
 * that to the cursor. Unknown tags, unhandled tags and parses that hit an index exception fall
 * back to a plain SIDescriptor.
 */
package obvoLia.BroadcastControl.PSI;

import obvoLia.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own. It groups the standalone sub-field parsers used by the data component
 * descriptor with the SIDescriptor hierarchy and its factory.
 */
public class Types {
	/**
	 * Reads a fixed six-byte block: a four-byte org_id followed by a two-byte app_id.
	 */
	public static class ApplicationIdentifier {
		public int org_id;
		public short app_id;
		
		public ApplicationIdentifier(byte[] data, int offset) {
			// Reads six bytes starting at offset, so the caller must have at least that many left
			// in data.
			org_id = Util.Buffer.GetInt(data, offset);
			offset += 4;
			app_id = Util.Buffer.GetShort(data, offset);
		}
		
		/**
		 * Static because the block size is fixed; AddGingaJInfo adds it to its cursor to step past
		 * the identifier before reading the carousel block.
		 */
		public static int length() {
			return 6;
		}
		
		public String toString() {
			return String.format("org_id:%x, app_id:%x", org_id, app_id);
		}
	} 
	
	/**
	 * Decodes a single byte: dmf comes from the high nibble and timing from the two lowest bits.
	 * Bits 3 and 2 are not read.
	 */
	public static class AddAribCaptionInfo {
		public byte dmf;
		public byte timing;
		
		public AddAribCaptionInfo(byte[] data, int offset) {
			// The right shift sign-extends a negative byte, but the 0xF mask keeps only the four
			// original high bits, so 0xF3 still gives dmf 0xF.
			dmf = (byte)((data[offset] >> 4) & 0xF);
			timing = (byte)(data[offset] & 0x3);
		}
		
		public String toString() {
			return String.format("AddAribCapInfo DMF:%x, timing:%x", dmf, timing);
		}
	}

	public static class AddGingaJInfo {
		/**
		 * Declaration order is part of the decoding, because the constructor indexes values() with
		 * the two-bit format code: 0 is DATA_CAROUSEL_AND_EVENT_MSGS, 1 DATA_CAROUSEL, 2
		 * OBJECT_CAROUSEL, 3 RFU. Reordering the constants changes how streams are read.
		 */
		public enum TRANSM_FORMAT {
			DATA_CAROUSEL_AND_EVENT_MSGS, DATA_CAROUSEL, OBJECT_CAROUSEL, RFU; };
		
		/**
		 * Five-byte block: a four-byte carousel_id, then three flags in bits 7, 6 and 5 of the
		 * next byte. The remaining five bits of that byte are not read.
		 */
		public static class CarouselInfo {
			public int carousel_id;
			public boolean ondemand_retr_flag;
			public boolean file_storable_flag;
			public boolean event_section_flag;

			public CarouselInfo(byte[] data, int offset) {
				carousel_id = Util.Buffer.GetInt(data, offset);
				offset += 4;
				ondemand_retr_flag = ((data[offset]>>7)&1) == 1;
				file_storable_flag = ((data[offset]>>6)&1) == 1;
				event_section_flag = ((data[offset]>>5)&1) == 1;
			}
			
			public String toString() {
				return String.format("carousel_id:%x, ondemand_retr_flag:%s, file_storable_flag:%s, " +
						"event_section_flag:%s", 
						carousel_id, ondemand_retr_flag, file_storable_flag, event_section_flag);
			}
		} // CarouselInfo

		public TRANSM_FORMAT transm_format;
		public boolean app_id_flag;
		public byte doc_res;
		public boolean indep_flag;
		public ApplicationIdentifier app_identifier;
		public CarouselInfo carousel_info;

		public AddGingaJInfo(byte[] data, int offset) {
			// Example first byte 0xA3 (1010 0011): bits 7-6 give format 2, OBJECT_CAROUSEL; bit 5
			// sets app_id_flag; bits 4-1 give doc_res 1; bit 0 sets indep_flag. The 0x3 mask makes
			// every index 0 to 3, which always fits the four constants.
			transm_format = TRANSM_FORMAT.values()[(data[offset]>>6)&0x3];
			app_id_flag = ((data[offset]>>5)&1) == 1;
			doc_res = (byte)((data[offset]>>1) & 0xf);
			indep_flag = (data[offset]&1) == 1;
			// The optional blocks follow the flag byte in a fixed order. The identifier must be
			// skipped before carousel info is read, so with both present carousel info starts
			// seven bytes after the flag byte.
			offset++;
			if (app_id_flag) {
				app_identifier = new ApplicationIdentifier(data, offset);
				offset += ApplicationIdentifier.length();
			}
			// Only formats 0 and 2 carry a carousel block. For DATA_CAROUSEL and RFU,
			// carousel_info stays null, which toString checks before appending.
			if ((transm_format == TRANSM_FORMAT.DATA_CAROUSEL_AND_EVENT_MSGS) ||
				(transm_format == TRANSM_FORMAT.OBJECT_CAROUSEL))
			{
				carousel_info = new CarouselInfo(data, offset);
			}
		}
		
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append(String.format("AddGingaJInfo transm_format:%s, doc_res:%d, indep_flag:%s",
					transm_format, doc_res, indep_flag));
			// Appends each optional part only when the constructor filled it, so absent blocks
			// print nothing rather than "null".
			if (app_identifier != null) {
				str.append(", "+app_identifier.toString());
			}
			if (carousel_info != null) {
				str.append(", "+carousel_info.toString());
			}
			return str.toString();
		}
	} // AddGingaJInfo
	
	/**
	 * Generic descriptor type, and the root of the typed subclasses below. Its constructor is
	 * private, so instances come only from factory or from the nested subclasses.
	 */
	public static class SIDescriptor extends obvoLia.BroadcastControl.Types.Descriptor {
		/**
		 * Table of known tag bytes with readable names. The factory switches on the constant that
		 * lookup returns.
		 */
		public enum DESC_TAG {

			COND_ACCESS (0x09, "Conditional access descriptor"),
			COPYRIGHT (0x0D, "Copyright descriptor"),
			CAROUSEL_ID (0x13, "Carousel ID descriptor"),
			ASSOC_TAG (0x14, "Association tag descriptor"),
			DEFER_ASSOC_TAG (0x15, "Deferred association tags descriptor"),
			AVC_VIDEO (0x28, "AVC video descriptor"),
			AVC_TIMING_HRD (0x2A, "AVC timing and HRD descriptor"),
			NETWORK_NAME (0x40, "Network name descriptor"),
			SERVICE_LIST (0x41, "Service list descriptor"),
			STUFFING (0x42, "Stuffing descriptor"),
			BOUQUET_NAME (0x47, "Bouquet name descriptor"),
			SERVICE (0x48, "Service descriptor"),
			COUNTRY_AVAIL (0x49, "Country availability descriptor"),
			LINKAGE (0x4A, "Linkage descriptor"),
			NVOD_REF (0x4B, "NVOD reference descriptor"),
			TIME_SHIFTED_SERV (0x4C, "Time shifted service descriptor"),
			SHORT_EVENT (0x4D, "Short event descriptor"),
			EXT_EVENT (0x4E, "Extended event descriptor"),
			TIME_SHIFTED_EVENT (0x4F, "Time shifted event descriptor"),
			COMPONENT (0x50,  "Component descriptor"),
			MOSAIC (0x51, "Mosaic descriptor"),
			STREAM_ID (0x52, "Stream identifier descriptor"),
			CA_ID (0x53, "CA identifier descriptor"),
			CONTENT (0x54, "Content descriptor"),
			PARENTAL_RATING (0x55, "Parental rating descriptor"),
			LOCAL_TIME_OFFSET (0x58, "Local time offset descriptor"),
			PARTIAL_TS (0x63, "Partial transport stream descriptor"),
			EXTENSION (0x7F, "Extension descriptor"),
			HIERARCH_TRANSM (0xC0, "Hierarchical transmission descriptor"),
			DIGITAL_COPY_CTRL (0xC1, "Digital copy control descriptor"),
			NETWORK_ID (0xC2, "Network identifier descriptor"),
			PARTIAL_TS_TIME (0xC3, "Partial transport stream time descriptor"),
			AUDIO_COMPONENT (0xC4, "Audio component descriptor"),
			HYPERLINK (0xC5, "Hyperlink descriptor"),
			TARGET_AREA (0xC6, "Target area descriptor"),
			DATA_CONTENTS (0xC7, "Data contents descriptor"),
			VIDEO_DECODE_CTRL (0xC8, "Video decode control descriptor"),
			DOWNLOAD_CONTENT (0xC9, "Download content descriptor"),
			TS_INFO (0xCD, "TS information descriptior"),
			EXT_BROADCASTER (0xCE, "Extended broadcaster descriptor"),
			LOGO_TRANSM (0xCF, "Logo transmission descriptor"),
			BASIC_LOCAL_EVENT (0xD0, "Basic local event descriptor"),
			REFERENCE (0xD1, "Reference descriptor"),
			NODE_RELATION (0xD2, "Node relation descriptor"),
			SHORT_NODE_INFO (0xD3, "Short node information descriptor"),
			STC_REF (0xD4, "STC (system time clock) reference descriptor"),
			SERIES (0xD5, "Series descriptor"),
			EVENT_GROUP (0xD6, "Event group descriptor"),
			SI_PARAMETER (0xD7, "SI parameter descriptor"),
			BROADCASTER_NAME (0xD8, "Broadcaster name descriptor"),
			COMPONENT_GROUP (0xD9, "Component group descriptor"),
			SI_PRIME_TS (0xDA, "SI prime TS descriptor"),
			BOARD_INFO (0xDB, "Board information descriptor"),
			LDT_LINKAGE (0xDC, "LDT linkage descriptor"),
			CONNECTED_TRANSM (0xDD, "Connected transmission descriptor"),
			CONTENT_AVAIL (0xDE, "Content availability descriptor"),
			SERVICE_GROUP (0xE0, "Service group descriptor"),
			CAROUSEL_COMPAT_COMPOS (0xF7, "Carousel compatible composite descriptor"),
			COND_PLAYBACK (0xF8, "Conditional playback descriptor"),
			TERRES_DELIV_SYS (0xFA, "Terrestrial delivery system descriptor"),
			PARTIAL_RECEPTION (0xFB, "Partial reception descriptor"),
			EMERGENCY_INFO (0xFC, "Emergency information descriptor"),
			DATA_COMPONENT (0xFD, "Data component descriptor"),
			SYSTEM_MNGNT (0xFE, "System management descriptor");
			
			public byte id;
			public String description;
			
			private DESC_TAG(int i, String string) {
				// The cast to byte makes tags above 0x7F, such as 0xC0, negative. They then
				// compare equal to the raw signed tag byte read from the stream without any
				// masking.
				id = (byte)i; description = string;
			}

			/**
			 * Scans all constants in declaration order and returns the first match, or null for an
			 * unlisted tag. The factory treats null as a generic descriptor.
			 */
			static DESC_TAG lookup(byte tag) {
				for (DESC_TAG d : values()) {
					if (d.id == tag) {
						return d;
					}
				}
				return null;
			}
		};

		/**
		 * Audio component body: fixed header fields, one flag byte, one or two three-byte language
		 * codes, then free text to the end.
		 */
		public static class AudioComponentDescriptor extends SIDescriptor {
			public byte    stream_content;
			public byte    component_type;
			public byte    component_tag;
			public byte    stream_type;
			public byte    simulcast_group_tag;
			public boolean ES_multi_lingual_flag;
			public boolean main_component_flag;
			public byte    quality_indicator;
			public byte    sampling_rate;
			public String  iso639_lang_code;
			public String  iso639_lang_code_2;
			public String  text;
			
			/**
			 * Body positions: byte 0 stream_content; bytes 1 to 4 component type, component tag,
			 * stream type and simulcast group tag; byte 5 flags; bytes 6-8 language. Bytes 9-11
			 * hold a second language only when the multi-lingual flag is set, and text starts
			 * after whichever applies.
			 */
			public AudioComponentDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				// The offset parameter has already been handed to the base constructor. From here
				// on it is reused as a cursor into this.data, which is indexed from zero.
				offset = 0;
				// Only the low nibble of byte 0 is kept; the high four bits are not read.
				stream_content = (byte)(this.data[0] & 0x0f);
				offset += 1;
				component_type = this.data[offset++];
				component_tag = this.data[offset++];
				stream_type = this.data[offset++];
				simulcast_group_tag = this.data[offset++];
				// Flag byte layout: bit 7 multi-lingual, bit 6 main component, bits 5-4 quality
				// indicator, bits 3-1 sampling rate. Bit 0 is not read, and the post-increment on
				// the sampling-rate line is what moves the cursor past this byte.
				ES_multi_lingual_flag = ((this.data[offset]>>7)&1) == 1;
				main_component_flag = ((this.data[offset]>>6)&1) == 1;
				quality_indicator = (byte)((this.data[offset] >> 4) & 3);
				sampling_rate = (byte)((this.data[offset++] >> 1) & 7);
				// Language codes are decoded with the platform default charset through the String
				// constructor, not through getTextField.
				iso639_lang_code = new String(this.data, offset, 3);
				offset += 3;
				if (ES_multi_lingual_flag) {
					// With the flag clear, iso639_lang_code_2 stays null and the text starts three
					// bytes earlier, at index 9.
					iso639_lang_code_2 = new String(this.data, offset, 3);
					offset += 3;
				}
				// The text has no length prefix; it takes every byte left in the body.
				text = getTextField(this.data, offset, this.data.length-offset);
			}

			@Override
			public String toString() {
				return String.format("AudioComp str_cont:%d, comp_type:%02x, comp_tag:%02x, " +
						"str_type:%02x, si_gr_tag:%02x, ES_mult_flag:%s\n" +
						"  main_comp_flag:%s, qual_ind:%d, samp_rate:%d, iso639:%s, iso639_2:%s, " +
						"text:'%s'", 
						stream_content, component_type, component_tag, stream_type,
						simulcast_group_tag, ES_multi_lingual_flag, main_component_flag,
						quality_indicator, sampling_rate, iso639_lang_code, iso639_lang_code_2, text);
			}
		}
		
		/**
		 * Component body: stream_content in the low nibble of byte 0, component type at 1,
		 * component tag at 2, language at 3-5, then text to the end.
		 */
		public static class ComponentDescriptor extends SIDescriptor {
			public byte stream_content;
			public byte comp_type;
			public byte comp_tag;
			public String iso639_lang_code;
			public String text;
			
			public ComponentDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				// The high nibble of byte 0 is not read; only the low four bits become
				// stream_content.
				stream_content = (byte)(this.data[0] & 0x0f);
				offset += 1;
				comp_type = this.data[offset++];
				comp_tag = this.data[offset++];
				iso639_lang_code = new String(this.data, offset, 3);
				offset += 3;
				// The text length is whatever remains after the six fixed bytes.
				text = getTextField(this.data, offset, this.data.length-offset);
			}

			@Override
			public String toString() {
				return String.format("Component stream_content:%d, comp_type:%02x, comp_tag:%02x, " +
						"iso639:'%s', text:'%s'", 
						stream_content, comp_type, comp_tag, iso639_lang_code, text);
			}
		}

		/**
		 * Component group body: a header byte, then a count of variable-length groups that each
		 * report their own size.
		 */
		public static class ComponentGroupDescriptor extends SIDescriptor {
			public static class Group {
				/**
				 * One CA unit: the high nibble is the unit id and the low nibble is the number of
				 * component tag bytes that follow it.
				 */
				public static class CAUnit {
					public byte ca_unit_id;
					public byte[] comp_tags;

					public CAUnit(byte[] data, int offset) {
						ca_unit_id = (byte)((data[offset]>>4) & 0xf);
						// Masking with 0xf bounds the count to 0 through 15, so the array size
						// cannot be negative.
						int len = (byte)(data[offset++] & 0xf);
						comp_tags = new byte[len];
						System.arraycopy(data, offset, comp_tags, 0, comp_tags.length);
					}
					
					public int size() {
						// One header byte plus one byte per copied tag. Group uses this to find
						// where the next unit starts.
						return 1+((comp_tags!=null)? comp_tags.length : 0);
					}
					
					public String toString() {
						return String.format("CAUnit id:%x, component_tags:%s",
								ca_unit_id, 
								Util.Buffer.GetHexString(comp_tags));
					}
				}

				public byte comp_group_id;
				/**
				 * Holds the group's start offset during parsing, then is overwritten with the
				 * number of bytes the group occupies.
				 */
				private int size;
				public CAUnit[] ca_units;
				/**
				 * Boxed so that null can mark the bit-rate byte as absent when the descriptor flag
				 * is clear; toString prints it only when present.
				 */
				public Byte total_bit_rate;
				public String text;
				
				/**
				 * Needs the descriptor-level flag because whether each group has a bit-rate byte
				 * is decided once, in the descriptor header, not per group.
				 */
				public Group(byte[] data, int offset, boolean total_bit_rate_flag) {
					size = offset;
					comp_group_id = (byte)((data[offset]>>4) & 0xf);
					// The low nibble of the group's first byte gives 0 to 15 CA units. The high
					// nibble is the group id.
					int count = (byte)(data[offset++] & 0xf);
					ca_units = new CAUnit[count];
					for (int i = 0; i < ca_units.length; i++) {
						ca_units[i] = new CAUnit(data, offset);
						// CA units differ in length, so each unit's size() moves the cursor to the
						// next one.
						offset += ca_units[i].size();
					}
					if (total_bit_rate_flag) {
						total_bit_rate = Byte.valueOf(data[offset++]);
					}
					// count is reused for the text length, an unsigned byte from 0 to 255. The
					// text bytes follow immediately.
					count = data[offset++]&0xff;
					text = getTextField(data, offset, count);
					// Example: start offset 1, one CA unit with two tags, bit-rate flag set and
					// text length 4. The cursor moves 1 to 2 to 5 to 6 to 7, so size = 7 + 4 - 1 =
					// 10, which is 1+3+1+1+4 bytes.
					size = offset+count-size;
				}
				
				public int size() {
					return size;
				}
				
				public String toString() {
					StringBuilder str = new StringBuilder(
							String.format("Group id:%x", comp_group_id));
					for (CAUnit unit : ca_units) {
						str.append(unit.toString());
					}
					if (total_bit_rate != null) {
						str.append(String.format("  TotalBitRate:%02x", total_bit_rate));
					}
					str.append(String.format("  Text:'%s'", text));
					return str.toString();
				}
			} // Group
			
			public byte comp_group_type;
			public boolean total_bit_rate_flag;
			public Group[] groups;

			public ComponentGroupDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				// Byte 0 packs bits 7-5 as the type, bit 4 as the bit-rate flag and bits 3-0 as
				// the group count. The cursor advances only after all three are read.
				comp_group_type = (byte)((this.data[0]>>5) & 0x7);
				total_bit_rate_flag = ((this.data[offset]>>4)&1) == 1;
				groups = new Group[this.data[offset++] & 0xf];
				for (int i = 0; i < groups.length; i++) {
					// The flag read from the header is passed down so each group knows whether to
					// consume a bit-rate byte.
					groups[i] = new Group(this.data, offset, total_bit_rate_flag);
					offset += groups[i].size();
				}
			}

			@Override
			public String toString() {
				StringBuilder str = new StringBuilder(
						String.format("CompGroup type:%d, total_BR_flag:%s", 
								comp_group_type, total_bit_rate_flag));
				for (Group item : groups) {
					str.append("\n"+item.toString());
				}
				return str.toString();
			}
		}
	
		public static class ContentDescriptor extends SIDescriptor {
			/**
			 * One two-byte entry: two content nibbles from the first byte and a whole user byte
			 * from the second.
			 */
			public static class Content {
				public byte cont_nibble_lvl_1;
				public byte cont_nibble_lvl_2;
				public byte user_byte;
				
				public Content(byte[] data, int offset) {
					cont_nibble_lvl_1 = (byte)((data[offset]>>4) & 0xf);
					cont_nibble_lvl_2 = (byte)(data[offset++] & 0xf);
					user_byte = data[offset];
				}
				
				public int size() {
					return 2;
				}
				
				public String toString() {
					return String.format("Content cont_nibble:%x %x, user_byte:%02x",
							cont_nibble_lvl_1, cont_nibble_lvl_2, user_byte);
				}
			}

			public Content[] contents;
			
			public ContentDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				List<Content> arrayCont = new ArrayList<Content>();
				// Consumes two bytes per entry until the cursor reaches the end of the body, so an
				// empty body gives an empty contents array.
				while (offset < this.data.length) {
					Content content = new Content(this.data, offset);
					arrayCont.add(content);
					offset += content.size();
				}
				contents = arrayCont.toArray(new Content[0]);
			}

			@Override
			public String toString() {
				StringBuilder str = new StringBuilder();
				for (Content content : contents) {
					// A separator is added only between entries, so a single entry prints without
					// a leading newline.
					if (str.length() > 0) {
						str.append("\n");
					}
					str.append(content.toString());
				}
				return str.toString();
			}
		}

		public static class CopyrightDescriptor extends SIDescriptor {
			public int copyright_id;
			public byte[] add_copyright_info;

			public CopyrightDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				copyright_id = Util.Buffer.GetInt(this.data, 0);
				offset += 4;
				// Everything after the four-byte id is copied verbatim; a body of exactly four
				// bytes gives an empty array.
				add_copyright_info = new byte[this.data.length-4];
				System.arraycopy(this.data, offset, add_copyright_info, 0, add_copyright_info.length);
			}

			@Override
			public String toString() {
				return String.format("Copyright id:%08x, add_info:'%s'", 
						copyright_id,
						Util.Buffer.GetHexString(add_copyright_info));
			}
		}
	
		/**
		 * Country availability body: one flag byte, then three-byte country codes to the end.
		 */
		public static class CountryAvailabilityDescriptor extends SIDescriptor {
			public boolean country_avail_flag;
			public String[] country_codes;
			
			public CountryAvailabilityDescriptor(byte[] data, int offset) throws PSIException {
				super(data, offset);
				offset = 0;
				// Only bit 7 of the first byte is kept, and the post-increment makes the codes
				// start at index 1.
				country_avail_flag = ((this.data[offset++]>>7) & 1) == 1;
				ArrayList<String> country_list = new ArrayList<String>();
				// Each three-byte step becomes one code decoded with the default charset. For
				// example, a seven-byte body yields two codes.
				for (; offset < this.data.length; offset += 3) {
					String country_code = new String(this.data, offset, 3);
					country_list.add(country_code);
				}
				country_codes = country_list.toArray(new String[0]);
			}
			
			@Override
			public String toString() {
				StringBuilder str = new StringBuilder(
						String.format("CountryAvail flag:%s, countries:", country_avail_flag));
				for (String c : country_codes) {
					str.append(" "+c);
				}
				return str.toString();
			}
		}

		public static class DataComponentDescriptor extends SIDescriptor {
			/**
			 * Known data component ids. Their short values are compared with the two-byte id read
			 * from the body.
			 */
			public enum DATA_COMP_ID {
				UNKNOWN( 0),
				CAPTION( 0x12),
				GINGA( 0xA0), 
				AIT( 0xA3);
				
				short id;
				
				private DATA_COMP_ID(int i) {
					id = (short)i;
				}
				
				/**
				 * Returns UNKNOWN for any unlisted id, never null, so the constructor and toString
				 * can compare against it and print it directly.
				 */
				static DATA_COMP_ID lookup(short i) {
					for (DATA_COMP_ID d : DATA_COMP_ID.values()) {
						if (d.id == i) {
							return d;
						}
					}
					return UNKNOWN;
				}
			}

			public short data_comp_id;
			public AddGingaJInfo add_ginga_j_info;
			public AddAribCaptionInfo add_arib_caption_info;
			
			public DataComponentDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				// Checks the inherited body before indexing into it, so a missing body raises a
				// PSIException rather than a NullPointerException.
				if (this.data == null) {
					throw new PSIException(PSIException.Error.INV_SI_DESC);
				}
				offset = 0;
				data_comp_id = Util.Buffer.GetShort(this.data, offset);
				offset += 2;
				// Additional info is parsed only when bytes follow the two-byte id. The GINGA id
				// selects the Ginga-J parser and the CAPTION id selects the caption parser. Every
				// other id leaves both fields null.
				if (offset < this.data.length) {
					if (DATA_COMP_ID.lookup(data_comp_id) == DATA_COMP_ID.GINGA) {
						add_ginga_j_info = new AddGingaJInfo(this.data, offset);
					} else if (DATA_COMP_ID.lookup(data_comp_id) == DATA_COMP_ID.CAPTION) {
						add_arib_caption_info = new AddAribCaptionInfo(this.data, offset);
					}
				}
			}

			@Override
			public String toString() {
				StringBuilder str = new StringBuilder(
						String.format("DataCompDesc: ID:%04x(%s)", 
								data_comp_id, DATA_COMP_ID.lookup(data_comp_id)));
				if (add_ginga_j_info != null) {
					str.append("\n\t"+add_ginga_j_info.toString());
				}
				if (add_arib_caption_info != null) {
					str.append("\n\t"+add_arib_caption_info.toString());
				}
				return str.toString();
			}
		} // DataComponentDescriptor
		
		/**
		 * Data content body: component id, entry component, length-prefixed selector,
		 * length-prefixed component references, language code, then length-prefixed text.
		 */
		public static class DataContentDescriptor extends SIDescriptor {
			public short data_comp_id;
			public byte entry_comp;
			public byte[] selector;
			public byte[] comp_ref;
			public String iso639_lang_code;
			public String text;
			
			public DataContentDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				data_comp_id = Util.Buffer.GetShort(this.data, offset);
				offset += 2;
				entry_comp = this.data[offset++];
				// The selector length is the unsigned value of one byte, 0 to 255, and the
				// selector bytes follow it directly.
				selector = new byte[this.data[offset++] & 0xff];
				System.arraycopy(this.data, offset, selector, 0, selector.length);
				offset += selector.length;
				// The component reference block is also prefixed by one unsigned length byte, read
				// right after the selector.
				comp_ref = new byte[this.data[offset++] & 0xff];
				System.arraycopy(this.data, offset, comp_ref, 0, comp_ref.length);
				offset += comp_ref.length;
				iso639_lang_code = new String(this.data, offset, 3);
				offset += 3;
				// Unlike the audio and component descriptors, this text carries an explicit length
				// byte instead of running to the end of the body.
				int len = this.data[offset++] & 0xff;
				text = getTextField(this.data, offset, len);
			} 
			
			@Override
			public String toString() {
				return String.format("DataContent data_comp_id:%04x, entry_comp:%02x, " +
						"selector:'%s', comp_ref:'%s', iso639:'%s', text:'%s'", 
						data_comp_id, entry_comp, Util.Buffer.GetHexString(selector), 
						Util.Buffer.GetHexString(comp_ref), iso639_lang_code, text);
			}
		}

		public static class EventGroupDescriptor extends SIDescriptor {
			/**
			 * One four-byte event reference: a two-byte service id followed by a two-byte event
			 * id.
			 */
			public static class Event {
				public short service_id;
				public short event_id;
				
				public Event(byte[] data, int offset) {
					service_id = Util.Buffer.GetShort(data, offset);
					offset += 2;
					event_id = Util.Buffer.GetShort(data, offset);
				}
				
				public int size() {
					return 4;
				}
				
				public String toString() {
					return String.format("Event service_id:%08x, event_id:%08x",
							service_id, event_id);
				}
			}

			/**
			 * An eight-byte entry: two-byte network and transport stream ids, then an embedded
			 * four-byte event, which is why size() adds 4 to the event's size.
			 */
			public static class OtherNetworkEvent {
				public short orig_network_id;
				public short transp_stream_id;
				public Event event;

				public OtherNetworkEvent(byte[] data, int offset) {
					orig_network_id = Util.Buffer.GetShort(data, offset);
					offset += 2;
					transp_stream_id = Util.Buffer.GetShort(data, offset);
					offset += 2;
					event = new Event(data, offset);
				}
	
				public int size() {
					return 4+event.size();
				}

				public String toString() {
					return String.format("OtherNetworkEvent orig_network_id:%08x, transport_stream_id:%08x,\n  %s",
							orig_network_id, transp_stream_id, event.toString());
				}
			}
			
			public byte group_type;
			public Event[] events;
			public OtherNetworkEvent[] other_nw_events;
			public byte[] private_data;
			
			public EventGroupDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				// The high nibble of byte 0 is the group type and the low nibble is the event
				// count, 0 to 15, each event four bytes.
				group_type = (byte)((this.data[0]>>4) & 0xf);
				events = new Event[this.data[offset++]&0xf];
				for (int i = 0; i < events.length; i++) {
					events[i] = new Event(this.data, offset);
					offset += events[i].size();
				}
				// Group types 4 and 5 fill the rest of the body with eight-byte other-network
				// entries. Any other type keeps the remainder as raw private_data. Exactly one of
				// the two fields ends up non-null.
				if ((group_type == 4) || (group_type == 5)) {
					ArrayList<OtherNetworkEvent> array = new ArrayList<OtherNetworkEvent>();
					while (offset < this.data.length) {
						OtherNetworkEvent otherEvent = new OtherNetworkEvent(this.data, offset);
						array.add(otherEvent);
						offset += otherEvent.size();
					}
					other_nw_events = array.toArray(new OtherNetworkEvent[0]);
				} else {
					// The copied length is whatever remains after the events; it is zero if the
					// events end the body.
					private_data = new byte[this.data.length-offset];
					System.arraycopy(this.data, offset, private_data, 0, private_data.length);
				}
			}
			
			@Override
			public String toString() {
				StringBuilder str = new StringBuilder(
						String.format("EventGroup type:%d", 
								group_type));
				for (Event item : events) {
					str.append("\n"+item.toString());
				}
				// Chooses the branch by whether other_nw_events is null, matching the split made
				// in the constructor.
				if (other_nw_events != null) {
					for (OtherNetworkEvent item : other_nw_events) {
						str.append("\n"+item.toString());
					}
				} else {
					str.append(String.format("PrivateData: %s", Util.Buffer.GetHexString(private_data)));
				}
				return str.toString();
			}
		}
		
		public static class ExtendedEventDescriptor extends SIDescriptor {
			/**
			 * One item: a length-prefixed description followed by a length-prefixed value, each
			 * length being one unsigned byte.
			 */
			public static class Item {
				public String item_description;
				public String item;
				
				public Item(byte[] data, int offset) {
					// Each length byte is masked with 0xff so lengths from 128 to 255 are not read
					// as negative.
					int len = data[offset++]&0xff;
					item_description = getTextField(data, offset, len);
					offset += len;
					len = data[offset++]&0xff;
					item = getTextField(data, offset, len);
				}
				
				public int size() {
					// Recomputes the byte count from decoded string lengths. This works because
					// ISO-8859-15 maps each byte to one char. For example, lengths 5 and 3 give
					// 2+5+3 = 10 bytes.
					return 2+item_description.length()+item.length();
				}
				
				public String toString() {
					return String.format("Item description:'%s', item:'%s'",
							item_description, item);
				}
			}

			public byte desc_num;
			public byte last_desc_num;
			public String iso639_lang_code;
			public Item[] items;
			public String text;
			
			public ExtendedEventDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				// Byte 0 holds desc_num in the high nibble and last_desc_num in the low nibble;
				// the cursor advances only on the second read.
				desc_num = (byte)((this.data[0] >> 4) & 0xf);
				last_desc_num = (byte)(this.data[offset++] & 0xf);
				iso639_lang_code = new String(this.data, offset, 3);
				offset += 3;
				// This length covers the whole item region in bytes, not the number of items.
				int len = this.data[offset++] & 0xff;
				List<Item> arrayItems = new ArrayList<Item>();
				if (len > 0) {
					// i fixes where the item region starts, and the loop ends once the items have
					// consumed len bytes. For example, len 10 starting at 5 stops when the cursor
					// reaches 15.
					for (int i = offset; offset < i+len; ) {
						Item item = new Item(this.data, offset);
						arrayItems.add(item);
						offset += item.size();
					}
				}
				items = arrayItems.toArray(new Item[0]);
				// The text length byte sits right after the item region, so the loop above must
				// have landed exactly on it.
				len = this.data[offset++] & 0xff;
				text = getTextField(this.data, offset, len);
			}

			@Override
			public String toString() {
				StringBuilder str = new StringBuilder(
						String.format("ExtendedEvent desc_num:%d, last_desc_num:%d, iso639:'%s'", 
								desc_num, last_desc_num, iso639_lang_code));
				for (Item item : items) {
					str.append("\n"+item.toString());
				}
				str.append(String.format("\nText:'%s'", text));
				return str.toString();
			}
		}
		
		public static class ExtensionDescriptor extends SIDescriptor {
			/**
			 * Second-level descriptor carried inside an extension descriptor, with its own tag
			 * table and factory, built the same way as SIDescriptor.
			 */
			public static class ExtSIDescriptor extends obvoLia.BroadcastControl.Types.Descriptor {
				/**
				 * Extension tag values run 0 to 17, with 14 and 15 absent. lookup returns null for
				 * those and any other unlisted value.
				 */
				public enum DESC_TAG {
					IMAGE_ICON (0, "Image icon descriptor"),
					CPCM_DELIVERY_SIGN (1, "CPCM delivery signalling descriptor"),
					CP (2, "CP descriptor"),
					CP_IDENTIFIER (3, "CP identifier descriptor"),
					T2_DELIVERY_SYS (4, "T2 delivery system descriptor"),
					SH_DELIVERY_SYS (5, "SH delivery system descriptor"),
					SUPPLEM_AUDIO (6, "Supplementary audio descriptor"),
					NW_CHANGE_NOTIFY (7, "Network change notify descriptor"),
					MESSAGE (8, "Message descriptor"),
					TARGET_REGION (9, "Target region descriptor"),
					TARGET_REGION_NAME (10, "Target region name descriptor"),
					SERVICE_RELOCATED (11, "Service relocated descriptor"),
					XAIT_PID (12, "XAIT PID descriptor"),
					C2_DELIVERY_SYS (13, "C2 delivery system descriptor"),
					VIDEO_DEPTH_RANGE (16, "Video depth range descriptor"),
					T2MI (17, "T2MI descriptor");
					
					public byte id;
					public String description;

					private DESC_TAG(int i, String string) {
						id = (byte)i; description = string;
					}

					static DESC_TAG lookup(byte tag) {
						for (DESC_TAG d : values()) {
							if (d.id == tag) {
								return d;
							}
						}
						return null;
					}
				};

				/**
				 * Target region body: one type byte, then the rest decoded as text.
				 */
				public static class TargetRegionDescriptor extends ExtSIDescriptor {
					public byte region_spec_type;
					public String target_region_spec;
					
					public TargetRegionDescriptor(byte[] data, int offset) throws PSIException
					{
						super(data, offset);
						// Guards against a null inherited body before reading byte 0.
						if (this.data == null) {
							throw new PSIException(PSIException.Error.INV_SI_DESC);
						}
						region_spec_type = this.data[0];
						offset = 1;
						// The text spans every byte after the type byte.
						target_region_spec = getTextField(this.data, 1, this.data.length-1);
					}
					
					@Override
					public String toString() {
						return String.format("TargetRegionDesc: type:%02x%s", 
								region_spec_type, target_region_spec);
					}
				}

				/**
				 * Private, so instances come only from factory or from TargetRegionDescriptor.
				 */
				private ExtSIDescriptor(byte[] data, int offset) throws PSIException {
					super(data, offset);
				}
				
				/**
				 * Mirrors SIDescriptor.factory: empty or null input throws PSIException, unknown
				 * tags give a generic instance, and only TARGET_REGION has a typed parser.
				 */
				public static ExtSIDescriptor factory(byte[] data, int offset) throws PSIException {
					if ((data == null) || (data.length == 0)) {
						throw new PSIException(PSIException.Error.INV_SI_DESC);
					} else {
						// The tag is read at data[offset], so the caller must point offset at the
						// extension tag byte.
						DESC_TAG tag = DESC_TAG.lookup(data[offset]);
						if (tag == null) {
							return new ExtSIDescriptor(data, offset);
						} else {
							try {
								switch (tag) {
									case TARGET_REGION:
										return new TargetRegionDescriptor(data, offset);
										
									default:
										return new ExtSIDescriptor(data, offset);
								}
							} catch (ArrayIndexOutOfBoundsException e) {
								// Only ArrayIndexOutOfBoundsException is caught here. The trace is
								// printed and a generic instance is returned in place of the typed
								// one.
								e.printStackTrace();
								return new ExtSIDescriptor(data, offset);
							}
						}
					}
				}
			}
			
			public ExtSIDescriptor.DESC_TAG desc_tag_ext;
			public ExtSIDescriptor ext_descriptor;

			public ExtensionDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				// desc_tag_ext comes from the first body byte. The nested descriptor gets the same
				// array with offset 1, and the factory looks up its tag at that index.
				desc_tag_ext = ExtSIDescriptor.DESC_TAG.lookup(this.data[0]);
				ext_descriptor = ExtSIDescriptor.factory(this.data, 1);
			}

			@Override
			public String toString() {
				StringBuilder str = new StringBuilder(
						String.format("Extension tag:%s", desc_tag_ext));
				// The factory either returns an instance or throws, so after a successful
				// constructor this branch appends the nested text.
				if (ext_descriptor != null) {
					str.append(ext_descriptor.toString());
				}
				return str.toString();
			}

		}

		/**
		 * Hyperlink body: two single-byte types, a length-prefixed selector, then raw private data
		 * to the end.
		 */
		public static class HyperlinkDescriptor extends SIDescriptor {
			public byte hyperlink_type;
			public byte link_dest_type;
			public byte[] selector;
			public byte[] private_data;

			public HyperlinkDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				hyperlink_type = this.data[offset++];
				link_dest_type = this.data[offset++];
				// The selector length byte is unsigned, 0 to 255, and sizes the array copied from
				// the bytes that follow.
				selector = new byte[this.data[offset++] & 0xff];
				System.arraycopy(this.data, offset, selector, 0, selector.length);
				offset += selector.length;
				// Whatever remains after the selector is kept as private data; it may be empty.
				private_data = new byte[this.data.length-offset];
				System.arraycopy(this.data, offset, private_data, 0, private_data.length);
			}
			
			@Override
			public String toString() {
				return String.format("Hyperlink type:%02x, link_dest_type:%02x, selector:'%s', " +
						"private_data:'%s'", 
						hyperlink_type, link_dest_type, Util.Buffer.GetHexString(selector), 
						Util.Buffer.GetHexString(private_data));
			}
		}

		public static class LDTLinkageDescriptor extends SIDescriptor {
			/**
			 * One four-byte entry: a two-byte id, a type in the low nibble of the third byte and a
			 * whole user-defined fourth byte.
			 */
			public static class Description {
				public short desc_id;
				public byte desc_type;
				public byte user_defined;
	
				public Description(byte[] data, int offset) {
					desc_id = Util.Buffer.GetShort(data, offset);
					offset += 2;
					desc_type = (byte)(data[offset++]&0xf);
					user_defined = data[offset];
				}
				
				public int size() {
					return 4;
				}
				
				public String toString() {
					return String.format("Description id:%04x, type:%x, user_defined:%02x",
							desc_id, desc_type, user_defined);
				}
			}
			
			public short orig_serv_id;
			public short transp_stream_id;
			public short orig_network_id;
			public Description[] descriptions;
			
			public LDTLinkageDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				// Three two-byte ids occupy the first six bytes; description entries follow from
				// index 6 to the end.
				orig_serv_id = Util.Buffer.GetShort(this.data, offset);
				offset += 2;
				transp_stream_id = Util.Buffer.GetShort(this.data, offset);
				offset += 2;
				orig_network_id = Util.Buffer.GetShort(this.data, offset);
				offset += 2;
				ArrayList<Description> array = new ArrayList<Description>();
				// Reads four bytes per description until the body ends, so a six-byte body yields
				// no descriptions.
				while (offset < this.data.length) {
					Description description = new Description(this.data, offset);
					array.add(description);
					offset += description.size();
				}
				descriptions = array.toArray(new Description[0]);
			}
			
			@Override
			public String toString() {
				StringBuilder str = new StringBuilder(
						String.format("LDTLinkage orig_serv_id:%04x, transp_stream_id:%04x, orig_network_id:%04x",
								orig_serv_id, transp_stream_id, orig_network_id));
				for (Description description : descriptions) {
					str.append("\n"+description.toString());
				}
				return str.toString();
			}			
		}

		public static class LocalTimeOffsetDescriptor extends SIDescriptor { 
			public static class LocalTimeOffset {
				public String country_code;
				public byte country_code_id;
				public boolean local_time_offset_polarity;
				public short local_time_offset;
				public long time_of_change;
				public short next_time_offset;
				
				/**
				 * Builds an entry with zero offsets and zero change time. country_code stays null
				 * because it is not assigned here.
				 */
				public LocalTimeOffset() {
					local_time_offset_polarity = false;
					local_time_offset = 0;
					time_of_change = 0L;
					next_time_offset = 0;
				}

				/**
				 * Entry layout: 3 country bytes, 1 flag byte, 2 offset bytes, 5 change-time bytes
				 * and 2 next-offset bytes, 13 in all, matching size().
				 */
				public LocalTimeOffset(byte[] data, int offset) {
					country_code = new String(data, offset, 3);
					offset += 3;
					// Bits 7-2 of the flag byte give the region id and bit 0 the polarity. Bit 1
					// is not read.
					country_code_id = (byte)((data[offset]>>2)&0x3f);
					local_time_offset_polarity = (data[offset++]&1) == 1;
					local_time_offset = Util.Buffer.GetShort(data, offset);
					offset += 2;
					time_of_change = Util.Buffer.GetLong40(data, offset);
					offset += 5;
					next_time_offset = Util.Buffer.GetShort(data, offset);
				}
				
				public int size() {
					return 13;
				}
				
				public String toString() {
					return String.format("LocalTimeOffset country:'%s', country_id:%x, polarity:%s, " +
							"time_offset:%x, time_of_change:%x, next:%04x", 
							country_code, 
							country_code_id, 
							local_time_offset_polarity,
							local_time_offset,
							time_of_change,
							next_time_offset);
				}
			} // LocalTimeOffset
			
			public LocalTimeOffset[] localtimeoffsets;
			
			public LocalTimeOffsetDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				ArrayList<LocalTimeOffset> array = new ArrayList<LocalTimeOffset>();
				// Steps through the body in 13-byte entries from index 0. For example, a 26-byte
				// body yields two entries.
				for (offset = 0; offset < this.data.length;) {
					LocalTimeOffset localTimeOffset = new LocalTimeOffset(this.data, offset);
					array.add(localTimeOffset);
					offset += localTimeOffset.size();
				}
				localtimeoffsets = array.toArray(new LocalTimeOffset[0]);
			}
			
			@Override
			public String toString() {
				StringBuilder str = new StringBuilder();
				for (LocalTimeOffset entry : localtimeoffsets) {
					// A newline-and-tab separator is inserted only between entries, never before
					// the first.
					if (str.length() > 0) {
						str.append("\n\t");
					}
					str.append(entry.toString());
				}
				return str.toString();
			}
		} // LocalTimeOffsetDescriptor
		
		public static class LogoTransmissionDescriptor extends SIDescriptor {
			public byte logo_transm_type;
			/**
			 * The boxed Short fields stay null for transmission types that do not carry them.
			 * String.format prints "null" for a null argument.
			 */
			public Short logo_id;
			public Short logo_vers;
			public Short dl_data_id;
			public String logo;

			public LogoTransmissionDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				logo_transm_type = this.data[offset++];
				// Type 1 reads three two-byte fields, type 2 reads only logo_id and type 3 reads
				// the rest as text. Any other type leaves every optional field null.
				switch (logo_transm_type) {
					case 1:
						logo_id = Util.Buffer.GetShort9(this.data, offset);
						offset += 2;
						logo_vers = Util.Buffer.GetShort12(this.data, offset);
						offset += 2;
						dl_data_id = Util.Buffer.GetShort(this.data, offset);
						break;
					case 2:
						logo_id = Util.Buffer.GetShort9(this.data, offset);
						offset += 2;
						break;
					case 3:
						logo = getTextField(this.data, offset, this.data.length-offset);
						break;
				}
			}
			
			@Override
			public String toString() {
				return String.format("LogoTransm type:%d, logo_id:%03x, logo_vers:%03x, dl_data_id:%04x, logo:'%s'", 
						logo_transm_type, logo_id, logo_vers, dl_data_id, logo);
			}
		}

		public static class MosaicDescriptor extends SIDescriptor {
			/**
			 * One variable-length mosaic cell. Its trailing ids depend on the linkage byte, and
			 * size() recomputes its length from that byte.
			 */
			public static class Cell {
				public byte log_cell_id;
				public byte log_cell_pres_info;
				public byte[] elem_cell_ids;
				public byte cell_linkage_info;
				public Short bouquet_id;
				public Short orig_nw_id;
				public Short ts_id;
				public Short service_id;
				public Short event_id;
				
				public Cell(byte[] data, int offset) {
					// The cell's first two bytes give a six-bit logical id (bits 7-2) and a
					// three-bit presentation code (bits 2-0 of the second byte).
					log_cell_id = (byte)((data[offset++]>>2) & 0x3f);
					log_cell_pres_info = (byte)(data[offset++] & 0x07);
					// The elementary cell count is one unsigned byte, and each following byte
					// keeps only its low six bits.
					elem_cell_ids = new byte[data[offset++]&0xff];
					for (int i = 0; i < elem_cell_ids.length; i++) {
						elem_cell_ids[i] = (byte)(data[offset++] & 0x3f);
					}
					cell_linkage_info = data[offset++];
					// Linkage 1 carries a bouquet id. Linkages 2, 3 and 4 carry network, transport
					// stream and service ids, and linkage 4 also adds an event id after them.
					if (cell_linkage_info == 1) {
						bouquet_id = Util.Buffer.GetShort(data, offset);
						offset += 2;
					} else if ((cell_linkage_info == 2) || 
									(cell_linkage_info == 3) || 
									(cell_linkage_info == 4))
					{
						orig_nw_id = Util.Buffer.GetShort(data, offset);
						offset += 2;
						ts_id = Util.Buffer.GetShort(data, offset);
						offset += 2;
						service_id = Util.Buffer.GetShort(data, offset);
						offset += 2;
					}
					if (cell_linkage_info == 4) {
						event_id = Util.Buffer.GetShort(data, offset);
					}
				}
				
				public int size() {
					// The base is 4 bytes (two header bytes, count, linkage) plus one per
					// elementary id. Linkage 1 adds 2, linkages 2 and 3 add 6, and linkage 4 adds
					// 8. For example, 3 ids with linkage 4 gives 15.
					switch (cell_linkage_info) {
						case 1: return 6+elem_cell_ids.length;
						case 2: 
						case 3: return 10+elem_cell_ids.length;
						case 4: return 12+elem_cell_ids.length;
						default: return 4+elem_cell_ids.length;
					}
				}
				
				public String toString() {
					return String.format("Cell log_id:%x, pres_info:%x, elem_ids:%s, link_info:%x, " +
							"bouquet:%x, orig_nw:%x, ts:%x, srv: %x, evt:%x",
							log_cell_id, log_cell_pres_info, Util.Buffer.GetHexString(elem_cell_ids), 
							cell_linkage_info, bouquet_id, orig_nw_id, ts_id, service_id, event_id);
				}
			}

			public boolean mosaic_entry_point;
			public byte num_horiz_elem_cells;
			public byte num_vert_elem_cells;
			public Cell[] cells;
			
			public MosaicDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				// Byte 0 bit 7 is the entry point, bits 6-4 the horizontal cell count and bits 2-0
				// the vertical count. Bit 3 is not read.
				mosaic_entry_point = ((this.data[0]>>7) & 1) == 1;
				num_horiz_elem_cells = (byte)((this.data[offset]>>4) & 7);
				num_vert_elem_cells = (byte)(this.data[offset++] & 7);
				ArrayList<Cell> array = new ArrayList<Cell>();
				// Cells are read until the body ends, each advancing by its own size().
				while (offset < this.data.length) {
					Cell cell = new Cell(this.data, offset);
					array.add(cell);
					offset += cell.size();
				}
				cells = array.toArray(new Cell[0]);
			}
			
			@Override
			public String toString() {
				StringBuilder str = new StringBuilder(
						String.format("Mosaic entry_point:%s, horiz_cells:%x, vert_cells:%x", 
								mosaic_entry_point, num_horiz_elem_cells, num_vert_elem_cells));
				for (Cell cell : cells) {
					str.append("\n\t"+cell.toString());
				}
				return str.toString();
			}
		}
		
		public static class ParentalRatingDescriptor extends SIDescriptor {
			/**
			 * Field initializers run after super(...) returns, so data here is the inherited field
			 * filled by the base constructor, not the constructor parameter. The first three bytes
			 * are the country and the fourth is the rating.
			 */
			public String country_code = new String(data, 0, 3);
			public byte rating = data[3];

			public ParentalRatingDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
			}
			
			public int Age() {
				// Only the low three bits are used. For example, rating 0x35 gives 5.
				return rating & 0x07;
			}
			public String Description() {
				// Bits 6-4 select one of seven fixed labels, and 0 falls to the default label. For
				// example, rating 0x35 gives 3.
				byte desc = (byte)((rating >> 4) & 0x7);
				switch (desc) {
				case 0x1:	return "Drogas";
				case 0x2:	return "Violência";
				case 0x3:	return "Violência e drogas";
				case 0x4:	return "Sexo";
				case 0x5:	return "Sexo e drogas";
				case 0x6:	return "Violência e sexo";
				case 0x7:	return "Violência, sexo e drogas";
				default:	return "Desconhecido";
				}
			}
			
			@Override
			public String toString() {
				return String.format("Parental country_code:%s, rating:%x", country_code, rating);
			}
		}

		public static class PartialReceptionDescriptor extends SIDescriptor {
			public Short[] service_ids;
			
			public PartialReceptionDescriptor(byte[] data, int offset) throws PSIException {
				super(data, offset);
				offset = 0;
				ArrayList<Short> service_list = new ArrayList<Short>();
				// Two bytes per service id until the end of the body; an empty body gives an empty
				// array.
				while (offset < this.data.length) {
					short service_id = Util.Buffer.GetShort(this.data, offset);
					service_list.add(service_id);
					offset += 2;
				}
				service_ids = service_list.toArray(new Short[0]);
			}
			
			@Override
			public String toString() {
				StringBuilder str = new StringBuilder("PartialReception service_ids:");
				for (Short id : service_ids) {
					str.append(String.format(" %04x", id));
				}
				return str.toString();
			}
		}
		
		public static class SeriesDescriptor extends SIDescriptor {
			public short series_id;
			public byte repeat_label;
			public byte program_pattern;
			public boolean expire_date_valid_flag;
			public short expire_date;
			public short episode_num;
			public short last_episode_num;
			public String series_name;
			
			public SeriesDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				series_id = Util.Buffer.GetShort(this.data, offset);
				offset += 2;
				// Byte 2 packs the repeat label in bits 7-4, the program pattern in bits 3-1 and
				// the expire-date valid flag in bit 0.
				repeat_label = (byte)((this.data[offset]>>4) & 0xf);
				program_pattern = (byte)((this.data[offset]>>1) & 0x7);
				expire_date_valid_flag = (this.data[offset++]&1) == 1;
				expire_date = Util.Buffer.GetShort(this.data, offset);
				offset += 2;
				// The two 12-bit episode numbers share three bytes.
				episode_num = (short) ((Util.Buffer.GetShort(this.data, offset) >> 4) & 0xFFF);
				// Advances only one byte because the second episode number starts inside the byte
				// just read. Together with the next step, the two numbers take three bytes.
				offset += 1;
				last_episode_num = Util.Buffer.GetShort12(this.data, offset);
				offset += 2;
				// The series name takes every byte left after the fixed fields, with no length
				// prefix.
				series_name = getTextField(this.data, offset, this.data.length-offset);
			}
			
			@Override
			public String toString() {
				return String.format("Series id:%04x, rpt_lbl:%x, prgm_patt:%x, exp_flag:%s, " +
						"exp_date:%04x, ep_num:%03x, last_ep_num:%03x, name:'%s'", 
						series_id, repeat_label, program_pattern, expire_date_valid_flag,
						expire_date, episode_num, last_episode_num, series_name);
			}
		}

		/**
		 * Service body: a type byte, then two text fields each preceded by a one-byte length.
		 */
		public static class ServiceDescriptor extends SIDescriptor {
			public byte service_type;
			public String service_provider_name;
			public String service_name;
			
			public ServiceDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				service_type = this.data[offset++];
				int len = this.data[offset++] & 0xff;
				service_provider_name = getTextField(this.data, offset, len);
				// The cursor must skip the provider name's bytes before the service name's length
				// byte can be read.
				offset += len;
				len = this.data[offset++] & 0xff;
				service_name = getTextField(this.data, offset, len);
			}

			@Override
			public String toString() {
				return String.format("Service type:%x, provider_name:%s, name:%s", service_type, service_provider_name, service_name);
			}
		}

		public static class ShortEventDescriptor extends SIDescriptor {
			public String iso639_lang_code;
			public String event_name;
			public String text;
			
			public ShortEventDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				// Reads the language code from index 0 with the platform default charset; the two
				// length-prefixed texts follow it.
				iso639_lang_code = new String(this.data, 0, 3);
				offset += 3;
				int len = this.data[offset++] & 0xff;
				event_name = getTextField(this.data, offset, len);
				offset += len;
				len = this.data[offset++] & 0xff;
				text = getTextField(this.data, offset, len);
			} 
			
			@Override
			public String toString() {
				return String.format("ShortEvent iso639:'%s', event_name:'%s', text:'%s'", iso639_lang_code, event_name, text);
			}
		}
		
		public static class StreamIdentifierDescriptor extends SIDescriptor {
			/**
			 * Like ParentalRatingDescriptor, this initializer runs after the base constructor and
			 * reads byte 0 of the inherited data field.
			 */
			public byte component_tag = data[0];

			public StreamIdentifierDescriptor(byte[] data, int offset) throws PSIException {
				super(data, offset);
			}
			
			@Override
			public String toString() {
				return String.format("StreamIdent component_tag:%02x", component_tag);
			}
		}

		public static class TSInformationDescriptor extends SIDescriptor {
			/**
			 * One transmission type entry: an info byte, a count byte, then that many two-byte
			 * service ids.
			 */
			public static class TransmissionType {
				public byte transm_type_info;
				public Short[] service_ids;

				public TransmissionType(byte[] data, int offset) {
					transm_type_info = data[offset++];
					service_ids = new Short[data[offset++] & 0xff];
					for (int i = 0; i < service_ids.length; i++) {
						service_ids[i] = Util.Buffer.GetShort(data, offset);
						offset += 2;
					}
				}
				
				public int size() {
					// Two header bytes plus two per id. For example, 3 ids give 2*(3+1) = 8 bytes.
					return (2*(service_ids.length+1));
				}

				public String toString() {
					StringBuilder str = new StringBuilder(
							String.format("TransmType info:%x", 
									transm_type_info));
					if (service_ids.length > 0) {
						str.append(" service ID's:");
					}
					for (Short id : service_ids) {
						str.append(String.format(" %04x", id));
					}
					return str.toString();
				}
			} // TransmissionType

			public byte rem_ctrl_key_id;
			public String ts_name;
			public TransmissionType[] transm_types;
			
			public TSInformationDescriptor(byte[] data, int offset) throws PSIException
			{
				super(data, offset);
				offset = 0;
				rem_ctrl_key_id = this.data[offset++];
				// Byte 1 holds the name length in its upper six bits (0 to 63) and the entry count
				// in its low two bits (0 to 3).
				int ts_name_len = (this.data[offset]>>2) & 0x3f;
				transm_types = new TransmissionType[this.data[offset++] & 3];
				// The name sits between the header byte and the entries, so it must be skipped
				// before the first TransmissionType is read.
				ts_name = getTextField(this.data, offset, ts_name_len);
				offset += ts_name_len;
				for (int i = 0; i < transm_types.length; i++) {
					transm_types[i] = new TransmissionType(this.data, offset);
					offset += transm_types[i].size();
				}
			} 
			
			@Override
			public String toString() {
				StringBuilder str = new StringBuilder(
						String.format("TSInfo rem_ctrl_key_id:%d, ts_name:'%s'", 
								rem_ctrl_key_id, ts_name));
				for (TransmissionType item : transm_types) {
					str.append("\n"+item.toString());
				}
				return str.toString();
			}
		}

		public static SIDescriptor factory(byte[] data, int offset) throws PSIException {
			// Null or empty input is rejected with a PSIException before any byte is read.
			if ((data == null) || (data.length == 0)) {
				throw new PSIException(PSIException.Error.INV_SI_DESC);
			} else {
				// The tag is read at data[offset], so the caller's offset must point at the tag
				// byte.
				DESC_TAG tag = DESC_TAG.lookup(data[offset]);
				if (tag == null) {
					return new SIDescriptor(data, offset);
				} else {
					try {
						// Listed tags without a case here, such as NETWORK_NAME, reach the default
						// branch and become generic descriptors.
						switch (tag) {
							case COPYRIGHT:
								return new CopyrightDescriptor(data, offset);
                            case SERVICE:
                                return new ServiceDescriptor(data, offset);
							case COUNTRY_AVAIL:
								return new CountryAvailabilityDescriptor(data, offset);
                            case SHORT_EVENT:
                                return new ShortEventDescriptor(data, offset);
                            case EXT_EVENT:
                            	return new ExtendedEventDescriptor(data, offset);
							case COMPONENT:
								return new ComponentDescriptor(data, offset);
							case MOSAIC:
								return new MosaicDescriptor(data, offset);
							case STREAM_ID:
								return new StreamIdentifierDescriptor(data, offset);
							case CONTENT:
								return new ContentDescriptor(data, offset);
							case PARENTAL_RATING:
								return new ParentalRatingDescriptor(data, offset);
							case LOCAL_TIME_OFFSET:
								return new LocalTimeOffsetDescriptor(data, offset);
							case EXTENSION:
								return new ExtensionDescriptor(data, offset);
							case AUDIO_COMPONENT:
								return new AudioComponentDescriptor(data, offset);
							case HYPERLINK:
								return new HyperlinkDescriptor(data, offset);
							case DATA_CONTENTS:
								return new DataContentDescriptor(data, offset);
							case TS_INFO:
								return new TSInformationDescriptor(data, offset);
							case LOGO_TRANSM:
								return new LogoTransmissionDescriptor(data, offset);
							case SERIES:
								return new SeriesDescriptor(data, offset);
							case EVENT_GROUP:
								return new EventGroupDescriptor(data, offset);
							case COMPONENT_GROUP:
								return new ComponentGroupDescriptor(data, offset);
							case LDT_LINKAGE:
								return new LDTLinkageDescriptor(data, offset);
							case PARTIAL_RECEPTION:
								return new PartialReceptionDescriptor(data, offset);
							case DATA_COMPONENT:
								return new DataComponentDescriptor(data, offset);
							default:
								return new SIDescriptor(data, offset);
						}
					} catch (StringIndexOutOfBoundsException e) {
						// Index exceptions raised while a subclass parses its body are printed and
						// replaced by a generic descriptor over the same bytes. Other exceptions,
						// including PSIException, still propagate.
						e.printStackTrace();
						return new SIDescriptor(data, offset);
					} catch (ArrayIndexOutOfBoundsException e) {
						// Array index errors, for example an entry loop that reads past the body,
						// are handled the same way as string index errors.
						e.printStackTrace();
						return new SIDescriptor(data, offset);
					}
				}
			}
		}

		/**
		 * Private, so a generic descriptor is made only by the factory and by the subclass
		 * constructors that chain to it.
		 */
		private SIDescriptor(byte[] data, int offset) throws PSIException {
			super(data, offset);
		}

		/**
		 * Shared by all subclasses and their nested entry classes, which nested-class access rules
		 * allow even though it is private.
		 */
		private static String getTextField(byte[] data, int offset, int len) {
	        try {
				// ISO-8859-15 is a single-byte charset, so the result has exactly len chars;
				// ExtendedEventDescriptor.Item.size depends on that.
				return new String(data, offset, len, "ISO-8859-15");
			} catch (UnsupportedEncodingException e) {
				// If the runtime lacks that charset, the same bytes are decoded with the platform
				// default charset instead.
				return new String(data, offset, len);
			}
		}
	}
	
}
