package jalvoRia;

public interface IPresentationEngine {
       
    void notifySMSReceived(String number, String text, int port);
    void notifySentSMS(String uri, String from, String message);
    /**
     * Here the port is a String, while the SMS methods take an int port.
     */
    void notifyTCPConnection(String uri, String port, String data, boolean error);        

}
