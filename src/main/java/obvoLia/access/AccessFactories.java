/*
 * Converts between Lua-side request tables and the native SI structures. newSIEventParam turns a
 * request table into a TLuaSIEventParam, and the new…Response methods turn the returned info
 * structures into Mosaic, Services, Time and EPG objects. Field selection travels as an int
 * bitmask. newFieldBitmask builds it from the request's fields table. The response builders pass
 * fSupportedFields on to the result objects and also test single bits of it themselves. DTVDate
 * values move to and from Calendar, with a one-based month on the DTVDate side. The class has no
 * instance fields, and one shared instance is kept.
 */
package obvoLia.access;

import com.dalverix.ncl.NCLDtvType.DTVDate;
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

import obvoLia.lua.Table;
import obvoLia.lua.event.si.Mosaic;
import obvoLia.lua.event.si.Time;
import obvoLia.lua.event.si.epg.CaUnit;
import obvoLia.lua.event.si.epg.ComponentGroup;
import obvoLia.lua.event.si.epg.EPG;
import obvoLia.lua.event.si.epg.EventGroup;
import obvoLia.lua.event.si.services.Service;
import obvoLia.lua.event.si.services.Services;

import java.lang.reflect.Array;
import java.util.Calendar;

public class AccessFactories {

	private static final AccessFactories defaultInstance;

	static {
		defaultInstance = new AccessFactories();
	}

	/**
	 * Returns the instance created when the class is loaded; with no instance fields, sharing it
	 * carries no per-caller state.
	 */
	public static AccessFactories getDefaultInstance() {
		return defaultInstance;
	}

