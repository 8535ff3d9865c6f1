/*
 * Parses BIOP wire structures out of a byte array. Each nested type's constructor reads its fields
 * from a given offset, and its size() reports how many bytes the structure spans, so the caller
 * can advance the offset to the next structure. Composite types drive their children this way: a
 * tagged profile reads its header, then location and binder lite components, which in turn read
 * taps, while a binding reads name components and an IOR. Factory methods peek at the leading
 * 4-byte tag to pick a specialised subclass, falling back to a generic type that keeps only the
 * tag and the length, and malformed lengths or values are reported as BIOPException.
 */
package obvoLia.BroadcastControl.BIOP;

import android.util.Log;

import obvoLia.BroadcastControl.DSMCC.DII;
import obvoLia.Util;

import java.io.Serializable;
import java.util.Arrays;

public class Types {
    private static final boolean LOGD = true;
    private static final boolean LOGV = false;

    /*
        BIOP Messages
     */

    public static class Binding implements Serializable {

        /**
         * Wire values for the binding type byte. lookup returns null for any other value, and
         * Binding turns that null into an INV_BIND_TYPE error.
         */
        public enum BIND_TYPE implements Serializable {
            NOBJECT    ((byte)1),
            NCONTEXT   ((byte)2);

            public byte id;
            BIND_TYPE(int id)  { this.id = (byte)id; }
            static BIND_TYPE lookup(byte id) {
                for (BIND_TYPE type : values())
                    if (type.id == id)
                        return type;
                return null;
            }
        }

        private static String TAG = "Binding";
        /**
         * Holds the start offset while parsing and becomes the number of bytes consumed once the
         * constructor finishes.
         */
        private int size;

        //name_components_count is NameComponent.length
        public NameComponent[] name_components;

        public BIND_TYPE binding_type ;
        public IOR       ior          ;
        public byte[]    object_info  ; //length given by preceding ushort

        /**
         * Reads, in this order, a one-byte name component count, the components, a binding type
         * byte, an IOR and a ushort-prefixed object info block. Any read past the end of data
         * surfaces as INV_BIND_LEN instead of an index exception, so no up-front length checks are
         * made. Example: one 10-byte component, a 30-byte IOR and 4 bytes of object info give a
         * size of 1 + 10 + 1 + 30 + 2 + 4 = 48.
         */
        public Binding(byte[] data, int offset) throws BIOPException {
            try {
                size = offset;
                // Masking makes the count byte read as 0..255, so it can never give a negative
                // array size.
                name_components = new NameComponent[data[offset++] & 0xff];

                for (int c = 0; c < name_components.length; c++) {
                    name_components[c] = new NameComponent(data, offset);
                    offset += name_components[c].size();
                }

                binding_type = BIND_TYPE.lookup(data[offset++]);
                // data[offset - 1] is the binding type byte just consumed, so the rejected value
                // is carried in the exception.
                if (binding_type == null)
                    throw new BIOPException(BIOPException.Error.INV_BIND_TYPE, data[offset - 1]);

                Log.d(TAG, "type: " + binding_type);

                ior = new IOR(data, offset);
                offset += ior.size();

                // Masking with 0xffff makes the 16-bit length unsigned, allowing up to 65535
                // bytes.
                object_info = new byte[Util.Buffer.GetShort(data, offset) & 0xffff];
                offset += 2;

                System.arraycopy(data, offset, object_info, 0, object_info.length);
                offset += object_info.length;

                // Turns the saved start offset into the span actually consumed, which the caller
                // adds to its own offset.
                size = offset - size;

            } catch (ArrayIndexOutOfBoundsException e) {
                throw new BIOPException(BIOPException.Error.INV_BIND_LEN);
            }
        }

        public int size() { return size; }
    }

    public static class ServiceContext implements Serializable {
        private static String TAG = "ServiceContext";
        public int    id;
        public byte[] data;

