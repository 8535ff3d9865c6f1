/*
 * Parses a DII message body from a byte array into header fields, an array of per-module records
 * and a list of private-data descriptors. The DII constructor walks the buffer with one running
 * offset. It reads the fixed header, then one ModuleInfo per module, each advancing the offset by
 * its 8 fixed bytes plus its info length. It then reads a length-prefixed descriptor area, which
 * DIIDescriptor.Factory turns into typed descriptors by tag. ModuleInfo.ModuleKey pairs a module
 * id with a version for use as a hash key, and isSameAppVersion compares two parsed messages
 * module by module.
 */
package obvoLia.BroadcastControl.DSMCC;

import android.util.Log;

import obvoLia.BroadcastControl.Types;
import obvoLia.Util;

import java.util.ArrayList;

public class DII {

    /**
     * Generic descriptor built for tags the Factory has no subclass for. Its nested subclasses
     * decode each known tag's payload from the data array after the base Types.Descriptor
     * constructor has run.
     */
    public static class DIIDescriptor extends Types.Descriptor {
        public static class ModuleLinkDescriptor extends Types.Descriptor {
            public enum POSITION {TOP, MIDDLE, END, UNKNOWN};
            public POSITION position;
            public short module_id;

            public ModuleLinkDescriptor(byte[] buffer, int offset) throws DsmCCException {
                super(buffer, offset);

                // Needs a position byte plus a two-byte module id.
                if (data == null || data.length < 3) 
                    throw new DsmCCException(DsmCCException.Error.DESC_INV_LEN);

                // The position byte indexes POSITION directly: 0 to 2 give TOP, MIDDLE and END,
                // and 3 gives UNKNOWN itself. Any larger value, or a byte of 0x80 or above
                // (negative in Java), falls into the catch and also gives UNKNOWN.
                try {
                    this.position = POSITION.values()[data[0]];
                } catch (ArrayIndexOutOfBoundsException e) {
                    this.position = POSITION.UNKNOWN;
                }
                this.module_id = Util.Buffer.GetShort(data, 1);
            }

            public String toString() {
                return String.format("Position: %s ID: %04x", position, module_id);
            }
        }

        public static class CRC32Descriptor extends Types.Descriptor {
            public int crc;

            public CRC32Descriptor(byte[] buffer, int offset) throws DsmCCException {
                super(buffer, offset);

                if (data == null || data.length < 4)
                    throw new DsmCCException(DsmCCException.Error.DESC_INV_LEN);

                // The CRC value is the first four payload bytes; any extra bytes are ignored.
                this.crc = Util.Buffer.GetInt(data, 0);
            }
            public String toString() {
                return String.format("CRC: %08x", crc);
            }
        }

        public static class LocationDescriptor extends Types.Descriptor {
            public byte location_tag;

            public LocationDescriptor(byte[] buffer, int offset) throws DsmCCException {
                super(buffer, offset);

                if (data == null || data.length == 0) 
                    throw new DsmCCException(DsmCCException.Error.DESC_INV_LEN);

                this.location_tag = data[0];
            }
            public String toString() {
                return String.format("Location: %02x", location_tag);
            }
        }
        
        public static class TypeDescriptor extends Types.Descriptor {
            public String type;

            public TypeDescriptor(byte[] buffer, int offset) throws DsmCCException {
                super(buffer, offset);
                // The whole payload is decoded with the platform default charset, without a length
                // check.
                type = new String(data);
            }

            public String toString() {
                return String.format("Media Type: %s", type);
            }
        }

        public static class NameDescriptor extends Types.Descriptor {
            public String name;

            public NameDescriptor(byte[] buffer, int offset) throws DsmCCException {
                super(buffer, offset);
                name = new String(data);
            }
            public String toString() {
                return String.format("Name: %s", name);
            }
        }
        
        public static class InfoDescriptor extends Types.Descriptor {
            public String lang_code;
            public String info;

            public InfoDescriptor(byte[] buffer, int offset) throws DsmCCException {
                super(buffer, offset);
                if (data == null || data.length < 3)
                    throw new DsmCCException(DsmCCException.Error.DESC_INV_LEN);

                // The first three bytes are the language code and the rest is the text. An 8-byte
                // payload gives a 3-character code and 5 bytes of info, and a payload of exactly 3
                // bytes gives empty info.
                lang_code = new String(data, 0, 3);
                info = new String(data, 3, data.length - 3);
            }

