/*
 * Feeds hand-built SI notification structures into LuaEventResponseFactory and inspects the string
 * form of the answer. The mosaic case checks that a requested field name picks out the matching
 * value. The EPG case checks that requested groups produce entries only for data the structure
 * actually holds.
 */
package obvoLia.BroadcastControl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalverix.ncl.NCLDtvType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obvoLia.PresentationEngineAPI.LuaList;

/** SI answers: the keys that field lists select, and entries built only from what the tables hold. */
@RunWith(RobolectricTestRunner.class)
public class SIResponseTest {

	@Test
	public void mosaicFieldSelectsLogicalId() throws Exception {
		NCLDtvType.TLuaNotifySIMosaicInfo info = new NCLDtvType.TLuaNotifySIMosaicInfo();
		// A grid of one column and one row, so the answer should hold exactly one cell.
		info.fDataHorizonNum = info.fDataVerticalNum = 1;
		info.fData = new NCLDtvType.TLuaNotifySIMosaicData[] {new NCLDtvType.TLuaNotifySIMosaicData()};
		info.fData[0].fLogicallId = 7;
		String answer = LuaEventResponseFactory.newMosaicResponse(info, new LuaList().add("logicalId")).toString();
		assertTrue(answer, answer.contains("[[{logicalId I7 } ] ]"));
	}

	@Test
	public void epgEntriesFollowWhatTheEventHolds() throws Exception {
		NCLDtvType.TLuaNotifySIEpgData item = new NCLDtvType.TLuaNotifySIEpgData();
		item.fEventGroup = new NCLDtvType.TLuaNotifySIEpgDataEventGroup();
		item.fEventGroup.fData = new NCLDtvType.TLuaNotifySIEpgDataEventGroupData[] {new NCLDtvType.TLuaNotifySIEpgDataEventGroupData()};
		item.fEventGroup.fDataNum = 1;
		item.fEventGroup.fData[0].fTsId = 5;
		item.fComponentGroup = new NCLDtvType.TLuaNotifySIEpgDataComponentGroup();
		item.fComponentGroup.fData = new NCLDtvType.TLuaNotifySIEpgDataComponentGroupData[] {new NCLDtvType.TLuaNotifySIEpgDataComponentGroupData()};
		item.fComponentGroup.fDataNum = 1;
		NCLDtvType.TLuaNotifySIEpgInfo info = new NCLDtvType.TLuaNotifySIEpgInfo();
		info.fData = new NCLDtvType.TLuaNotifySIEpgData[] {item};
		info.fDataNum = 1;
		String answer = LuaEventResponseFactory.newEPGResponse(info,
				new LuaList().add("eventGroup").add("componentGroup").add("contentDescription")).toString();
		assertTrue(answer, answer.contains("tsId I5 "));
		// Neither a caUnit entry nor the requested contentDescription may appear, because the item
		// sets nothing for them. The tsId of the event group, set to 5, must appear.
		assertFalse(answer, answer.contains("caUnit") || answer.contains("contentDescription"));
	}
}
