/*
 * Runs the native presentation engine binary as a child process for one NCL document, logs its
 * console output, and exchanges newline-terminated messages with it over a local socket.
 * startDocument builds the command line and calls start, then a daemon thread runs watch, which
 * starts SystemDataServer and reads process output until the engine stops. The server gives the
 * first connection from this app's own uid to a SystemDataWorker. That worker passes incoming
 * lines to ConsoleDataProcessor and drains the static toPE queue back to the engine. The notify
 * methods and setEnvVars only enqueue messages, so they wait in toPE until a worker's writer
 * thread takes them. Manual test-result helpers use TestInfo and TestResultExporter.
 */
package obvoLia.PresentationEngineAPI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import obvoLia.MiddlewareManager.IMiddlewareManagerCC;
import obvoLia.Util;

import jalvoRia.IPresentationEngineCB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

public class PresentationEngineRemote implements IPresentationEngineCC {
  
	private static final String TAG = "PresentationEngineRemote";
	// Log levels
	private static final boolean LOGE = true;  // errors
	private static final boolean LOGW = true;  // warnings
	private static final boolean LOGI = true;  // infos
	private static final boolean LOGD = true;// debug messages
	private static final boolean LOGV = false;  // verbose messages
	
	public static final String LOCAL_BINARY_NAME = "gingalg_pe";
	/**
	 * Appended to the external storage root and then to a file name, so it must start and end with
	 * "/".
	 */
	protected static final String TEST_FILES_PATH = "/DTV/tests/";
	private static final String TEST_LIST_NAME = "testList.txt";
	/**
	 * Also used by TestInfo as the shared preferences file name.
	 */
	protected static final String PREF_NAME = "obvoLia";
	
	// Private constructor prevents instantiation from other classes
	public static class EnvVars {
		/**
		 * Every entry is sent to the engine once, inside the "--envVars=" launch argument built by
		 * toString.
		 */
		private Map<String, String> vars = new HashMap<String, String>();
		private static EnvVars instance = null;
		
	    /**
	     * Values are read once, at the first getInstance call, and change later only through
	     * addVar. Memory is free heap in whole MiB, for example 52,428,800 bytes / 1,048,576 gives
	     * "50". The CPU value keeps two decimals, so 998.4 becomes "998.40".
	     */
	    private EnvVars() { 
	    	float cpuClock = Util.System.getCpuMips();
	    	String systemCPU = String.format("%.2f", cpuClock);
	    	String systemMemory = String.format("%d", (int) (Runtime.getRuntime().freeMemory() / (1024*1024)));
	    	String systemOS = String.format("Android API %d", Build.VERSION.SDK_INT);
	    	String systemJavaConfiguration = "DVMS" + System.getProperty("java.vm.specification.version", "");
	    	String systemJavaProfile = "Dalvik" + System.getProperty("java.vm.version", "");
	    	
	    	vars.put("system.CPU", systemCPU);
	    	vars.put("system.memory", systemMemory);
	    	vars.put("system.operatingSystem", systemOS);
	    	vars.put("system.javaConfiguration", systemJavaConfiguration);
	    	vars.put("system.javaProfile", systemJavaProfile);
	    	
	    	vars.put("si.numberOfServices", "1"); // TODO Fix it
	    	vars.put("si.numberOfPartialServices", "1"); // TODO Fix it
	    }
	    
	    /**
	     * Created lazily on first use; every static helper goes through this instance.
	     */
	    public static EnvVars getInstance() {
	      if (instance == null) {
	    	  instance = new EnvVars();
	      }
	      return instance;
	    }
	    
	    public static boolean hasVar(String var) {
	    	return getInstance().vars.containsKey(var);
	    }
	    
	    /* key and var cannot contain ';' or ':' */
	    public static boolean addVar(String key, String value) {
	    	// The key is removed first and re-added only for a non-empty value, so a null or ""
	    	// value deletes the key. The return value reports whether the key existed before, for
	    	// example addVar("x", "") on an existing x removes it and returns true.
	    	boolean alreadyExisted = false;
	    	
	    	if (hasVar(key)) {
	    		alreadyExisted = true;
	    		getInstance().vars.remove(key);
	    	}
	    	if (value != null && !value.isEmpty()) {
	    		getInstance().vars.put(key, value);
	    	}
	    	
	    	return alreadyExisted;
	    }
	    
