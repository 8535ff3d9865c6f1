/*
 * Notifications into the presentation engine about received SMS, the outcome of a sent SMS, and
 * whether a TCP connection to a host and port is allowed.
 */
package jalvoRia;

public interface IPresentationEngine {
       
    void notifySMSReceived(String number, String text, int port);
    void notifySentSMS(String to, String error, String id);
    void notifyTCPConnection(String host, String port, String timeout, boolean allow);        

}
