/*
 * Builds filled-in TLuaNotifySI info structures for services, mosaic, EPG and time requests, of
 * the kind the response methods of AccessFactories consume. Services come from three fixed records
 * chosen by index. Mosaic entries, EPG entries and their nested groups are filled from one shared
 * java.util.Random, and dates come from the current clock through AccessFactories. The services
 * and EPG infos copy the request's fFields into fSupportedFields, so the response side tests the
 * same bits newFieldBitmask set. The mosaic info uses a fixed mask instead.
 */
package obvoLia.access;

import com.dalverix.ncl.NCLDtvType.TLuaNotifySIEpgData;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIEpgDataComponentGroup;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIEpgDataComponentGroupData;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIEpgDataComponentGroupDataCaUnit;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIEpgDataComponentGroupDataCaUnitComponent;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIEpgDataEventGroup;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIEpgDataEventGroupData;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIEpgDataHyperlink;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIEpgDataLinkage;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIEpgDataSeries;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIEpgInfo;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIMosaicData;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIMosaicInfo;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIServicesData;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIServicesDataStream;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySIServicesInfo;
import com.dalverix.ncl.NCLDtvType.TLuaNotifySITimeInfo;
import com.dalverix.ncl.NCLDtvType.TLuaSIEventParam;

import java.util.Random;

public class AccessMockups {

	private static final AccessMockups defaultInstance;

	static {
		defaultInstance = new AccessMockups();
	}

	/**
	 * Returns the instance built at class load. Its Random is created without a seed, so each run
	 * draws different values.
	 */
	public static AccessMockups getDefaultInstance() {
		return defaultInstance;
	}

	/**
	 * Supplies arrays whose elements already exist and converts clock times to DTVDate.
	 */
	private final AccessFactories factories;
	private final Random random;

	public AccessMockups () {
		super();

		factories = AccessFactories.getDefaultInstance();
		random    = new Random();
	}

	/**
	 * nextInt(2) gives 0 or 1, so this is true about half the time.
	 */
	private boolean randomBoolean () {
		return randomInt(2) > 0;
	}

	/**
	 * randomInt's upper bound is exclusive, so the code lies in 65 to 89, the letters A to Y.
	 */
	private char randomChar () {
		int i;

		i = randomInt(65, 90);

		return (char) i;
	}

	private int randomInt (int n) {
		return random.nextInt(n);
	}

	/**
	 * Returns a value from n1 up to but not including n2; n2 must exceed n1, or nextInt throws
	 * IllegalArgumentException.
	 */
	private int randomInt (int n1, int n2) {
		return n1 + randomInt(n2 - n1);
	}

	/**
	 * Joins length letters from randomChar; a length of 0 gives an empty string.
	 */
	private String randomString (int length) {
		StringBuilder sb;
		int i;

		sb = new StringBuilder();

		for (i = 0; i < length; i++) {
			sb.append(randomChar());
		}

		return sb.toString();
	}

