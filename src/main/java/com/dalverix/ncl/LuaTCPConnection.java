package com.dalverix.ncl;

/**
 * Class that represents TCP connection
 */
public class LuaTCPConnection {

	private String host;
	private String port;
	private String timeout;
	
	
	/**
	   * Creates a new instance of TCP Connection object
	   * <p>
	   * @param TCPhost TCP host name
	   * @param TCPport TCP port
	   * @param TCPtimeout time after which the connection times out
	   */
	public LuaTCPConnection(String TCPhost, String TCPport, String TCPtimeout){
		
		host = TCPhost;
		port = TCPport;
		timeout = TCPtimeout;
	}
	
	/**
	   * Gets the host name
	   * <p>
	   * @return host TCP host name
	   */
	public String getHost(){
		
		return host;
	}
	
	/**
	   * Gets the port
	   * <p>
	   * @return port TCP port
	   */
	public String getPort(){
		
		return port;
	}
	
	/**
	   * Gets the timeout interval
	   * <p>
	   * @return timeout time after which the connection times out
	   */
	public String getTimeout(){
		
		return this.timeout;
	}
	
	
}