        /**
         * Reads a 4-byte id, a 2-byte unsigned length and that many data bytes. There is no
         * explicit bounds check, so a short buffer ends in the exception thrown by
         * System.arraycopy. size() is recomputed from the copied data as 6 plus its length.
         */
        public ServiceContext(byte[] buffer, int offset) {
            id = Util.Buffer.GetInt(buffer, offset);
            offset += 4;

            int data_len = Util.Buffer.GetShort(buffer, offset) & 0xffff;
            offset += 2;

            data = new byte[data_len];
            System.arraycopy(buffer, offset, data, 0, data_len);

            Log.d(TAG, String.format("id: %08x, data: %s", id, new String(data)));
        }

        public int size() { return 4 + 2 + data.length; }
    }

    /**
     * Pairs a module key with an object key so the two can serve together as a hash key. Equality
     * requires the same module id, the same version and identical object key bytes.
     */
    public static class ObjectKey {

        public DII.ModuleInfo.ModuleKey module_key;
        public byte[] object_key;

        public ObjectKey(DII.ModuleInfo.ModuleKey module_key, byte[] object_key) {
            this.module_key = module_key;
            this.object_key = object_key;
        }

        public DII.ModuleInfo.ModuleKey getModKey() { return module_key; }
        public byte[] getObjKey() { return object_key; }

        @Override
        public int hashCode() {
            // Packs the low byte of the module id, the low byte of the version and the last two
            // object key bytes into one int, so it relies on an object key of at least two bytes.
            // Example: id 0x12, version 0x03 and a key ending 0xAB 0xCD give 0x1203ABCD. Equal
            // keys always hash alike; keys that differ only in earlier bytes collide, but equals
            // still tells them apart.
            return ((module_key.getId() & 0xff) << 24) +
                   ((module_key.getVer() & 0xff) << 16) +
                   ((object_key[object_key.length - 2] & 0xff) <<  8) +
                   (object_key[object_key.length - 1] & 0xff);
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) return true;
            if (other == null || !(other instanceof ObjectKey)) return false;

            ObjectKey that = (ObjectKey) other;

            if (this.module_key.getId()  != that.module_key.getId()  ||
                this.module_key.getVer() != that.module_key.getVer() ||
                !Arrays.equals(this.object_key, that.object_key)) {

                return false;
            } else {
                return true;
            }
        }