	/**
	 * Returns one of three fixed records. An i of 0 or 1 selects its own record, and any other
	 * value, negative or above 1, gets the third record with fId 0x43. Each record has two streams
	 * in an array from newArray, whose elements already exist, so their fields are set directly.
	 */
	public TLuaNotifySIServicesData newService (int i) {
		TLuaNotifySIServicesData data;

		data = new TLuaNotifySIServicesData();

		if (i == 0) {
			data.fId                   = 0x20;
			data.fIsAvailable          = false;
			data.fIsPartialReception   = true;
			data.fParentalControlRating = 1;
			data.fRunningStatus        = 5;
			data.fServiceType          = 0x7f;
			data.fProviderName         = "prov3";
			data.fServiceName          = "serv2";
			data.fStreamNum            = 2;
			data.fStream               = factories.newArray(TLuaNotifySIServicesDataStream.class, data.fStreamNum);
			data.fStream[0].fPid       = 0x013f;
			data.fStream[0].fComponentTag = 0;
			data.fStream[0].fType      = 0x1b;
			data.fStream[0].fRegionSpecType = 0;
			data.fStream[0].fRegionSpec = "spec7";
			data.fStream[1].fPid       = 0x0354;
			data.fStream[1].fComponentTag = 1;
			data.fStream[1].fType      = 0x11;
			data.fStream[1].fRegionSpecType = 2;
			data.fStream[1].fRegionSpec = "spec8";
		}
		else if (i == 1) {
			data.fId                   = 0x40;
			data.fIsAvailable          = true;
			data.fIsPartialReception   = false;
			data.fParentalControlRating = 0;
			data.fRunningStatus        = 0;
			data.fServiceType          = 0xff;
			data.fProviderName         = "prov1";
			data.fServiceName          = "serv1";
			data.fStreamNum            = 2;
			data.fStream               = factories.newArray(TLuaNotifySIServicesDataStream.class, data.fStreamNum);
			data.fStream[0].fPid       = 0x0300;
			data.fStream[0].fComponentTag = 0;
			data.fStream[0].fType      = 0x1b;
			data.fStream[0].fRegionSpecType = 0;
			data.fStream[0].fRegionSpec = "spec1";
			data.fStream[1].fPid       = 0x0301;
			data.fStream[1].fComponentTag = 1;
			data.fStream[1].fType      = 0x11;
			data.fStream[1].fRegionSpecType = 2;
			data.fStream[1].fRegionSpec = "spec2";
		}
		else {
			data.fId                   = 0x43;
			data.fIsAvailable          = true;
			data.fIsPartialReception   = false;
			data.fParentalControlRating = 0;
			data.fRunningStatus        = 0;
			data.fServiceType          = 0xff;
			data.fProviderName         = "prov1";
			data.fServiceName          = "serv1";
			data.fStreamNum            = 2;
			data.fStream               = factories.newArray(TLuaNotifySIServicesDataStream.class, data.fStreamNum);
			data.fStream[0].fPid       = 0x0300;
			data.fStream[0].fComponentTag = 0;
			data.fStream[0].fType      = 0x1b;
			data.fStream[0].fRegionSpecType = 0;
			data.fStream[0].fRegionSpec = "spec3";
			data.fStream[1].fPid       = 0x0301;
			data.fStream[1].fComponentTag = 1;
			data.fStream[1].fType      = 0x11;
			data.fStream[1].fRegionSpecType = 2;
			data.fStream[1].fRegionSpec = "spec4";
		}

		return data;
	}

	public TLuaNotifySIServicesInfo newServicesInfo (TLuaSIEventParam param) {
		int i;
		int index;

		TLuaNotifySIServicesInfo info;

		info = new TLuaNotifySIServicesInfo();

		// Echoes the requested bitmask, so newServicesResponse adds streams only when the request
		// set bit 0x100.
		info.fSupportedFields = param.fFields;

		index = param.fIndex;

		// A negative index requests all services
		if (index < 0) {
			info.fDataNum = 3;
			info.fData    = new TLuaNotifySIServicesData[info.fDataNum];

			for (i = 0; i < info.fDataNum; i++) {
				info.fData[i] = newService(i);
			}

			return info;
		}

		// Any non-negative index yields exactly one record; every index of 2 or above maps to
		// newService's third variant.
		info.fDataNum = 1;
		info.fData    = new TLuaNotifySIServicesData[info.fDataNum];

		info.fData[0] = newService(index);

		return info;
	}

	/**
	 * Each numeric field is drawn from 0 to 254, since randomInt(0xff) excludes 0xff itself.
	 */
	private TLuaNotifySIMosaicData[] newMosaicData (int n) {
		int i;
		TLuaNotifySIMosaicData[] data;

		data = new TLuaNotifySIMosaicData[n];

		for (i = 0; i < n; i++) {
			TLuaNotifySIMosaicData entry;

			data[i] = entry = new TLuaNotifySIMosaicData();

			entry.fLogicallId       = randomInt(0xff);
			entry.fPresentationInfo = randomInt(0xff);
			entry.fId               = randomInt(0xff);
			entry.fLinkageInfo      = randomInt(0xff);
			entry.fBouquetId        = randomInt(0xff);
			entry.fNetworkId        = randomInt(0xff);
			entry.fTsId             = randomInt(0xff);
			entry.fServiceId        = randomInt(0xff);
			entry.fEventId          = randomInt(0xff);
		}

		return data;
	}

