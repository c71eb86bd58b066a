/*
 * A plain tag enum with no data of its own.
 */
package com.obrorix.empalink.status;

/**
 * The sensor a sensor status is about.
 */
public enum SensorType {
    BVP,
    GSR,
    ACC,
    TEMPERATURE
}
