/*
 * Receives raw MPEG-2 transport stream data from a section filter, rebuilds PSI and DSM-CC
 * sections per PID, and routes each decoded table to a handler that updates the current
 * ProgramContext. onDemuxProgramSelected picks that context from progCache or creates it, then
 * asks the callback to filter the context's PID list. The PAT, PMT, NIT and SDT handlers grow or
 * shrink that list and, where they call the callback, send it again. DII and DDB messages feed the
 * carousel download, whose progress safeNotify reports to the app manager, skipping values already
 * sent. Lua SI requests are answered from the stored tables; time and EPG requests that arrive
 * before their data are held and expire on a shared Timer, and nearly all of this state is static.
 */
package obvoLia.BroadcastControl;

import android.util.Log;

import com.dalverix.ncl.NCLDtvType;

import obvoLia.BroadcastControl.DSMCC.DDB;
import obvoLia.BroadcastControl.DSMCC.DII;
import obvoLia.BroadcastControl.DSMCC.DsmCCException;
import obvoLia.BroadcastControl.PSI.AIT;
import obvoLia.BroadcastControl.PSI.DsmCC;
import obvoLia.BroadcastControl.PSI.EIT;
import obvoLia.BroadcastControl.PSI.NIT;
import obvoLia.BroadcastControl.PSI.PAT;
import obvoLia.BroadcastControl.PSI.PMT;
import obvoLia.BroadcastControl.PSI.PSIException;
import obvoLia.BroadcastControl.PSI.SDT;
import obvoLia.BroadcastControl.PSI.Section;
import obvoLia.BroadcastControl.PSI.TOT;
import obvoLia.BroadcastControl.TS.TSException;
import obvoLia.BroadcastControl.TS.TSPacket;
import obvoLia.MiddlewareManager.IMiddlewareManagerCC;
import obvoLia.PresentationEngineAPI.LuaList;
import obvoLia.PresentationEngineAPI.LuaTable;
import obvoLia.Util;

import jalvoRia.IBroadcastControlCB;