        @Override
        public String toString() {
            return module_key + "_" + Util.Buffer.GetHexString(object_key);
        }
    }

    public static class CosNaming implements Serializable {
        private static String TAG = "CosNaming";
        public NameComponent[] name_comps;
        public byte[] initial_context;

        /**
         * Layout is a 4-byte component count, the name components, then a 4-byte context length
         * and the context bytes. The count is bounded by the bytes remaining, which rejects
         * negative or oversized values before the array is allocated.
         */
        public CosNaming(byte[] buffer, int offset) throws BIOPException {
            int comps_count = Util.Buffer.GetInt(buffer, offset);
            offset += 4;
            if (comps_count < 0 || comps_count > buffer.length - offset)
                throw new BIOPException(BIOPException.Error.INV_COMP_DATA);

            name_comps = new NameComponent[comps_count];
            for (int c = 0; c < name_comps.length; c++) {
                name_comps[c] = new NameComponent(buffer, offset);
                offset += name_comps[c].size();
            }

            int context_len = Util.Buffer.GetInt(buffer, offset);
            offset += 4;
            // The same bound applies to the context length, so the copy below stays inside buffer.
            if (context_len < 0 || offset < 0 || context_len > buffer.length - offset)
                throw new BIOPException(BIOPException.Error.INV_COMP_DATA);

            initial_context = new byte[context_len];

            System.arraycopy(buffer, offset, initial_context, 0, initial_context.length);

            Log.d(TAG, "InitialContext: " + new String(initial_context));
        }

        public int size() {
            // the name count and the context length take 4 bytes each
            int size = 4 + 4 + initial_context.length;
            // Each component adds its own span, which varies with its id and kind lengths.
            for (NameComponent nc : name_comps)
                size += nc.size();
            return size;
        }

    }

    public static class NameComponent implements Serializable {
        private static String TAG = "NameComponent";
        public String id;
        public IOR.TYPE kind;
        private int size;

        /**
         * The id and the kind are each a one-byte length followed by that many bytes. The last
         * byte of each field is left out of the String, and the kind text is mapped through
         * IOR.TYPE.getType. Example: id_len 4 and kind_len 4 give a size of 1 + 4 + 1 + 4 = 10.
         */
        public NameComponent(byte[] buffer, int offset) throws BIOPException {
            // This checks the whole array length, not the bytes after offset; the per-field checks
            // below bound each read.
            if (buffer == null || buffer.length < 4)
                throw new BIOPException(BIOPException.Error.INV_COMP_DATA);

            size = offset;
            int len = buffer[offset++] & 0xff;//id_len
            // Makes sure the id bytes lie within buffer before the String is built from them.
            if (offset + len > buffer.length)
                throw new BIOPException(BIOPException.Error.INV_COMP_DATA);
            id = new String(buffer, offset, len - 1);
            offset += len;

            len = buffer[offset++] & 0xff;//kind_len
            if (offset + len > buffer.length)
                throw new BIOPException(BIOPException.Error.INV_COMP_DATA);
            kind = IOR.TYPE.getType(new String(buffer, offset, len-1));
            offset += len;
            size = offset - size;

            Log.d(TAG,"kind: " + kind + ", id: " + id);
        }

        public int size() { return size; }
    }

    /**
     * Generic component header: a 4-byte tag and a 4-byte data length. The data itself is not
     * copied. size() spans the header plus the declared data, so the caller skips straight to the
     * next component.
     */
    public static class Component implements Serializable {
        public int   comp_id_tag  ;
        public int   comp_data_len;

        private static final int taglen_size = 4 + 4;//bytes above + bytes below

        public int size() { return taglen_size + comp_data_len; }

        private Component(byte[] buffer, int offset) throws BIOPException {
            comp_id_tag = Util.Buffer.GetInt(buffer, offset);
            offset += 4;

            comp_data_len = Util.Buffer.GetInt(buffer, offset);
            offset += 4;

            // The length is checked against the bytes after the header, which rejects negative or
            // oversized values.
            if (comp_data_len < 0 || comp_data_len > buffer.length - offset)
                throw new BIOPException(BIOPException.Error.INV_COMP_LEN, buffer.length);
        }

        /**
         * Needs at least the 8 header bytes at offset, then dispatches on the tag. The
         * ServiceLocation tag yields a parsed ServiceLocation, and any other tag yields a bare
         * Component.
         */
        public static Component factory(byte[] buffer, int offset) throws BIOPException {
            if (buffer == null || offset + Component.taglen_size > buffer.length)
                throw new BIOPException(BIOPException.Error.INV_COMP_LEN, buffer.length);

            switch (Util.Buffer.GetInt(buffer, offset)) {
                case ServiceLocation.comp_id_tag:
                    return new ServiceLocation(buffer, offset);
                default:
                    return new Component(buffer, offset);
            }
        }

        /**
         * After the component header come a length byte that must equal serv_dom_len, 20 domain
         * bytes and a CosNaming. The inherited size() is the header plus comp_data_len, so the
         * caller advances by the declared length, not by what CosNaming consumed.
         */
        public static class ServiceLocation extends Component implements Serializable {
            private static final int comp_id_tag = 0x49534F46;

            public static final byte serv_dom_len = 20;
            /**
             * A fixed 20-byte buffer, filled from the stream only after the length byte before it
             * matches.
             */
            public        byte[]     serv_dom_data = new byte[serv_dom_len];
            public CosNaming cos_naming    ;

            private ServiceLocation(byte[] buffer, int offset) throws BIOPException {
                super(buffer, offset);

                offset += 8;//size of preceding members (comp_id_tag & comp_data_len)

                if (offset + 1 + ServiceLocation.serv_dom_len + 8 > buffer.length)//+1 for next byte, +8 for minimum comp size
                    throw new BIOPException(BIOPException.Error.INV_COMP_LEN, buffer.length);

                // Any length byte other than 20 is rejected, since the domain buffer has a fixed
                // size.
                if (buffer[offset++] != serv_dom_len)
                    throw new BIOPException(BIOPException.Error.INV_COMP_LEN, buffer.length);

                System.arraycopy(buffer, offset, serv_dom_data, 0, serv_dom_data.length);
                offset += serv_dom_data.length;

                cos_naming = new CosNaming(buffer, offset);
            }
        }
    }

    /**
     * Lite component header: a 4-byte tag and a one-byte length, masked to 0..255. size() is 5
     * plus that length.
     */
    public static class LiteComponent implements Serializable {
        public  int   comp_id_tag  ;
        public short   comp_data_len;

        private static final int taglen_size = 4 + 1;//bytes above + bytes below

        public int size() { return taglen_size + comp_data_len; }

        private LiteComponent(byte[] data, int offset) throws BIOPException {
            comp_id_tag = Util.Buffer.GetInt(data, offset);
            offset += 4;

            comp_data_len = (short) (data[offset] & 0xff);

            if (offset + comp_data_len > data.length)
                throw new BIOPException(BIOPException.Error.INV_LITE_COMP_LEN, data.length);
        }

        /**
         * Requires the 5 header bytes, then dispatches on the tag to ObjectLocation, ConnBinder or
         * a generic LiteComponent.
         */
        public static LiteComponent factory(byte[] buffer, int offset) throws BIOPException {
            if (buffer == null || offset + LiteComponent.taglen_size > buffer.length)
                throw new BIOPException(BIOPException.Error.INV_LITE_COMP_LEN, buffer.length);

            switch (Util.Buffer.GetInt(buffer, offset)) {
                case ObjectLocation.comp_id_tag:
                    return new ObjectLocation(buffer, offset);
                case ConnBinder.comp_id_tag:
                    return new ConnBinder(buffer, offset);
                default:
                    return new LiteComponent(buffer, offset);
            }
        }

        public static class ObjectLocation extends LiteComponent implements Serializable {
            private static String TAG = "ObjectLocation";

            private static final int comp_id_tag = 0x49534F50;
            public static final short version_major = 0x0001;
            public static final short version_minor = 0x0000;

            public  int carousel_id  ;
            public short module_id   ;
            public  byte[] object_key   ;


            /**
             * Reads a 4-byte carousel id, a 2-byte module id, a two-byte BIOP version that must be
             * 1.0, and a length-prefixed object key. The first check covers the 9 fixed bytes that
             * follow the header.
             */
            private ObjectLocation(byte[] data, int offset) throws BIOPException {
                super(data, offset);

                offset += 4 + 1;//size of preceding fields (id & comp_data_len)

                if (offset + 4 + 2 + 2 + 1 /*key_len*/ > data.length)
                    throw new BIOPException(BIOPException.Error.INV_OBJ_LOC_LEN, data.length);

                carousel_id = Util.Buffer.GetInt(data, offset);
                offset += 4;

                module_id = Util.Buffer.GetShort(data, offset);
                offset += 2;

                //check BiopVersion provided
                if (version_major != data[offset] || data[offset + 1] != version_minor)
                    throw new BIOPException(BIOPException.Error.INV_BIOP_VER, String.format("%d.%d", data[offset], data[offset + 1]));
                offset += 2;

                // This is a signed read, so a key length byte of 0x80 or more is negative and
                // fails the check below; only lengths 0..127 are accepted.
                int obj_key_len = data[offset++];
                if (obj_key_len < 0 || offset + obj_key_len > data.length)
                    throw new BIOPException(BIOPException.Error.INV_OBJ_LOC_LEN, data.length);

                object_key = new byte[obj_key_len];
                System.arraycopy(data, offset, object_key, 0, object_key.length);

                Log.d(TAG, String.format("modId: %x objectKey: %s", module_id, Util.Buffer.GetHexString(object_key)));
            }
        }

        public static class ConnBinder extends LiteComponent implements Serializable {
            private static final int comp_id_tag = 0x49534F40;
            public  short taps_count  ;
            public      Tap[]   taps         ;

            /**
             * Past the 5-byte header it requires at least 18 more bytes. It then reads a signed
             * tap count byte that must be at least 1, so only 1..127 are accepted, and parses that
             * many Taps back to back, each advancing offset by its own size().
             */
            private ConnBinder(byte[] data, int offset) throws BIOPException {
                super(data, offset);

                offset += 5;//size of preceding fields (id & comp_data_len)

                if (offset + 18 > data.length)
                    throw new BIOPException(BIOPException.Error.INV_CON_BND_LEN, data.length);

                taps_count = data[offset++];
                if (taps_count < 1)
                    throw new BIOPException(BIOPException.Error.INV_CON_BND_DATA, data.length);

                taps = new Tap[taps_count];
                for (int t = 0; t < taps_count; t++) {
                    taps[t] = new Tap(data, offset);
                    offset += taps[t].size();
                }
            }
        }
   }

    /**
     * Profile header: a 4-byte tag, a 4-byte data length, a byte order byte that must be 0, and a
     * component count byte. prof_data_len already covers the byte order and count bytes, which is
     * why size() subtracts 2.
     */
    public static class TaggedProfile implements Serializable {
        public int prof_id_tag   ;
        public int prof_data_len ;// for both BIOPProfileBody & BIOPLiteOptProfBody

        public static final byte profile_data_byte_order = 0x00;//Big-Endian
        public byte comp_count;//number of components in profile data field

        //incl: profId_tag, prof_data_len, profile_data_byte_order & comp_count
        private static final int header_size = 4 + 4 + 1 + 1;

        /**
         * Example: a prof_data_len of 50 gives 10 + 50 - 2 = 58, the 8 bytes of tag and length
         * plus the 50 bytes they announce.
         */
        public int size() { return TaggedProfile.header_size + prof_data_len - 2; };

        private TaggedProfile(byte[] buffer, int offset) throws BIOPException {
            prof_id_tag = Util.Buffer.GetInt(buffer, offset);
            offset += 4;

            prof_data_len = Util.Buffer.GetInt(buffer, offset);
            offset += 4;

            if (prof_data_len < 0 || prof_data_len > buffer.length - offset)
                throw new BIOPException(BIOPException.Error.INV_PROF_LEN, buffer.length);

            if (buffer[offset++] != TaggedProfile.profile_data_byte_order)
                throw new BIOPException(BIOPException.Error.INV_PROF_DATA, "profile_data_byte_order");

            comp_count = buffer[offset++];
        }

        /**
         * Peeks at the tag and builds a BIOPProfileBody, a BIOPLiteOptProfBody or, for any other
         * tag, a bare header whose size() still lets the caller skip it. The minimum length check
         * is on the whole array, not on the bytes after offset.
         */
        public static TaggedProfile factory(byte[] data, int offset) throws BIOPException {
            if (data == null || data.length < TaggedProfile.header_size)
                throw new BIOPException(BIOPException.Error.INV_PROF_LEN, data.length);

            int profile_id_tag = Util.Buffer.GetInt(data, offset);

            if (profile_id_tag == BIOPProfileBody.prof_id_tag)
                return new BIOPProfileBody(data, offset);

            else if (profile_id_tag == BIOPLiteOptProfBody.prof_id_tag)
                return new BIOPLiteOptProfBody(data, offset);
            else//no specific TaggedProfile implemented
                return new TaggedProfile(data, offset);
        }

        /**
         * The first two lite components are read directly as ObjectLocation and then ConnBinder,
         * without checking their tags, so this order is assumed. Any further components go through
         * LiteComponent.factory. comp_count is a signed byte, so a count above 127 reads as
         * negative and fails the minimum check.
         */
        public static class BIOPProfileBody extends TaggedProfile {
            private static final int prof_id_tag = 0x49534F06;
            public LiteComponent.ObjectLocation object_location;
            public LiteComponent.ConnBinder conn_binder    ;

            public LiteComponent[] lite_comps;

            private BIOPProfileBody(byte[] buffer, int offset) throws BIOPException {
                super(buffer, offset);

                // header_size is 10 bytes, so offset now points at the first lite component.
                offset += header_size;//parent members

                if (comp_count < 2)//must contain ObjectLocation & ConnBinder
                    throw new BIOPException(BIOPException.Error.INV_PROF_DATA, "lite_comp_count");

                object_location = new LiteComponent.ObjectLocation(buffer, offset);
                offset += object_location.size();

                conn_binder = new LiteComponent.ConnBinder(buffer, offset);
                offset += conn_binder.size();

                //remaining components after the first 2
                lite_comps = new LiteComponent[comp_count - 2];
                for (int c = 0; c < comp_count - 2; c++) {
                    lite_comps[c] = LiteComponent.factory(buffer, offset);
                    offset += lite_comps[c].size();
                }
            }
        }

        /**
         * Starts with a ServiceLocation, a full Component with a 4-byte length, followed by
         * comp_count - 1 lite components read through the factory. Each offset is advanced by the
         * previous structure's size().
         */
        public static class BIOPLiteOptProfBody extends TaggedProfile {
            private static final int prof_id_tag = 0x49534F05;
            public Component.ServiceLocation serv_location;
            public LiteComponent[]             lite_comps;

            private BIOPLiteOptProfBody(byte[] buffer, int offset) throws BIOPException {
                super(buffer, offset);

                offset += TaggedProfile.header_size;//size of super.
                serv_location = new Component.ServiceLocation(buffer, offset);
                offset += serv_location.size();

                lite_comps = new LiteComponent[comp_count - 1];//ServiceLocation always present in BIOPLiteOptProfBody
                for (int c = 0; c < lite_comps.length; c++) {
                    lite_comps[c] = LiteComponent.factory(buffer, offset);
                    offset += lite_comps[c].size();
                }
            }

        }

    }






    /**
     * Tap layout: a 2-byte id, a 2-byte use, a 2-byte association tag, a one-byte selector length
     * and the selector bytes. size() is 7 plus the selector length.
     */
    public static class Tap implements Serializable {
        public enum USE implements Serializable {
            BIOP_DELIVERY_PARA_USE        ((short)0x0016),
            BIOP_OBJECT_USE               ((short)0x0017),

            BIOP_ES_USE                   ((short)0x0018),
            BIOP_PROGRAM_USE              ((short)0x0019),
            STR_NPT_USE                   ((short)0x000b),
            STR_STATUS_AND_EVENT_USE      ((short)0x000c),
            STR_EVENT_USE                 ((short)0x000d),
            STR_STATUS_USE                ((short)0x000e);

            public short id;
            USE(int id)  { this.id = (short)id; }
            /**
             * Returns null for an unknown use value; Tap stores that null as is instead of
             * rejecting the tap.
             */
            static USE lookup(short id) {
                for (USE type : values())
                    if (type.id == id)
                        return type;
                return null;
            }
        }

        public short id       ;
        public USE     use      ;
        public short assoc_tag;
        public short sel_len  ;
        public byte[] sel_data ;

        private static final int taglen_size = 2 + 2 + 2 + 1;

        public int size() { return taglen_size + sel_len; }

        public Tap(byte[] buffer, int offset) throws BIOPException {
            // As in NameComponent, the minimum length is checked against the whole array, not
            // against the bytes left after offset.
            if (buffer == null || buffer.length < taglen_size)
                throw new BIOPException(BIOPException.Error.INV_TAP_LEN, buffer.length);

            id = Util.Buffer.GetShort(buffer, offset);
            offset += 2;
            use = Tap.USE.lookup(Util.Buffer.GetShort(buffer, offset));
            offset += 2;
            assoc_tag = Util.Buffer.GetShort(buffer, offset);
            offset += 2;

            // The byte is read signed, so a selector length above 127 becomes negative and is
            // rejected below.
            sel_len = buffer[offset++];

            if (sel_len < 0 || offset + sel_len > buffer.length)
                throw new BIOPException(BIOPException.Error.INV_TAP_LEN, buffer.length);

            sel_data = new byte[sel_len];
            System.arraycopy(buffer, offset, sel_data, 0, sel_data.length);

        }
    }
}
