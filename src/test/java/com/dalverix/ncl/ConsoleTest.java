package com.dalverix.ncl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The console socket gingaSystemData: the engine stand-in sends the engine's lines and prints what it gets back. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest extends InitializedView {

	/** Downloads the app from ts (only the given PIDs if any) and starts the engine on the script. */
	private void start(String ts, List<Integer> pids, String... script) throws Exception {
		// Arrays.asList cannot grow, so the script is copied before keys ESCAPE is appended as its
		// last step.
		List<String> lines = new ArrayList<String>(Arrays.asList(script));
		lines.add("keys ESCAPE");
		view.download(ts, pids.toArray(new Integer[0]));
		view.startApp(lines.toArray(new String[0]));
	}

	private void start(String... script) throws Exception {
		start("si.ts", List.of(), script);
	}

	/** J11: both forms of send reach the TV app, and the results return to the engine with the operation id. */
	@Test
	public void smsSendReachesTvAppAndResultReturns() throws Exception {
		start("send SMS_SEND 5551234 hello+world 7",
				"send LUA_EVENT {class Ssms type Ssend to S5551234 value Shello id S8 }", "recv", "recv");
		view.await("dtvLuaEvent_SMSToPeer 5551234 hello world 0");
		view.await("dtvLuaEvent_SMSToPeer 5551234 hello 1");
		// Results are matched by transid: transid 0 with result 0 returns as sent true with id 7,
		// and transid 1 with result 1 as sent false, error No network, with id 8.
		view.Browser_GingaLua_SentSMSResult(0, 0);
		view.Browser_GingaLua_SentSMSResult(1, 1);
		TvView.awaitEngine("console << LUA_EVENT {", "class Ssms ", "type Ssend ", "to S5551234 ", "sent Ztrue ", "error S ", "id S7 ");
		TvView.awaitEngine("console << LUA_EVENT {", "sent Zfalse ", "error SNo+network ", "id S8 ");
	}

	/** J12: registering and unregistering SMS ports, in both forms. */
	@Test
	public void smsPortsRegisterAndUnregister() throws Exception {
		// Each of the four commands must give one SMSPortPeer call. The test waits for the 16001
		// call with mode 1, then requires the other three in any order.
		start("send SMS_REGISTER 16000 true", "send SMS_REGISTER 16000 false",
				"send LUA_EVENT {class Ssms type Sregister port I16001 }",
				"send LUA_EVENT {class Ssms type Sunregister port I16001 }");
		view.await("dtvLuaEvent_SMSPortPeer 16001 1");
		assertTrue(view.snapshot().containsAll(List.of("dtvLuaEvent_SMSPortPeer 16000 0",
				"dtvLuaEvent_SMSPortPeer 16000 1", "dtvLuaEvent_SMSPortPeer 16001 0")));
	}

	/** J13: a received SMS with a non-ASCII body reaches the engine. */
	@Test
	public void receivedSmsReachesEngine() throws Exception {
		start("recv");
		// The body is sent as UTF-8 bytes and must reach the engine percent-encoded byte by byte:
		// á, bytes C3 A1, becomes %C3%A1.
		byte[] from = "5550000".getBytes(StandardCharsets.UTF_8), body = "olá".getBytes(StandardCharsets.UTF_8);
		view.Browser_GingaLua_SentReceivedSMSInfo(from, from.length, body, body.length, 16000);
		TvView.awaitEngine("console << LUA_EVENT {", "class Ssms ", "type Sreceive ", "from S5550000 ", "port I16000 ", "value Sol%C3%A1 ");
	}

	/** J14: a TCP connection asks the TV app, and its answer reaches the engine. */
	@Test
	public void tcpConnectAsksTvAppAndAnswers() throws Exception {
		start("send TCP_CONNECT example.org 80 5000", "recv");
		// The TCP request reaches the TV app as popup command 43, and the test answers yes by
		// hand. Host, port and timeout must come back as strings, next to allow true.
		view.await("ShowTwoButtonPopupPeer 43 Lua TCP");
		view.Reply_Popup(43, true);
		TvView.awaitEngine("console << TCP_CONNECT {", "class Stcp ", "type Sconnect ", "host Sexample.org ", "port S80 ",
				"timeout S5000 ", "allow Ztrue ");
	}

	/** J15: services with a fields list are answered from the SDT. */
	@Test
	public void siServicesAnswered() throws Exception {
		// The fields list limits the answer: id and serviceName must appear, providerName must
		// not.
		start("send LUA_EVENT {class Ssi type Sservices fields [Sid serviceName ] }", "recv");
		String line = TvView.awaitEngine("console << LUA_EVENT {", "type Sservices ", "serviceName STV+Example ");
		assertTrue(line, line.contains("id I257 "));
		assertFalse(line, line.contains("providerName"));
	}

	/** J16: the current event, with its end across the month's end; a schedule whose event lacks a content descriptor; no stage gives every event. */
	@Test
	public void siEpgAnswered() throws Exception {
		// Three requests in one script, each followed by recv; the answers are awaited in the same
		// order.
		start("send LUA_EVENT {class Ssi type Sepg stage Scurrent }", "recv",
				"send LUA_EVENT {class Ssi type Sepg stage Sschedule startTime C2024 1 30 0 0 0 endTime C2024 2 1 0 0 0 fields [Sname contentDescription ] }",
				"recv", "send LUA_EVENT {class Ssi type Sepg }", "recv");
		TvView.awaitEngine("console << LUA_EVENT {", "type Sepg ", "name SNews ", "startTime C2024 1 30 20 0 0 ", "endTime C2024 1 30 21 15 0 ");
		String schedule = TvView.awaitEngine("console << LUA_EVENT {", "type Sepg ", "name SFilm ");
		// With fields name and contentDescription, the schedule holds both events but no
		// startTime.
		assertTrue(schedule, schedule.contains("name SNews ") && schedule.contains("contentDescription [I"));
		assertFalse(schedule, schedule.contains("startTime"));
		// Without a stage, both events come back with all their fields, startTime included.
		TvView.awaitEngine("console << LUA_EVENT {", "type Sepg ", "name SFilm ", "name SNews ", "startTime");
	}

	/** J16: the next event while none is running. */
	@Test
	public void siEpgNextBetweenEvents() throws Exception {
		// epggap.ts has no running event, and the next stage must give the event named Late and
		// none named Early.
		start("epggap.ts", List.of(), "send LUA_EVENT {class Ssi type Sepg stage Snext fields [Sname ] }", "recv");
		String next = TvView.awaitEngine("console << LUA_EVENT {", "type Sepg ", "name S");
		assertTrue(next, next.contains("name SLate ") && !next.contains("Early"));
	}

	/** J17: time asked before any TOT waits for it, then is answered. */
	@Test
	public void siTimeWaitsForTot() throws Exception {
		// The PID list leaves out 0x14, so no TOT arrives. The test first checks that the request
		// reached the console, then pushes PID 0x14 alone and expects the time answer.
		start("si.ts", List.of(0x0, 0x10, 0x11, 0x27, 0x1FC8, 0x300, 0x301),
				"send LUA_EVENT {class Ssi type Stime }", "recv");
		TvView.awaitLog("Console", "<< LUA_EVENT {class Ssi type Stime }");
		view.push("si.ts", 0x14);
		TvView.awaitEngine("console << LUA_EVENT {", "type Stime ", "year I2024 ", "month I1 ", "day I30 ", "hours I20 ", "minutes I20 ");
	}

	/** J18: the SDT's mosaic of one row, a cell with network, stream and service ids and a cell with a bouquet id. */
	@Test
	public void siMosaicAnswered() throws Exception {
		start("mosaic.ts", List.of(), "send LUA_EVENT {class Ssi type Smosaic }", "recv");
		String line = TvView.awaitEngine("console << LUA_EVENT {", "class Ssi ", "type Smosaic ", "data ");
		// Takes the text between data [[{ (8 characters) and the closing } ] ], then splits the
		// cells at } {.
		String[] cells = line.substring(line.indexOf("data [[{") + 8, line.indexOf("} ] ]")).split("} \\{");
		assertEquals(line, 2, cells.length);
		for (String field : List.of("logicalId I2 ", "networkId I1 ", "tsId I2 ", "serviceId I3 ", "linkageInfo I2 "))
			assertTrue(cells[0], cells[0].contains(field));
		for (String field : List.of("logicalId I1 ", "bouquetId I4660 ", "linkageInfo I1 "))
			assertTrue(cells[1], cells[1].contains(field));
	}

	/** Parser: lists of strings, ints, tables and lists and nested tables are read; an unknown opcode is refused. */
	@Test
	public void parserReadsNestedListsAndTables() throws Exception {
		// The nested extra and more fields must be stepped over so that to, value and id are still
		// read; the unknown opcode must show up in the log.
		start("send LUA_EVENT {class Ssms type Ssend extra [{a I1 b [I1 2 ] } {c {d Sx } } ] more [[Sa ] [Sb c ] ] to S1 value Sx id S9 }",
				"send NO_SUCH_OPCODE 1 2");
		view.await("dtvLuaEvent_SMSToPeer 1 x 0");
		TvView.awaitLog("PresentationEngineRemote", "SystemDataWorker Unrecognized Data: NO_SUCH_OPCODE 1 2");
	}
}
