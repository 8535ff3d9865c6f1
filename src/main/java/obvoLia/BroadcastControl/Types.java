/*
 * Reassembles an application delivered over a broadcast data carousel and writes it to local
 * storage. SectionBuilder collects section bytes under a 4-bit continuity counter, ModuleBuilder
 * rebuilds one module from fixed-size DDB blocks, Descriptor reads tag-length-value bytes, and
 * BCException carries a typed error. ProgramContext holds per-channel state: the PIDs to filter, a
 * pending and a completed DII, one ModuleBuilder per ModuleKey, and parsed BIOP messages per
 * ObjectKey. Data flows from onDii, which creates builders, to addBlock for each DDB. A finished
 * module is split into BIOP messages, and once every module of the pending DII is done that DII
 * becomes the completed one, after which extractAppFS can write the files. A per-channel disk
 * cache written by storeProgramCache is read back by restoreProgramCache, so a partial download
 * can resume.
 */
package obvoLia.BroadcastControl;

import android.content.Context;
import android.util.Log;

import obvoLia.BroadcastControl.BIOP.BIOPException;
import obvoLia.BroadcastControl.BIOP.DirectoryMessage;
import obvoLia.BroadcastControl.BIOP.FileMessage;
import obvoLia.BroadcastControl.BIOP.IOR;
import obvoLia.BroadcastControl.BIOP.Message;
import obvoLia.BroadcastControl.BIOP.ServiceGatewayMessage;
import obvoLia.BroadcastControl.BIOP.Types.Binding;
import obvoLia.BroadcastControl.BIOP.Types.LiteComponent.ObjectLocation;
import obvoLia.BroadcastControl.BIOP.Types.ObjectKey;
import obvoLia.BroadcastControl.DSMCC.DDB;
import obvoLia.BroadcastControl.DSMCC.DII;
import obvoLia.BroadcastControl.DSMCC.DII.ModuleInfo;
import obvoLia.BroadcastControl.DSMCC.DII.ModuleInfo.ModuleKey;
import obvoLia.BroadcastControl.DSMCC.DsmCCException;
import obvoLia.BroadcastControl.PSI.AIT;
import obvoLia.BroadcastControl.PSI.EIT;
import obvoLia.BroadcastControl.PSI.EIT.EPG;
import obvoLia.BroadcastControl.PSI.NIT;
import obvoLia.BroadcastControl.PSI.PMT;
import obvoLia.BroadcastControl.PSI.SDT;
import obvoLia.BroadcastControl.PSI.TOT;
import obvoLia.BroadcastControl.TS.TSPacket.PID;
import obvoLia.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Types {
	
	private static final boolean LOGW		= true,
								 LOGI		= true,
								 LOGD		= true,
								 LOGV		= false;
	
	/**
	 * Pairs an initial class name with a resolution code; the one-argument constructor stores -1,
	 * which getOrientationFromResolution maps to UNKNOWN.
	 */
	public static class GingaAppParams {
		
		public String initial_class;
		public short resolution;
		
		public GingaAppParams(String initial_class, short resolution) {			
			this.initial_class = initial_class;
			this.resolution = resolution;
		}
		public GingaAppParams(String initial_class) {
			this(initial_class, (short)-1);
		}
		
		public static enum APP_ORIENTATION { UNKNOWN, BY_USER, PORTRAIT, LANDSCAPE;
			/**
			 * Codes outside 0x0..0xf give UNKNOWN, 0xb gives PORTRAIT, 0xc gives LANDSCAPE, and
			 * any other in-range code, e.g. 0x3, gives BY_USER.
			 */
			static public APP_ORIENTATION getOrientationFromResolution(short resolution) {
				if (resolution < 0x0 || resolution > 0xf)
					return UNKNOWN;
				if (resolution == 0xb)
					return PORTRAIT;
				if (resolution == 0xc)
					return LANDSCAPE;
				else return BY_USER;
			}
		}
	}
	
	/**
	 * Keeps one reusable byte stream for section data together with a continuity index that
	 * callers read and advance.
	 */
	public static class SectionBuilder {
		
		public ByteArrayOutputStream buffer;
		
		private byte ci;
		public byte getCI() {return ci;}
		public byte incCI() {
			// Wraps modulo 16, so the counter stays in 0..15: from 15 it becomes (15+1)%16 = 0.
			ci = (byte) ((ci+1)% (1 << 4));
			return ci;
		}
		
		public SectionBuilder(byte continuity_index) {
			Clear(continuity_index);
		}
		
		public void Clear(byte continuity_index) {
			this.ci = continuity_index;
			Clear();
		}
		
		/**
		 * Resets the existing stream rather than replacing it, so any caller still holding the
		 * buffer reference sees it emptied.
		 */
		public void Clear() {
			if (buffer == null)
				buffer = new ByteArrayOutputStream();
			else buffer.reset();
		}
		
	};
	
	/**
	 * Preallocates the whole module and copies each block to block_num*blockSize; blocks records
	 * which block numbers have arrived, and the module is complete once their count equals
	 * numBlocks.
	 */
	public static class ModuleBuilder {
		
		private static String TAG = "ModuleBuilder";
		
		private byte[] buffer;
		private int blockSize;
		private short numBlocks;

		public List<Short> blocks;

		public int getModuleSize() {
			return buffer.length;
		}
		
		public int getBlockSize() {
			return blockSize;
		}
		
		public int getNumBlocks() {
			return numBlocks;
		}
		
		public int getReadBlocks() {
			return blocks.size();
		}
		
		public ModuleBuilder(int module_size, int block_size) {
			buffer = new byte[module_size];
			blockSize = block_size;
			// Ceiling division: module_size 1000 and block_size 400 give 2 full blocks plus 1
			// partial, so 3 blocks. A block_size of 0 throws ArithmeticException here.
			numBlocks = (short) ((buffer.length / blockSize) +
						(buffer.length % blockSize > 0 ? 1 : 0));
			blocks = new ArrayList<Short>();
		}
		
		/**
		 * Drops the buffer to free memory and marks every block as received, so IsCompleted stays
		 * true afterwards while GetModule returns null; the module must therefore be read before
		 * this is called.
		 */
		public void Complete() {
			buffer = null;
			if (!IsCompleted()) {
				this.blocks.clear();
				for (short i=0; i<numBlocks; i++) {
					this.blocks.add(i);
				}				
			}
		}
		
		/**
		 * Only the last block may be shorter than blockSize. With 3 blocks of 400, a 300-byte
		 * block 1 fails with DDB_INV_DATA, a 200-byte block 2 is accepted, and block 3 fails with
		 * DDB_INV_NUM. A duplicate block returns false without copying.
		 */
		public boolean AddBlock(DDB msg) throws DsmCCException {
			if ( msg == null || msg.block_data == null || msg.block_data.length > blockSize ||
				 (msg.block_data.length < blockSize && msg.block_num < numBlocks-1))
				throw new DsmCCException(DsmCCException.Error.DDB_INV_DATA);
			if (msg.block_num >= numBlocks)
				throw new DsmCCException(DsmCCException.Error.DDB_INV_NUM);
			
			if (blocks.contains(msg.block_num))
				return false;
			
			// Each block lands at its own offset, e.g. block 2 of 400 bytes starts at byte 800, so
			// blocks may arrive in any order.
			System.arraycopy( msg.block_data, 0, buffer,
				msg.block_num * blockSize, msg.block_data.length);
				blocks.add(msg.block_num);
			Log.i(TAG, String.format("Module parts: %d/%d", blocks.size(), numBlocks));
			
			return true;			
		}
		
		public boolean IsCompleted() {			
			if (blocks.size() == numBlocks)
				return true;
			return false;
		}
		
		public byte[] GetModule() {			
			return buffer;
		}
		
	};
		
	/**
	 * getMessage joins the error's description with the optional parameter as "description:
	 * param", or gives the description alone when no parameter was passed.
	 */
	public static class BCException extends Exception {
		
		protected BCError error;
		public BCError getError() {return error;}
				
		private static final long serialVersionUID = -5005616498449364416L;
		
		public static interface BCError {
			public String description();
		}
		
		private Object param;
		public BCException(BCError error) {
			this(error, null);
		}
		public BCException(BCError error, Object param) {
			this.error = error;
			this.param = param;
		}

		@Override
		public String getMessage() {
			return error.description() + (
					param != null ? ": " + param.toString() : "");
		}
		
	};
	
	/**
	 * One descriptor as a one-byte tag, a one-byte length and that many data bytes.
	 */
	public static class Descriptor {
			
		public byte tag;		
		public byte[] data;
		
		// Default empty constructor
		public Descriptor() {}
		
		/**
		 * Counts the two header bytes plus the data, so a parser can advance its position by
		 * size() to reach the next descriptor.
		 */
		public final int size() {
			return	 /* tag */1 +
					 /* length */1 +
					 data.length;
		}
		
		/**
		 * Example: bytes 0x52 0x01 0x07 at pos give tag 0x52, data {0x07} and size 3; a length
		 * running past the buffer end throws ArrayIndexOutOfBoundsException.
		 */
		public Descriptor(byte[] buffer, int pos) 
				throws ArrayIndexOutOfBoundsException {
			
			tag = buffer[pos++];
			
			// Masking with 0xff reads the length as unsigned, so a length byte of 0x80 means 128
			// rather than -128.
			data = new byte[0x00ff & buffer[pos++]];
			System.arraycopy(buffer, pos, data, 0, data.length);
		}
		
		public String toString() {
			StringBuilder str = new StringBuilder(
					String.format("Descriptor Tag: %02x, Value:", tag));			
			for (byte b : data)
				str.append(String.format(" %02x", b));
			
			return str.toString();
		}		
	};	
	
	/**
	 * Download state for one channel; callers feed it DII and DDB messages and read progress, the
	 * PID list and the extracted file system. Most mutators are synchronized on the instance.
	 */
	public static class ProgramContext {
		
		private static String TAG = "ProgramContext";
	
		private Context context;
		
		public Short channel;
		/**
		 * PIDs the receiver should currently filter; resume adds the base set, suspend clears it,
		 * and complete swaps the ONESEG PID for the AIT PID.
		 */
		public List<Short> secPIDs;		
		private Short aitPID;
		/**
		 * Keyed by module id plus version, so a new version of a module gets its own builder.
		 */
		private Map<ModuleKey, ModuleBuilder> modBuilders;
		private Map<ObjectKey, Message> objects;		
		public PMT pmt;
		public NIT nit;
		public SDT sdt;
		/**
		 * pendDii is the version being downloaded and complDii the last fully downloaded one;
		 * completePending moves the first into the second.
		 */
		private DII pendDii, complDii;		
		public AIT ait;
		public EIT.EPG epg;
		private TOT tot;
		
		/**
		 * Also hands the new TOT to the EPG so its older entries are removed.
		 */
		public void updateTot(TOT tot) {
			this.tot = tot;
			if (epg != null)
				epg.removeOld(tot);
		}
		public TOT getTot() {
			return tot;
		}
		public void setAITPID(Short pid) {
			this.aitPID = pid;
		}
		
		
		/**
		 * Init ends with resume, so a new context already lists the base PIDs.
		 */
		public ProgramContext(Context context, short channel) {
			super();
			this.context = context;
			this.channel = channel;
			Init();
		}
		
		// Called to process a new DII section
		public synchronized boolean onDii(DII info) {
			if (modBuilders == null || info == null || info.modules_info == null ||
				info.modules_info.length == 0)
				return false;
			
			if (pendDii != null)
				// If an update exists, don't update to the same version
				if (pendDii.isSameAppVersion(info))
					return false;
				else {
					// If this is a new update, update
					Log.i(TAG, "DII contains updates");
					pendDii = info;
				}
			else if (complDii != null)
				// If an update doesn't exist, don't update to the same version
				if (complDii.isSameAppVersion(info))
					return false;
				else {
					// If this is a different app version, update
					Log.i(TAG, "DII new version");
					pendDii = info;					
				}
			else {
				// If there's no update nor complete DII version,
				// this is the first version of the application
				Log.i(TAG, "DII first version");
				pendDii = info;				
			}
			
			boolean newBuilders = false;
			boolean cacheRestored = false;
			if (pendDii != null) {
				List<ModuleKey> mKeys = new ArrayList<ModuleKey>();
				ModuleBuilder mb;
				
				for (ModuleInfo module : pendDii.modules_info) {
					ModuleKey mKey = module.getKey();
					// A module whose id and version did not change keeps its builder and the
					// blocks it already holds across DII updates.
					if (!modBuilders.containsKey(mKey)) {
						// Only gets here if it's a new module key
						newBuilders = true;
						mb = new ModuleBuilder(module.module_size, pendDii.block_size);
						modBuilders.put(mKey, mb);
						Log.i(TAG, String.format("Creating Module Builder %s", mKey));
						// Try to restore increment from program cache
						if (restoreProgramCache(mKey))
							cacheRestored = true;
					}
					mKeys.add(mKey);
				}
				
				// If we have a complDII, use it as reference as well
				if (complDii != null)
					for (ModuleInfo module : complDii.modules_info) {
						ModuleKey mKey = module.getKey();
						if (!mKeys.contains(mKey))
							mKeys.add(mKey);
					}
				
				// remove old unused module builders
				List<ModuleKey> toBeRemoved = new ArrayList<ModuleKey>();				
				// Keys are collected first and removed afterwards, because removing from the map
				// while iterating its keySet would throw ConcurrentModificationException.
				for (ModuleKey mK : modBuilders.keySet()) {
					if (!mKeys.contains(mK)) {
						modBuilders.get(mK).Complete();
						toBeRemoved.add(mK);
					}
				}
				for (ModuleKey key : toBeRemoved)
					modBuilders.remove(key);
			}
			// Without a cache hit no module can be complete yet, so only a restore can finish the
			// pending version here.
			if (cacheRestored)
				// If we found a cache of the new DII pending version,
				// complete it if necessary
				if (isVersionCompleted(pendDii))
					completePending();
			return newBuilders;
		}
		
		
		// Initialize states
		private void Init() {			
			secPIDs = new ArrayList<Short>();
			modBuilders = new HashMap<ModuleKey, ModuleBuilder>();
			objects = new HashMap<ObjectKey, Message>();
			pmt = null;
			pendDii = complDii = null;
			ait = null;
			aitPID = null;
			epg = new EPG();
			tot = null;
			resume();
		}
		
		/**
		 * Drops the AIT and every filtered PID, so nothing is filtered until resume runs.
		 */
		public synchronized boolean suspend() {
			ait = null;
			secPIDs.clear();
			return true;
		}
		
		/**
		 * The contains checks keep each base PID listed once even when resume is called
		 * repeatedly.
		 */
		public synchronized boolean resume() {
			if (!secPIDs.contains(PID.ONESEG.id))
				secPIDs.add(PID.ONESEG.id);
			if (!secPIDs.contains(PID.NIT.id))
				secPIDs.add(PID.NIT.id);
			if (!secPIDs.contains(PID.SDT.id))
				secPIDs.add(PID.SDT.id);
			if (!secPIDs.contains(PID.TOT.id))
				secPIDs.add(PID.TOT.id);
			if (!secPIDs.contains(PID.EIT.id))
				secPIDs.add(PID.EIT.id);
			return true;			
		}
		
		/**
		 * Discards all builders and parsed objects, then suspends.
		 */
		public synchronized boolean cancel() {
			modBuilders.clear();
			objects.clear();
			return suspend();
		}
		
		/**
		 * Called when the carousel is finished: the ONESEG PID is no longer filtered and the AIT
		 * PID, if known, is added once.
		 */
		public synchronized void complete() {
			
			Log.i(TAG, "Done downloading DMSCC stream. Removing One-Seg PID.");
						
			if (secPIDs.contains(PID.ONESEG.id))
				secPIDs.remove(secPIDs.indexOf(PID.ONESEG.id));
			if (aitPID != null) {
				if (!secPIDs.contains(aitPID))
					secPIDs.add(aitPID);				
			}			
			else Log.w(TAG, "AIT PID is null");
		}
		
		/**
		 * Blocks of a module not listed by a tracked DII fail with MODULE_UNTRACKED; blocks for an
		 * already completed module return false.
		 */
		public synchronized boolean addBlock(DDB msg) throws DsmCCException {
			ModuleKey mKey = new ModuleKey(msg.module_id, msg.module_ver);
			
			if ( modBuilders == null || !modBuilders.containsKey(mKey))
				throw new DsmCCException(
						DsmCCException.Error.MODULE_UNTRACKED, mKey);
				
			ModuleBuilder builder = modBuilders.get(mKey);			
										
			if (builder.IsCompleted()) {
				return false;
			}
			
			boolean added = builder.AddBlock(msg);
			// Only the block that finishes a module gets here: the module is parsed, its buffer
			// released, and the pending version promoted when all its modules are done.
			if (added && builder.IsCompleted()) {
				
				Log.i(TAG, String.format("Downloaded Modules %d/%d", DownloadedModules(pendDii), pendDii.modules_info.length));
				
				OnModule(mKey, builder.GetModule());
				
				// free up some precious memory
				builder.Complete();
				
				Log.d(TAG, String.format("Removing Module Builder %s", mKey));
				
				if (isVersionCompleted(pendDii))
					completePending();				
			}
			return added;
		}
		
		/**
		 * Keeps only builders named by the pending DII, including discarding those held for the
		 * old completed version, then makes the pending DII the completed one.
		 */
		private synchronized void
				 completePending() {
			List<ModuleKey> toBeRemoved = new ArrayList<ModuleKey>();
			
			// Complete update if necessary
			for (ModuleKey key : modBuilders.keySet())
				toBeRemoved.add(key);
			for (ModuleInfo module : pendDii.modules_info) {
				ModuleKey mKey = module.getKey();
				if (toBeRemoved.contains(mKey))
					toBeRemoved.remove(mKey);
			}
			for (ModuleKey key : toBeRemoved) {
				modBuilders.remove(key);
				Log.d(TAG, String.format("Removing Old Module Builder %s", key));					
			}
			complDii = pendDii;
			pendDii = null;
			Log.i(TAG, "Pending download completed");
		}
		
		/**
		 * A module holds BIOP messages back to back; each parsed message advances the offset by
		 * its size. On a BIOPException parsing stops, keeping the messages already stored. An
		 * empty buffer still gets one attempt at offset 0.
		 */
		private void OnModule(ModuleKey modKey, byte[] buffer) {			
			int offset = 0;
			
			Log.i(TAG, "DSM-CC Module " + modKey + " received");
			
			do {
				try {
					Message message = Message.factory(buffer, offset);
					
					offset+= message.size();
					OnMessage(modKey, message);
				}
				catch (BIOPException e) {					
					Log.w(TAG, e.getMessage());
					e.printStackTrace();
					return;
				}				
			} while (offset < buffer.length);
		}

		/**
		 * First one wins: an object key already present is not replaced, so an object restored
		 * from cache is not overwritten by a later copy.
		 */
		private synchronized void OnMessage(ModuleKey modKey, Message message) {
			if (objects == null)
				return;
			
			Log.d(TAG, "BIOP Message received");
			
			// The key joins the module key, which includes its version, with the message's object
			// key, so equal object keys in different modules or versions stay distinct.
			ObjectKey key = new ObjectKey(modKey, message.object_key());
			if (!objects.containsKey(key))
				objects.put(key, message);
		}
		
		/**
		 * Percentage of blocks received for the pending DII's modules, e.g. 30 of 120 blocks gives
		 * 25; completed builders count all their blocks because Complete marks them received.
		 * Returns 100 when only a completed DII exists and -1 when no app is active, no builders
		 * exist or no DII is known.
		 */
		public synchronized int getProgress() {
			if (ait == null || !ait.hasActiveApp() ||
				modBuilders == null || modBuilders.size()==0)
				return -1;
			
			if (pendDii != null) {
				int blocksRead = 0;
				int blocksTotal = 0;
				ArrayList<ModuleKey> keys = pendDii.getModulesKeys();
				
				for (Map.Entry<ModuleKey, ModuleBuilder> entry : modBuilders.entrySet()) {
					 if (keys.contains(entry.getKey())) {
						 blocksRead+= entry
								.getValue().getReadBlocks();
						 blocksTotal+= entry.getValue().getNumBlocks();
					 }
				}
				if (blocksTotal == 0)
					return -1;
				else
					return blocksRead * 100 / blocksTotal;
			}
			else if (complDii != null) {
				return 100;
			}
			else return -1;
		}
		
		/**
		 * Counts modules of the DII whose builder exists and is complete; returns -1 for a null
		 * DII, null module list or missing builder map.
		 */
		private synchronized short DownloadedModules(DII dii) {
			// Count the modules specified by the given DII that are loaded
			if (dii == null || dii.modules_info == null ||
				modBuilders == null)
				return -1;
			short dled = 0;
			
			for (ModuleInfo module : dii.modules_info) {
				 ModuleKey mKey = module.getKey();
				 if (modBuilders.containsKey(mKey) &&
					 modBuilders.get(mKey).IsCompleted())
					 dled++;
			 }
			return dled;
		}
		
		// Check if all the modules specified by a given DII are loaded
		private synchronized boolean isVersionCompleted(DII dii) {
			if (dii == null || modBuilders == null)
				return false;
			short dled = DownloadedModules(dii);
			
			if (dled == dii.modules_info.length)
				return true;
			else return false;
		}
		
		public boolean hasPendingDownload() {
			if (pendDii != null) return true;
			else return false;
		}
		
		public boolean isDownloadCompleted() {
			if (complDii != null) return true;
			else return false;
		}

		public String getInitialClass() {
			if (ait != null && ait.app_info != null)
				return ait.app_info.initialClass;
			return null;
		}
		
		/**
		 * Returns -1 without a PMT, the same code GingaAppParams uses for an unknown resolution.
		 */
		public short getDocResolution() {
			if (pmt != null)
				return (short) pmt.getGingaDocRes();
			else return -1;
		}

		public void clearProgramCache() {
			File cacheDir = Util.IO.getAppChannelCache(context, channel);
			if (cacheDir != null)
				Util.IO.DeleteRecursive(cacheDir);
		}
		
		/**
		 * Replaces the channel cache: the directory is cleared first, and nothing is written if it
		 * does not exist afterwards.
		 */
		public synchronized void storeProgramCache() {
			clearProgramCache();
			
			File cacheDir = Util.IO.getAppChannelCache(context, channel);
			Log.d(TAG, "Storing program cache at " + cacheDir.getPath());
			
			if (!cacheDir.exists())
				return;
			
			// store (completed) object files first
			// if there're already modules 
			if (objects != null)
				for (Map.Entry<ObjectKey, Message> entry : objects.entrySet()) {											
					// Only file, directory and service gateway messages are stored, each
					// Java-serialized to its own file; other message types are not cached.
					if (entry.getValue() instanceof FileMessage ||
						entry.getValue() instanceof DirectoryMessage ||
						entry.getValue() instanceof ServiceGatewayMessage) {
											
						// Stored object filename format is:
						// 'o%module_key%_%object_key%'
						String fPath = String.format("%s/o%s_%s", cacheDir.getAbsolutePath(),
								entry.getKey().module_key.toString(),
								Util.Buffer.GetHexString(entry.getKey().getObjKey()));
											
						try {
							File f = new File(fPath);
							f.createNewFile();
							ObjectOutputStream out = new
									ObjectOutputStream(new FileOutputStream(fPath));
							out.writeObject(entry.getValue());
							out.close();						
						}
						catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			
			// store already downloaded blocks
			// of the modules that aren't completed yet
			if (modBuilders != null)			
				for (Map.Entry<ModuleKey, ModuleBuilder> entry : modBuilders.entrySet()) {
					ModuleBuilder mb = entry.getValue();
					
					// Only incomplete builders store their blocks, since a completed builder no
					// longer has a buffer.
					if (!mb.IsCompleted())
						for (Short blockNum : mb.blocks) {
							// Stored block filename format is:
							// 'b%module_key%_%block_num%'
							String fPath = String.format("%s/b%s_%d", cacheDir.getAbsolutePath(),
									entry.getKey().toString(), blockNum);
							
							try {
								File f = new File(fPath);
								f.createNewFile();
								FileOutputStream fos = new FileOutputStream(fPath);
								// The last block may be short: with a 1000-byte module and
								// 400-byte blocks, block 2 starts at 800 and writes min(400, 200)
								// = 200 bytes.
								int offset = blockNum * mb.getBlockSize(); 
								fos.write(mb.GetModule(), offset,
										Math.min(mb.getBlockSize(), mb.getModuleSize()-offset));
								fos.close();									
							}
							catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							catch (IOException e) {
								e.printStackTrace();
							}
						}
				}
		}
		
		/**
		 * Runs for a newly created builder. Object files are deserialized back into objects, and
		 * block files are copied into the builder, but only until the first object file turns up
		 * in the listing order. Returns true if any matching file was found.
		 */
		private synchronized boolean restoreProgramCache(ModuleKey mKey) {
			File cacheDir = Util.IO.getAppChannelCache(context, channel);
			String sKey = mKey.toString();
						
			Log.d(TAG, "Looking for cached Module " + sKey + " at " + cacheDir.getPath());
			
			boolean foundObjects = false,
					foundBlocks = false;
			
			if (cacheDir.exists())
				for (File file : cacheDir.listFiles()) {					
					String fName = file.getName();
					
					// First reconstruct downloaded objects
					// object cached files correspond to the following format:
					// 'o%module_key%_%object_key%'
					if (fName.matches("o" + sKey + "_[0-9a-fA-F]+") &&
						 objects != null) {
						foundObjects = true;							
						try (FileInputStream fin = new FileInputStream(file);
								ObjectInputStream in = new ObjectInputStream(fin)) {
							OnMessage(mKey, (Message) in.readObject());
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
					// Then, if we couldn't find any object of the module,
					// restore its downloaded blocks
					// block cached files correspond to the following format:
					// 'b%module_key%_%block_num%'
					else if (!foundObjects && fName.matches("b" + sKey + "_[0-9]+") &&
							  modBuilders != null) {
						foundBlocks = true;
						try {							
							// The block number is the decimal text after the last underscore of
							// the file name.
							Short blockNum = Short.parseShort(fName.substring(
									fName.lastIndexOf("_")+1));
							
							if (modBuilders.containsKey(mKey)) {
								ModuleBuilder mb = modBuilders.get(mKey);
										
								// Blocks the builder already holds are skipped, so restoring twice
								// adds no duplicates.
								if (!mb.blocks.contains(blockNum)) {											
									try (FileInputStream in = new FileInputStream(file)) {
										int offset = blockNum * mb.getBlockSize(); 
										// Reads the block back into place with the same offset and
										// length rule used when it was stored.
										in.read(mb.GetModule(), offset,
												Math.min(mb.getBlockSize(), mb.getModuleSize()-offset));
									}
									mb.blocks.add(blockNum);
								}
							}							
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			
			// Cached objects mean the module was already parsed, so its builder is completed and
			// addBlock returns false for any further blocks of it.
			if (foundObjects && modBuilders.containsKey(mKey))
				modBuilders.get(mKey).Complete();
			
			return (foundObjects || foundBlocks);
		}
		
		// Returns 'true' if the app file system was extracted
		public synchronized boolean extractAppFS() {
			if (objects == null)
				return false;
			eraseAppGingaFS();
				
			Log.i(TAG, "Extracting App FS...");
			
			// search for the object key of the root directory			
			for (Map.Entry<ObjectKey, Message> entry : objects.entrySet()) {
				if (entry.getValue() instanceof ServiceGatewayMessage) {
					ServiceGatewayMessage root = (ServiceGatewayMessage) entry.getValue();
					createDir(Util.IO.getAppGingaFS(context), null, root.bindings);
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Each binding is resolved to a stored message through its object location, using the
		 * module version from the completed DII; unresolved bindings are skipped. Directories
		 * recurse and files are written with their content. With a null name, parent itself is the
		 * root.
		 */
		private void createDir(File parent, String name, Binding[] bindings) {
			if (complDii == null)
				return;			
			File dir;
			
			if (name != null)
				dir = new File(parent.getPath() + (name != null ?
						File.separator + name : ""));
			else dir = parent;		
			
			// Names that resolve outside the app file system root are skipped, as are file names
			// at the file step below.
			if (name != null && !isInsideAppFS(dir))
				return;
			
			// An existing directory is deleted before being recreated, so stale files from an
			// earlier extraction do not remain.
			if (dir.exists())
				Util.IO.DeleteRecursive(dir);
			dir.mkdirs();
			Log.d(TAG, "mkdir '" + dir.getPath() + "'");
			
			if (objects == null)
				return;
			
			for (Binding child : bindings)				
				if (child.name_components != null && child.name_components.length > 0) {
					ObjectLocation objLoc = child.ior.getObjLoc();
					
					if (objLoc == null)
						continue;					
										
					ObjectKey key = new ObjectKey(new ModuleKey(objLoc.module_id, 
							complDii.getModuleVersion(objLoc.module_id)),
							objLoc.object_key);
					Message msg = objects.get(key);
					
					if (msg == null)
						continue;
					
					// Only the first name component of a binding decides between directory and
					// file.
					if (child.name_components[0].kind == IOR.TYPE.DIR) {
						// found a directory
						if (msg instanceof DirectoryMessage)
							createDir(dir, child.name_components[0].id,
									((DirectoryMessage) msg).bindings);
					}
					else if (child.name_components[0].kind == IOR.TYPE.FILE)
						// found a file
						if (msg instanceof FileMessage) {
							FileMessage fMsg = (FileMessage) msg;
							if (!isInsideAppFS(new File(dir, child.name_components[0].id)))
								continue;
							Util.IO.createFile(dir, child.name_components[0].id,
									fMsg.content);
						}
				}
		}
		
		private void eraseAppGingaFS() {
			eraseAppGingaFS(context);
		}
		
		// Checks that a path resolves to a location below the app file system
		private boolean isInsideAppFS(File file) {
			try {
				String base = Util.IO.getAppGingaFS(context).getCanonicalPath();
				if (!base.endsWith(File.separator))
					base += File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		/**
		 * Static, so a caller can erase the extracted files without a ProgramContext instance.
		 */
		static public void eraseAppGingaFS(Context context) {			
			Log.i(TAG, "Erasing old application files");
			Util.IO.DeleteRecursive(Util.IO.getAppGingaFS(context));
		}
		
	}

}
