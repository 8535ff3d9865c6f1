/*
 * Requests from the presentation engine to register or unregister an SMS port, send an SMS tagged
 * with an id, or open a TCP connection.
 */
package jalvoRia;

public interface IPresentationEngineCB {
        
    void OnSMSRegisterPort(int port, boolean register);
    void OnSendSMS(String to, String text, String id);	
    void OnConnectTCP(String host, String port, String timeout);
    
}
