package jalvoRia;

public interface IPresentationEngineCB {
        
    /**
     * Here the port is an int, while OnConnectTCP takes its port as a String.
     */
    void OnSMSRegisterPort(int port, boolean register);
    void OnSendSMS(String to, String from, String text);	
    void OnConnectTCP(String to, String port, String data);
    
}