	    @Override
	    public String toString() {
	      StringBuilder str = new StringBuilder();
	      // Produces "key:value" pairs joined by ";", such as "a:1;b:2", in HashMap iteration
	      // order rather than insertion order.
	      for (Map.Entry<String, String> entry : getInstance().vars.entrySet()) {
	        if (str.length() > 0)
	          str.append(";");
	        str.append(String.format("%s:%s", entry.getKey(), entry.getValue()));
	      }
	      return str.toString();
	    }
	  }
	
	/* test mode flag */
	public static final boolean test_mode = false;

	private final IMiddlewareManagerCC manager;

	private final IPresentationEngineCB callbacks;

	/**
	 * The engine binary is expected in the app's files directory under LOCAL_BINARY_NAME.
	 */
	private final File path;
        
	/**
	 * Null before start, after a failed launch, and after the daemon's cleanup; running() treats
	 * null as stopped.
	 */
	private Process app;

	private Thread daemon;
	
	private List<TestInfo> testFilesList;
	/**
	 * Static index of the current test, shared by all instances and used by the dialog callbacks.
	 */
	private static int testCount = 0;
	
	public PresentationEngineRemote(IMiddlewareManagerCC manager, IPresentationEngineCB callbacks) {
		super();
		this.manager = manager;
		this.callbacks = callbacks;
		this.path = new File(manager.getContext().getFilesDir(), LOCAL_BINARY_NAME);
	}

	/**
	 * Clears toPE first so messages queued for an earlier run are not delivered to the new
	 * process. If the launch fails, app is left null and the daemon's catch logs the failure that
	 * watch then raises.
	 */
	private void start(String ... params) {
		toPE.clear();
		try {
			List<String> command = new ArrayList<String>();
			command.add(path.getAbsolutePath());
			command.addAll(Arrays.asList(params));
			ProcessBuilder builder = new ProcessBuilder(command);
			String libPath = builder.environment().get("LD_LIBRARY_PATH");
			if (libPath == null || libPath.isEmpty())
				libPath = "";
			else
				libPath = ':' + libPath;
			// The app's lib directory goes in front of any inherited path. For example, a parent
			// of "/data/x" and an existing "/system/lib" give "/data/x/lib:/system/lib".
			libPath = manager.getContext().getFilesDir().getParent() + "/lib" + libPath;
			Log.d(TAG, "Library path: " + libPath);
			builder.environment().put("LD_LIBRARY_PATH", libPath);
			// Merging stderr into stdout lets watch log both through one reader.
			app = builder.redirectErrorStream(true).start();
		}
		catch (Exception e) {
	        Log.e(TAG, "Error starting native middleware", e);
                app = null;
		}
	}

	private boolean running() {
		if (app == null)
			return false;
		try {
			// exitValue throws IllegalThreadStateException while the process is alive, which is
			// the "running" result. Exit codes 0 and 9 count as a normal stop. Any other code
			// throws a RuntimeException out of readLine to its caller.
			int value = app.exitValue();
			if (value != 0 && value != 9 /* kill */)
				throw new RuntimeException("Unexpected termination, exit code " + value);
			return false;
		}
		catch (IllegalThreadStateException e) {
			return true;
		}
	}

	/**
	 * Fixed one-second pause between polls in NonBlockingBufferedReader.
	 */
	private void wait1sec() {
		try {
			Thread.sleep(1000);
		}
		catch (Exception e) {
		}
	}

	/**
	 * readLine polls ready() instead of blocking, so it returns null as soon as the engine process
	 * stops, even if the stream itself stays open. This holds for both the process output and the
	 * socket reader. Lines are split on "\n" only.
	 */
	private class NonBlockingBufferedReader extends BufferedReader {
                public NonBlockingBufferedReader(Reader in) {
                    super(in);
                }

		private final char[] buffer = new char[256];

		private final StringBuilder builder = new StringBuilder(1024);

		private static final String lineEnd = "\n";

