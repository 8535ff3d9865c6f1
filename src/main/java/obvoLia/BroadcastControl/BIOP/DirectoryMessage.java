/*
 * Parses the body of a directory message once the common BIOP framing has been read, starting from
 * the offset the Message constructor leaves at the object info. It copies the object info, reads
 * the service context list, then the message body length and the list of bindings, each entry
 * moving cur_offset on by its own size. A read past the buffer end is reported as INV_DIR_DATA.
 */
package obvoLia.BroadcastControl.BIOP;

import android.util.Log;

import obvoLia.Util;

public class DirectoryMessage extends Message {
	
	private static String TAG = "BIOP Directory";
	private static final boolean LOGD = true;
	
	public static final String object_kind = "dir";
	
	public byte[] object_info; // XXX: Any
	public Types.ServiceContext[] serv_context_list;
	public int msg_body_len;
	public Types.Binding[] bindings;
	
	protected DirectoryMessage(byte buffer[], int offset) throws BIOPException {
		super(buffer, offset);
		parse(buffer);
	}
	
	protected DirectoryMessage(Header header, byte buffer[], int offset) throws BIOPException {
		super(header, buffer, offset);
		parse(buffer);
	}
	
	private void parse(byte buffer[]) throws BIOPException {
		// TODO: revisar offsets
		try {
			object_info = new byte[object_info_len];
			System.arraycopy(buffer, cur_offset, object_info, 0, object_info_len);
			if (LOGD && object_info.length > 0)
				Log.d(TAG, "objectInfo: " + new String(object_info));
			cur_offset += object_info_len;
			
			// The context count is one unsigned byte, so 0 to 255 entries; the mask keeps a byte
			// such as 0xC8 from becoming -56.
			int serv_context_list_count = buffer[cur_offset++] & 0xff;
			serv_context_list = new Types.ServiceContext[serv_context_list_count];
			for (int s=0; s < serv_context_list_count; s++) {
				serv_context_list[s] = new Types.ServiceContext(buffer, cur_offset);
				cur_offset += serv_context_list[s].size();
			}
			
			msg_body_len = Util.Buffer.GetInt(buffer, cur_offset);
			cur_offset += 4;
			
			/* directory message */
			bindings = new Types.Binding[Util.Buffer.GetShort(buffer, cur_offset) & 0xffff];
			// The binding count just read is an unsigned 16-bit value, masked so 0xFFFF gives
			// 65535 rather than -1.
			cur_offset += 2;
			if (LOGD && object_info.length > 0)
				Log.d(TAG, "Bindings count " + bindings.length);
			for (int b=0; b < bindings.length; b++) {
				bindings[b] = new Types.Binding(buffer, cur_offset);
				cur_offset += bindings[b].size();
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {
			throw new BIOPException(BIOPException.Error.INV_DIR_DATA);
		}
	}
}
