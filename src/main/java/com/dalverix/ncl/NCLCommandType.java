/*
 * Holds a nested reply type carrying one int command ID.
 */
package com.dalverix.ncl;

public class NCLCommandType {
	
	public static class TBrowserReplyType {
	    public int fCommandID;
	}

}
