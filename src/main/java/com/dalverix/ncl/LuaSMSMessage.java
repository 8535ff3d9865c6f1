/*
 * Holds one SMS sent by a Lua application. The constructor sets all four values and no method
 * changes them later; getters return the destination number and the engine's operation id.
 */
package com.dalverix.ncl;

/**
 * Class that represents an SMS sent by a Lua application
 */
public class LuaSMSMessage {

	private String to;
	private String body;
	/**
	 * The operation id is kept as a String, apart from the int smsId given to the TV application.
	 */
	private String id;
	private int smsId;

	/**
	   * Creates a new instance of SMS message object
	   * <p>
	   * @param SMSto destination phone number
	   * @param SMSbody message text
	   * @param SMSid the engine's operation id
	   * @param SMSsmsId the id given to the TV application
	   */
	public LuaSMSMessage(String SMSto, String SMSbody, String SMSid, int SMSsmsId){

		to = SMSto;
		body = SMSbody;
		id = SMSid;
		smsId = SMSsmsId;
	}

	/**
	   * Gets the destination phone number
	   * <p>
	   * @return to destination phone number
	   */
	public String getTo(){

		return to;
	}

	/**
	   * Gets the engine's operation id
	   * <p>
	   * @return id operation id
	   */
	public String getId(){

		return id;
	}
}
