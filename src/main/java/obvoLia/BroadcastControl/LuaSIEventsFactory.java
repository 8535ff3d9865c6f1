/*
 * Turns parsed broadcast tables (SDT, PMT, NIT, EIT, TOT) into the TLuaNotify* records handed to
 * the script layer for service, EPG, mosaic and time notifications. Each builder returns an empty
 * record when its key tables are missing. Otherwise it walks the table's entries and descriptors
 * and copies the values it recognises into fresh data items. While doing so it records every field
 * it filled in a local Table named supported, which at the end is passed with the full field list
 * to newFieldBitmask to produce fSupportedFields. Nothing is kept between calls: every call builds
 * its own arrays and its own supported set.
 */
package obvoLia.BroadcastControl;

import android.util.Log;

import com.dalverix.ncl.NCLDtvType;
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
import com.dalverix.ncl.NCLDtvType.TLuaNotifySITimeInfo;

import obvoLia.BroadcastControl.PSI.EIT;
import obvoLia.BroadcastControl.PSI.NIT;
import obvoLia.BroadcastControl.PSI.PMT;
import obvoLia.BroadcastControl.PSI.SDT;
import obvoLia.BroadcastControl.PSI.TOT;
import obvoLia.BroadcastControl.PSI.Types.SIDescriptor;
import obvoLia.BroadcastControl.PSI.Types.SIDescriptor.ExtensionDescriptor.ExtSIDescriptor;
import obvoLia.PresentationEngineAPI.LuaTable;
import obvoLia.Util;
import obvoLia.access.AccessFactories;
import obvoLia.lua.Table;
import obvoLia.lua.event.si.Mosaic;
import obvoLia.lua.event.si.epg.EPG;
import obvoLia.lua.event.si.services.Service;
import obvoLia.lua.event.si.services.Stream;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Holds only static builders; it is never instantiated, and each method reads its arguments
 * without changing them.
 */
public abstract class LuaSIEventsFactory {
	private static final String TAG = "LuaSIEvents";
	/**
	 * Compile-time switch for the debug log in the EPG builder; with it false the Log.d call is
	 * skipped.
	 */
	private static final boolean LOGD = true;
	
