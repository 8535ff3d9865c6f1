/*
 * Parses an application information table section. Once the Section superclass has split out the
 * payload, the constructor checks the table id and reads a loop of common descriptors whose total
 * byte length comes from a 12-bit field. It then reads a second 12-bit length and, when that
 * length is positive, one AppInfo entry placed right after it. Every descriptor is built by
 * AITDescriptor.factory, which picks a typed subclass from the tag byte or falls back to a plain
 * AITDescriptor. AppInfo runs its own descriptor loop and takes initialClass from location
 * descriptors, and hasActiveApp reads that entry's control code.
 */
package obvoLia.BroadcastControl.PSI;

import obvoLia.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AIT extends Section {

	private static String TAG = AIT.class.getSimpleName();
	private static final boolean LOGV = false;

	/**
	 * The table id check sits outside the try, so it alone reports AIT_INV_TABLEID. Any exception
	 * while parsing, including a PSIException thrown by a descriptor or AppInfo, is turned into
	 * AIT_INV_DATA.
	 */
	public AIT(byte[] buf, int start, int cap) throws PSIException {
		super(buf, start, cap);
		if (table_id != TABLE_ID.AIT.id) {
			throw new PSIException(PSIException.Error.AIT_INV_TABLEID);
		}
		try {
			int i = 0;
			// The loop subtracts each descriptor's size and stops at zero or below, so a
			// descriptor that runs past the length is still kept whole: a len of 10 with two
			// 6-byte descriptors yields both and leaves len at -2.
			int len = Util.Buffer.GetShort12(data, i);
			i += 2;
			List<AITDescriptor> desc_list = new ArrayList<AITDescriptor>();
			AITDescriptor desc;
			while (len > 0) {
				desc = AITDescriptor.factory(data, i);
				desc_list.add(desc);
				len -= desc.size();
				i += desc.size();
			}
			descriptors = desc_list.toArray(new AITDescriptor[0]);
			// After the loop, i points just past the last descriptor, so the second length is read
			// there. Its value only decides whether an AppInfo is parsed, and one AppInfo is read
			// starting at i.
			len = Util.Buffer.GetShort12(data, i);
			i += 2;
			if (len > 0) {
				app_info = new AppInfo(data, i);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new PSIException(PSIException.Error.AIT_INV_DATA);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PSIException(PSIException.Error.AIT_INV_DATA);
		}
	}

	/**
	 * Returns the section's table_id_ext under the application-type name.
	 */
	public short app_type() {
		return table_id_ext;
	}

	/**
	 * Common descriptors in the order they appear in the section; this is set only after the whole
	 * first loop has finished.
	 */
	public AITDescriptor[] descriptors;

	/**
	 * The Descriptor superclass receives the buffer and start offset, and the subclasses parse the
	 * data and size it exposes, so unknown tags can still be sized and stepped over.
	 */
	public static class AITDescriptor extends obvoLia.BroadcastControl.Types.Descriptor {
		private AITDescriptor(byte[] buf, int start) throws PSIException {
			super(buf, start);
		}

		public enum DESC_TAG {
			APPLICATION(0x00, "Application Descriptor"), NAME(0x01,
					"Name Descriptor"), TRANSP_PROT(0x02,
					"Transport Protocol Descriptor"), ARIB_J_APP(0x03,
					"ARIB-J Application Descriptor"), ARIB_J_APP_LOCATION(0x04,
					"ARIB-J App Location Descriptor"),
			EXT_APP_AUTH(0x05, "External App Authorization Descriptor"), GINGA_NCL_APP(
					0x06, "ARIB-J Application Descriptor"), GINGA_NCL_APP_LOCATION(
					0x07, "ARIB-J App Location Descriptor"), APP_ICONS(0x0B,
					"Application Icons Descriptor"), PRE_FETCH(0x0C,
					"Pre-fetch Descriptor"), DII_LOCATION(0x0D,
					"DII Location Descriptor");
			public byte id;
			public String description;

			DESC_TAG(int an_id, String a_desc) {
				id = (byte) an_id;
				description = a_desc;
			}

			/**
			 * A linear scan that returns null for any byte not listed, such as 0x08.
			 */
			static DESC_TAG lookup(byte code) {
				for (DESC_TAG i : values()) {
					if (i.id == code) {
						return i;
					}
				}
				return null;
			}
		}

		/**
		 * A null or empty buffer throws AIT_INV_DESC. An unknown tag, or a known tag with no
		 * subclass such as TRANSP_PROT, yields a plain AITDescriptor. The ARIB-J and GINGA_NCL
		 * variants share the same parser classes.
		 */
		public static AITDescriptor factory(byte[] buf, int start)
				throws PSIException {
			if (buf == null || buf.length == 0) {
				throw new PSIException(PSIException.Error.AIT_INV_DESC);
			}
			DESC_TAG tag = DESC_TAG.lookup(buf[start]);
			if (tag == null) {
				return new AITDescriptor(buf, start);
			} else {
				try {
					switch (tag) {
					case APPLICATION:
						return new ApplicationDescriptor(buf, start);
					case ARIB_J_APP:
					case GINGA_NCL_APP:
						return new GingaDescriptor(buf, start);
					case NAME:
						return new NameDescriptor(buf, start);
					case ARIB_J_APP_LOCATION:
					case GINGA_NCL_APP_LOCATION:
						return new GingaLocationDescriptor(buf, start);
					}
					return new AITDescriptor(buf, start);
				} catch (ArrayIndexOutOfBoundsException e) {
					throw new PSIException(PSIException.Error.AIT_INV_DESC);
				}
			}
		}

		public static class ApplicationDescriptor extends AITDescriptor {
			public enum VISIBILITY {
				NEITHER_APPS_NOR_USERS, APPS_NOT_USERS, RFU, BOTH_APPS_USERS
			};

			public AppProfile[] app_profiles;
			public boolean serv_bound_flag;
			public VISIBILITY visibility;
			public byte app_priority;
			public byte[] trans_prot_label;

			public class AppProfile {
				public short profile;
				public byte vers_major;
				public byte vers_minor;
				public byte vers_micro;

				/**
				 * Five bytes are read: a 2-byte profile followed by major, minor and micro version
				 * bytes.
				 */
				public AppProfile(byte[] data, int offset) {
					profile = Util.Buffer.GetShort(data, offset);
					offset += 2;
					vers_major = data[offset++];
					vers_minor = data[offset++];
					vers_micro = data[offset++];
				}

				/**
				 * A fixed wire size that the descriptor's loop uses to step to the next profile.
				 */
				public int size() {
					return 5;
				}

				@Override
				public String toString() {
					return String
							.format("AppProfile %04x version: %d.%d.%d",
									profile, vers_major, vers_minor, vers_micro);
				}
			}

			/**
			 * The data holds a profile-list length byte, then five bytes per profile, then a flags
			 * byte, a priority byte, and every remaining byte as transport protocol labels. In the
			 * flags byte, the top bit is the service-bound flag and bits 6-5 index VISIBILITY. For
			 * example, flags 0xE0 give serv_bound_flag true and index 3, which is BOTH_APPS_USERS.
			 */
			public ApplicationDescriptor(byte[] buf, int start)
					throws PSIException {
				super(buf, start);
				if (data == null || data.length < 3) {
					throw new PSIException(PSIException.Error.AIT_INV_DESC);
				}
				int i = 0;
				// The loop subtracts five per profile and stops at zero or below, so a length that
				// is not a multiple of five still reads one more whole profile.
				short app_prof_len = data[i++];
				List<AppProfile> app_prof_list = new ArrayList<AppProfile>();
				AppProfile app_prof;
				while (app_prof_len > 0) {
					app_prof = new AppProfile(data, i);
					app_prof_list.add(app_prof);
					app_prof_len -= app_prof.size();
					i += app_prof.size();
				}
				app_profiles = app_prof_list.toArray(new AppProfile[0]);
				serv_bound_flag = ((data[i] & 0x80) >> 7) == 1;
				visibility = VISIBILITY.values()[((data[i++] & 0x60) >> 5)];
				app_priority = data[i++];
				// The label array is empty when the descriptor ends right after the priority byte.
				trans_prot_label = new byte[data.length - i];
				System.arraycopy(data, i, trans_prot_label, 0,
						trans_prot_label.length);
			}

			@Override
			public String toString() {
				StringBuilder str = new StringBuilder();
				str.append(String.format(
						"AppDesc visibility: %s, priority: %d, TP label: %s",
						visibility, app_priority,
						Util.Buffer.GetHexString(trans_prot_label)));
				for (AppProfile prof : app_profiles) {
					str.append(prof.toString());
				}
				return str.toString();
			}
		}

		public static class GingaDescriptor extends AITDescriptor {
			public String parameter;

			/**
			 * The first data byte is taken as the length of the string that follows it, decoded
			 * with the platform default charset. One byte of data or fewer gives an empty
			 * parameter.
			 */
			public GingaDescriptor(byte[] buf, int start) throws PSIException {
				super(buf, start);
				if (data == null) {
					throw new PSIException(PSIException.Error.AIT_INV_DESC);
				}
				parameter = (data.length > 1) ? new String(data, 1, data[0])
						: "";
			}

			@Override
			public String toString() {
				return String.format("GingaDesc parameter: '%s'", parameter);
			}
		}

		public static class NameDescriptor extends AITDescriptor {
			public String iso_639_lang_code;
			public String app_name;

			/**
			 * At least five bytes are required: a three-byte language code, then a length byte
			 * masked to unsigned (0xC8 means 200), then that many name bytes.
			 */
			public NameDescriptor(byte[] buf, int start) throws PSIException {
				super(buf, start);
				if (data == null || data.length < 5) {
					throw new PSIException(PSIException.Error.AIT_INV_DESC);
				}
				int i = 0;
				iso_639_lang_code = new String(data, i, 3);
				i += 3;
				app_name = new String(data, i + 1, 0xff & data[i]);
			}

			@Override
			public String toString() {
				return String.format("NameDesc app: '%s', lang: '%s'",
						app_name, iso_639_lang_code);
			}
		}

		public static class GingaLocationDescriptor extends AITDescriptor {
			public String base_dir;
			public String classpath_ext;
			public String initial_class;

			/**
			 * Reads two length-prefixed strings, the base directory and then the classpath
			 * extension, advancing by each decoded string's length plus its prefix byte. Any bytes
			 * left over form initial_class, which stays null when none remain, and any exception
			 * becomes AIT_INV_DESC.
			 */
			public GingaLocationDescriptor(byte[] buf, int start)
					throws PSIException {
				super(buf, start);
				try {
					int i = 0;
					base_dir = new String(data, i + 1, data[i]);
					i += base_dir.length() + 1;
					classpath_ext = new String(data, i + 1, data[i]);
					i += classpath_ext.length() + 1;
					if (i < data.length) {
						// if initialClassName is present, parse as
						// another string to the end of descriptor
						initial_class = new String(data, i, data.length - i);
					}

				} catch (Exception e) {
					throw new PSIException(PSIException.Error.AIT_INV_DESC);
				}
			}

			@Override
			public String toString() {
				return String
						.format("GingaLocDesc base dir: '%s', classpath ext:"
								+ " '%s', initial class: '%s'",
								base_dir, classpath_ext, initial_class);
			}
		}
	}

	/**
	 * True only when an AppInfo exists with a recognised code other than DESTROY or KILL, so
	 * AUTOSTART, PRESENT, REMOTE and RFU all count as active.
	 */
	public boolean hasActiveApp() {
		// A control code that is not listed starts no app
		if (app_info != null && app_info.app_ctrl_code != null) {
			switch (app_info.app_ctrl_code) {
			case DESTROY:
			case KILL:
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Stays null when the second loop length read by the constructor is zero or less.
	 */
	public AppInfo app_info;

	public static class AppInfo {
		public Types.ApplicationIdentifier app_identifier;
		public APP_CTRL_CODE app_ctrl_code;
		public AITDescriptor[] descriptors;
		/**
		 * Bytes consumed by this entry's descriptor loop. size() adds it to a fixed 9-byte header.
		 */
		private int descriptors_len;
		/**
		 * Relative class path taken from the last location descriptor that passes the
		 * parent-segment check. It stays null if no descriptor does.
		 */
		public String initialClass = null;

		public static final short PROGRAM_NUMBER_NIT = 0x0000;

		/**
		 * Code 5 has no entry, so lookup returns null for it and for any byte not listed.
		 */
		public enum APP_CTRL_CODE {
			RFU(0), AUTOSTART(1), PRESENT(2), DESTROY(3), KILL(4), REMOTE(6);

			public byte code;

			APP_CTRL_CODE(int name_code) {
				code = (byte) name_code;
			}

			static APP_CTRL_CODE lookup(byte name_code) {
				for (APP_CTRL_CODE i : values()) {
					if (i.code == name_code) {
						return i;
					}
				}
				return null;
			}
		}

		public int size() {
			return 9 + descriptors_len;
		}

		/**
		 * Reads the application identifier, one control-code byte and a 12-bit loop length, then
		 * parses descriptors at i plus descriptors_len until that count reaches len. This
		 * constructor catches nothing, and AIT's constructor wraps its exceptions.
		 */
		public AppInfo(byte[] buf, int start) throws PSIException {
			int i = start;
			app_identifier = new Types.ApplicationIdentifier(buf, i);
			i += Types.ApplicationIdentifier.length();
			app_ctrl_code = APP_CTRL_CODE.lookup(buf[i++]);
			int len = Util.Buffer.GetShort12(buf, i);
			i += 2;
			descriptors_len = 0;
			List<AITDescriptor> desc_list = new ArrayList<AITDescriptor>();
			AITDescriptor desc;
			while (len > descriptors_len) {
				desc = AITDescriptor.factory(buf, i + descriptors_len);
				if (desc instanceof AITDescriptor.GingaLocationDescriptor) {
					AITDescriptor.GingaLocationDescriptor loc = (AITDescriptor.GingaLocationDescriptor) desc;
					String base = loc.base_dir;
					// One leading slash is stripped so the base joins as a relative path: a base
					// of "/apps" with class "Main.class" gives "apps", the separator, then
					// "Main.class". An empty base leaves just the class name.
					if (base != null && base.length() > 0
							&& base.startsWith("/")) {
						base = base.replaceFirst("/", "");
					}
					String path = (base != null && base.length() > 0 ? base
							+ File.separator : "") + loc.initial_class;
					// The path is built even when initial_class is null, and this check then drops
					// it. A path containing a ".." segment is also skipped, and a later qualifying
					// descriptor overwrites an earlier one.
					if (loc.initial_class != null && !hasParentSegment(path)) {
						initialClass = path;
					}
				}
				desc_list.add(desc);
				descriptors_len += desc.size();
			}
			descriptors = desc_list.toArray(new AITDescriptor[0]);
		}

		/**
		 * Splits on both forward and back slashes and trims each segment, so "a/ .. /b" and
		 * "a\..\b" both match while "..a" does not.
		 */
		private static boolean hasParentSegment(String path) {
			for (String segment : path.split("[/\\\\]")) {
				if (segment.trim().equals("..")) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			str.append(String.format(
					"AppInfo Org ID:%x, App ID:%x, App Ctrl Code:%s\n",
					app_identifier.org_id, app_identifier.app_id, app_ctrl_code));
			for (AITDescriptor desc : descriptors) {
				str.append(desc.toString() + "\n");
			}
			return str.toString();
		}
	}
}