import java.io.File;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BroadcastControl implements IBroadcastControlCC {
    private static final String TAG = "Broadcast";

    /**
     * Android log levels rise from VERBOSE to ERROR, so with LOG_LEVEL at Log.DEBUG the flags LOGD
     * through LOGE are true and LOGV is false.
     */
    public static final int LOG_LEVEL = Log.DEBUG;
    private static final boolean LOGE = LOG_LEVEL <= Log.ERROR;
    private static final boolean LOGW = LOG_LEVEL <= Log.WARN;
    private static final boolean LOGI = LOG_LEVEL <= Log.INFO;
    private static final boolean LOGD = LOG_LEVEL <= Log.DEBUG;
    private static final boolean LOGV = LOG_LEVEL <= Log.VERBOSE;

    public static byte stream_id = (byte)0xF2;
    public static final byte stream_type_data_carousel = 0x0B;

    private IMiddlewareManagerCC mMM;
    private IBroadcastControlCB mCB;

    private static final Short[]
        aShortDummy = new Short[0];         // Dummy array element used to pass Short[] into List.toArray()
    /**
     * Each builder collects the payload of one PID until the next section start; reads and writes
     * go through lockSecBuilder, and the map is emptied on every program change so partial
     * sections never carry over.
     */
    private static Map<Short,Types.SectionBuilder>    // Maps <PID, SectionBuilder>
        secBuilders;
    /**
     * A context stays here after its channel is left, so returning to a channel resumes its
     * download state instead of starting over; clearMemory empties it.
     */
    private static Map<Short,Types.ProgramContext>    // Maps <channel, ProgramContext>
        progCache;
    /**
     * Null while no program is selected; most handlers return early in that case.
     */
    private static Types.ProgramContext curProgram;

    // Initial value of lastNotifiedProgress; also asks safeNotify() to compute the progress itself
    private static final int PROGRESS_INIT = -99;
    // Progress state unknown (section filter cleared)
    private static final int PROGRESS_UNKNOWN = -2;
    // No Ginga application available in the stream
    public static final int PROGRESS_NONE = -1;
    /**
     * Holds the last value posted through notifyFS, so safeNotify can drop repeats.
     */
    private static int lastNotifiedProgress = PROGRESS_INIT;
    /**
     * Set by safeNotify when a finished download still has pending work, so a later 100 is posted
     * again rather than skipped as a repeat.
     */
    private static boolean bgDownload = false;

    private static Object lockSecBuilder;

    /**
     * In this mode OnSectionFilterData counts packets in dsmcc_counter, and on the
     * FAKE_DOWNLOAD_DELAY-th packet marks the program complete and writes the prestored app
     * instead of waiting for a carousel.
     */
    private static boolean fake_download = false;
    private final static int FAKE_DOWNLOAD_DELAY = 20; /* x TS packets */
    private static int dsmcc_counter = 0;

    /**
     * Expiry tasks for postponed SI requests; each is cancelled once its request is answered.
     */
    private static TimerTask
        timeTask = null, epgTask = null;
    /**
     * True while a Lua time request waits for a TOT.
     */
    private static boolean
        postponedTime = false;
    /**
     * The Lua EPG request waiting for EIT events or a TOT; null when none is pending.
     */
    private static LuaTable postponedEpg = null;
    private static Timer timer;

    public BroadcastControl(IMiddlewareManagerCC mm) {
        Init(mm);
    }

    /**
     * The maps and lock are static, so building a new control replaces whatever an earlier
     * instance held.
     */
    private void Init(IMiddlewareManagerCC mm) {
        mMM = mm;
        secBuilders = new HashMap<Short,Types.SectionBuilder>();
        progCache = new HashMap<Short,Types.ProgramContext>();
        curProgram = null;
        lockSecBuilder = new Object();
        timer = new Timer();
    }

    /* Called by Middleware when an MPEG-2 program is selected.
     * Handles a new program, or restores it from the program cache and
     * notifies its current progress.
     * @param channel MPEG-2 program number
     */
    @Override
    public void onDemuxProgramSelected(short channel) {
        // The old filter, builders and program are dropped first so packets of the previous
        // program are never parsed into the new one.
        demuxProgramClear();

        if (progCache.containsKey(channel)) {
            curProgram = progCache.get(channel);

		// Resetting to PROGRESS_INIT lets safeNotify post the restored state even when it equals
		// the value last sent for another program.
		lastNotifiedProgress = PROGRESS_INIT;
            Log.d(TAG, "Program restored from cache");
            safeNotify();
        } else {
            // The new context is stored and made current in one step; the ProgramContext
            // constructor supplies the starting PID list.
            progCache.put(channel, curProgram = new Types.ProgramContext(mMM.getContext(), channel));
        }

        // Both branches resume, so a context suspended by an earlier demuxProgramClear becomes
        // active again.
        curProgram.resume();
        Log.d(TAG, "onDemuxProgramSelected(" + channel + ")");

        if (mCB != null) {
            // Restarts the fake-download countdown for this program.
            dsmcc_counter = 0;
            Log.d(TAG, "Starting section filter...");
            mCB.OnSectionFilterRequest(
                curProgram.secPIDs.toArray(aShortDummy)
                );
        }
    }

    /* Clears demux program context and suspends the current program.
     */
    private void demuxProgramClear() {
        // Without a callback nothing can be filtered, so the filter request and the progress reset
        // are skipped together.
        if (mCB != null) {
            Log.d(TAG, "Clearing section filter PID list...");
            mCB.OnSectionFilterRequest(null);
            // the FS service may already be gone, as terminate() checks too
            if (mMM.getAppManagerInstance() != null)
                safeNotify(PROGRESS_UNKNOWN);
        }

        // The program is suspended but stays in progCache for a later reselect.
        if (curProgram != null) {
            curProgram.suspend();
            curProgram = null;
        }

        synchronized (lockSecBuilder) {
            secBuilders.clear();
        }
    }

    @Override
    public void OnSectionFilterData(byte[] data) {
        // The buffer is cut into 188-byte TS packets; a 376-byte buffer yields packets at offsets
        // 0 and 188.
        for (int i=0;i<data.length;i+=188) {
            if (fake_download) {
                // The counter keeps growing after it reaches FAKE_DOWNLOAD_DELAY, so the
                // completion step runs once per countdown, until onDemuxProgramSelected or OnPAT
                // reset it.
                dsmcc_counter++;
                if (dsmcc_counter <= FAKE_DOWNLOAD_DELAY)
                    Log.d(TAG, "fake_download dsmcc_counter = "+dsmcc_counter);
                if (dsmcc_counter == FAKE_DOWNLOAD_DELAY) {
                    curProgram.complete();
                    mCB.OnSectionFilterRequest(curProgram.secPIDs.toArray(aShortDummy));

                    PreStoredApp.writeToFS(mMM.getContext());
                    safeNotify(100);
                }
            }
            // Errors are caught per packet, so one bad packet does not stop the rest of the buffer
            // from being parsed; TS-level errors, including continuity failures, are dropped
            // without a log.
            try {
                OnTSPacket(
                    new TSPacket(data, i)
                    );
            } catch (TSException e) {
                // TS level errors are ignored
            } catch (PSIException e) {
                if (LOGW) Log.w(TAG, e.getMessage());
            } catch (NegativeArraySizeException e) {
                if (LOGW) Log.w(TAG, e.getMessage());
            } catch (ArrayIndexOutOfBoundsException e) {
                if (LOGW) Log.w(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void setBroadcastControlCB(IBroadcastControlCB cbHandler) {
        // While this is null, program selection and clearing send no filter requests.
        mCB = cbHandler;
    }

    @Override
    public void setFakeDownload(boolean enable) {
        fake_download = enable;
    }

    @Override
    public void notifyLuaEvent(LuaTable event) {
        OnLuaEvent(event);
    }

    @Override
    public void notifyMiddlewarePresence() {
        // Reselecting the current channel resends its PID list once the middleware is present.
        if (curProgram != null) {
            onDemuxProgramSelected(curProgram.channel);
        }
    }

    @Override
    public void terminate() {
        // check whether FS service is already terminated
        if (mMM != null && mMM.getAppManagerInstance() != null)
            safeNotify(PROGRESS_UNKNOWN);
        // Order matters: the filter is cleared and the program suspended before caches are
        // written, the app FS is erased afterwards, and the timer is cancelled last so no
        // postponed task fires after shutdown.
        demuxProgramClear();
        storeProgramCache();
        Types.ProgramContext.eraseAppGingaFS(mMM.getContext());
        if (timeTask != null) {
            timeTask.cancel();
            timeTask = null;
        }
        if (epgTask != null) {
            epgTask.cancel();
            epgTask = null;
        }
        // the timer's thread ends with this control; a new control makes a new timer
        timer.cancel();
    }

    /* Stores all Program Caches into the system */
    private void storeProgramCache() {
        if (progCache != null) {
            // Each program writes its own cache while progCache is locked.
            synchronized (progCache) {
                for (Map.Entry<Short,Types.ProgramContext> entry : progCache.entrySet())
                    entry.getValue().storeProgramCache();
            }
        }
    }

    /* Deletes the stored cache of all programs
     */
    private void clearProgramCache() { clearProgramCache((List<Short>)null); }

     /* Implements API call */
    @Override
    public void clearMemory() {
        // The disk cache and in-memory contexts are dropped first, so reselecting the current
        // channel finds no cached context and builds a fresh one.
        clearProgramCache();
        progCache.clear();
        if (curProgram != null)
            onDemuxProgramSelected(curProgram.channel);
        else
            demuxProgramClear();
    }

    /* Deletes the stored cache of a program
     * @param channel Program Number
     */
    private void clearProgramCache(final short channel) {
        // Wraps the single channel in a list for the list overload.
        clearProgramCache(new ArrayList(Arrays.asList(channel)));
    }

    /* Deletes the stored cache of multiple programs;
     * passing a null pointer or an empty list clears all programs.
     * @param chList program list
     */
    private void clearProgramCache(final List<Short> chList) {
        Log.d(TAG, new StringBuilder("Clearing old cache for programs ").append(
            (chList == null ?
                "(all)" :
                chList.toString()
            )
        ).toString());

        // Each entry in the app cache directory is named by a channel number.
        File cache = Util.IO.getAppCache(mMM.getContext());
        if (cache != null) {
            for (File f : cache.listFiles()) {
                // When chList is null or empty the || short-circuits, so names are not parsed and
                // every entry is deleted; otherwise each name is parsed as a short, and a name
                // that is not one throws NumberFormatException.
                if (chList == null || chList.size() == 0 || chList.contains(Short.parseShort(f.getName()))) {
                    Util.IO.DeleteRecursive(f);
                }
            }
        }
    }

   /**
     * @see Types.GingaAppParams
     */
    @Override
    public Types.GingaAppParams getGingaAppParams() {
        // The path always starts with separator, "ginga", separator; with "/" as separator and an
        // AIT initial class of "app/main.ncl" the result is "/ginga/app/main.ncl".
        StringBuilder sb = new StringBuilder();
        String
            path = null;
        short
            DocRes = 0;

        sb.append(File.separator)
          .append("ginga")
          .append(File.separator);

        // Fake mode returns "/ginga/main.ncl" with no document resolution, before any program
        // check.
        if (fake_download) {
            sb.append("main.ncl");
            path = sb.toString();
            Log.i(TAG,"[FAKE] getGingaInitialClassPath(): '"+path+"'");
            return new Types.GingaAppParams(path);
        }

        if (curProgram == null)
            return null;

        path = curProgram.getInitialClass();
        if (path != null)
            sb.append(path);

        // Without an AIT path, initClassLookup is used, whose result is already relative to the
        // app dir and so gets no prefix.
        path = (path != null ? sb.toString() : initClassLookup());
        DocRes = curProgram.getDocResolution();

        Log.i(TAG,"InitialClassPath: '"+path+"' DocRes:"+DocRes);
        return new Types.GingaAppParams(path, DocRes);
    }

    /**
     * Find Initial Class manually instead of using AIT provided path
     * in case AIT is not reliable
     * @return a match for the regex "main\.ncl" or the first match for the regex ".*\.ncl"
     * path relative to Ginga FS root
     */
    private String initClassLookup() {
        // Prefers main.ncl anywhere under the Ginga FS, then any .ncl file. The app dir's absolute
        // path is cut off the match, so with root "/data/a" a match "/data/a/ginga/x.ncl" becomes
        // "/ginga/x.ncl"; null when nothing matches.
        String
            path = null;
        File
            root, AppFS;

        AppFS = Util.IO.getAppGingaFS(mMM.getContext());
        root = Util.IO.getAppDir(mMM.getContext());
        path = Util.IO.FindFirstRecursive(AppFS, "main\\.ncl");
        if (path == null)
            path = Util.IO.FindFirstRecursive(AppFS, ".*\\.ncl");
        return (path == null)?
            null :
            path.substring(root.getAbsolutePath().length());
    }

    /**
     * Reassembles sections across TS packets of one PID: continuity index checks, pointer_field
     * handling at each section start, and hand-off of every completed section to OnSection, all
     * under lockSecBuilder.
     */
    private void OnTSPacket(TSPacket packet) throws PSIException, TSException {
        if (secBuilders == null) return;

        synchronized (lockSecBuilder) {
            Types.SectionBuilder secBuild;
            // A new builder is seeded with this packet's continuity index.
            if (!secBuilders.containsKey(packet.pid)) {
                secBuilders.put(
                    packet.pid,
                    secBuild = new Types.SectionBuilder(packet.cont_index)
                    );
            } else {
                secBuild = secBuilders.get(packet.pid);
            }

            // We don't need broken packets when we don't have a body to attach them to
            if (secBuild.buffer.size() == 0 && !packet.pusi) {
                secBuild.Clear(packet.cont_index);
                return;
            }

            // These packets carry no payload to append; they return before the continuity check,
            // so they do not advance the builder's CI.
            if (packet.adapt_field_ctrl == TSPacket.AFC.RESERVED) {
                /* Reserved adaptation field control: discard the packet */
                return;
            } else if (packet.adapt_field_ctrl == TSPacket.AFC.ADAPT_ONLY) {
                return;
            } else if (packet.adapt_field_ctrl == TSPacket.AFC.ADAPT_AND_PAYLOAD ||
                    packet.adapt_field_ctrl == TSPacket.AFC.ADAPT_ONLY) {
                throw new TSException(TSException.Error.UNHANDLED_ADAPT_FIELD);
            }

            // A packet with the same CI as the last one is a repeat and adds nothing.
            if (secBuild.getCI() == packet.cont_index) {
                /* Duplicated packet: we simply ignore it */
                return;
            }
            TSException continuityFailure = null;
            // On a gap the builder is cleared and resynced to the received CI. A packet that does
            // not start a section is useless and throws at once; one that starts a section still
            // opens the new one, and the failure is thrown only at the end. Expecting CI 5 and
            // receiving 7 with PUSI set drops the old buffer, starts a section from this packet,
            // then throws.
            if (secBuild.incCI() != packet.cont_index) {
                continuityFailure = new TSException(TSException.Error.CONTINUITY_FAILURE, String.format("PID: %04x, CI expec: %d, rcvd: %d",
                    packet.pid, secBuild.getCI(), packet.cont_index
                    ));
                /* A packet was lost in the middle of our section parsing, so the
                 * section must be corrupt. Declare it lost and start over */
                secBuild.Clear(packet.cont_index);
                if (!packet.pusi) {
                    throw continuityFailure;
                }
            }

            if (packet.pusi) {
                /* First byte is pointer_field, which tells us how many bytes away
                 * the new section header is. */
                short pointer = (short)((0x00FF & packet.payload[0]) + 1);
                if (pointer > packet.payload.length) {
                    throw new TSException(TSException.Error.INV_POINTER_FIELD);
                }
                try {
                    // The tail is only kept when a section was in progress; after a continuity
                    // failure the buffer is empty, so the tail is dropped.
                    if (secBuild.buffer.size() > 0) { /* Only if we have data */
                        secBuild.buffer.write(packet.payload, 1, pointer-1);
                        OnSection(
                            Section.Factory(
                                secBuild.buffer.toByteArray()
                                ));
                    }
                } finally {
                /* Section is over or packet is corrupt. Whatever happened, clear out
                 * and start the next section */
                    secBuild.Clear();
                    secBuild.buffer.write(packet.payload, pointer, packet.payload.length - pointer);
                }
            } else {
                // Continuation packets append their whole payload.
                secBuild.buffer.write(packet.payload, 0, packet.payload.length);
            }

            if (continuityFailure != null)
                throw continuityFailure;
        }
    }

    /**
     * Dispatches on the runtime type of the decoded section. For DSM-CC messages the header ID
     * picks DII or DDB decoding; other known IDs pass through the switch unhandled, and unknown
     * ones are logged and dropped.
     */
    private void OnSection(Section section) {
        if        (section instanceof PAT) {
            Log.d(TAG, "PAT received");
            OnPAT((PAT)section);
        } else if (section instanceof PMT) {
            Log.d(TAG, "1-Seg PMT received");
            OnPMT((PMT)section);
        } else if (section instanceof AIT) {
            Log.d(TAG, "AIT received");
            OnAIT((AIT)section);
        } else if (section instanceof TOT) {
            Log.d(TAG, "TOT received");
            OnTOT((TOT)section);
        } else if (section instanceof EIT) {
            Log.d(TAG, "EIT received");
            OnEIT((EIT)section);
        } else if (section instanceof NIT) {
            Log.d(TAG, "NIT received");
            OnNIT((NIT)section);
        } else if (section instanceof SDT) {
            Log.d(TAG, "SDT received");
            OnSDT((SDT)section);
        } else if (section instanceof DsmCC.DsmCCMsg) {
            DsmCC.DsmCCMsg msg = (DsmCC.DsmCCMsg)section;
            DsmCC.MessageHeader.MSG_ID id =
                DsmCC.MessageHeader.MSG_ID.lookup(msg.msg_hdr.msg_id);

            if (id == null) {
                Log.w(TAG, String.format("Invalid U-N Message ID (%04x)", msg.msg_hdr.msg_id));
                return;
            }
            try {
                switch (id) {
                    case DII:
                        OnDlInfoInd(new DII(msg.dsmcc_payload));
                        break;
                    case DDB:
                        OnDlDataBlock(new DDB(msg.dsmcc_payload));
                        break;
                }
            } catch (DsmCCException e) {
                Log.w(TAG, e.getMessage());
                // An untracked-module error is logged without a stack trace.
                if (e.getError() != DsmCCException.Error.MODULE_UNTRACKED)
                    e.printStackTrace();
            }
        }
    }

    /**
     * Only the PAT entry whose PID equals the 1-Seg PMT PID is acted on: PAT filtering stops, that
     * PID is added once, and the updated list is sent to the callback.
     */
    private void OnPAT(PAT pat) {
        if (curProgram == null || curProgram.secPIDs == null) return;

        for (PAT.Program p : pat.programMap) {
            if (p.pid == TSPacket.PID.ONESEG.id) {
                if (fake_download)
                    dsmcc_counter = 0;

                // The element is removed by value through indexOf; the contains check guarantees
                // indexOf does not return -1.
                if (curProgram.secPIDs.contains(TSPacket.PID.PAT.id)) {
                    curProgram.secPIDs.remove(
                        curProgram.secPIDs.indexOf(TSPacket.PID.PAT.id)
                        );
                }
                if (!curProgram.secPIDs.contains(TSPacket.PID.ONESEG.id)) {
                    curProgram.secPIDs.add(TSPacket.PID.ONESEG.id);
                }
                Log.i(TAG, String.format("1-Seg program found, requesting PMT (PID %04x)", TSPacket.PID.ONESEG.id));
                mCB.OnSectionFilterRequest(
                    curProgram.secPIDs.toArray(aShortDummy)
                    );
            }
        }
    }

    /**
     * Stores the PMT, then scans its streams: type B DSM-CC streams join the filter list for
     * carousel download, and a private-sections stream joins it and becomes the AIT PID. Fake mode
     * skips the scan, so no carousel PIDs are added.
     */
    private void OnPMT(PMT pmt) {
        if (curProgram == null || curProgram.secPIDs == null) return;
        curProgram.pmt = pmt;

        if (!fake_download) {
            for (PMT.StreamInfo strInfo : pmt.streamInfo) {
                // Declared inside the loop, so it is reset per stream and PROGRESS_NONE is posted
                // for every stream that is not type B.
                boolean bMayHaveGinga = false;
                if (PMT.StreamType.lookup(strInfo.stream_type) ==
                    PMT.StreamType.ISO_13818_6_B) {
                    curProgram.secPIDs.add(strInfo.elementary_pid);
                    Log.i(TAG, String.format("DSM-CC contents found, requesting PID %04x", strInfo.elementary_pid));
                    if (mCB != null)
                        mCB.OnSectionFilterRequest(
                            curProgram.secPIDs.toArray(aShortDummy)
                            );
                    bMayHaveGinga = true;
                } else if (PMT.StreamType.lookup(strInfo.stream_type) ==
                    PMT.StreamType.PRIVATE_SECTIONS) {
                    if (!curProgram.secPIDs.contains(strInfo.elementary_pid)) /* avoid duplicate PIDs */
                        curProgram.secPIDs.add(strInfo.elementary_pid);
                    curProgram.setAITPID(strInfo.elementary_pid);
                    Log.i(TAG, String.format("Private Sections found, requesting PID %04x", strInfo.elementary_pid));
                    if (mCB != null)
                        mCB.OnSectionFilterRequest(
                            curProgram.secPIDs.toArray(aShortDummy)
                            );
                }

                if (!bMayHaveGinga) {
                    safeNotify(PROGRESS_NONE);
                }
            }
        }

        /* Remove 1-Seg PAT/PMT traps */
        if (curProgram.secPIDs.contains(TSPacket.PID.ONESEG.id)) {
            curProgram.secPIDs.remove(
                curProgram.secPIDs.indexOf(TSPacket.PID.ONESEG.id)
                );
            if (mCB != null)
                mCB.OnSectionFilterRequest(
                    curProgram.secPIDs.toArray(aShortDummy)
                    );
        }
    }

    private void OnNIT(NIT nit) {
        if (curProgram == null || curProgram.secPIDs == null) return;

        // The NIT PID leaves the list but no request is sent here, so the change takes effect with
        // the next filter request.
        curProgram.nit = nit;

        if (curProgram.secPIDs.contains(TSPacket.PID.NIT.id)) {
            curProgram.secPIDs.remove(
                curProgram.secPIDs.indexOf(TSPacket.PID.NIT.id)
                );
        }
    }

    private void OnSDT(SDT sdt) {
        if (curProgram == null || curProgram.secPIDs == null) return;

        // As with the NIT, the SDT PID stops being filtered from the next request on.
        curProgram.sdt = sdt;

        if (curProgram.secPIDs.contains(TSPacket.PID.SDT.id)) {
            curProgram.secPIDs.remove(
                curProgram.secPIDs.indexOf(TSPacket.PID.SDT.id)
                );
        }
    }

    private void OnAIT(AIT ait) {
        if (ait != null && curProgram != null) {
            curProgram.ait = ait;
            // An active app resumes the download and reports its progress; otherwise the download
            // is suspended and PROGRESS_NONE is posted.
            if (ait.hasActiveApp()) {
                curProgram.resume();
                safeNotify();
            } else {
                curProgram.suspend();
                safeNotify(PROGRESS_NONE);
            }
        }
    }

    private void OnTOT(TOT tot) {
        // The TOT is stored before postponed requests are served so they read the new time.
        if (tot != null && curProgram != null)
            curProgram.updateTot(tot);

        if (postponedTime) {
            Log.d(TAG, "Handling postponed SI Lua Time event");
            handleTime(tot);
        }
        // A postponed EPG request is only answered here once EIT events exist.
        if (postponedEpg != null && curProgram != null && curProgram.epg.getEventCount() > 0) {
            Log.d(TAG, "Handling postponed SI Lua EPG event on TOT");
            handleEPG(curProgram.epg, tot, curProgram.pmt, postponedEpg);
        }
    }

    private void OnEIT(EIT eit) {
        if (eit != null && curProgram != null) {
            // A postponed EPG request is answered here only if a TOT is already known.
            curProgram.epg.addEit(eit);
        }

        if (postponedEpg != null && curProgram.getTot() != null) {
            Log.d(TAG, "Handling postponed SI Lua EPG event on EIT");
            handleEPG(curProgram.epg, curProgram.getTot(), curProgram.pmt, postponedEpg);
        }
    }

    private void OnDlInfoInd(DII dii) {
        if (curProgram == null) return;

        Log.d(TAG, "DII Message received");
        // Progress is posted after every DII whatever onDii returns.
        if (curProgram.onDii(dii)) {
        }
        safeNotify();
    }

    private void OnDlDataBlock(DDB ddb) throws DsmCCException {
        if (curProgram == null) return;

        Log.d(TAG, "DDB Message received");
        // Progress is only posted when addBlock reports a change.
        if (curProgram.addBlock(ddb)) {
            safeNotify();
        }
    }

    /* Shortcut to safeNotify()ing current program download state */
    private void safeNotify() { safeNotify(PROGRESS_INIT); }
    /* Notifies Middleware of current Disk Cache status, or disables if requested */
    private void safeNotify(int progress) {
        // Any explicit value above PROGRESS_INIT, such as -2, -1 or 0 to 100, is posted at once
        // with no repeat check.
        if (progress > PROGRESS_INIT) {
            mMM.getAppManagerInstance().notifyFS(progress);
            lastNotifiedProgress = progress;
            return;
        }
        // While downloading, progress comes from the program only if its AIT has an active app;
        // otherwise it stays at PROGRESS_INIT.
        if (! curProgram.isDownloadCompleted()) {
            if (
                curProgram.ait != null &&
                curProgram.ait.hasActiveApp()) {
                progress = curProgram.getProgress();
            }
        } else if (! curProgram.hasPendingDownload()) {
            progress = 100;
            // 100 is posted once; a repeat is skipped unless a background download was running.
            if (lastNotifiedProgress == 100 && !bgDownload) {
                return;
            }

            // the application is just being reloaded from progCache, no download will be performed
            bgDownload = false;
        } else { /* a download is still in progress */
            // A finished app with pending work reports 100 if that was not sent yet; when 100 was
            // already sent, the else-if condition cannot hold, so the method returns.
            progress = curProgram.getProgress();
            bgDownload = true;
            if (lastNotifiedProgress < 100) {
                progress = 100;
            } else if (lastNotifiedProgress <= PROGRESS_INIT && progress >= lastNotifiedProgress) {
                // a new counter is being started or the progress value is increasing
            } else {
                return;
            }
        }

        // Final filter: without an AIT, non-negative values are dropped, and any repeat except 100
        // is dropped. With 40 last sent, a computed 40 returns here while 55 is posted and stored.
        if (curProgram.ait == null && progress >= 0 ||
            progress == lastNotifiedProgress && progress != 100) {
            return;
        }

        Log.i(TAG, String.format("safeNotify(%d) posted", progress));
        mMM.getAppManagerInstance().notifyFS(progress);
        lastNotifiedProgress = progress;
    }

    /**
     * Copies the contents of a DSM-CC Stream into the Ginga FS
     */
    @Override
    public boolean extractAppFS() {
        // Fake mode has no carousel data to copy, so it reports false.
        if (fake_download || curProgram == null)
            return false;

        return curProgram.extractAppFS();
    }

    @Override
    public boolean exportEnvVars() {
        // setEnvVars returns false when no program is selected.
        return setEnvVars(curProgram);
    }

    /**
     * Only "si" requests are served, and only while a program is selected. Services and mosaic
     * requests are answered at once from SDT, PMT and NIT; EPG and time requests are answered when
     * their data exists and postponed otherwise. A response is sent only if it was built.
     */
    private void OnLuaEvent(LuaTable event) {
        LuaTable response = null;
        String name = event.getString("class");

        if ("si".equals(name) && curProgram != null) {
            LuaList fields = event.getList("fields");
            String type = event.getString("type");

            if ("services".equals(type)) {
                Integer index = event.getInteger("index");
                NCLDtvType.TLuaNotifySIServicesInfo response_info = LuaSIEventsFactory.newTLuaNotifySIServicesInfo(
                        curProgram.sdt, curProgram.pmt, curProgram.nit
                );
                try {
                    response = LuaEventResponseFactory.newServicesResponse(response_info, fields, index);
                } catch (InvalidObjectException e) {
                    Log.e(TAG, "Error building Services response:");
                    e.printStackTrace();
                }
            } else if ("epg".equals(type)) {
                // An EPG answer needs both events and a TOT to find the current event.
                if (curProgram.epg.getEventCount() > 0 && curProgram.getTot() != null) {
                    Log.d(TAG, "Handling SI Lua EPG event immediately");
                    handleEPG(curProgram.epg, curProgram.getTot(), curProgram.pmt, event);
                } else {
                    postponeEpgEvent(event);
                }
            } else if ("time".equals(type)) {
                TOT tot = curProgram.getTot();

                if (tot != null) {
                    Log.d(TAG, "Handling SI Lua Time event immediately");
                    handleTime(tot);
                } else {
                    postponeTimeEvent();
                }
            } else if ("mosaic".equals(type)) {
                NCLDtvType.TLuaNotifySIMosaicInfo response_info = LuaSIEventsFactory.newTLuaNotifySIMosaicInfo(
                        curProgram.sdt, curProgram.pmt
                );
                try {
                    response = LuaEventResponseFactory.newMosaicResponse(response_info, fields);
                } catch (InvalidObjectException e) {
                    Log.e(TAG, "Error building Mosaic response:");
                    e.printStackTrace();
                }
            }

            if (response != null) {
                mMM.getPresentationEngine().notifyLuaEvent(response);
            }
        }
    }

    /* Sets Lua Environment variables
     * @param program source ProgramContext to fetch data from
     */
    private boolean setEnvVars(Types.ProgramContext program) {
        // Returns true if any variable was set. The current event is found from the TOT; without
        // one the first EPG event is used, and NIT variables are set in either case.
        boolean varSet = false;

        if (curProgram == null) {
            return false;
        }

		if (curProgram.getTot() != null) {
			if (NCLuaEnvVars.setEnvVars(
				program.epg.getCurrent(curProgram.getTot())
				)) {
					varSet = true;
				}
		} else {
			EIT.Event[] events = program.epg.getEvents();
			if (events != null && events.length > 0) {
				if (NCLuaEnvVars.setEnvVars(events[0])) {
					varSet = true;
				}
			}
		}
        if (NCLuaEnvVars.setEnvVars(program.nit)) {
            varSet = true;
        }

        return varSet;
    }

    private void handleTime(TOT tot) {
		// Cancelling first stops the expiry task from answering a second time.
		if (timeTask != null) {
			timeTask.cancel();
			timeTask = null;
		}

        LuaTable response = null;
        NCLDtvType.TLuaNotifySITimeInfo response_info = LuaSIEventsFactory.newTLuaNotifySITimeInfo(tot);
        try {
            response = LuaEventResponseFactory.newTimeResponse(response_info);
        } catch (InvalidObjectException e) {
            Log.e(TAG, "Error building Time response:");
            e.printStackTrace();
        }

		if (response != null) {
			mMM.getPresentationEngine().notifyLuaEvent(response);

			// postponedTime is cleared only after a response is delivered, so a failed build
			// leaves the request pending for the next TOT.
			postponedTime = false;
		}
    }

    /*
     * @param epg
     * @param tot
     * @param pmt
     * @param event may be null when the postponed event has expired
     */
    private void handleEPG(EIT.EPG epg, TOT tot, PMT pmt, LuaTable event) {
        // tot and event may be null here when called from the expiry task.
        if (epgTask != null) {
            epgTask.cancel();
            epgTask = null;
        }

        LuaTable response = null;
        NCLDtvType.TLuaNotifySIEpgInfo in_info = LuaSIEventsFactory.newTLuaNotifySIEpgInfo(epg, tot, pmt, event);
        try {
            response = LuaEventResponseFactory.newEPGResponse(in_info, (event != null) ? event.getList("fields") : null);
        } catch (InvalidObjectException e) {
            Log.e(TAG, "Error building EPG response:");
            e.printStackTrace();
        }

        if (response != null) {
            mMM.getPresentationEngine().notifyLuaEvent(response);

            // Cleared only after a response is sent, so a failed build keeps the request pending.
            postponedEpg = null;
        }
    }

    private void postponeTimeEvent() {
        // Only one time request is held; repeats while one is pending schedule nothing more.
        if (!postponedTime) {
            Log.d(TAG, "SI Lua Time event handling postponed");
            postponedTime = true;

            timeTask = new TimerTask() {
                @Override
                public void run() {
                    if (postponedTime) {
                        Log.w(TAG, "SI Lua Time event handling expired");
                        // Runs on the Timer thread and answers with a null TOT.
                        handleTime(null);
                    }

                    timeTask = null;
                }
            };

            timer.schedule(timeTask, 30000); // wait up to 30 seconds for the TOT to be received
        }
    }

    private void postponeEpgEvent(LuaTable event) {
        // While a request is pending, later EPG requests are not stored; the first one is
        // answered.
        if (postponedEpg == null) {
            Log.d(TAG, "SI Lua EPG event handling postponed");
            postponedEpg = event;

            epgTask = new TimerTask() {
                @Override
                public void run() {
                    if (postponedEpg != null) {
                        Log.w(TAG, "SI Lua EPG event handling expired");
                        handleEPG(null, null, null, null);
                    }

                    epgTask = null;
                }
            };

            // The delay is 30000 ms while the TOT is missing and 2000 ms when only EIT events are
            // awaited.
            timer.schedule(epgTask, (curProgram.getTot() == null) ? 30000 : 2000); // wait up to 30 seconds for the TOT to be received or 2 seconds if TOT is already there
        }
    }
}