		@Override
		public String readLine() throws IOException {
			while (running()) {
				// Text already buffered is served first, so one 256-character read holding several
				// lines returns them one per call.
				int idx = builder.indexOf(lineEnd);
				if (idx >= 0) {
					String line = builder.substring(0, idx);
					builder.delete(0, idx + 1);
					return line;
				}
				// Nothing available means a one-second sleep, so a line can arrive up to a second
				// late.
				if (!ready())
					wait1sec();
				else {
					int len = read(buffer, 0, 256);
					if (len == -1)
						return null;
					builder.append(buffer, 0, len);
				}
			}
			return null;
		}

	}

	/**
	 * Static and bounded at 20 pending messages, shared by every instance. Producers use offer,
	 * which drops a message when the queue is full; the worker's writer thread blocks on take.
	 */
	private static ArrayBlockingQueue<String> toPE = new ArrayBlockingQueue<String>(20);

	private void watch() throws Exception {
		// The data server is started before reading output so the engine can connect while it
		// runs. The finally block shuts the server down when output ends. An engine that did not
		// start has no output, and no server is started for it.
		BufferedReader reader = new NonBlockingBufferedReader(new InputStreamReader(app.getInputStream()));
		SystemDataServer dataServer = new SystemDataServer();
		dataServer.start();
		try {
			String line = null;
			// Ends when the process stops or its output closes; a RuntimeException from running()
			// also leaves through the finally block.
			while ((line = reader.readLine()) != null) {
				Log.d(TAG, line);
			}
		}
		finally {
			dataServer.terminate();
			reader.close();
		}
	}
	
	private void incrementTestCount(){
		// Advances to the next test but never beyond testFilesList.size().
		if(testCount < testFilesList.size()) testCount++;
	}

	/**
	 * Reads one test name per line from the list file on external storage and wraps each in a
	 * TestInfo, which loads that test's stored result. If the file is missing or a read fails, the
	 * error is logged and the names read so far are returned, possibly none.
	 */
	private List<TestInfo> listTestFiles(){
		List<TestInfo> testFiles = new ArrayList<TestInfo>();
		try
		{
			InputStream instream = new FileInputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + TEST_FILES_PATH + TEST_LIST_NAME);
			
			if ( instream != null )
			{
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				
				String line = buffreader.readLine();
				
				while (line != null )
				{
					testFiles.add(new TestInfo(line));	
					line = buffreader.readLine();
				}
				
				buffreader.close();
			}
			
			instream.close();
	    }
		catch (Exception e)
		{
			Log.e(TAG, "Test list file not found!");
		}
		
