/*
 * Parses the common framing of a BIOP message and picks the subclass for its kind. The framing is
 * an 8-byte fixed part checked by checkFixed, a subheader with the message size, object key and
 * kind, and a 16-bit object info length. The constructors leave cur_offset just past that length,
 * where subclass parsers continue with the object info. factory reads the fixed part and subheader
 * once and hands the parsed Header to the matching subclass constructor, so they are not read
 * again.
 */
package obvoLia.BroadcastControl.BIOP;

import android.util.Log;

import obvoLia.Util;

import java.io.Serializable;

public class Message implements Serializable
{		
	private static final long serialVersionUID = -7259480188364564253L;
	private static String TAG = "BIOP Message";
	private static final boolean LOGD = true;
	
	public static final String magic = "BIOP";
	public static final short version_major = 1;
	public static final short version_minor = 0;
	public static final byte profile_data_byte_order = 0;
	public static final byte msg_type = 0;
	public int object_info_len;

	public int msg_size() { return header.msg_size; }
	public byte[] object_key() { return header.object_key; }
	public static final byte object_kind_len() { return Header.object_kind_len; }
	public IOR.TYPE object_kind() { return header.object_kind; }
	
	/**
	 * Read position in the buffer, shared with subclass parsers, which move it on as they consume
	 * fields.
	 */
	protected int cur_offset;
	protected Header header;
	
	static private final int fixed_size = 8;
	static private final int object_info_len_size = 2;

	public static class Header implements Serializable
	{
		public int msg_size;
		public byte[] object_key;
		public static final byte object_kind_len = 4;
		public IOR.TYPE object_kind;
		
		/**
		 * Reads the 4-byte message size, a one-byte key length and the key, then a 4-byte kind
		 * length that must equal 4, and then the kind code; offset is not moved past the kind, so
		 * size() gives the total.
		 */
		public Header(byte buffer[], int offset) throws BIOPException
		{
			if (offset + (4+1) > buffer.length)
				throw new BIOPException(BIOPException.Error.INV_MESSAGE_SIZE, buffer.length);
			msg_size = Util.Buffer.GetInt(buffer, offset);
			offset += 4;
			
			// The message size must fit in the bytes after its own field, and a negative value is
			// rejected too.
			if (msg_size < 0 || offset + msg_size > buffer.length)
				throw new BIOPException(BIOPException.Error.INV_MESSAGE_SIZE, buffer.length);
			int obj_key_len = buffer[offset++]&0xff;
			if (offset + obj_key_len > buffer.length)
				throw new BIOPException(BIOPException.Error.INV_MESSAGE_LEN, buffer.length);
			object_key = new byte[obj_key_len];
			System.arraycopy(buffer, offset, object_key, 0, object_key.length);
			offset += object_key.length;
			
			int obj_kind_len = Util.Buffer.GetInt(buffer, offset);
			if (obj_kind_len != object_kind_len)
				throw new BIOPException(BIOPException.Error.INV_MESSAGE_DATA, "object_kind_length");
			offset += 4;
			object_kind = IOR.TYPE.getType(new String(buffer, offset, object_kind_len-1));
			if (LOGD)
				Log.d(TAG, String.format("objectKey: %s, kind: %s",
					Util.Buffer.GetHexString(object_key), object_kind));
		}
		
		/**
		 * 5 covers the size field and the key length byte, and 4 covers the kind length field; a
		 * 2-byte key gives 5 + 4 + 2 + 4 = 15.
		 */
		public int size() {
			return 5 + 4 + object_key.length + object_kind_len;
		}
	}
	
	/* fixed part plus the 4-byte message size field, followed by msg_size bytes */
	public int size() {
		return fixed_size + 4 + msg_size();
	}
	
	protected Message(byte buffer[], int offset) throws BIOPException
	{
		cur_offset = offset;
		checkFixed(buffer, cur_offset);
		cur_offset += fixed_size;
		header = new Header(buffer, cur_offset);
		cur_offset += header.size();
		object_info_len = Util.Buffer.GetShort(buffer, cur_offset)&0xffff;
		cur_offset += object_info_len_size;
	}
	
	/**
	 * Used by factory: offset must already point past the subheader, at the object info length
	 * field.
	 */
	protected Message(Header header, byte buffer[], int offset) throws BIOPException
	{
		cur_offset = offset;
		this.header = header;
		object_info_len = Util.Buffer.GetShort(buffer, cur_offset)&0xffff;
		cur_offset += object_info_len_size;
	}
	
	public static Message factory(byte buffer[], int offset) throws BIOPException {
		checkFixed(buffer, offset);
		offset += fixed_size;
		/* message subheader */
		Header header = new Header(buffer, offset);
		offset += header.size();
		// Kinds outside the five known codes yield a plain Message holding only the framing and
		// the object info length.
		switch(header.object_kind) {
			case DIR: return new DirectoryMessage(header, buffer, offset);
			case FILE: return new FileMessage(header, buffer, offset);
			case STREAM: return new StreamMessage(header, buffer, offset);
			case SVC_GW: return new ServiceGatewayMessage(header, buffer, offset);
			case STR_EVENT: return new StreamEventMessage(header, buffer, offset);
			default:
				return new Message(header, buffer, offset);
		}
	}
	
	/**
	 * Requires the ASCII magic "BIOP", version bytes 1 and 0, byte order 0 and message type 0, in
	 * that order across 8 bytes; the first mismatch raises its own error.
	 */
	private static void checkFixed(byte buffer[], int offset) throws BIOPException {
		if (buffer == null || offset+fixed_size > buffer.length)
			throw new BIOPException(BIOPException.Error.INV_MESSAGE_LEN, buffer.length);
				
		// TODO: check if(reader.bytesRemaining()<kMinBIOPLen) when sent in mp2ts
		String magic = new String(buffer, offset, 4);
		if ((Message.magic.compareTo(magic) != 0))
			throw new BIOPException(BIOPException.Error.INV_MESSAGE_MAGIC, Util.Buffer.GetInt(buffer, offset));
		offset+=4;
		
		if ((version_major != buffer[offset]) || (version_minor != buffer[offset+1]))
			throw new BIOPException(BIOPException.Error.INV_BIOP_VER, 
					String.format("%d.%d", buffer[offset], buffer[offset+1]));
		offset+=2;
		
		if (profile_data_byte_order != buffer[offset++])
			throw new BIOPException(BIOPException.Error.INV_MESSAGE_DATA, "profile_data_byte_order");
		if (msg_type != buffer[offset++])
			throw new BIOPException(BIOPException.Error.INV_MESSAGE_TYPE);
	}
	
	/**
	 * Example: with a 2-byte key, 8 + 15 + 2 = 25 bytes come before the object info.
	 */
	protected int common_size() {
		return fixed_size + header.size() + object_info_len_size;
	}

}
