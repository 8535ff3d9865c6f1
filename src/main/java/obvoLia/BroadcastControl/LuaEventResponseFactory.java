/*
 * Converts native SI notifications from the NCL DTV layer into LuaTable responses for a Lua
 * script, one public factory per SI type: services, epg, time and mosaic. Each factory returns a
 * table whose "class" is "si", whose "type" names the SI kind and whose "data" holds the payload,
 * and private helpers turn nested structures (streams, dates, linkage, hyperlinks, series, event
 * and component groups) into nested tables and lists. Where a fields list is given, only the keys
 * it names are copied; a null list copies all of them. All methods are static and keep no state,
 * and the declared InvalidObjectException is passed on to the caller.
 */
package obvoLia.BroadcastControl;

import android.util.Log;

import com.dalverix.ncl.NCLDtvType;

import obvoLia.PresentationEngineAPI.LuaList;
import obvoLia.PresentationEngineAPI.LuaTable;

import java.io.InvalidObjectException;
import java.util.Calendar;

/**
 * Factory producing response objects as demanded by Lua service for return.
 */
public class LuaEventResponseFactory {
	/**
	 * Tag for this class's log output, which is the warning about an invalid service index.
	 */
	private static final String TAG = LuaEventResponseFactory.class
			.getSimpleName();
	private static final boolean LOGW = true;

	/**
	 * Builds the table for one service. A null fields list copies all eight scalar keys; otherwise
	 * each key is copied only when named, so a list naming none of them yields just the stream
	 * list, if requested, or an empty table.
	 */
	private static LuaTable getService(NCLDtvType.TLuaNotifySIServicesData item,
			LuaList fields) throws InvalidObjectException {
		LuaTable service = new LuaTable();
		if (fields == null) {
			service.add("id", item.fId);
			service.add("isAvailable", item.fIsAvailable);
			service.add("isPartialReception", item.fIsPartialReception);
			service.add("parentalControlRating", item.fParentalControlRating);
			service.add("runningStatus", item.fRunningStatus);
			service.add("serviceType", item.fServiceType);
			service.add("providerName", item.fProviderName);
			service.add("serviceName", item.fServiceName);
		} else {
			if (fields.contains("id"))
				service.add("id", item.fId);
			if (fields.contains("isAvailable"))
				service.add("isAvailable", item.fIsAvailable);
			if (fields.contains("isPartialReception"))
				service.add("isPartialReception", item.fIsPartialReception);
			if (fields.contains("parentalControlRating"))
				service.add("parentalControlRating", item.fParentalControlRating);
			if (fields.contains("runningStatus"))
				service.add("runningStatus", item.fRunningStatus);
			if (fields.contains("serviceType"))
				service.add("serviceType", item.fServiceType);
			if (fields.contains("providerName"))
				service.add("providerName", item.fProviderName);
			if (fields.contains("serviceName"))
				service.add("serviceName", item.fServiceName);
		}
		// Streams are filtered apart from the scalar keys: the list is added for a null fields
		// list or when "stream" is named. Each stream table always carries all five stream keys,
		// whatever the fields list says.
		if (fields == null || fields.contains("stream")) {
			LuaList streams = new LuaList();
			NCLDtvType.TLuaNotifySIServicesDataStream[] fStreams = item.fStream;
			// The loop bound is fStreamNum, not fStream.length, so the count decides how many
			// array slots are read; a count of zero gives an empty "stream" list.
			for (int j = 0, n = item.fStreamNum; j < n; j++) {
				LuaTable stream = new LuaTable();
				NCLDtvType.TLuaNotifySIServicesDataStream itemStream = fStreams[j];
				stream.add("pid", itemStream.fPid);
				stream.add("componentTag", itemStream.fComponentTag);
				stream.add("type", itemStream.fType);
				stream.add("regionSpecType", itemStream.fRegionSpecType);
				stream.add("regionSpec", itemStream.fRegionSpec);
				streams.add(stream);
			}
			service.add("stream", streams);
		}
		return service;
	}

