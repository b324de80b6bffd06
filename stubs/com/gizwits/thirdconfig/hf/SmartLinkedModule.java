package com.gizwits.thirdconfig.hf;

/**
 * Stand-in for the HF smart-link library: a module that joined the Wi-Fi.
 */
public class SmartLinkedModule {

    private final String mac;
    private final String moduleIP;

    public SmartLinkedModule(String mac, String moduleIP) {
        this.mac = mac;
        this.moduleIP = moduleIP;
    }

    public String getMac() {
        return mac;
    }

    public String getModuleIP() {
        return moduleIP;
    }
}
