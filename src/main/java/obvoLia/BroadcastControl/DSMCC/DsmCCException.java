/*
 * Signals a DSM-CC parse failure by carrying one Error code, whose text names the malformed part,
 * plus an optional extra argument. Both are handed to the Types.BCException base.
 */
package obvoLia.BroadcastControl.DSMCC;

import obvoLia.BroadcastControl.Types;

public class DsmCCException extends Types.BCException {

    private static final long serialVersionUID = -6905831003191892046L;

    /**
     * One constant per failure the parsers report, each implementing BCError by returning its
     * fixed description.
     */
    public enum Error implements Types.BCException.BCError {
        DII_INV_DATA("Invalid DII Message data"),
        DSI_INV_DATA("Invalid DSI Message data"),
        DDB_INV_DATA("Invalid DDB Message data"),
        DDB_INV_NUM("Invalid DDB number"),
        MODULE_INFO_INV_LEN("Module Info invalid length"), 
        MODULE_UNTRACKED("Untracked Module"),
        DESC_INV_LEN("Descriptor invalid length"), 
        DII_DESC_INV_TAG("DII Descriptor invalid tag"),
        MODULE_INV_DATA("Invalid Module data");
        
        private String description;

        private Error(String description) {
            this.description = description;
        }

        public String description() {
            return description; 
        }
    };

    /** 
     * DsmCC Exception
     *  
     * @param ex error code
     */
    public DsmCCException(Error ex) {
        // With no extra argument, null is passed on as the argument.
        super(ex, null);
    }

    /** 
     * DsmCC Exception
     * 
     * @param ex error code
     * @param arg intermediary param
     */
    public DsmCCException(Error ex, Object arg) {
        super(ex, arg);
    }
}