		return testFiles;
	}
	
	/**
	 * Bound to the main looper so the dialog is built and shown on the UI thread.
	 */
	private Handler mUIHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Asks about the test at testCount in a dialog that cannot be cancelled. Pass and Fail store
	 * the result, advance the index and rewrite the CSV. "Test again" leaves everything unchanged.
	 */
	private void showTestFinishedDialog(){
			
		mUIHandler.post(new Runnable(){

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(manager.getContext());
				builder.setTitle(testFilesList.get(testCount).getTestName() + " finished!")
				       .setMessage("What was the test result?")
				       .setCancelable(false)
				       .setPositiveButton("Pass", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   testFilesList.get(testCount).setTestResult("PASS");
				        	   incrementTestCount();
				        	   TestResultExporter.exportFile(Environment.getExternalStorageDirectory().getAbsolutePath() + TEST_FILES_PATH, testFilesList);
				        	   
				           }
				       })
				       .setNeutralButton("Test again", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   //do nothing
				           }
				       })
				       .setNegativeButton("Fail", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   testFilesList.get(testCount).setTestResult("FAIL");
				        	   incrementTestCount();
				        	   TestResultExporter.exportFile(Environment.getExternalStorageDirectory().getAbsolutePath() + TEST_FILES_PATH, testFilesList);
				           }
				       });
			
				AlertDialog alert = builder.create();
				alert.show();
			}
			
		});
		
	}
	
	/**
	 * Serves one engine connection: this thread reads lines from the engine while an inner writer
	 * thread sends toPE messages to it. The constructor starts the thread itself.
	 */
	private class SystemDataWorker extends Thread {
		
		private Thread writer = null;

		private NonBlockingBufferedReader reader = null;

		private LocalSocket connection;

		public SystemDataWorker(LocalSocket connection) {
			super();
			this.connection = connection;
			start();
		}

		@Override
		public void run() {
			ConsoleDataProcessor cdp = new ConsoleDataProcessor(manager, callbacks);
			
			try {
				// A non-blocking reader lets the read loop end once the engine process is no
				// longer running.
				reader = new NonBlockingBufferedReader(new InputStreamReader(connection.getInputStream()));
			}
			catch (IOException e) {
				Log.e(TAG, "SystemDataWorker failed to connect.");
				return;
			}
			Log.d(TAG, "new SystemDataWorker connected.");

			// take() blocks until a message is queued; each message is written with a trailing
			// newline.
			writer = new Thread() {
				
				@Override
				public void run() {
					Log.d(TAG, "new Socket writer thread started");
					OutputStream output = null;
					try {
						output = connection.getOutputStream();
					}
					catch (IOException e) {
						Log.w(TAG, "Error connecting Socket writer thread");
						// Sets this thread's own interrupt flag so the send loop is skipped when
						// no output stream could be obtained.
						interrupt();
					}
					while (!isInterrupted()) {
						try {
							String s = toPE.take();
							Log.d("Console", ">> " + s);
							output.write((s + '\n').getBytes());
						}
						catch (InterruptedException e) {
							break;
						}
						catch (IOException e) {
							Log.e(TAG, "Socket writer I/O error"); 
							e.printStackTrace();
							break;
						}
						catch (Exception e) {
							Log.e(TAG, "Socket writer unexpected error");
							break;
						}
					}
					Log.d(TAG, "Socket writer thread finished");
				}
			};
			writer.start();

			// Stops on interrupt, on a read error, or when readLine returns null because the
			// engine stopped. Unrecognized lines are logged and skipped.
			while (!isInterrupted()) {
				String line = null;
				try {
					line = reader.readLine();
				}
				catch (IOException e) {
					Log.w(TAG, "SystemDataWorker IO error.");
					break;
				}
				catch (Exception e) {
					Log.e(TAG, "SystemDataWorker unexpected error");
					e.printStackTrace();
					break;
				}
				if(line == null) {
					Log.w(TAG, "SystemDataWorker: no more data.");
					break;
				}
				if(!cdp.processReceivedData(line)) {
					Log.w(TAG, "SystemDataWorker Unrecognized Data: " + line);
				}
			}
			// closes writer thread
			if (writer != null) writer.interrupt();
			// closes reader
			if (reader != null) {
				try {reader.close();} catch(IOException e) {}
			}
		}

	}

	/**
	 * Listens on the local socket name "gingaSystemData" and hands only the first connection whose
	 * peer uid matches this app to a SystemDataWorker. After that, further connections are
	 * accepted and closed at once until the thread is interrupted. Any workers still alive are
	 * then interrupted.
	 */
	private class SystemDataServer extends Thread {
		
		private volatile LocalServerSocket serverSocket = null;
		private LocalSocket connection = null;
		
		private HashSet<SystemDataWorker> workers = new HashSet<SystemDataWorker>();

		@Override
		public void run() {
			Log.d(TAG, "Starting Ginga System Data server.");
			try {
				serverSocket = new LocalServerSocket("gingaSystemData");
				// Blocking accept(), unless terminate() came before the socket existed
				LocalSocket connection = isInterrupted() ? null : serverSocket.accept();
				// Connections from other uids are closed, and the next connection is awaited.
				while (!isInterrupted() && !isOwnPeer(connection)) {
					try {connection.close();} catch(IOException e) {}
					connection = serverSocket.accept();
				}
				if (!isInterrupted()) {
					workers.add(new SystemDataWorker(connection));
					// Accepts multiple connections
					do {
						// Each accept blocks, and terminate's throwaway connection wakes it so the
						// interrupt flag is checked again.
						serverSocket.accept().close();
					} while (!isInterrupted());
				}
				for (SystemDataWorker worker: workers) {
					if (worker.isAlive()) {
						// Should we interrupt writer too ?
						worker.interrupt();
					}
				}
				workers.clear();
				serverSocket.close();
			}
			catch (IOException e) {
				Log.e(TAG, "Ginga System Data server failed", e);
				if (serverSocket != null)
					try {serverSocket.close();} catch(IOException x) {}
			}
			Log.d(TAG, "Ginga System Data server finished.");
		}
		
		/**
		 * A peer whose credentials cannot be read counts as foreign.
		 */
		private boolean isOwnPeer(LocalSocket socket) {
			try {
				return socket.getPeerCredentials().getUid() == android.os.Process.myUid();
			}
			catch (IOException e) {
				return false;
			}
		}
		
		/**
		 * Interrupting alone does not wake a blocked accept(), so a short self-connection is made.
		 * If the server socket does not exist yet, the resulting exception is ignored, and run's
		 * interrupt check before the first accept skips it.
		 */
		public void terminate() {
			interrupt();
			if(connection==null) {
				try {
					LocalSocket ls = new LocalSocket(); 
					ls.connect(serverSocket.getLocalSocketAddress());
					ls.close();
				}
				catch(Exception e) {}
			}
		}
		
	}
	
	/**
	 * Launches the engine for a document, then starts a daemon thread that watches it until it
	 * exits and then reports the document's end.
	 */
	@Override
	public void startDocument(final String path, String WServerId) {
		String ncl = "";

		// path is appended directly, so it is expected to begin with "/", as in an app dir plus
		// "/doc/main.ncl".
		ncl=manager.getContext().getDir("app",0).getAbsolutePath() + path;
		String filesPath = manager.getContext().getFilesDir().getAbsolutePath();
                // A trailing "/" is ensured because the engine receives the directory as a plain
                // prefix.
                if (!filesPath.endsWith("/"))
                    filesPath = filesPath + "/";
                start(
				"--port="+WServerId,
				"--ncl="+ncl,
				"--stPath=" + filesPath,
				"--envVars=" + EnvVars.getInstance()
				);

		daemon = new Thread(LOCAL_BINARY_NAME) {
			@Override	
			public void run() {
				try {				
					
					watch();
                    Log.d(TAG, "Native middleware exited");
                }
                catch (Exception e) {
                        Log.e(TAG, "Native middleware stopped", e);
                }
                finally {
                        // Runs however watch ends: pending messages are dropped, app and daemon
                        // are cleared so stopDocument then has nothing to stop, and the app
                        // manager is told this path ended.
                        toPE.clear();
                        app = null;
                        daemon = null;
						manager.getAppManagerInstance().notifyDocumentEnd(path);
                }
			}			
        };
		
        // A daemon thread does not keep the VM alive on its own.
        daemon.setDaemon(true);
        daemon.start();
	}

	@Override
	public void stopDocument() {
		// join waits for the daemon's finally block, so once this returns, cleanup and
		// notifyDocumentEnd have run.
		if (app != null) {
			try {
				app.destroy();
				daemon.join();
			}
			catch (Exception e) {
				Log.e(TAG, "Error stopping native middleware", e);
			}
		}
	}
	@Override
	public void terminate() {
		stopDocument();		
	}

	@Override
	public boolean isTerminated() {
		// Always false; terminate simply stops the current document.
		return false;
	}
  /**
   * SMS events send the data structured as follows 
   * - class 			sms
   * - type			send | receive
   * - to					phone number to send | recipient number
   * - from				phone number received the message | sender number
   * - port				target port
   * - value				message txt
   * - sent				operation processed successfully | error on sent operation
   * - error				if error occurred on sent
   *
   */
  private static final boolean notify_sms_by_lua_table = true;
  

  /**
   * Notify the presentation engine that an SMS was just sent from this device.
   * 
   * @param to
   *          the destination phone number
   * @param error
   *          if there was an error sending the SMS
   * @param id
   *          SMS packet identifier
   */
  @Override
  public void notifySentSMS(String to, String error, String id) {
    // True only for an empty error string, so a null error is reported as a failed send.
    boolean result = "".equals(error);
    
    if(notify_sms_by_lua_table) {
        LuaTable table;
        try {
            table = new LuaTable()
            .add("class", "sms")
            .add("type", "send")
            .add("to", to)
            .add("sent", result)
            .add("error", error);
            
            // The id field is included only when it is non-null and non-empty.
            if(id != null && !id.equals("")) 
                table.add("id", id);
        } catch (InvalidObjectException e) {
            // LuaTable.add can throw InvalidObjectException; the notification is then dropped
            // without being queued.
            Log.e(TAG, "Failure to build response to notifySentSMS:");
            e.printStackTrace();
            return;
        }
        
        String response = new ConsoleResponseBuilder("LUA_EVENT")
        .add(table)
        .build();
        
        // offer never blocks; with 20 messages already pending, this one is dropped with a
        // warning.
        if (!toPE.offer(response)) {
            Log.w(TAG, "Presentation Engine console output full (notifySentSMS lost)");
        }
    } 

  }

  /**
   * Notify the presentation engine that an SMS has been received.
   * 
   * @param phonenum
   *          senders phone number
   * @param body
   *          the message body
   * @param port
   *          target port
   */
  @Override
  public void notifySMSReceived(String phonenum, String body, int port) {
      LuaTable table;
      // The port is added as a number, while the phone number and body are strings.
      if(notify_sms_by_lua_table) {
          try {
              table = new LuaTable()
              .add("class", "sms")
              .add("type", "receive")
              .add("from", phonenum)
              .add("port", port)
              .add("value", body);
          } catch (InvalidObjectException e) {
              Log.e(TAG, "Failure to build response to notifySMSReceived:");
              e.printStackTrace();
              return;
          }
          String response = new ConsoleResponseBuilder("LUA_EVENT")
          .add(table)
          .build();
          
          if (!toPE.offer(response)) {
              Log.w(TAG, "Presentation Engine console output full (notifySMSReceived lost)");
          }
      }
  }
  
  /**
   * TCP connection events send the data structured as follows 
   * - class 		tcp
   * - type			connect
   * - host			hostname to connect | hostname connecting
   * - port			port number to connect | port number connecting
   * - timeout		column filled if connect from Ginga. Period to wait before try connect again
   * - allow 		column filled if wants to connect from another host on Ginga.
   * 
   */

  @Override
  public void notifyTCPConnection(String host, String port, String timeout, boolean allow){
	  	LuaTable table;
	  	try {
	  		// Unlike the SMS notifications, this one is always sent and uses the TCP_CONNECT tag,
	  		// with allow added as a boolean.
	  		table = new LuaTable()
	  		.add("class", "tcp")
	  		.add("type", "connect")
	  		.add("host", host)
	  		.add("port", port)
	  		.add("timeout", timeout)
  			.add("allow", allow);
	  		
	  		
	  	} catch (InvalidObjectException e) {
	  		Log.e(TAG, "Failure to build response to notifyTCPConnection:");
	  		e.printStackTrace();
	  		return;
	  	}
	  	
	  	String response = new ConsoleResponseBuilder("TCP_CONNECT")
	  	.add(table)
	  	.build();
	  	
	  	if (!toPE.offer(response)) {
	  		Log.w(TAG, "Presentation Engine console output full (notifyTCPConnection lost)");
	  	}	  	
  }
  
  @Override
  public void notifyLuaEvent(LuaTable response) {
    // The caller's table is wrapped unchanged under the LUA_EVENT tag.
    if (!toPE.offer(new ConsoleResponseBuilder("LUA_EVENT")
              .add(response)
              .build())
       ) {
            Log.w(TAG, "Presentation Engine console output full (notifyLuaEvent lost)");
    }
  }
  
  @Override
  public void setEnvVars(LuaTable vars) {
	  // Sends variables to the running engine as an ENV_VARS message, apart from EnvVars, which
	  // reaches it only as a launch argument.
	  if (!toPE.offer(new ConsoleResponseBuilder("ENV_VARS")
	          .add(vars)
	          .build())
	     ) {
	          Log.w(TAG, "Presentation Engine console output full (setEnvVars lost)");
	  		}
  }
  
}
