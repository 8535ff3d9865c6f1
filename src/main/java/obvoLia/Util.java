package obvoLia;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	private static final boolean LOGV = false;
	private static final boolean LOGD = true;
	
	public static class IO {
		private static String TAG = "Util.IO"; 
		
		private static final String APP_FOLDER 	= "app";
		public  static final String GINGA_FOLDER = "ginga"; 
		private static final String CACHE_FOLDER = "cache";
		
		/**
		 * Deletes depth first. It returns false at the first child that cannot be deleted and
		 * leaves the rest in place. A null node gives false.
		 */
		public static boolean DeleteRecursive(File node) {
			if (node == null) return false;
							
			// Remove all childrens																							 
			File[] childs = node.listFiles();							
			if (node.isDirectory() && node.list() != null) {				
				for (File child : childs) {
					if (!DeleteRecursive(child)) {
						return false;
					}
				}
			}

			// Remove node 
			return node.delete();
		}		
		
		/**
		 * The whole name must match the regex mask (Pattern.matches). All children of a directory
		 * are checked before descending, so a shallower match wins. Null or no match gives null.
		 */
		public static String FindFirstRecursive(File node, String mask) {
			if (node == null) return null;
			
			// Checks children
			File[] childs = node.listFiles();
			if (node.isDirectory() && childs != null) {				
				// First, check in this directory				
				for (File file : childs) {			
					if (Pattern.matches(mask, file.getName())) {
						String fileName = file.getAbsolutePath();
						if (LOGD) Log.d(TAG, String.format("File found at '%s'", fileName));																	
						return fileName;
					}					
				}
				
				// Not found, search in another directories
				String ret = null;
				for (File file : childs) {									
					if ((ret = FindFirstRecursive(file, mask)) != null) {
						return ret;
					}
				}								
			}
			
			// Not found
			return null;
		}

		public static File getAppDir(Context context) {			
			return context.getDir(APP_FOLDER, Context.MODE_PRIVATE);
		}
		
		private static File getAppSubDir(Context context, String subDir) {
			File mainDir, subDirFile = null;
			
			// Main application file
			mainDir = getAppDir(context);
			if (mainDir != null) {
				// Create sub-directory if not exists				
				subDirFile = new File(mainDir.getAbsolutePath() + File.separator + subDir);
				// mkdirs also creates missing parents, so a nested path such as cache/<channel>
				// works in one call.
				if (subDirFile != null && !subDirFile.exists()) {
					subDirFile.mkdirs();					
				}				
			}
				
			return subDirFile;
		}
		
		/**
		 * Return Ginga file system dir. If it doesn't exists, create one 
		 * @param context
		 * @return the sub-directory 'ginga' of the application directory
		 */
		public static File getAppGingaFS(Context context) {						
			return getAppSubDir(context, GINGA_FOLDER);
		}
		
		/**
		 * Return the cache dir. If it doesn't exists, create one 
		 * @param context
		 * @return the sub-directory 'cache' of the application directory
		 */
		public static File getAppCache(Context context) {						
			return getAppSubDir(context, CACHE_FOLDER);
		}
		
		/**
		 * Return the cache dir of a channel. If it doesn't exists, create one
		 * @param context
		 * @return the sub-directory 'cache/<channel>' of the application directory
		 */
		public static File getAppChannelCache(Context context, Short channel) {						
			return getAppSubDir(context, CACHE_FOLDER + File.separator + channel.toString());			
		}
		
		
		/**
		 * Create a new file
		 * @param path the parent directory
		 * @param filename the name of the file
		 * @param data the content of the file
		 * @return true if file was created successfully. false if not
		 */
		public static boolean createFile (File path, String filename, byte[] data) {						
			if (filename != null) {									

				File filepath = new File(path.getPath()+
						(filename != null ? (File.separator+filename) : ""));
				try {
					// If the file exists, createNewFile leaves it and FileOutputStream truncates
					// it, so the old content is replaced.
					filepath.createNewFile();	
					try (FileOutputStream foutput = new FileOutputStream(filepath)) {
						foutput.write(data);
						foutput.flush();
					}
					Log.d(TAG, "create file '"+filepath.getPath()+"'");
					return true;
				} catch (IOException e) {
					return false;
				}				
			}
			return false;
		}
		
		
	}
	
	public static class Buffer {
		/**
		 * Reads 5 bytes big-endian as an unsigned value, e.g. 01 00 00 00 02 gives 4294967298. The
		 * long casts matter: an int shift by 32 is a shift by 0.
		 */
		public static long GetLong40(final byte[] b, int offset) {
			// read from [offset] to [offset]+4
			long l_out = ((long)(b[offset++] & 0xff) << 32) +
						 ((long)(b[offset++] & 0xff) << 24) +
						 (       (b[offset++] & 0xff) << 16) +
						 (       (b[offset++] & 0xff) << 8) + 
						 (       (b[offset++] & 0xff)) ;

			return l_out;
		}
		
		public static long GetLong(final byte[] b, int offset) {
			// Masking each half with 0xFFFFFFFFL stops a negative low int from sign-extending into
			// the high half.
			long l_out = ((GetInt(b, offset+0) & 0xFFFFFFFFL) << 32) + (GetInt(b, offset+4) & 0xFFFFFFFFL);
			return l_out;
		}
		
		public static int GetInt24(final byte[] b, int offset) {
			// read from [offset] to [offset]+2
			int i_out = (b[offset++] & 0xff) << 16 |
				    	(b[offset++] & 0xff) << 8  | 
				    	(b[offset++] & 0xff)       ;
			
			return i_out;
		}
		
		/**
		 * Big-endian. A first byte of 0x80 or more gives a negative int.
		 */
		public static int GetInt(final byte[] b, int offset) {
			// read from [offset] to [offset]+3			
			int i_out = (b[offset++] & 0xff) << 24 |
				    	(b[offset++] & 0xff) << 16 | 
				    	(b[offset++] & 0xff) << 8  |
				    	(b[offset++] & 0xff)       ;
			
			return i_out;
		}	
			
		public static short GetShort(final byte[] b, int offset) {
			// read from [offset] to [offset]+1
			int i_out = ((b[offset++] & 0xff) << 8 ) +
					 	 (b[offset++] & 0xff)        ;			
			return (short) i_out;
		}	
		
		/**
		 * Masking to the low N bits means the result is never negative, e.g. bytes E1 23 give
		 * 0x123 for 9, 12 and 13 bits.
		 */
		public static short GetShort9(final byte[] b, int offset) {
			// read from [offset] to [offset]+1, and take the last 9-bits
			return (short) (GetShort(b, offset) & 0x01FF);
		}
		
		public static short GetShort12(final byte[] b, int offset) {
			// read from [offset] to [offset]+1, and take the last 12-bits
			return (short) (GetShort(b, offset) & 0xFFF);
		}	
		
		public static short GetShort13(final byte[] b, int offset) {
			// read from [offset] to [offset]+1, and take the last 13-bits
			return (short) (GetShort(b, offset) & 0x1FFF);
		}	

		public static String GetHexString(byte[] data) throws ArrayIndexOutOfBoundsException {
		    return GetHexString(data, 0, data.length);
		}
		
		/**
		 * Gives two lowercase hex digits per byte, including negative bytes: 0xAB gives "ab".
		 * Reading past the array end throws.
		 */
		public static String GetHexString(byte[] b, int offset, int length) throws ArrayIndexOutOfBoundsException {
		    String result = "";
		    for (int i = 0; i < length; i++) {
		        result += String.format("%02x", b[offset + i]);
		    }
		    return result;
		}	
		
		/**
		 * Expects an even number of digits, high nibble first. "0aff" gives {0x0a, (byte) 0xff},
		 * and an odd length makes the last charAt throw.
		 */
		public static byte[] HexStringToByteArray(String s) {
		    int len = s.length();
		    byte[] data = new byte[len / 2];
		    for (int i = 0; i < len; i += 2) {
		        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
		                             + Character.digit(s.charAt(i+1), 16));
		    }
		    return data;
		}
		
		/**
		 * Bits go most significant first, e.g. 5 gives "00000101". The & 1 cuts off sign extension
		 * from >>.
		 */
		public static String GetBslbf(byte bslbf) {
			String s = "";
			for (int i = 7; i > -1; i--) {
				s += ((bslbf >> i) & 1) == 1 ? "1" : "0";
			}
			return s;
		}
	}
	public static class MpegCrc32 {
		// The quotient used for the table
		static public final long QUOTIENT = 0x04C11DB7;

		// Number of byte states
		public static final int BYTE_STATES = 256;

		// 32 bit mask
		private static final long intMask = 0xFFFFFFFFL;
		// MSB mask
		private static final long msbMask = 0x80000000L;


		// The table to used in calculating the CRC
		static private long [] table = null;
		
		/**
		 * Inits the table required for CRC calculation
		 */
		private static void Init() {
		  if (table != null) return;
		  
		  table = new long[BYTE_STATES];
		  for (long i = 0; i < BYTE_STATES; i++) {
		    // Byte i sits in the top of a 32-bit register and is shifted through 8 steps of
		    // division by QUOTIENT.
		    long uiCRC = i<<24;
		    for (int j = 0; j < 8; j++) {
		      if ((uiCRC & msbMask) != 0) {
		        uiCRC = (uiCRC<<1) ^ QUOTIENT;
		      }
		      else
		        uiCRC <<= 1;
		    }
		    // Keep the entry in the unsigned 32-bit range
		    table[(int) i] = (uiCRC & intMask);
		  }
		}	 	
		
		/**
		 * Calculates the MPEG-2 CRC32 of bData[offset, offset + length)
		 * @return the CRC, or 0 if the range is empty or out of bounds
		 */
		public static int calc(byte [] bData, int offset, int length) {
		  
		  Init();		  		  
		  
		  // Find the needed size
		  if ((offset + length) == 0| (offset + length > bData.length)) {
		    return 0;
		  }
		  
		  // The register starts at all ones and there is no final inversion. Over a whole section
		  // including its CRC_32 field the result is 0.
		  long lResult = intMask;
		  
		  for (int i = offset; i < (offset + length); i++) {
		    long lByte = bData[i];
		    // Bits above 32 pile up in lResult, but only bits 24..31 and the low 8 of lByte pick
		    // the entry. The int cast keeps the low 32 bits.
		    lResult = (lResult << 8) ^ table[(int) (((lResult >>> 24) ^ lByte) & 0x00000000000000FF)];
		  }		 
		  
		  return (int)(lResult & 0xFFFFFFFF);
		}
	}

	public static class ISO639 {
				
		private final static int ISO639_2 = 0;
		private final static int ISO639_1 = 1;		
		private static List<String[]> values = new ArrayList<String[]> (
			Arrays.asList(
				 new String[]{"spa", "es"}, // SPANHOL
				 new String[]{"por", "pt"}, // PORTUGUES
				 new String[]{"eng", "en"} , // INGLES
				 new String[]{"kor", "ko"}, // KOREANO
				 new String[]{"fra", "fr"}, // FRANCES	
				 new String[]{"zho", "zh"}, // CHINES								 								
				 new String[]{"deu", "de"}, // ALEMAO
				 new String[]{"rus", "ru"}  // RUSSO
			)						
		);
		
		/**
		 * Case-insensitive linear lookup. Unknown or null codes give null, and "POR" gives "pt".
		 */
		public static String convert3to2(String iso639_2) {			
			for (String[] lang : values) {
				if (lang[ISO639_2].equalsIgnoreCase(iso639_2)) {
					return lang[ISO639_1];
				}
			}				
			return null;
		}
		
		public static String convert2to3(String iso639_1) {
			for (String[] lang : values) {
				if (lang[ISO639_1].equalsIgnoreCase(iso639_1)) {
					return lang[ISO639_2];
				}
			}				
			return null;
		}
	}

	public static class System {
		/**
		 * Returns MIPS of CPUINFO
		 * 
		 * @return float a MIPS
		 */
		public static float getCpuMips() {
			
			File cpuInfoFile = new File("/proc/cpuinfo");

			// If the file '/proc/cpuinfo' doesn't exists,
			// abort since it is based on the mips entry
			if (!cpuInfoFile.exists()) {
				return 0;
			}

			// Open the file for read
			try (BufferedReader br = new BufferedReader(new FileReader(
						cpuInfoFile))) {
				// The regex pattern to identify the mips
				Pattern pattern = Pattern.compile(".*mips\\s*:\\s*[0-9\\.]+");
				// The line being read
				String line;
				// Find the mips through regex on the text file
				while ((line = br.readLine()) != null) {
					Matcher matcher = pattern.matcher(line.toLowerCase());
					// If the pattern was correctly found, extract only the
					// number
					if (matcher.find()) {
						// Parses the text after the last colon, and parseFloat trims spaces. A
						// line that fails to parse is skipped and the search continues.
						try {
							return Float.parseFloat(line.substring(line
									.lastIndexOf(":") + 1));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 0;
		}
	}	
}