	/**
	 * Create a LuaTable representing a SI services response.
	 * 
	 * @param in_info
	 *            SI event
	 * @param fields
	 *            fields to add (not necessarily any)
	 * @param index
	 *            if immediate access requested, index of element in table
	 * @return Response table
	 * @throws InvalidObjectException
	 */
	public static LuaTable newServicesResponse(NCLDtvType.TLuaNotifySIServicesInfo in_info,
			LuaList fields, Integer index) throws InvalidObjectException {
		// The envelope keys go in first, and "data" is added last, once the service list is
		// complete.
		LuaTable response = new LuaTable();
		response.add("class", "si").add("type", "services");
		LuaList data = new LuaList();
		NCLDtvType.TLuaNotifySIServicesData[] items = in_info.fData;
		int m = in_info.fDataNum;
		// An out-of-range index is dropped rather than rejected. With fDataNum 3, index 3 or -1 is
		// logged and cleared, and the response then holds all three services.
		if (index != null && (index < 0 || index >= m)) {
			/* invalid index - behave as if none was passed */
			Log.w(TAG, "Invalid index " + index
					+ " in SI service info request (ignored, returning all services).");
			index = null;
		}
		// Without an index every service up to fDataNum is listed; with a valid index the list
		// holds exactly one service, still wrapped in a list.
		if (index == null) {
			for (int i = 0; i < m; i++)
				data.add(getService(items[i], fields));
		} else {
			data.add(getService(items[index], fields));
		}
		response.add("data", data);
		return response;
	}

	/**
	 * Starts from the current time so that, if setting the fields throws (a null date raises
	 * NullPointerException inside the try), the caller still gets a usable Calendar. The
	 * six-argument set leaves milliseconds at the current time's value. Example: mMonth 3 is
	 * stored as Calendar month 2, March.
	 */
	private static Calendar getCalendar(NCLDtvType.DTVDate dtvDate) {
		Calendar calendar = Calendar.getInstance();
		try {
			/** @note Calendar months start at 0. */
			calendar.set(dtvDate.mYear, dtvDate.mMonth - 1, dtvDate.mDay,
					dtvDate.mHour, dtvDate.mMinute, dtvDate.mSecond);
		} catch (Exception e) {
			/* invalid date: keep the current time */
		}

		return calendar;
	}

	/**
	 * A null linkage yields an empty table rather than no key, so a requested "linkage" entry is
	 * always present.
	 */
	private static LuaTable getLinkage(NCLDtvType.TLuaNotifySIEpgDataLinkage linkage)
			throws InvalidObjectException {
		if (linkage == null)
			return new LuaTable();
		return new LuaTable().add("tsId", linkage.fTsId)
				.add("networkId", linkage.fNetworkId)
				.add("serviceId", linkage.fServiceId).add("type", linkage.fType)
				.add("data", linkage.fData);
	}

	/**
	 * As with linkage, a null hyperlink becomes an empty table, so the "hyperlink" key is present
	 * whenever it is requested.
	 */
	private static LuaTable getHyperlink(NCLDtvType.TLuaNotifySIEpgDataHyperlink link)
			throws InvalidObjectException {
		if (link == null)
			return new LuaTable();
		return new LuaTable().add("type", link.fType)
				.add("destinationType", link.fDestinationType)
				.add("tsId", link.fTsId).add("networkId", link.fNetworkId)
				.add("eventId", link.fEventId)
				.add("componentTag", link.fComponentTag)
				.add("moduleId", link.fModuleId)
				.add("serviceId", link.fServiceId)
				.add("contentId", link.fContentId).add("url", link.fUrl);
	}

	/**
	 * A null series becomes an empty table; otherwise all six series fields are copied with no
	 * field filtering.
	 */
	private static LuaTable getSeries(NCLDtvType.TLuaNotifySIEpgDataSeries series)
			throws InvalidObjectException {
		if (series == null)
			return new LuaTable();
		return new LuaTable().add("id", series.fId)
				.add("repeatLabel", series.fRepeatLabel)
				.add("programPattern", series.fProgramPattern)
				.add("episodeNumber", series.fEpisodeNumber)
				.add("lastEpisodeNumber", series.fLastEpisodeNumber)
				.add("name", series.fName);
	}