            public String toString() {
                return "Language: " + lang_code + " Info: \"" + info + "\"";
            }
        }

        public static class EstDLTimeDescriptor extends Types.Descriptor {
            public int est_dl_time;
            public EstDLTimeDescriptor(byte[] buffer, int offset) throws DsmCCException {
                super(buffer, offset);

                if (data == null || data.length < 4)
                    throw new DsmCCException(DsmCCException.Error.DESC_INV_LEN);
                // Read as a four-byte int, which toString reports as seconds.
                est_dl_time = Util.Buffer.GetInt(data, 0);
            }

            public String toString() {
                return "Estimated Download Time: " + est_dl_time + " sec";
            }
        }
        
        public static class ComprTypeDescriptor extends Types.Descriptor {
            public byte compr_type;
            public int orig_size;

            public ComprTypeDescriptor(byte[] buffer, int offset) throws DsmCCException {
                super(buffer, offset);
                if (data == null || data.length < 5)
                    throw new DsmCCException(DsmCCException.Error.DESC_INV_LEN);

                // Byte 0 is the compression type and bytes 1 to 4 are the original size, hence the
                // five-byte minimum.
                compr_type = data[0];
                orig_size = Util.Buffer.GetInt(data, 1);
            }

            public String toString() {
                return String.format("Compression Type: %02x original size: %d", compr_type, orig_size);
            }
        }

        /**
         * Builds a descriptor straight from the tag, length and payload bytes, without the base
         * class's buffer constructor, for tags with no dedicated subclass.
         */
        private DIIDescriptor(byte[] buffer, int offset) throws DsmCCException {
            // The length byte is read unsigned. At offset 10 with buffer[11] = 0x05, the buffer
            // must hold at least 17 bytes, and the payload is bytes 12 to 16.
            if (buffer == null || buffer.length < offset + 2 || buffer.length < offset + 2 + (buffer[offset + 1] & 0xff)) {
                throw new DsmCCException(DsmCCException.Error.DESC_INV_LEN);
            }
            data = new byte[buffer[offset + 1]&0xff];
            System.arraycopy(buffer, offset + 2, data, 0, data.length);
        }

        /**
         * Reads the tag byte at offset and builds the matching subclass, while unknown tags fall
         * back to the generic DIIDescriptor so parsing can continue past them. Length checks in
         * the subclasses throw DESC_INV_LEN, and any out-of-range array read inside a constructor
         * is rethrown as DII_DESC_INV_TAG.
         */
        public static Types.Descriptor Factory(byte[] buffer, int offset) throws DsmCCException {
            if (buffer == null || buffer.length <= offset) 
                throw new DsmCCException(DsmCCException.Error.DESC_INV_LEN);

            DESC_TAG tag = DESC_TAG.lookup(buffer[offset]);
            if (tag == null) {
                return new DIIDescriptor(buffer, offset);
            }
            try {
                switch (tag) {
                case TYPE:
                    return new TypeDescriptor(buffer, offset);
                case NAME:
                    return new NameDescriptor(buffer, offset);
                case INFO:
                    return new InfoDescriptor(buffer, offset);
                case MODULE_LINK:
                    return new ModuleLinkDescriptor(buffer, offset);
                case CRC32:
                    return new CRC32Descriptor(buffer, offset);
                case LOCATION:
                    return new LocationDescriptor(buffer, offset);
                case EST_DL_TIME:
                    return new EstDLTimeDescriptor(buffer, offset);
                case COMPR_TYPE:
                    return new ComprTypeDescriptor(buffer, offset);
                default:
                    return new DIIDescriptor(buffer, offset);
                }

            } catch (ArrayIndexOutOfBoundsException e) {
                throw new DsmCCException(DsmCCException.Error.DII_DESC_INV_TAG);
            }
        }

        /**
         * Tag table whose ids are stored as signed bytes, so they compare directly with raw buffer
         * bytes.
         */
        public static enum DESC_TAG {
                                     TYPE(0x01, "type_descriptor"),
                                     NAME(0x02, "name_descriptor"),
                                     INFO(0x03, "info_descriptor"),
                                     MODULE_LINK(0x04, "module_link_descriptor"),
                                     CRC32(0x05, "CRC32_descriptor"),
                                     LOCATION(0x06, "location_descriptor"),
                                     EST_DL_TIME(0x07, "est_download_descriptor"),
                                     COMPR_TYPE(0xc2, "compression_type_descriptor");
            
