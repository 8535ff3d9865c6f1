package com.dalverix.ncl;

/**
 * Plain data holders with public, mutable fields. Each array field is paired with a count field
 * that callers must keep equal to the array length.
 */
public class NCLDtvType {


	/**
	 * fDate starts null because there is no constructor to set it.
	 */
	public static class TLuaNotifySITimeInfo
	{
		public DTVDate fDate;
	} ;

	public static class TLuaSIEventParam { // begin dtvtype.h

		///***********************///
		///* NCL lua event context */
		///***********************///

		///**/////////////////////
		/// TLuaSIEventParam
		///*/////////////////////

		public int 		   fEventType;

		public int     fIndex;
		public int 	   fFields;
		public int         fStage;

		// data to be sent to presentation engine  
		public int          fEventId;  

		public DTVDate fStartTime;              /// Document start-time.
		public DTVDate fEndTime;                /// Document end-time.

	} // end dtvtype.h


	public static class TLuaNotifySIServicesInfo
	{
		public int fSupportedFields;
		/**
		 * Must equal fData.length; nothing in these classes keeps the count and the array in step.
		 */
		public int fDataNum; // TLuaNotifySIServicesData array size
		public TLuaNotifySIServicesData [] fData; // array of TLuaNotifySIServicesData
	}

	public static class TLuaNotifySIServicesData
	{
		public int fId;
		public String fServiceName; // included padding
		public String fProviderName; // included padding
		public int fServiceType;
		public boolean fIsAvailable;
		public boolean fIsPartialReception;
		public int fRunningStatus;
		public int fParentalControlRating;
		/**
		 * Must equal fStream.length.
		 */
		public int fStreamNum; // TLuaNotifySIServicesDataStream array size
		public TLuaNotifySIServicesDataStream [] fStream; // array of TLuaNotifySIServicesDataStream
	}

	public static class TLuaNotifySIServicesDataStream
	{
		public int fType;
		public int fPid;
		public int fComponentTag;
		public int fRegionSpecType;
		public String fRegionSpec;
	}



	public static class TLuaNotifySIMosaicInfo
	{
		public int fSupportedFields;
		/**
		 * fData is one flat array, so its length should be fDataVerticalNum times fDataHorizonNum,
		 * e.g. 3 by 4 gives 12 entries.
		 */
		public int fDataVerticalNum;	// TLuaNotifySIMosaicData array vertical size
		public int fDataHorizonNum;		// TLuaNotifySIMosaicData array horizontal size
		public TLuaNotifySIMosaicData [] fData; // array of TLuaNotifySIMosaicData						
	}


	public static class TLuaNotifySIMosaicData
	{
		public int fId;
		public int fLogicallId;
		public int fBouquetId;
		public int fNetworkId;
		public int fTsId;			
		public int fServiceId;			
		public int fEventId;
		public int fLinkageInfo;
		public int fPresentationInfo;
	}



	public static class TLuaNotifySIEpgInfo
	{	
		public int fSupportedFields;
		/**
		 * Must equal fData.length.
		 */
		public int fDataNum; 	// TLuaNotifySIEpgData array size
		public TLuaNotifySIEpgData [] fData;
	}


	public static class TLuaNotifySIEpgData
	{
		public String fName; // as fServiceName in TLuaNotifySIServicesData, it was included padding
		public String fShortDescription; // as fServiceName in TLuaNotifySIServicesData, it was included padding
		public String fExtendedDescription; // as fServiceName in TLuaNotifySIServicesData, it was included padding
		public DTVDate fStartTime;			
		public DTVDate fEndTime;
		public int fRunningStatus;
		public int fOriginalNetworkId;
		public int fCopyrightId;
		public String fCopyrightInfo; // as fServiceName in TLuaNotifySIServicesData, it was included padding
		public int fParentalRating;
		public String fParentalRatingDescription; // as fServiceName in TLuaNotifySIServicesData, it was included padding
		public String fAudioLanguageCode; // as fServiceName in TLuaNotifySIServicesData, it was included padding
		public String fAudioLanguageCode2; // as fServiceName in TLuaNotifySIServicesData, it was included padding
		public String fDataContentLanguageCode; // as fServiceName in TLuaNotifySIServicesData, it was included padding
		public String fDataContentText; // as fServiceName in TLuaNotifySIServicesData, it was included padding
		public boolean fHasInteractivity;