	/**
	 * Builds the service record for the single program the PMT describes: only SDT entries whose
	 * service_id equals pmt.prog_num() become items, so a matching SDT normally yields one item
	 * and a mismatch yields none.
	 */
	public static NCLDtvType.TLuaNotifySIServicesInfo newTLuaNotifySIServicesInfo(SDT sdt, PMT pmt, NIT nit) {
		NCLDtvType.TLuaNotifySIServicesInfo in_info;
		in_info = new NCLDtvType.TLuaNotifySIServicesInfo();
		
		// Both tables are needed, so the empty answer has zero items and no supported fields; nit
		// may be null and only disables the partial-reception lookup.
		if (sdt == null || pmt == null) {
			in_info.fDataNum = 0;
			in_info.fSupportedFields = 0;
			in_info.fData = new NCLDtvType.TLuaNotifySIServicesData[0];
			return in_info;
		}
		
		// Collects every Service and Stream field key that gets filled in any item; the same set
		// is shared by all items and is used once at the end to build the bitmask.
		Table supported = new Table(Service.Field.values().length);
		
		if (sdt.services.length > 0) {
			ArrayList<NCLDtvType.TLuaNotifySIServicesData> arrayServices = new ArrayList<NCLDtvType.TLuaNotifySIServicesData>();
			for (SDT.Service service : sdt.services) {
				// Services for other programs are skipped, so fData holds only the entry for the
				// program carried by this PMT.
				if (service.service_id != pmt.prog_num())
					continue;
				
				NCLDtvType.TLuaNotifySIServicesData item = new NCLDtvType.TLuaNotifySIServicesData();
				{
					// Masking turns the signed short into its unsigned value, for example a
					// service_id of -1 (0xFFFF) becomes 65535 rather than -1.
					item.fId = service.service_id & 0xffff;
					
					item.fRunningStatus = service.running_status & 0xff;
					
					// The contains check on the first key of a group keeps each group from being
					// added again for the second and later items.
					if (!supported.contains(Service.Field.id)) {
						supported.add(Service.Field.id);
						supported.add(Service.Field.runningStatus);
					}
						
					{
						// Starts false, so a service with no country availability descriptor is
						// reported as not available, while the field is still flagged as
						// supported.
						item.fIsAvailable = false;
						if (!supported.contains(Service.Field.isAvailable)) {
							supported.add(Service.Field.isAvailable);
						}
						for (SIDescriptor desc : service.descriptors) {
							if (desc instanceof SIDescriptor.CountryAvailabilityDescriptor) {
								SIDescriptor.CountryAvailabilityDescriptor d = (SIDescriptor.CountryAvailabilityDescriptor) desc;
								// The country code "BRA" is matched ignoring case; a match in any
								// country availability descriptor sets availability, and break
								// only leaves the loop over codes.
								for (String country : d.country_codes)
									if ("BRA".equalsIgnoreCase(country)) {
										item.fIsAvailable = true;
										break;
									}
							} else if (desc instanceof SIDescriptor.ParentalRatingDescriptor) {
								SIDescriptor.ParentalRatingDescriptor d = (SIDescriptor.ParentalRatingDescriptor) desc;
								
								// When several parental rating descriptors exist, the last one
								// read wins.
								item.fParentalControlRating = d.rating;
								
								if (!supported.contains(Service.Field.parentalControlRating)) {
									supported.add(Service.Field.parentalControlRating);
								}
							} else if (desc instanceof SIDescriptor.ServiceDescriptor) {
								// NCLua: dvb servicetype
								SIDescriptor.ServiceDescriptor d = (SIDescriptor.ServiceDescriptor) desc;
								
								// Type, provider name and service name come from the same
								// descriptor and are flagged together, so they are either all
								// supported or none.
								item.fServiceType = d.service_type & 0xff;
								item.fProviderName = d.service_provider_name;
								item.fServiceName = d.service_name;
								
								if (!supported.contains(Service.Field.serviceType)) {
									supported.add(Service.Field.serviceType);
									supported.add(Service.Field.providerName);
									supported.add(Service.Field.serviceName);
								}
							}
						}
					}
						
					{
						// Defaults to false and is always flagged as supported, even when nit is
						// null and the NIT is never searched.
						item.fIsPartialReception = false;
						if (!supported.contains(Service.Field.isPartialReception)) {
							supported.add(Service.Field.isPartialReception);
						}
						// Every transport stream entry of the NIT is searched; a match on
						// prog_num() in any partial reception descriptor marks the service.
						if (nit != null && nit.tsInfo != null && nit.tsInfo.length > 0) {
							for (NIT.TSInfo tsinfo : nit.tsInfo)
								for (SIDescriptor desc : tsinfo.ts_desc) {
									if (desc instanceof SIDescriptor.PartialReceptionDescriptor) {
										SIDescriptor.PartialReceptionDescriptor d = (SIDescriptor.PartialReceptionDescriptor) desc;
										
										for (short id : d.service_ids)
											if (id == pmt.prog_num()) {
												item.fIsPartialReception = true;
												break;
											}
									}
								}
						}
					}
					
					{
						ArrayList<NCLDtvType.TLuaNotifySIServicesDataStream> arrayStreams;
						arrayStreams = new ArrayList<NCLDtvType.TLuaNotifySIServicesDataStream>();
						// Each elementary stream of the PMT becomes one stream entry, in PMT
						// order, whether or not it has any descriptors.
						for (PMT.StreamInfo strInfo : pmt.streamInfo) {
							NCLDtvType.TLuaNotifySIServicesDataStream stream = new NCLDtvType.TLuaNotifySIServicesDataStream();
							{
								if (!supported.contains(Service.Field.stream)) {
									supported.add(Service.Field.stream);
								}
								
								// The pid is masked to its unsigned 16-bit value and the stream
								// type to its unsigned 8-bit value, matching the masking used for
								// the service id.
								stream.fPid = strInfo.elementary_pid & 0xffff;
								stream.fType = strInfo.stream_type & 0xff;
								
								if (!supported.contains(Stream.Field.pid)) {
									supported.add(Stream.Field.pid);
									supported.add(Stream.Field.type);
								}
								
								// Only stream identifier descriptors and extension descriptors
								// that wrap a target region descriptor are read; all other ES
								// descriptors are ignored.
								for (SIDescriptor desc : strInfo.es_info) {
									if (desc instanceof SIDescriptor.StreamIdentifierDescriptor) {
										SIDescriptor.StreamIdentifierDescriptor d = (SIDescriptor.StreamIdentifierDescriptor) desc;
										
										// NCLua: dvb componentTag
										stream.fComponentTag = d.component_tag & 0xff;
										
										if (!supported.contains(Stream.Field.componentTag)) {
											supported.add(Stream.Field.componentTag);
										}
									} else if (desc instanceof SIDescriptor.ExtensionDescriptor) {
										SIDescriptor.ExtensionDescriptor d = (SIDescriptor.ExtensionDescriptor) desc;
										// Region type and region spec are copied as a pair and
										// flagged together.
										if (d.ext_descriptor instanceof ExtSIDescriptor.TargetRegionDescriptor) {
											ExtSIDescriptor.TargetRegionDescriptor ext = (ExtSIDescriptor.TargetRegionDescriptor) d.ext_descriptor;
											stream.fRegionSpecType = ext.region_spec_type & 0xff;
											stream.fRegionSpec = ext.target_region_spec;
											if (!supported.contains(Stream.Field.regionSpecType)) {
												supported.add(Stream.Field.regionSpecType);
												supported.add(Stream.Field.regionSpec);
											}
										}
									}
									
								}
								
							}
							arrayStreams.add(stream);
						}
						
						// The count is taken from the converted array so fStreamNum always equals
						// fStream.length, including 0 for a PMT with no streams.
						item.fStream = arrayStreams.toArray(new NCLDtvType.TLuaNotifySIServicesDataStream[0]);
						item.fStreamNum = item.fStream.length;
					}
					
				}
				arrayServices.add(item);
			}
			
			// fDataNum is set from the same array so the two cannot disagree.
			in_info.fData = arrayServices.toArray(new NCLDtvType.TLuaNotifySIServicesData[0]);
			in_info.fDataNum = in_info.fData.length;
		}
		
		// Built after all items so the mask reflects the union of fields found in every item, not
		// just the last one.
		in_info.fSupportedFields = AccessFactories.getDefaultInstance().newFieldBitmask(
				Service.Field.values(), supported);
		
		return in_info;
	}
	