            public byte id;
            public String description;
            
            private DESC_TAG(int id, String description) {
                // The cast turns 0xc2 into the byte -62, which is exactly what buffer[offset]
                // yields for that tag, so lookup matches it.
                this.id = (byte)id;
                this.description = description;
            }

            /**
             * Linear scan over the eight tags that returns null for any other byte, which Factory
             * treats as an unknown descriptor.
             */
            static DESC_TAG lookup(byte id) {
                for (DESC_TAG e : values()) {
                    if (e.id == id)
                        return e;
                }
                return null;
            }
        }
    }


    /**
     * One module entry of the DII: a 2-byte id, a 4-byte size, a version byte and an unsigned info
     * length byte, then that many info bytes, for 8 + module_info_len bytes in all.
     */
    public static class ModuleInfo {
        public short module_id;
        public int module_size;
        public byte module_ver;
        public short module_info_len;
        public byte []module_info;
        
        /**
         * Id and version pair with value equality, usable as a HashMap or HashSet key.
         */
        public static class ModuleKey {
            private short id;
            private byte ver;
            
            public ModuleKey(short id, byte ver) {
                this.id = id;
                this.ver = ver;
            }

            public short getId() { return id; }
            public byte getVer() { return ver; }

            @Override
            public int hashCode() {
                // The id fills the upper 16 bits and the unsigned version the low 8, so distinct
                // keys never share a hash: id 0x0012 with version 3 gives 0x00120003.
                return ((id & 0xffff) << 16) + (ver & 0xff);
            }

            @Override
            public boolean equals(Object o) {
                if (o == this) return true;
                if (o == null || !(o instanceof ModuleKey)) return false;
                ModuleKey k = (ModuleKey) o;
                if (id == k.id && ver == k.ver) return true;
                return false;
            }

            public String toString() {
                // Prints signed values, so a version byte of 0x80 shows as -128.
                return id + "_" + ver;
            }
        }

        public ModuleInfo(byte[] buffer, int offset) throws DsmCCException {
            
            // All eight fixed bytes must fit before any are read, and the error carries the offset
            // and buffer length.
            if (offset + 8 > buffer.length)
                throw new DsmCCException(DsmCCException.Error.MODULE_INFO_INV_LEN,
                                         String.format("offset: %d, length: %d", offset, buffer.length));
            module_id = Util.Buffer.GetShort(buffer, offset); offset += 2;
            module_size = Util.Buffer.GetInt(buffer, offset); offset += 4;
            module_ver = buffer[offset++];
            // Masked to the range 0 to 255, so a length byte of 0xff gives 255, not -1.
            module_info_len = (short)(buffer[offset++] & 0xff);

            // This second check covers the variable-length info bytes.
            if (offset + module_info_len > buffer.length)
                throw new DsmCCException(DsmCCException.Error.MODULE_INFO_INV_LEN);

            module_info = new byte[module_info_len];
            System.arraycopy(buffer, offset, module_info, 0, module_info.length);
        }
        public ModuleKey getKey() {
            // Returns a new key object on each call, so lookups depend on equals, not identity.
            return new ModuleKey(module_id, module_ver);
        }
    }

    private static String TAG = DII.class.getSimpleName();
    private static final boolean LOGD = true;
    private static final boolean LOGV = false;

    public int dl_id;
    public int block_size;
    public short window_size;
    public byte ack_period;
    public int tc_dl_window;
    public int tc_dl_scenario;
    public short compat_desc = 0;

    public int num_modules;
    public ModuleInfo[] modules_info;

    public int priv_data_len;
    public ArrayList<Types.Descriptor> priv_data;
    
    /**
     * Linear search by id that returns -1 when no module matches, which cannot be told apart from
     * a stored version byte of 0xff.
     */
    public byte getModuleVersion(short module_id) {
        for (ModuleInfo module : modules_info)
            if (module.module_id == module_id) return module.module_ver;
        return -1;
    }