	/**
	 * The request param is not read here. The mask 0xf sets the low four bits whatever fields were
	 * asked for.
	 */
	public TLuaNotifySIMosaicInfo newMosaicInfo (TLuaSIEventParam param) {
		TLuaNotifySIMosaicInfo info;

		info = new TLuaNotifySIMosaicInfo();

		info.fSupportedFields = 0xf;
		// newMosaicResponse uses this as the column height.
		info.fDataVerticalNum = 3;
		// The entry count: 9 entries at 3 per column give newMosaicResponse three full columns.
		info.fDataHorizonNum  = 9;
		info.fData            = newMosaicData(info.fDataHorizonNum);

		return info;
	}

	private TLuaNotifySIEpgDataLinkage newLinkage () {
		TLuaNotifySIEpgDataLinkage data;

		data = new TLuaNotifySIEpgDataLinkage();

		data.fTsId = randomInt(0xff);
		data.fNetworkId = randomInt(0xff);
		data.fServiceId = randomInt(0xff);
		data.fType = randomInt(0xff);
		// Ten letters from randomChar.
		data.fData = randomString(10);

		return data;
	}

	private TLuaNotifySIEpgDataHyperlink newHyperlink () {
		TLuaNotifySIEpgDataHyperlink data;

		data = new TLuaNotifySIEpgDataHyperlink();

		data.fType            = randomInt(0xff);
		data.fDestinationType = randomInt(0xff);
		data.fTsId            = randomInt(0xff);
		data.fNetworkId       = randomInt(0xff);
		data.fEventId         = randomInt(0xff);
		data.fComponentTag    = randomInt(0xff);
		data.fModuleId        = randomInt(0xff);
		data.fServiceId       = randomInt(0xff);
		data.fContentId       = randomInt(0xff);
		data.fUrl             = "http://" + randomString(10);

		return data;
	}

	TLuaNotifySIEpgDataSeries newSeries () {
		TLuaNotifySIEpgDataSeries data;

		data = new TLuaNotifySIEpgDataSeries();

		data.fId                = randomInt(0xff);
		data.fRepeatLabel       = randomInt(0xff);
		data.fProgramPattern    = randomInt(0xff);
		data.fEpisodeNumber     = randomInt(0xff);
		data.fLastEpisodeNumber = randomInt(0xff);
		data.fName              = randomString(10);

		return data;
	}

	TLuaNotifySIEpgDataEventGroupData[] newEventGroupData (int n) {
		int i;
		TLuaNotifySIEpgDataEventGroupData[] data;

		data = new TLuaNotifySIEpgDataEventGroupData[n];

		for (i = 0; i < n; i++) {
			TLuaNotifySIEpgDataEventGroupData entry;

			data[i] = entry = new TLuaNotifySIEpgDataEventGroupData();

			entry.fId        = randomInt(0xff);
			entry.fTsId      = randomInt(0xff);
			entry.fNetworkId = randomInt(0xff);
			entry.fServiceId = randomInt(0xff);
		}

		return data;
	}

	/**
	 * fDataNum and the array length are both 3, and that match matters because setEventGroup loops
	 * by fDataNum.
	 */
	TLuaNotifySIEpgDataEventGroup newEventGroup () {
		TLuaNotifySIEpgDataEventGroup data;

		data = new TLuaNotifySIEpgDataEventGroup();

		data.fDataNum = 3;
		data.fData    = newEventGroupData(data.fDataNum);

		return data;
	}