	/**
	 * A null group becomes an empty table. Within a group, a null entry becomes an empty table as
	 * well, so the data list always has exactly fDataNum elements.
	 */
	private static LuaTable getEventGroup(NCLDtvType.TLuaNotifySIEpgDataEventGroup group)
			throws InvalidObjectException {
		if (group == null)
			return new LuaTable();

		LuaList data = new LuaList();
		int n = group.fDataNum;
		for (int i = 0; i < n; i++) {
			NCLDtvType.TLuaNotifySIEpgDataEventGroupData item = group.fData[i];
			data.add(item == null ? new LuaTable() : new LuaTable()
					.add("id", item.fId).add("tsId", item.fTsId)
					.add("networkId", item.fNetworkId)
					.add("serviceId", item.fServiceId));
		}
		return new LuaTable().add("type", group.fType).add("data", data);
	}

	private static LuaTable getComponentGroup(
			NCLDtvType.TLuaNotifySIEpgDataComponentGroup compGroup)
			throws InvalidObjectException {
		if (compGroup == null)
			return new LuaTable();
		LuaList data = new LuaList();
		/*
		 * the data members' lengths and actual array sizes should be identical
		 */
		assert compGroup.fDataNum == compGroup.fData.length;

		// The loop count comes from fDataNum, as for the other nested lists.
		int m = compGroup.fDataNum;

		/* loop through the component group items */
		for (int i = 0; i < m; i++) {
			NCLDtvType.TLuaNotifySIEpgDataComponentGroupData item = compGroup.fData[i];
			LuaTable entry = new LuaTable()
					.add("id", item.fId)
					.add("totalBitRate", item.fTotalBitRate)
					.add("description", item.fDescription);
			// The CA unit and its components are present only when the group carries them; the
			// component list copies the whole fTag array.
			if (item.fCaUnit != null) {
				LuaTable caUnit = new LuaTable().add("id", item.fCaUnit.fId);
				if (item.fCaUnit.fComponent != null)
					caUnit.add("component", new LuaList().addAll(item.fCaUnit.fComponent.fTag));
				entry.add("caUnit", caUnit);
			}
			data.add(entry);
		}
		return new LuaTable().add("type", compGroup.fType).add("data", data);
	}

