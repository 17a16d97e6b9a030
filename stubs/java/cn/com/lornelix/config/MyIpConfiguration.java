package cn.com.lornelix.config;

/**
 * Stand-in for the system app's IP settings, as ISystemAppAidlInterface.getConfiguration() returns
 * them: DHCP, or the static values last saved.
 */
public class MyIpConfiguration {
    public boolean dhcp = true;
    public String ipAddress;
    public String gateway;
    public String netMask;
    public String dns;
}