	/**
	 * Each member gets its own CaUnit and component, so setComponentGroup finds no null links. The
	 * component has three tags, with fTagNum set to 3 to match.
	 */
	private TLuaNotifySIEpgDataComponentGroupData[] newComponentGroupData (int n) {
		int i;
		TLuaNotifySIEpgDataComponentGroupData[] data;

		data = new TLuaNotifySIEpgDataComponentGroupData[n];

		for (i = 0; i < n; i++) {
			TLuaNotifySIEpgDataComponentGroupData entry;
			TLuaNotifySIEpgDataComponentGroupDataCaUnit caUnit;
			TLuaNotifySIEpgDataComponentGroupDataCaUnitComponent component;

			data[i] = entry = new TLuaNotifySIEpgDataComponentGroupData();

			entry.fId          = randomInt(0xff);
			entry.fTotalBitRate = randomInt(0xff);
			entry.fDescription = randomString(10);
			entry.fCaUnit      = caUnit = new TLuaNotifySIEpgDataComponentGroupDataCaUnit();

			caUnit.fId        = randomInt(0xff);
			caUnit.fComponent = component = new TLuaNotifySIEpgDataComponentGroupDataCaUnitComponent();

			component.fTagNum = 3;
			component.fTag    = new int[] { randomInt(0xff), randomInt(0xff), randomInt(0xff) };
		}

		return data;
	}

	TLuaNotifySIEpgDataComponentGroup newComponentGroup () {
		TLuaNotifySIEpgDataComponentGroup data;

		data = new TLuaNotifySIEpgDataComponentGroup();

		data.fType    = randomInt(0xff);
		data.fDataNum = 3;
		data.fData    = newComponentGroupData(data.fDataNum);

		return data;
	}

	/**
	 * Builds n entries with every optional part filled, so any field bits the request sets can be
	 * served. The clock is read again for each entry, so start times can differ by the time the
	 * loop takes.
	 */
	private TLuaNotifySIEpgData[] newEPGData (int n) {
		int i;
		long t;
		TLuaNotifySIEpgData[] data;

		data = new TLuaNotifySIEpgData[n];

		for (i = 0; i < n; i++) {
			TLuaNotifySIEpgData entry;

			t = System.currentTimeMillis();

			data[i] = entry = new TLuaNotifySIEpgData();

			entry.fStartTime                  = factories.newDTVDate(t);
			// The end falls from 0 to just under 86 400 000 ms, which is 24 hours, after the
			// start; that product still fits an int.
			entry.fEndTime                    = factories.newDTVDate(t + randomInt(24 * 60 * 60 * 1000));
			entry.fRunningStatus              = randomInt(0xff);
			entry.fName                       = randomString(10);
			entry.fOriginalNetworkId          = randomInt(0xff);
			entry.fShortDescription           = randomString(10);
			entry.fExtendedDescription        = randomString(10);
			entry.fCopyrightId                = randomInt(0xff);
			entry.fCopyrightInfo              = randomString(10);
			entry.fParentalRating             = randomInt(0xff);
			entry.fParentalRatingDescription  = randomString(10);
			entry.fAudioLanguageCode          = randomString(10);
			entry.fAudioLanguageCode2         = randomString(10);
			entry.fDataContentLanguageCode    = randomString(10);
			entry.fDataContentText            = randomString(10);
			entry.fHasInteractivity           = randomBoolean();
			entry.fLogoURI                    = "http://" + randomString(10);
			// Four letters from randomChar.
			entry.fContentDescription         = new char[] { randomChar(), randomChar(), randomChar(), randomChar() };
			entry.fLinkage                    = newLinkage();
			entry.fHyperlink                  = newHyperlink();
			entry.fSeries                     = newSeries();
			entry.fEventGroup                 = newEventGroup();
			entry.fComponentGroup             = newComponentGroup();
		}

		return data;
	}

	/**
	 * Always three entries, whatever fields were asked for. fSupportedFields echoes the request,
	 * so the set helpers in AccessFactories pick which parts to copy.
	 */
	public TLuaNotifySIEpgInfo newEPGInfo (TLuaSIEventParam param) {
		TLuaNotifySIEpgInfo info;

		info = new TLuaNotifySIEpgInfo();

		info.fSupportedFields = param.fFields;
		info.fDataNum         = 3;
		info.fData            = newEPGData(info.fDataNum);

		return info;
	}

	public TLuaNotifySITimeInfo newTimeInfo () {
		TLuaNotifySITimeInfo info;

		info = new TLuaNotifySITimeInfo();

		// The current time through AccessFactories, which stores a one-based month that
		// newTimeResponse passes on unchanged.
		info.fDate = factories.newDTVDate(System.currentTimeMillis());

		return info;
	}

}