	public static LuaTable newEPGResponse(NCLDtvType.TLuaNotifySIEpgInfo in_info,
			LuaList fields) throws InvalidObjectException {
		// With no info or no data array, the envelope is still returned, with "data" set to null.
		if (in_info == null || in_info.fData == null)
			/* "graceful exit" */
			return new LuaTable().add("class", "si").add("type", "epg")
					.add("data", null);
		LuaTable response = new LuaTable();
		response.add("class", "si").add("type", "epg");
		LuaList data = new LuaList();
		NCLDtvType.TLuaNotifySIEpgData[] items = in_info.fData;
		// fDataNum sets how many EPG events are read from fData.
		int m = in_info.fDataNum;
		for (int i = 0; i < m; i++) {
			LuaTable data_item = new LuaTable();
			NCLDtvType.TLuaNotifySIEpgData item = items[i];

			// A null fields list copies every scalar key and all five nested structures. Otherwise
			// each key is tested on its own, so the order of names in the list does not matter.
			if (fields == null) {
				data_item.add("startTime", getCalendar(item.fStartTime));
				data_item.add("endTime", getCalendar(item.fEndTime));
				data_item.add("runningStatus", item.fRunningStatus);
				data_item.add("name", item.fName);
				data_item.add("originalNetworkId", item.fOriginalNetworkId);
				data_item.add("shortDescription", item.fShortDescription);
				data_item.add("extendedDescription", item.fExtendedDescription);
				data_item.add("copyrightId", item.fCopyrightId);
				data_item.add("copyrightInfo", item.fCopyrightInfo);
				data_item.add("parentalRating", item.fParentalRating);
				data_item.add("parentalRatingDescription",
						item.fParentalRatingDescription);
				data_item.add("audioLanguageCode", item.fAudioLanguageCode);
				data_item.add("audioLanguageCode2", item.fAudioLanguageCode2);
				data_item.add("dataContentLanguageCode",
						item.fDataContentLanguageCode);
				data_item.add("dataContentText", item.fDataContentText);
				data_item.add("hasInteractivity", item.fHasInteractivity);
				data_item.add("logoURI", item.fLogoURI);

				// Each nested helper returns an empty table for a null structure, so these keys
				// are always present in the all-fields case.
				data_item.add("linkage", getLinkage(item.fLinkage));
				data_item.add("hyperlink", getHyperlink(item.fHyperlink));
				data_item.add("series", getSeries(item.fSeries));
				data_item.add("eventGroup", getEventGroup(item.fEventGroup));
				data_item.add("componentGroup",
						getComponentGroup(item.fComponentGroup));
			} else {
				if (fields.contains("startTime"))
					data_item.add("startTime", getCalendar(item.fStartTime));
				if (fields.contains("endTime"))
					data_item.add("endTime", getCalendar(item.fEndTime));
				if (fields.contains("runningStatus"))
					data_item.add("runningStatus", item.fRunningStatus);
				if (fields.contains("name"))
					data_item.add("name", item.fName);
				if (fields.contains("originalNetworkId"))
					data_item.add("originalNetworkId", item.fOriginalNetworkId);
				if (fields.contains("shortDescription"))
					data_item.add("shortDescription", item.fShortDescription);
				if (fields.contains("extendedDescription"))
					data_item
							.add("extendedDescription", item.fExtendedDescription);
				if (fields.contains("copyrightId"))
					data_item.add("copyrightId", item.fCopyrightId);
				if (fields.contains("copyrightInfo"))
					data_item.add("copyrightInfo", item.fCopyrightInfo);
				if (fields.contains("parentalRating"))
					data_item.add("parentalRating", item.fParentalRating);
				if (fields.contains("parentalRatingDescription"))
					data_item.add("parentalRatingDescription",
							item.fParentalRatingDescription);
				if (fields.contains("audioLanguageCode"))
					data_item.add("audioLanguageCode", item.fAudioLanguageCode);
				if (fields.contains("audioLanguageCode2"))
					data_item.add("audioLanguageCode2", item.fAudioLanguageCode2);
				if (fields.contains("dataContentLanguageCode"))
					data_item.add("dataContentLanguageCode",
							item.fDataContentLanguageCode);
				if (fields.contains("dataContentText"))
					data_item.add("dataContentText", item.fDataContentText);
				if (fields.contains("hasInteractivity"))
					data_item.add("hasInteractivity", item.fHasInteractivity);
				if (fields.contains("logoURI"))
					data_item.add("logoURI", item.fLogoURI);

				if (fields.contains("linkage"))
					data_item.add("linkage", getLinkage(item.fLinkage));
				if (fields.contains("hyperlink"))
					data_item.add("hyperlink", getHyperlink(item.fHyperlink));
				if (fields.contains("series"))
					data_item.add("series", getSeries(item.fSeries));
				if (fields.contains("eventGroup"))
					data_item.add("eventGroup", getEventGroup(item.fEventGroup));
				if (fields.contains("componentGroup"))
					data_item.add("componentGroup",
							getComponentGroup(item.fComponentGroup));
			}

			// Positions 0 to 3 are read: the result is a four-element list, present only when the
			// event has a content descriptor.
			if ((fields == null || fields.contains("contentDescription"))
					&& item.fContentDescription != null)
				data_item.add(
						"contentDescription",
						new LuaList().add(item.fContentDescription[0])
								.add(item.fContentDescription[1])
								.add(item.fContentDescription[2])
								.add(item.fContentDescription[3]));

			data.add(data_item);
		}
		response.add("data", data);
		return response;
	}