	/**
	 * Builds an array of length size and fills every slot with clz's no-argument constructor, so
	 * callers can set fields of array[i] at once instead of finding nulls. The unchecked cast is
	 * needed because Array.newInstance returns Object. Any reflective failure, such as a class
	 * without an accessible no-argument constructor, is rethrown as a RuntimeException wrapping
	 * the cause.
	 */
	@SuppressWarnings("unchecked")
	public <T> T[] newArray (Class<T> clz, int size) {
		try {
			T[] array;

			array = (T[]) Array.newInstance(clz, size);

			for (int i = 0; i < size; i++) {
				array[i] = clz.newInstance();
			}

			return array;
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts from the current time and overwrites year through second from the DTVDate. Calendar
	 * months count from zero, so DTVDate month 3 becomes Calendar month 2. If date is null, the
	 * exception is swallowed and the calendar is returned still set to the current time.
	 */
	public Calendar newCalendar (DTVDate date) {
		Calendar calendar;

		calendar = Calendar.getInstance();

		try {
			calendar.set(
					date.mYear,
					date.mMonth - 1,
					date.mDay,
					date.mHour,
					date.mMinute,
					date.mSecond);
		}
		catch (Exception e) {}

		return calendar;
	}

	/**
	 * Sets bit i of the result when table contains fields[i], counting in array order. For fields
	 * [a, b, c] with a and c present, the result is binary 101, that is 5. After 32 fields the
	 * mask has shifted out to zero, so any later fields add nothing.
	 */
	public int newFieldBitmask (Table.Field[] fields, Table table) {
		int bitmask;
		int mask;

		bitmask = 0;
		mask = 0x01;

		for (Table.Field field : fields) {
			if (table.contains(field)) {
				bitmask |= mask;
			}
			mask = mask << 1;
		}

		return bitmask;
	}

	/**
	 * Gives seconds since the epoch by dropping the milliseconds with integer division, so 1 500
	 * ms becomes 1. Any exception on the way yields 0.
	 */
	public long newPosixDateTime (DTVDate date) {
		try {
			Calendar calendar;
			long timestamp;

			calendar  = newCalendar(date);
			timestamp = calendar.getTimeInMillis();

			return timestamp / 1000;
		}
		catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Copies each calendar field into a DTVDate, adding one to the zero-based Calendar month so
	 * the DTVDate holds 1 to 12. For ordinary dates the byte and short casts keep the values
	 * whole.
	 */
	public DTVDate newDTVDate (Calendar calendar) {
		DTVDate date;

		date = new DTVDate(
			(short) calendar.get(Calendar.YEAR),
			(byte)  (calendar.get(Calendar.MONTH) + 1),
			(byte)  calendar.get(Calendar.DAY_OF_MONTH),
			(byte)  calendar.get(Calendar.DAY_OF_WEEK),
			(byte)  calendar.get(Calendar.HOUR_OF_DAY),
			(byte)  calendar.get(Calendar.MINUTE),
			(byte)  calendar.get(Calendar.SECOND),
			(short) calendar.get(Calendar.MILLISECOND)
		);

		return date;
	}

	/**
	 * Reads timestamp as milliseconds since the epoch in the default time zone, then reuses the
	 * Calendar overload.
	 */
	public DTVDate newDTVDate (long timestamp) {
		Calendar calendar;

		calendar = Calendar.getInstance();

		calendar.setTimeInMillis(timestamp);

		return newDTVDate(calendar);
	}

	/**
	 * Reads the request's "type" key and sets event type 3 for time, 0 for services, 1 for mosaic
	 * and 2 for epg. Any other type gives null. So does an epg request whose "stage" is not
	 * current, next or schedule. Each kind builds its bitmask from its own Field enum, so the same
	 * bit can name different fields for different types.
	 */
	public TLuaSIEventParam newSIEventParam (Table table) {
		TLuaSIEventParam param;
		String type;

		param = new TLuaSIEventParam();
		type  = (String) table.get("type");

		// Time requests return before "fields" is read, so they need no fields table.
		if ("time".equals(type)) {
			param.fEventType = 3;

			return param;
		}

		Table fields = (Table) table.get("fields");

		if ("services".equals(type)) {
			param.fEventType = 0;
			param.fFields    = newFieldBitmask(Service.Field.values(), fields);
			// Copied as given; the services builder in AccessMockups treats a negative index as a
			// request for every service.
			param.fIndex     = (Integer) table.get("index");

			return param;
		}

		if ("mosaic".equals(type)) {
			param.fEventType = 1;
			param.fFields    = newFieldBitmask(Mosaic.Field.values(), fields);

			return param;
		}

		if ("epg".equals(type)) {
			String stage;

			param.fEventType = 2;
			param.fFields    = newFieldBitmask(EPG.Field.values(), fields);
			stage            = (String) table.get("stage");

			// Stages map to 0, 1 and 2. Only next carries an event id, and only schedule carries a
			// time window, which must be stored as Calendar objects under startTime and endTime.
			if ("current".equals(stage)) {
				param.fStage = 0;
			}
			else if ("next".equals(stage)) {
				param.fStage   = 1;
				param.fEventId = (Integer) table.get("eventId");
			}
			else if ("schedule".equals(stage)) {
				param.fStage     = 2;
				param.fStartTime = newDTVDate((Calendar) table.get("startTime"));
				param.fEndTime   = newDTVDate((Calendar) table.get("endTime"));
			}
			else {
				return null;
			}

			return param;
		}

		return null;
	}

	/**
	 * Columns fill in data order, so with columnNum 3 and 7 entries the result has columns of 3, 3
	 * and 1. The entry count comes from data.length, not from fDataHorizonNum.
	 */
	public Mosaic newMosaicResponse (TLuaNotifySIMosaicInfo info, Table fields) {
		int i;
		int k;
		int fieldBitmask;
		int entryNum;
		int columnNum;

		Mosaic mosaic;
		TLuaNotifySIMosaicData[] data;

		mosaic       = new Mosaic(fields);
		fieldBitmask = info.fSupportedFields;
		data         = info.fData;
		entryNum     = data.length;
		columnNum    = info.fDataVerticalNum;

		i = 0;

		// Split the entries into columns of at most columnNum entries each
		while (i < entryNum) {
			Mosaic.Column column;

			column = mosaic.addColumn();

			k = 0;

			while (i < entryNum && k < columnNum) {
				TLuaNotifySIMosaicData entry;

				entry = data[i];

				column.addEntry(
					fieldBitmask,
					entry.fLogicallId,
					entry.fPresentationInfo,
					entry.fId,
					entry.fLinkageInfo,
					entry.fBouquetId,
					entry.fNetworkId,
					entry.fTsId,
					entry.fServiceId,
					entry.fEventId);

				i++;
				k++;
			}
		}

		return mosaic;
	}

	/**
	 * Walks fDataNum entries, so fData must hold at least that many. Each service gets the shared
	 * fSupportedFields mask and its base fields, then its streams when allowed.
	 */
	public Services newServicesResponse (TLuaNotifySIServicesInfo info, Table fields) {
		int i;
		int fieldBitmask;
		int num;

		TLuaNotifySIServicesData[] data;
		Services services;

		services     = new Services(fields);
		fieldBitmask = info.fSupportedFields;
		data         = info.fData;
		num          = info.fDataNum;

		for (i = 0; i < num; i++) {
			int j;
			int streamNum;
			Service service;
			TLuaNotifySIServicesData entry;

			entry   = data[i];
			service = services.addService(
				fieldBitmask,
				entry.fId,
				entry.fIsAvailable,
				entry.fIsPartialReception,
				entry.fParentalControlRating,
				entry.fRunningStatus,
				entry.fServiceType,
				entry.fProviderName,
				entry.fServiceName);

			// Streams are only added when the stream field bit is set
			if ((info.fSupportedFields & 0x100) == 0) {
				continue;
			}

			streamNum = entry.fStreamNum;

			for (j = 0; j < streamNum; j++) {
				TLuaNotifySIServicesDataStream stream;

				stream = entry.fStream[j];

				service.addStream(
					stream.fPid,
					stream.fComponentTag,
					stream.fType,
					stream.fRegionSpecType,
					stream.fRegionSpec);
			}
		}

		return services;
	}

	/**
	 * Passes the DTVDate month through unchanged, so it stays one-based, unlike newCalendar, which
	 * subtracts one.
	 */
	public Time newTimeResponse (TLuaNotifySITimeInfo info) {
		DTVDate date;

		date = info.fDate;

		return new Time(
				date.mYear,
				date.mMonth,
				date.mDay,
				date.mHour,
				date.mMinute,
				date.mSecond);
	}

	/**
	 * Each of the five set helpers returns before reading its structure when its bit is clear, so
	 * a null sub-structure is only read when the bit is set. Here the bit is 0x40000, which is 1
	 * << 18.
	 */
	private void setLinkage (
			EPG.Entry entry,
			int fieldBitmask,
			TLuaNotifySIEpgDataLinkage linkage) {

		if ((fieldBitmask & 0x40000) == 0) {
			return;
		}

		entry.set(EPG.Field.linkage,
				linkage.fTsId,
				linkage.fNetworkId,
				linkage.fServiceId,
				linkage.fType,
				linkage.fData);
	}

	private void setHyperlink (
			EPG.Entry entry,
			int fieldBitmask,
			TLuaNotifySIEpgDataHyperlink hyperlink) {

		if ((fieldBitmask & 0x80000) == 0) {
			return;
		}

		entry.set(EPG.Field.hyperlink,
				hyperlink.fType,
				hyperlink.fDestinationType,
				hyperlink.fTsId,
				hyperlink.fNetworkId,
				hyperlink.fEventId,
				hyperlink.fComponentTag,
				hyperlink.fModuleId,
				hyperlink.fServiceId,
				hyperlink.fContentId,
				hyperlink.fUrl);
	}

	private void setSeries (
			EPG.Entry entry,
			int fieldBitmask,
			TLuaNotifySIEpgDataSeries series) {

		if ((fieldBitmask & 0x100000) == 0) {
			return;
		}

		entry.set(EPG.Field.series,
				series.fId,
				series.fRepeatLabel,
				series.fProgramPattern,
				series.fEpisodeNumber,
				series.fLastEpisodeNumber,
				series.fName);
	}

	/**
	 * Creates the group with its type first, then adds fDataNum members taken from fData, so fData
	 * must be at least that long.
	 */
	private void setEventGroup (
			EPG.Entry entry,
			int fieldBitmask,
			TLuaNotifySIEpgDataEventGroup eventGroup) {

		if ((fieldBitmask & 0x200000) == 0) {
			return;
		}

		int i;
		int num;

		EventGroup group;
		TLuaNotifySIEpgDataEventGroupData[] data;

		group = entry.setEventGroup(eventGroup.fType);
		data  = eventGroup.fData;
		num   = eventGroup.fDataNum;

		for (i = 0; i < num; i++) {
			TLuaNotifySIEpgDataEventGroupData entryData;

			entryData = data[i];

			group.add(
					entryData.fId,
					entryData.fTsId,
					entryData.fNetworkId,
					entryData.fServiceId);
		}
	}

	/**
	 * Each member needs non-null fCaUnit and fComponent; their id, tag count and tags are wrapped
	 * in a new CaUnit.
	 */
	private void setComponentGroup (
			EPG.Entry entry,
			int fieldBitmask,
			TLuaNotifySIEpgDataComponentGroup componentGroup) {

		if ((fieldBitmask & 0x400000) == 0) {
			return;
		}

		int i;
		int num;

		ComponentGroup group;
		TLuaNotifySIEpgDataComponentGroupData[] data;

		group = entry.setComponentGroup(componentGroup.fType);
		data  = componentGroup.fData;
		num   = componentGroup.fDataNum;

		for (i = 0; i < num; i++) {
			TLuaNotifySIEpgDataComponentGroupData entryData;
			TLuaNotifySIEpgDataComponentGroupDataCaUnit caUnitData;
			TLuaNotifySIEpgDataComponentGroupDataCaUnitComponent caUnitComponentData;

			entryData            = data[i];
			caUnitData           = entryData.fCaUnit;
			caUnitComponentData  = caUnitData.fComponent;

			group.add(
					entryData.fId,
					entryData.fTotalBitRate,
					entryData.fDescription,
					new CaUnit(
							caUnitData.fId,
							caUnitComponentData.fTagNum,
							caUnitComponentData.fTag));
		}
	}

	/**
	 * Each entry gets its base fields, with both DTVDates turned into Calendars, then the five
	 * optional parts in a fixed order. The helpers decide from fieldBitmask whether each part is
	 * added.
	 */
	public EPG newEPGResponse (TLuaNotifySIEpgInfo info, Table fields) {
		int i;
		int fieldBitmask;
		int num;

		EPG epg;
		TLuaNotifySIEpgData[] data;

		epg          = new EPG(fields);
		fieldBitmask = info.fSupportedFields;
		data         = info.fData;
		num          = info.fDataNum;

		for (i = 0; i < num; i++) {
			TLuaNotifySIEpgData entryData;
			EPG.Entry entry;

			entryData = data[i];
			entry     = epg.addEntry(
					fieldBitmask,
					newCalendar(entryData.fStartTime),
					newCalendar(entryData.fEndTime),
					entryData.fRunningStatus,
					entryData.fName,
					entryData.fOriginalNetworkId,
					entryData.fShortDescription,
					entryData.fExtendedDescription,
					entryData.fCopyrightId,
					entryData.fCopyrightInfo,
					entryData.fParentalRating,
					entryData.fParentalRatingDescription,
					entryData.fAudioLanguageCode,
					entryData.fAudioLanguageCode2,
					entryData.fDataContentLanguageCode,
					entryData.fDataContentText,
					entryData.fHasInteractivity,
					entryData.fLogoURI,
					entryData.fContentDescription);

			setLinkage(entry, fieldBitmask, entryData.fLinkage);
			setHyperlink(entry, fieldBitmask, entryData.fHyperlink);
			setSeries(entry, fieldBitmask, entryData.fSeries);
			setEventGroup(entry, fieldBitmask, entryData.fEventGroup);
			setComponentGroup(entry, fieldBitmask, entryData.fComponentGroup);
		}

		return epg;
	}

}
