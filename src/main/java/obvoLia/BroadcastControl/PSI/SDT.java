/*
 * Parses a service description section. After the common section header is validated, the payload
 * is read as a two-byte original network id, one reserved byte, and then a run of service entries
 * that fills the rest of the payload. Each Service decodes its own five-byte head and descriptor
 * loop and reports its byte size, which the outer loop uses to step to the next entry.
 */
package obvoLia.BroadcastControl.PSI;

import obvoLia.Util;
import obvoLia.BroadcastControl.PSI.Types.SIDescriptor;

import java.util.ArrayList;
import java.util.List;

public class SDT extends Section {
	private static String TAG = "SDT";
	private static final boolean LOGV = false;

	
	public static class Service {
		public enum RUNNING_STATUS {
			UNDEFINED, DISABLED, BEGIN_IN_FEW_MINUTES,
			PAUSED, RUNNING, RFU;
			
			/**
			 * Maps the 3-bit status field by its position in values(): 4 gives RUNNING, 5 gives
			 * RFU by position, and 6, 7 or a negative id give RFU through the caught exception.
			 */
			static RUNNING_STATUS lookup(byte id) {
				try {
					return RUNNING_STATUS.values()[id];
				} catch(ArrayIndexOutOfBoundsException e) {
					return RFU;
				}
			}
		}
		
		public short service_id;
		public boolean eit_schedule_flag;        // 1 bit
		public boolean eit_present_flw_flag;     // 1 bit
		public byte running_status;              // 3 bits
		public boolean free_ca_mode;             // 1 bit
		public short desc_loop_len;              // 12 bits
		public SIDescriptor[] descriptors;
		
		
		public Service(byte[] buffer, int offset) throws PSIException {

			// Only the five fixed bytes are checked here; the descriptor loop is checked
			// separately once its length is known.
			if(offset < 0 || offset + 5 > buffer.length)
				throw new PSIException(PSIException.Error.INV_SECTION_LEN, offset);

			this.service_id = Util.Buffer.GetShort(buffer, offset);
			offset+=2;
			
			// Both flags sit in the low two bits of the third byte. Only the second read advances
			// offset, so the following fields come from the fourth byte.
			this.eit_schedule_flag     = ((buffer[offset] >> 1) & 1) == 1;
			this.eit_present_flw_flag  = ((buffer[offset++] >> 0) & 1) == 1;
			this.running_status        = (byte) ((buffer[offset] >> 5) & 7);
			this.free_ca_mode          = ((buffer[offset] >> 4) & 1) == 1;
			this.desc_loop_len         = Util.Buffer.GetShort12(buffer, offset); offset+=2;
			
			// With an empty loop, descriptors is left null rather than set to an empty array.
			if(desc_loop_len <= 0)
				return;
			
			if(offset + desc_loop_len > buffer.length)
				throw new PSIException(PSIException.Error.INV_SI_DESC, desc_loop_len);
			
			List<SIDescriptor> descs = new ArrayList<SIDescriptor>();
			
			SIDescriptor desc;
			int i = offset;
			// Each descriptor reports its own size, and the loop stops once offset reaches the end
			// of the declared loop length.
			while(offset < i + desc_loop_len) {
				desc = SIDescriptor.factory(buffer, offset);
				descs.add(desc);
				offset += desc.size();
			}
			
			this.descriptors = descs.toArray(new SIDescriptor[0]);
		}
		
		public int size() {
			// service_id (2) + flags (1) + running status/free_ca/loop length (2)
			return 5+desc_loop_len;
		}
	}
	
	public short original_network_id;

/*
 * 		Syntax                            Number of bits
 *	----------------------------------------------------------
 * 	for(i=0;i<N;i++){			
 * 		service_id                       16
 * 		reserved_future_use               6
 * 		EIT_schedule_flag                 1
 * 		EIT_present_following_flag        1
 * 		running_status                    3
 * 		free_ca _mode                     1
 * 		descriptors_loop_length          12
 * 		for(j=0;j<N;j++){			
 * 			descriptor()
 * 		}
 * 	}
 */
	public Service[] services;
	
	/**
	 * Transport Stream ID
	 * @return Transport Stream ID
	 */
	public short ts_id() {
		return this.table_id_ext;
	}
		
	public SDT(byte[] buffer, int offset, int len) throws PSIException {
		super(buffer, offset, len);
		
		// Only the actual-stream table id is accepted, so SDT_OTHER_STR sections fail here.
		if(table_id != TABLE_ID.SDT_CUR_STR.id)
			throw new PSIException(PSIException.Error.SDT_INV_TABLEID);
		
		// Three bytes are needed for the network id plus the reserved byte before any service can
		// follow.
		if(data.length < 3)
			throw new PSIException(PSIException.Error.INV_SECTION_LEN, data.length);
		
		int i = 0;
		this.original_network_id = Util.Buffer.GetShort(data, i); i+=2;
	
		// Reserved:
		i++;
		
		List<Service> servs = new ArrayList<Service>();
		Service serv;
		while(i < data.length) {
			serv = new Service(data, i);
			servs.add(serv);
			i += serv.size();
		}
		this.services = servs.toArray(new Service[0]);
	}
}