		public String fLogoURI; // as fServiceName in TLuaNotifySIServicesData, it was included padding
		/**
		 * Unlike the other text fields this is a char array, not a String, so it is mutable and
		 * compared by reference.
		 */
		public char[] fContentDescription;

		public TLuaNotifySIEpgDataLinkage fLinkage;

		public TLuaNotifySIEpgDataHyperlink fHyperlink;

		public TLuaNotifySIEpgDataSeries fSeries;

		public TLuaNotifySIEpgDataEventGroup fEventGroup;

		public TLuaNotifySIEpgDataComponentGroup fComponentGroup;

	}

	public static class TLuaNotifySIEpgDataLinkage{
		public int fType;
		public int fTsId;
		public int fNetworkId;
		public int fServiceId;
		public String fData; // as fServiceName in TLuaNotifySIServicesData, it was included padding
	}

	public static class TLuaNotifySIEpgDataHyperlink{
		public int fType;
		public int fDestinationType;
		public int fTsId;
		public int fNetworkId;
		public int fServiceId;
		public int fEventId;
		public int fModuleId;
		public int fContentId;
		public int fComponentTag;
		public String fUrl; // as fServiceName in TLuaNotifySIServicesData, it was included padding
	}

	public static class TLuaNotifySIEpgDataSeries{
		public int fId;
		public String fName; // as fServiceName in TLuaNotifySIServicesData, it was included padding
		public int fRepeatLabel;
		public int fProgramPattern;
		public int fEpisodeNumber;
		public int fLastEpisodeNumber;
	}

	public static class TLuaNotifySIEpgDataEventGroup{
		public int fType;
		/**
		 * Must equal fData.length, as in the other count and array pairs.
		 */
		public int fDataNum;

		public TLuaNotifySIEpgDataEventGroupData [] fData; // array of TLuaNotifySIEpgDataEventGroupData	
	}

	public static class TLuaNotifySIEpgDataEventGroupData{
		public int fId;
		public int fTsId;
		public int fNetworkId;
		public int fServiceId;
	}

	public static class TLuaNotifySIEpgDataComponentGroup{
		public int fType;
		/**
		 * Must equal fData.length.
		 */
		public int fDataNum; 


		public TLuaNotifySIEpgDataComponentGroupData [] fData; 
	}

	public static class TLuaNotifySIEpgDataComponentGroupData{
		public int fId;
		public int fTotalBitRate;
		public String fDescription; // as fServiceName in TLuaNotifySIServicesData, it was included padding

		public TLuaNotifySIEpgDataComponentGroupDataCaUnit fCaUnit;
	}

	public static class TLuaNotifySIEpgDataComponentGroupDataCaUnit{
		public int fId;

		public TLuaNotifySIEpgDataComponentGroupDataCaUnitComponent fComponent;
	}

	public static class TLuaNotifySIEpgDataComponentGroupDataCaUnitComponent{
		/**
		 * Must equal fTag.length.
		 */
		public int fTagNum; // fTag array size
		public int [] fTag;
	}

	public static class TAITPresent {
		public int application_id;
		public int organization_id;
		public String appname;
	}

	/**
	 * Month, day, weekday, hour, minute and second fit a signed byte. Year and millisecond need a
	 * short, since values such as 999 exceed 127.
	 */
	public static class DTVDate{

		public short mYear;

		public byte mMonth;
		public byte mDay;
		public byte mDayOfWeek;

		public byte mHour;
		public byte mMinute;
		public byte mSecond;
		public short mMillisecond;

		/**
		 * The parameters are byte and short, so callers passing int values must cast, e.g. (byte)
		 * 12. No range check is done.
		 */
		public DTVDate(short year, byte month, byte day, byte dayofweek, byte hour, byte minute, byte second, 
				short millisecond){

			this.mYear = year;

			this.mMonth = month;
			this.mDay = day;
			this.mDayOfWeek = dayofweek;

			this.mHour = hour;
			this.mMinute = minute;
			this.mSecond = second;
			this.mMillisecond = millisecond;

		}
	}	


}