	/**
	 * Builds EPG items from the EIT events picked by the request in luaevent: its "stage" string
	 * selects current, next, a time window or all events, and the TOT supplies the clock used to
	 * choose them.
	 */
	public static TLuaNotifySIEpgInfo newTLuaNotifySIEpgInfo(EIT.EPG epg, TOT tot, PMT pmt, LuaTable luaevent) {
		TLuaNotifySIEpgInfo in_info = new TLuaNotifySIEpgInfo();
		
		// luaevent is read only after this check, so a call with null epg or tot is valid even
		// with a null luaevent; the recursive call below relies on this.
		if ((epg == null) || (tot == null)) {
			in_info.fDataNum = 0;
			in_info.fSupportedFields = 0;
			in_info.fData = new TLuaNotifySIEpgData[0];
			return in_info;
		}
		
		String stage = luaevent.getString("stage");
		if (LOGD) Log.d(TAG, String.format("newTLuaNotifySIEpgInfo stage:'%s'", stage));
		
		EIT.Event[] events;
		// The stage names are compared exactly and case-sensitively; any other value, including a
		// missing stage, falls through to the full event list.
		if ("current".equals(stage)) {
			events = new EIT.Event[] { epg.getCurrent(tot) };
		} else if ("next".equals(stage)) {
			// eventId is optional; without it cur stays null and getNext receives null as the
			// reference event.
			Integer eventId = luaevent.getInteger("eventId");
			EIT.Event cur = null;
			if (eventId != null)
				cur = epg.getEvent(eventId.shortValue());
			events = new EIT.Event[] { epg.getNext(tot, cur) };
		} else if ("schedule".equals(stage)) {
			Object start = luaevent.get("startTime");
			Object end = luaevent.get("endTime");
			// The raw startTime and endTime objects are passed through unconverted; getInterval
			// decides how to read them.
			events = epg.getInterval(start, end, tot);
		} else {
			events = epg.getEvents();
		}
		
		// No current or next event: the empty answer
		if (events.length == 1 && events[0] == null)
			return newTLuaNotifySIEpgInfo(null, null, null, null);

		// Shared set of EPG field keys filled in any item; it drives the final bitmask.
		Table supported = new Table(EPG.Field.values().length);
		
		if (events.length > 0) {
			ArrayList<TLuaNotifySIEpgData> arrayEpg = new ArrayList<TLuaNotifySIEpgData>();
			for (EIT.Event event : events) {
				TLuaNotifySIEpgData item = new TLuaNotifySIEpgData();
				{
					// The start time is taken through getOffsetStartTime(tot), so it is already
					// adjusted by the TOT before being copied into fStartTime.
					EIT.Date start = new EIT.Date(event.getOffsetStartTime(tot));
					// Broadcast times are plain clock times: no zone, so no daylight-saving shift
					Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					// clear() zeroes every field, including milliseconds, so the end time computed
					// below has millisecond 0 and no leftover value from the current clock.
					cal.clear();
					{
						item.fStartTime = new DTVDate(start.year, start.month, start.day,
								start.dayOfWeek, start.time.hour, start.time.minute,
								start.time.second, (short) 0);
						
						// Calendar months count from 0, hence month - 1 here and + 1 when reading
						// the end time back.
						cal.set(start.year, start.month - 1, start.day, start.time.hour,
								start.time.minute, start.time.second);
						
						// The end time is start plus duration: for a start of 31 Dec 23:30:00 and
						// a duration of 01:15:00 the calendar rolls over to 1 Jan of the next
						// year, 00:45:00.
						EIT.Time duration = new EIT.Time(event.duration);
						cal.add(Calendar.HOUR, duration.hour);
						cal.add(Calendar.MINUTE, duration.minute);
						cal.add(Calendar.SECOND, duration.second);
						
						// DAY_OF_WEEK comes from Calendar, where Sunday is 1 and Saturday is 7,
						// while fStartTime keeps the day-of-week value from the broadcast date.
						item.fEndTime = new DTVDate((short) cal.get(Calendar.YEAR),
								(byte) (cal.get(Calendar.MONTH) + 1), (byte) cal.get(Calendar.DAY_OF_MONTH),
								(byte) cal.get(Calendar.DAY_OF_WEEK),
								(byte) cal.get(Calendar.HOUR_OF_DAY),
								(byte) cal.get(Calendar.MINUTE), (byte) cal.get(Calendar.SECOND),
								(short) cal.get(Calendar.MILLISECOND));
						
						item.fRunningStatus = event.running_status;
					}
					{
						// Every item gets the original network id of the last EIT held by epg, not
						// a per-event value.
						item.fOriginalNetworkId = epg.getLastEit().orig_nw_id;
					}
					
					// These four fields are filled for every event, so after the first item they
					// are always flagged.
					if (!supported.contains(EPG.Field.startTime)) {
						supported.add(EPG.Field.startTime);
						supported.add(EPG.Field.endTime);
						supported.add(EPG.Field.runningStatus);
						supported.add(EPG.Field.originalNetworkId);
					}
					
					{
						// When a descriptor type appears more than once for an event, the later
						// descriptor overwrites the earlier one in the item.
						for (SIDescriptor desc : event.descriptors) {
							if (desc instanceof SIDescriptor.ShortEventDescriptor) {
								SIDescriptor.ShortEventDescriptor d = (SIDescriptor.ShortEventDescriptor) desc;
								item.fName = d.event_name;
								item.fShortDescription = d.text;
								if (!supported.contains(EPG.Field.name)) {
									supported.add(EPG.Field.name);
									supported.add(EPG.Field.shortDescription);
								}
							} else if (desc instanceof SIDescriptor.ExtendedEventDescriptor) {
								SIDescriptor.ExtendedEventDescriptor d = (SIDescriptor.ExtendedEventDescriptor) desc;
								item.fExtendedDescription = d.text;
								if (!supported.contains(EPG.Field.extendedDescription)) {
									supported.add(EPG.Field.extendedDescription);
								}
							} else if (desc instanceof SIDescriptor.CopyrightDescriptor) {
								SIDescriptor.CopyrightDescriptor d = (SIDescriptor.CopyrightDescriptor) desc;
								item.fCopyrightId = d.copyright_id;
								item.fCopyrightInfo = new String(d.add_copyright_info);
								if (!supported.contains(EPG.Field.copyrightId)) {
									supported.add(EPG.Field.copyrightId);
									supported.add(EPG.Field.copyrightInfo);
								}
							} else if (desc instanceof SIDescriptor.ParentalRatingDescriptor) {
								SIDescriptor.ParentalRatingDescriptor d;
								d = (SIDescriptor.ParentalRatingDescriptor) desc;
								
								item.fParentalRating = d.Age();
								item.fParentalRatingDescription = d.Description();
								if (!supported.contains(EPG.Field.parentalRating)) {
									supported.add(EPG.Field.parentalRating);
									supported.add(EPG.Field.parentalRatingDescription);
								}
							} else if (desc instanceof SIDescriptor.AudioComponentDescriptor) {
								SIDescriptor.AudioComponentDescriptor d = (SIDescriptor.AudioComponentDescriptor) desc;
								item.fAudioLanguageCode = d.iso639_lang_code;
								item.fAudioLanguageCode2 = d.iso639_lang_code_2;
								if (!supported.contains(EPG.Field.audioLanguageCode)) {
									supported.add(EPG.Field.audioLanguageCode);
									supported.add(EPG.Field.audioLanguageCode2);
								}
							} else if (desc instanceof SIDescriptor.DataContentDescriptor) {
								SIDescriptor.DataContentDescriptor d = (SIDescriptor.DataContentDescriptor) desc;
								item.fDataContentLanguageCode = d.iso639_lang_code;
								item.fDataContentText = d.text;
								if (!supported.contains(EPG.Field.dataContentLanguageCode)) {
									supported.add(EPG.Field.dataContentLanguageCode);
									supported.add(EPG.Field.dataContentText);
								}
							} else if (desc instanceof SIDescriptor.LogoTransmissionDescriptor) {
								SIDescriptor.LogoTransmissionDescriptor d;
								d = (SIDescriptor.LogoTransmissionDescriptor) desc;
								
								item.fLogoURI = d.logo;
								if (!supported.contains(EPG.Field.logoURI))
									supported.add(EPG.Field.logoURI);
							} else if (desc instanceof SIDescriptor.ContentDescriptor) {
								SIDescriptor.ContentDescriptor d;
								d = (SIDescriptor.ContentDescriptor) desc;
								
								// NCLua: EPGContent 1st content
								if (d.contents != null && d.contents.length > 0) {
									SIDescriptor.ContentDescriptor.Content cont = d.contents[0];
									// The user byte is split into its high and low nibble, so a
									// user_byte of 0x5A gives the four values nibble1, nibble2, 5,
									// 10.
									item.fContentDescription = new char[] {
											(char) cont.cont_nibble_lvl_1,
											(char) cont.cont_nibble_lvl_2,
											(char) ((cont.user_byte >> 4) & 0x0f),
											(char) (cont.user_byte & 0x0f) };
									if (!supported.contains(EPG.Field.contentDescription))
										supported.add(EPG.Field.contentDescription);
								}
							} else if (desc instanceof SIDescriptor.LDTLinkageDescriptor) {
								// NCLua: EPGLinkage
								SIDescriptor.LDTLinkageDescriptor d;
								d = (SIDescriptor.LDTLinkageDescriptor) desc;
								
								TLuaNotifySIEpgDataLinkage linkage = new TLuaNotifySIEpgDataLinkage();
								{
									linkage.fTsId = d.transp_stream_id;
									linkage.fNetworkId = d.orig_network_id;
									linkage.fServiceId = d.orig_serv_id;
									if (!supported.contains(EPG.Field.linkage)) {
										supported.add(EPG.Field.linkage);
										
										supported.add(EPG.Linkage.tsId);
										supported.add(EPG.Linkage.networkId);
										supported.add(EPG.Linkage.serviceId);
									}
									
									// Linkage type and data come from the first description only;
									// without descriptions the linkage still carries ts, network
									// and service ids.
									if (d.descriptions != null && d.descriptions.length > 0) {
										SIDescriptor.LDTLinkageDescriptor.Description description = d.descriptions[0];
										linkage.fType = description.desc_type;
										// The user-defined bytes are converted by
										// Util.Buffer.GetBslbf before being stored as linkage
										// data.
										linkage.fData = Util.Buffer.GetBslbf(description.user_defined);
										if (!supported.contains(EPG.Linkage.type)) {
											supported.add(EPG.Linkage.type);
											supported.add(EPG.Linkage.data);
										}
									}
								}
								
								item.fLinkage = linkage;
							} else if (desc instanceof SIDescriptor.HyperlinkDescriptor) {
								// NCLua: EPGHyperlink
								SIDescriptor.HyperlinkDescriptor d;
								d = (SIDescriptor.HyperlinkDescriptor) desc;
								
								TLuaNotifySIEpgDataHyperlink hyperlink = new TLuaNotifySIEpgDataHyperlink();
								{
									hyperlink.fType = d.hyperlink_type;
									hyperlink.fDestinationType = d.link_dest_type;
									if (!supported.contains(EPG.Field.hyperlink)) {
										supported.add(EPG.Field.hyperlink);
										
										supported.add(EPG.Hyperlink.type);
										supported.add(EPG.Hyperlink.destinationType);
										supported.add(EPG.Hyperlink.tsId);
									}
								}
								
								item.fHyperlink = hyperlink;
							} else if (desc instanceof SIDescriptor.SeriesDescriptor) {
								// NCLua EPGSeries
								SIDescriptor.SeriesDescriptor d = (SIDescriptor.SeriesDescriptor) desc;
								
								TLuaNotifySIEpgDataSeries series = new TLuaNotifySIEpgDataSeries();
								{
									series.fId = d.series_id;
									series.fRepeatLabel = d.repeat_label;
									series.fProgramPattern = d.program_pattern;
									series.fEpisodeNumber = d.episode_num;
									series.fLastEpisodeNumber = d.last_episode_num;
									series.fName = d.series_name;
									
									if (!supported.contains(EPG.Field.series)) {
										supported.add(EPG.Field.series);
										
										supported.add(EPG.Series.id);
										supported.add(EPG.Series.repeatLabel);
										supported.add(EPG.Series.programPattern);
										supported.add(EPG.Series.episodeNumber);
										supported.add(EPG.Series.lastEpisodeNumber);
										supported.add(EPG.Series.name);
									}
								}
								
								item.fSeries = series;
							} else if (desc instanceof SIDescriptor.EventGroupDescriptor) {
								// NCLua: EPGEventGroup
								SIDescriptor.EventGroupDescriptor d = (SIDescriptor.EventGroupDescriptor) desc;
								
								TLuaNotifySIEpgDataEventGroup evtGrp = new TLuaNotifySIEpgDataEventGroup();
								{
									evtGrp.fType = d.group_type;
									if (!supported.contains(EPG.Field.eventGroup))
										supported.add(EPG.Field.eventGroup);
									
									ArrayList<TLuaNotifySIEpgDataEventGroupData> arrayData = new ArrayList<TLuaNotifySIEpgDataEventGroupData>();
									// One group entry per other-network event, in descriptor
									// order; event id and service id come from the nested event,
									// ts and network ids from the outer entry.
									for (SIDescriptor.EventGroupDescriptor.OtherNetworkEvent evt : d.other_nw_events) {
										TLuaNotifySIEpgDataEventGroupData data = new TLuaNotifySIEpgDataEventGroupData();
										data.fId = evt.event.event_id;
										data.fTsId = evt.transp_stream_id;
										data.fNetworkId = evt.orig_network_id;
										data.fServiceId = evt.event.service_id;
										
										arrayData.add(data);
									}
									
									evtGrp.fData = arrayData.toArray(new TLuaNotifySIEpgDataEventGroupData[0]);
									evtGrp.fDataNum = evtGrp.fData.length;
								}
								
								item.fEventGroup = evtGrp;
							} else if (desc instanceof SIDescriptor.ComponentGroupDescriptor) {
								// NCLua: EPGComponentGroup
								SIDescriptor.ComponentGroupDescriptor d = (SIDescriptor.ComponentGroupDescriptor) desc;
								
								TLuaNotifySIEpgDataComponentGroup cmpGrp = new TLuaNotifySIEpgDataComponentGroup();
								{
									cmpGrp.fType = d.comp_group_type;
									if (!supported.contains(EPG.Field.componentGroup))
										supported.add(EPG.Field.componentGroup);
									
									ArrayList<TLuaNotifySIEpgDataComponentGroupData> arrayData = new ArrayList<TLuaNotifySIEpgDataComponentGroupData>();
									// Each component group becomes one data entry; only the first
									// CA unit of a group is copied.
									for (SIDescriptor.ComponentGroupDescriptor.Group grp : d.groups) {
										TLuaNotifySIEpgDataComponentGroupData data = new TLuaNotifySIEpgDataComponentGroupData();
										data.fId = grp.comp_group_id;
										data.fTotalBitRate = grp.total_bit_rate.byteValue();
										data.fDescription = grp.text;
										
										if (grp.ca_units != null && grp.ca_units.length > 0) {
											TLuaNotifySIEpgDataComponentGroupDataCaUnit caunit = new TLuaNotifySIEpgDataComponentGroupDataCaUnit();
											caunit.fId = grp.ca_units[0].ca_unit_id;
											if (grp.ca_units[0].comp_tags != null && grp.ca_units[0].comp_tags.length > 0) {
												TLuaNotifySIEpgDataComponentGroupDataCaUnitComponent caunitcomp = new TLuaNotifySIEpgDataComponentGroupDataCaUnitComponent();
												// The component tags are copied into a new int
												// array, so the record does not share the
												// descriptor's tag array.
												caunitcomp.fTagNum = grp.ca_units[0].comp_tags.length;
												caunitcomp.fTag = new int[caunitcomp.fTagNum];
												System.arraycopy(grp.ca_units[0].comp_tags, 0, caunitcomp.fTag, 0, caunitcomp.fTag.length);
												caunit.fComponent = caunitcomp;
											}
											data.fCaUnit = caunit;
										}
										
										arrayData.add(data);
									}
									
									cmpGrp.fData = arrayData.toArray(new TLuaNotifySIEpgDataComponentGroupData[0]);
									cmpGrp.fDataNum = cmpGrp.fData.length;
								}
								
								item.fComponentGroup = cmpGrp;
							}
						}
					}
				}
				arrayEpg.add(item);
			}
			
			// fDataNum is set from the converted array, so a time window with no events gives an
			// empty array and 0.
			in_info.fData = arrayEpg.toArray(new TLuaNotifySIEpgData[0]);
			in_info.fDataNum = in_info.fData.length;
		}
		
		// The mask is computed once, from the union of fields filled in any event.
		in_info.fSupportedFields = AccessFactories.getDefaultInstance().newFieldBitmask(
				EPG.Field.values(), supported);
		
		return in_info;
	}
	