	/**
	 * Create new contents for time response based on SI event.
	 * 
	 * @param in_info
	 *            The SI event
	 * @return Updated response, i.e. Lua table specifying contents
	 * @throws InvalidObjectException
	 */
	public static LuaTable newTimeResponse(NCLDtvType.TLuaNotifySITimeInfo in_info)
			throws InvalidObjectException {
		// Mirrors the EPG case: with no info or no date, "data" is null.
		if (in_info == null || in_info.fDate == null)
			// "graceful exit"
			return new LuaTable().add("class", "si").add("type", "time")
					.add("data", null);
		NCLDtvType.DTVDate d = in_info.fDate;
		LuaTable response = new LuaTable().add("class", "si").add("type",
				"time");
		// Unlike getCalendar, the month is passed on as delivered, with no shift to a zero-based
		// value, and the date fields go out as separate numbers rather than as a Calendar.
		response.add(
				"data",
				new LuaTable().add("year", d.mYear).add("month", d.mMonth)
						.add("day", d.mDay).add("hours", d.mHour)
						.add("minutes", d.mMinute).add("seconds", d.mSecond));
		return response;
	}

	/**
	 * Create new contents for mosaic response based on SI event.
	 * 
	 * @param in_info
	 *            The SI event
	 * @return Updated response, i.e. Lua table specifying contents
	 * @throws InvalidObjectException
	 */
	public static LuaTable newMosaicResponse(NCLDtvType.TLuaNotifySIMosaicInfo in_info,
			LuaList fields) throws InvalidObjectException {
		// Builds a grid as a list of rows, each a list of cells, reading entries row by row, so
		// entries must hold at least fDataHorizonNum × fDataVerticalNum items.
		NCLDtvType.TLuaNotifySIMosaicData[] entries = in_info.fData;
		LuaList matrix = new LuaList();
		int k = 0; // counts entries
		int h = in_info.fDataHorizonNum; // i = k % h at all times
		int v = in_info.fDataVerticalNum;
		for (int j = 0; j < v; j++) {
			LuaList line = new LuaList();
			// k advances together with i and is never reset, so cell (j, i) reads entry j*h + i.
			// With h = 3 and v = 2, row 1, column 0 reads entry 3.
			for (int i = 0; i < h; i++, k++) {
				NCLDtvType.TLuaNotifySIMosaicData entry = entries[k];
				LuaTable cell = new LuaTable();
				// A null fields list copies all nine cell keys. The "logicalId" key is filled from
				// fLogicallId.
				if (fields == null) {
					cell.add("logicalId", entry.fLogicallId);
					cell.add("presentationInfo", entry.fPresentationInfo);
					cell.add("id", entry.fId);
					cell.add("linkageInfo", entry.fLinkageInfo);
					cell.add("bouquetId", entry.fBouquetId);
					cell.add("networkId", entry.fNetworkId);
					cell.add("tsId", entry.fTsId);
					cell.add("serviceId", entry.fServiceId);
					cell.add("eventId", entry.fEventId);
				} else {
					if (fields.contains("logicalId"))
						cell.add("logicalId", entry.fLogicallId);
					if (fields.contains("presentationInfo"))
						cell.add("presentationInfo", entry.fPresentationInfo);
					if (fields.contains("id"))
						cell.add("id", entry.fId);
					if (fields.contains("linkageInfo"))
						cell.add("linkageInfo", entry.fLinkageInfo);
					if (fields.contains("bouquetId"))
						cell.add("bouquetId", entry.fBouquetId);
					if (fields.contains("networkId"))
						cell.add("networkId", entry.fNetworkId);
					if (fields.contains("tsId"))
						cell.add("tsId", entry.fTsId);
					if (fields.contains("serviceId"))
						cell.add("serviceId", entry.fServiceId);
					if (fields.contains("eventId"))
						cell.add("eventId", entry.fEventId);
				}
				line.add(cell);
			}
			matrix.add(line);
		}
		// The grid is the "data" value: one list per row, with cells in column order.
		return new LuaTable().add("class", "si").add("type", "mosaic")
				.add("data", matrix);
	}
}