    /**
     * Keys come out in the same order as modules_info.
     */
    public ArrayList<ModuleInfo.ModuleKey> getModulesKeys() {
        ArrayList<ModuleInfo.ModuleKey> keys = new ArrayList<ModuleInfo.ModuleKey>();
        for (ModuleInfo module : modules_info) {
            keys.add(module.getKey());
        }
        return keys;
    }

    
    /** 
     * Compare if a newer DII (version argument) has the same module IDs and versions
     * of the current DII object
     * 
     * @param version 
     * 
     * @return true if modules are unchanged, false otherwise
     */
    public boolean isSameAppVersion(DII version) {
        if (version == null || version.modules_info == null || modules_info == null)
            return false;

        // Works on a copy so matched entries can be removed without touching the other DII's
        // array.
        ArrayList<ModuleInfo> theirMods = new ArrayList<ModuleInfo>();
        for (ModuleInfo mod : version.modules_info)
            theirMods.add(mod);
        
        for (ModuleInfo module : modules_info) {
            boolean found = false;
            for (ModuleInfo mod : theirMods) {
                // Each of our modules consumes at most one of their entries. The loop exits right
                // after remove, by break or return, so the list is never iterated after being
                // changed.
                if (module.module_id == mod.module_id) {
                    // ModuleInfo does not override equals, so this removes this exact entry by
                    // identity.
                    theirMods.remove(mod);
                    if (module.module_ver == mod.module_ver) {
                        found = true;
                        break;
                    } else {
                        return false;
                    }
                }
            }
            if (! found) return false;
        }
        // Example: ours {1 v2, 2 v1} and theirs {1 v2, 2 v1, 3 v0} leave module 3 in the list, so
        // the result is false. A duplicate id in theirs also leaves an entry behind.
        if (theirMods.size() == 0) // if there's any other module in newer version, its not the same
            return true;
        return false;
    }

    public DII(byte[] buffer) throws DsmCCException {
        int offset = 0;

        // The 20 bytes cover the fixed header: dl_id 4, block_size 2, window_size 1, ack_period 1,
        // tc_dl_window 4, tc_dl_scenario 4, skipped 2 and num_modules 2.
        if (buffer.length < 20)
            throw new DsmCCException(DsmCCException.Error.DII_INV_DATA);
        
        this.dl_id = Util.Buffer.GetInt(buffer, offset);
        offset += 4;

        // Masked to unsigned, so 0xffff gives 65535 rather than -1.
        this.block_size = Util.Buffer.GetShort(buffer, offset) & 0xffff;
        offset += 2;

        this.window_size = (short) (buffer[offset++] & 0xff);
        this.ack_period = buffer[offset++];
        this.tc_dl_window = Util.Buffer.GetInt(buffer, offset);
        offset += 4;
        this.tc_dl_scenario = Util.Buffer.GetInt(buffer, offset);
        offset += 4;
        offset += 2; // compatibility descriptor is skipped
        // Unsigned count of up to 65535. Each ModuleInfo checks its own bounds, so a count larger
        // than the data allows throws MODULE_INFO_INV_LEN.
        this.num_modules = Util.Buffer.GetShort(buffer, offset) & 0xffff;
        offset += 2;
        this.modules_info = new ModuleInfo[num_modules];

        for (int m = 0; m < num_modules; m++) {
            modules_info[m] = new ModuleInfo(buffer, offset);
            // The step must match the 8 fixed bytes plus the info length that ModuleInfo reads.
            offset += modules_info[m].module_info_len + 8;
        }

        // The buffer must still hold the two-byte private data length after the last module.
        if (buffer.length < offset + 2)
            throw new DsmCCException(DsmCCException.Error.MODULE_INFO_INV_LEN);
        this.priv_data_len = Util.Buffer.GetShort(buffer, offset) & 0xffff;
        offset += 2;

        if (buffer.length < offset + priv_data_len)
            throw new DsmCCException(DsmCCException.Error.MODULE_INFO_INV_LEN);

        priv_data = new ArrayList<Types.Descriptor>();
        
        // Runs while at least three bytes of the area remain (dOffset + 2 < end), so a trailing
        // one- or two-byte remainder is not parsed, and a priv_data_len of 0 yields an empty list.
        for (int dOffset = offset; dOffset + 2 < offset + priv_data_len;) {
            Types.Descriptor desc = DIIDescriptor.Factory(buffer, dOffset);
            if (desc == null) break;
            if (LOGD) Log.d(TAG, String.format("Descriptor: %s", desc.toString()));
            priv_data.add(desc);
            dOffset += desc.size();
        }
    }
}
