/*
 * A plain holder with public fields and no logic; whoever builds it fills the fields, and
 * DiscoveredDevice carries one per found band.
 */
package com.obrorix.empalink;

/**
 * What a wristband tells of itself: id, type, hardware and firmware versions, battery and label.
 */
public class DeviceInfo {
    public String deviceId;
    public int deviceType;
    public int hwPlus;
    public int hwMinus;
    public int fwPlus;
    public int fwMinus;
    public int fwRed;
    public int fwBlue;
    public int battery;
    public String label;
}
