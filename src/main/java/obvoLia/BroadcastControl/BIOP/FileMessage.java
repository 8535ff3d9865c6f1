/*
 * Parses the body of a file message after the common BIOP framing, from the object info onward.
 * The object info opens with an 8-byte content size, followed by any other object info bytes, then
 * come the service context list, the message body length, and a 4-byte length followed by the file
 * content, which is copied out whole. Length problems raise INV_FIL_LEN with the bad value, and
 * reads beyond the buffer become INV_FIL_DATA.
 */
package obvoLia.BroadcastControl.BIOP;

import android.util.Log;

import obvoLia.Util;

public class FileMessage extends Message {
	
	private static String TAG = "BIOP File";
	private static final boolean LOGD = true;
	
	public static final String object_kind = "fil";
	
	public long content_size;
	public byte[] object_info; // XXX: Any
	public Types.ServiceContext[] serv_context_list;
	public int msg_body_len;
	public byte[] content;
	
	protected FileMessage(byte buffer[], int offset) throws BIOPException {
		super(buffer, offset);
		parse(buffer);
	}
	
	protected FileMessage(Header header, byte buffer[], int offset) throws BIOPException {
		super(header, buffer, offset);
		parse(buffer);
	}
	
	private void parse(byte buffer[]) throws BIOPException {
		// TODO: revisar offsets
		try {
			// TODO: xxx if (object_info_len < 8)
			/* file message */
			content_size = Util.Buffer.GetLong(buffer, cur_offset);
			cur_offset += 8;
			/* object_info_len includes uint64 content_size (8) */
			if (object_info_len < 8)
				throw new BIOPException(BIOPException.Error.INV_FIL_LEN, object_info_len);
			// Example: an object_info_len of 8 leaves object_info empty, while 12 keeps the 4
			// bytes after the content size.
			object_info = new byte[object_info_len - 8];
			System.arraycopy(buffer, cur_offset, object_info, 0, object_info.length);
			if (LOGD && object_info.length > 0)
				Log.d(TAG, "objectInfo: " + new String(object_info));
			cur_offset += object_info.length;
			
			int serv_context_list_count = buffer[cur_offset++] & 0xff;
			serv_context_list = new Types.ServiceContext[serv_context_list_count];
			for (int s=0; s < serv_context_list_count; s++) {
				serv_context_list[s] = new Types.ServiceContext(buffer, cur_offset);
				cur_offset += serv_context_list[s].size();
			}
			
			msg_body_len = Util.Buffer.GetInt(buffer, cur_offset);
			
			/* file message */
			cur_offset += 4;
			// TODO: check 4 to file_content_size
			int content_len = Util.Buffer.GetInt(buffer, cur_offset);
			cur_offset += 4;
			// Bounds the content length by the bytes left in the buffer, so a negative or
			// oversized value is rejected before the array is allocated.
			if (content_len < 0 || content_len > buffer.length - cur_offset)
				throw new BIOPException(BIOPException.Error.INV_FIL_LEN, content_len);
			content = new byte[content_len];
			System.arraycopy(buffer, cur_offset, content, 0, content.length);
			if (LOGD) {
				Log.d(TAG, String.format("content size: %d", content.length));
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {
			throw new BIOPException(BIOPException.Error.INV_FIL_DATA);
		}
	}
}
