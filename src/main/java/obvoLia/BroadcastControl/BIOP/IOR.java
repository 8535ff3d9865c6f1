/*
 * Reads an Interoperable Object Reference from a byte buffer. It takes a length-prefixed type id
 * mapped to a TYPE constant, skips padding to a 4-byte boundary, then reads a counted list of
 * tagged profiles, each built by TaggedProfile.factory and stepped over by its own size. The
 * constructor records how many bytes it consumed so a caller can skip past the reference, and
 * getObjLoc later searches the parsed profiles for an object location.
 */
package obvoLia.BroadcastControl.BIOP;

import android.util.Log;

import obvoLia.Util;

import java.io.Serializable;

/**
 * Interoperable Object Reference
 * 
 * <p>
 * An IOR is a serializable representation for any CORBA object reference.
 * </p>
 */
public class IOR implements Serializable
{	
	public static enum TYPE implements Serializable {
		DIR("DSM::Directory"),
		FILE("DSM::File"),
		STREAM("DSM::Stream"),
		SVC_GW("DSM::ServiceGateway"),
		STR_EVENT("BIOP::StreamEvent"),
		UNKNOWN("Unknown");

		private String description;

		public String getDescription() {
			return this.description;
		}
		
		TYPE(String description) {
			this.description = description;
		}
		
		/**
		 * Matches the three-character kind codes that also appear in message headers; any other
		 * string yields UNKNOWN rather than an error.
		 */
		public static TYPE getType(String type_id) {
			if ("dir".compareTo(type_id) == 0)
				return DIR;
			else if ("fil".compareTo(type_id) == 0)
				return FILE;
			else if ("str".compareTo(type_id) == 0)
				return STREAM;
			else if ("srg".compareTo(type_id) == 0)
				return SVC_GW;
			else if ("ste".compareTo(type_id) == 0)
				return STR_EVENT;
			else
				return UNKNOWN;
		}
	}
	
	private static String TAG = "BIOP IOR";

	private static final boolean LOGD = true;
	private static final boolean LOGV = false;
	
	public int type_id_len;
	public TYPE type_id;
	public int tagged_prof_count;
	public Types.TaggedProfile[] tagged_profiles;
	
	private int size;
	
	public IOR(byte buffer[], int offset) throws BIOPException {
		if (buffer == null || offset+4 > buffer.length)
			throw new BIOPException(BIOPException.Error.INV_IOR_LEN, buffer.length);
		
		size = offset;
		
		type_id_len = Util.Buffer.GetInt(buffer, offset);
		offset += 4;
		if (type_id_len <= 0 || offset + type_id_len > buffer.length)
			throw new BIOPException(BIOPException.Error.INV_IOR_LEN, buffer.length);

		// Leaves out the last byte of the id; with a length of 4, the first three bytes form the
		// code passed to getType.
		String str_type = new String(buffer, offset, type_id_len-1);
		type_id = TYPE.getType(str_type);
		offset += type_id_len;
		// Skips the padding that aligns the type id to 4 bytes. With the usual length of 4 this
		// adds nothing.
		offset += (4 - type_id_len % 4) % 4;
		if (LOGD) Log.d(TAG, "Object Type ID: " + type_id);
		
		tagged_prof_count = Util.Buffer.GetInt(buffer, offset);
		offset += 4;
		// Rejects a count larger than the bytes left, which keeps a corrupt count from sizing a
		// huge array.
		if (tagged_prof_count < 0 || tagged_prof_count > buffer.length - offset)
			throw new BIOPException(BIOPException.Error.INV_IOR_LEN, buffer.length);
		tagged_profiles = new Types.TaggedProfile[tagged_prof_count];
		for (int p=0; p < tagged_prof_count; p++) {
			tagged_profiles[p] = Types.TaggedProfile.factory(buffer, offset);
			offset += tagged_profiles[p].size();
		}
		
		// size held the start offset, so this yields the bytes consumed, padding included; for
		// example, a type id length of 5 adds 3 padding bytes.
		size = offset - size;
	}
	
	public int size() {
		return size;
	}
	
	/**
	 * Returns the location from the first profile that is either a full BIOP profile body or a
	 * lite option profile holding an ObjectLocation component, or null when no profile qualifies.
	 */
	public Types.LiteComponent.ObjectLocation getObjLoc() {
		for (Types.TaggedProfile tagged : tagged_profiles) {
			if (tagged instanceof Types.TaggedProfile.BIOPProfileBody) {
				Types.TaggedProfile.BIOPProfileBody prof = (Types.TaggedProfile.BIOPProfileBody)tagged;
				return prof.object_location;
			}
			else if (tagged instanceof Types.TaggedProfile.BIOPLiteOptProfBody) {
				Types.TaggedProfile.BIOPLiteOptProfBody prof = (Types.TaggedProfile.BIOPLiteOptProfBody)tagged;
				for (Types.LiteComponent lite : prof.lite_comps) {
					if (lite instanceof Types.LiteComponent.ObjectLocation) {
						return (Types.LiteComponent.ObjectLocation)lite;
					}
				}
			}
		}
		return null;
	}
}