	/**
	 * Builds the mosaic layout from the first mosaic descriptor found: the PMT program descriptors
	 * are searched first, then the SDT service descriptors.
	 */
	public static TLuaNotifySIMosaicInfo newTLuaNotifySIMosaicInfo(SDT sdt, PMT pmt) {
		TLuaNotifySIMosaicInfo in_info = new TLuaNotifySIMosaicInfo();
		
		// Only when both tables are missing is the explicit empty record returned; with either one
		// present the search below runs.
		if (sdt == null && pmt == null) {
			in_info.fDataHorizonNum = 0;
			in_info.fDataVerticalNum = 0;
			in_info.fSupportedFields = 0;
			in_info.fData = new TLuaNotifySIMosaicData[0];
			return in_info;
		}
		
		// Stays null when no descriptor is found, in which case no cells or grid size are set and
		// only the bitmask is filled.
		SIDescriptor.MosaicDescriptor mosaic = null;
		if (pmt != null) {
			for (SIDescriptor desc : pmt.prog_info) {
				if (desc instanceof SIDescriptor.MosaicDescriptor) {
					mosaic = (SIDescriptor.MosaicDescriptor) desc;
					break;
				}
			}
		}
		// Fall back to the SDT service descriptors when the PMT has no mosaic descriptor
		if (mosaic == null && sdt != null) {
			// Each service's descriptor list is scanned; break leaves only that service's list.
			for (SDT.Service serv : sdt.services) {
				for (SIDescriptor desc : serv.descriptors) {
					if (desc instanceof SIDescriptor.MosaicDescriptor) {
						mosaic = (SIDescriptor.MosaicDescriptor) desc;
						break;
					}
				}
			}
		}
		
		// Collects Mosaic and Stream keys found across all cells for the final bitmask.
		Table supported = new Table(Mosaic.Field.values().length);
		
		// The grid size comes straight from the descriptor's horizontal and vertical element cell
		// counts.
		if (mosaic != null) {
			in_info.fDataHorizonNum = mosaic.num_horiz_elem_cells;
			in_info.fDataVerticalNum = mosaic.num_vert_elem_cells;
			
			ArrayList<TLuaNotifySIMosaicData> arrayCells = new ArrayList<TLuaNotifySIMosaicData>();
			{
				// These stream keys are flagged as soon as a mosaic descriptor exists, even if it
				// has no cells.
				if (!supported.contains(Stream.Field.pid)) {
					supported.add(Stream.Field.pid);
					supported.add(Stream.Field.type);
				}
				
				// One data entry per logical cell, in descriptor order.
				for (SIDescriptor.MosaicDescriptor.Cell cell : mosaic.cells) {
					TLuaNotifySIMosaicData data = new TLuaNotifySIMosaicData();
					{
						data.fLogicallId = cell.log_cell_id;
						data.fPresentationInfo = cell.log_cell_pres_info;
						if (!supported.contains(Mosaic.Field.logicalId)) {
							supported.add(Mosaic.Field.logicalId);
							supported.add(Mosaic.Field.presentationInfo);
						}
						
						// Only the first elementary cell id of a logical cell is copied; a cell
						// without ids leaves fId unset.
						if (cell.elem_cell_ids != null && cell.elem_cell_ids.length > 0) {
							data.fId = cell.elem_cell_ids[0];
							if (!supported.contains(Mosaic.Field.id)) {
								supported.add(Mosaic.Field.id);
							}
						}
						
						data.fLinkageInfo = cell.cell_linkage_info;
						if (!supported.contains(Mosaic.Field.linkageInfo)) {
							supported.add(Mosaic.Field.linkageInfo);
						}
						
						// The linkage ids are optional per cell; each is copied and flagged only
						// when present, so a field is flagged if any cell carries it.
						if (cell.bouquet_id != null) {
							data.fBouquetId = cell.bouquet_id.shortValue();
							if (!supported.contains(Mosaic.Field.bouquetId)) {
								supported.add(Mosaic.Field.bouquetId);
							}
						}
						
						if (cell.orig_nw_id != null) {
							data.fNetworkId = cell.orig_nw_id.shortValue();
							if (!supported.contains(Mosaic.Field.networkId)) {
								supported.add(Mosaic.Field.networkId);
							}
						}
						
						if (cell.ts_id != null) {
							data.fTsId = cell.ts_id.shortValue();
							if (!supported.contains(Mosaic.Field.tsId)) {
								supported.add(Mosaic.Field.tsId);
							}
						}
						
						if (cell.service_id != null) {
							data.fServiceId = cell.service_id.shortValue();
							if (!supported.contains(Mosaic.Field.serviceId)) {
								supported.add(Mosaic.Field.serviceId);
							}
						}
						
						if (cell.event_id != null) {
							data.fEventId = cell.event_id.shortValue();
							if (!supported.contains(Mosaic.Field.eventId)) {
								supported.add(Mosaic.Field.eventId);
							}
						}
					}
					arrayCells.add(data);
				}
			}
			// No count field is set for the cells here; the grid size fields above are set
			// instead.
			in_info.fData = arrayCells.toArray(new TLuaNotifySIMosaicData[0]);
		}
		
		in_info.fSupportedFields = AccessFactories.getDefaultInstance().newFieldBitmask(
				Mosaic.Field.values(), supported);
		
		return in_info;
	}
	
	/**
	 * Converts the TOT into a local date and time record; unlike the other builders, a null table
	 * yields null rather than an empty record.
	 */
	public static TLuaNotifySITimeInfo newTLuaNotifySITimeInfo(TOT psi) {
		if (psi == null)
			return null;
		
		TLuaNotifySITimeInfo in_info = new TLuaNotifySITimeInfo();
		{
			// The TOT time is read as a date and then shifted by getTimeOffset() before being
			// copied into the record.
			EIT.Date date = new EIT.Date(psi.utc3_time);
			date.sum(psi.getTimeOffset());
			// Milliseconds are always 0, since the TOT time is read to whole seconds here.
			DTVDate dtvDate = new DTVDate(date.year, date.month, date.day, date.dayOfWeek,
					date.time.hour, date.time.minute, date.time.second, (short) 0);
			in_info.fDate = dtvDate;
		}
		
		return in_info;
	}
}
