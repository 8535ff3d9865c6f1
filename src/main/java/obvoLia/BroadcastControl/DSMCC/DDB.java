/*
 * Parses one DDB message body: a six-byte header holding a module id, a version byte, a skipped
 * reserved byte and a block number, followed by the block payload, which is copied out whole.
 */
package obvoLia.BroadcastControl.DSMCC;

import android.util.Log;

import obvoLia.Util;

public class DDB {
    private static String TAG = DDB.class.getSimpleName();
    private static final boolean LOGI = true;


    public short module_id;
    public byte module_ver;
    public short block_num;
    public byte[] block_data;

    public DDB(byte[] buffer) throws DsmCCException {
        int offset = 0;

        if (buffer.length < 6)
            throw new DsmCCException(DsmCCException.Error.DDB_INV_DATA);

        module_id = Util.Buffer.GetShort(buffer, offset);
        offset += 2;

        module_ver = buffer[offset++];

        offset++; //ignore reserved byte

        block_num = Util.Buffer.GetShort(buffer, offset);
        offset += 2;

        // The payload is everything after the six header bytes, so a 6-byte buffer gives an empty
        // array and a 10-byte buffer gives four bytes.
        block_data = new byte[buffer.length - 6];
        System.arraycopy(buffer, offset, block_data, 0, block_data.length);
        if (LOGI) Log.i(TAG, String.format("Module id %d vers %d block #%d", module_id, module_ver, block_num));
    }


}
