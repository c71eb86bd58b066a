/*
 * Implementations get one call per reading, each with its value and its time, while
 * didUpdateOnWristStatus carries only an int status and no timestamp.
 */
package com.obrorix.empalink.listener;

/**
 * Receives the values streamed by the wristband, with epoch-second timestamps.
 */
public interface EmpaCallbackHandler {
    void didReceiveIBI(float ibi, double timestamp);

    void didReceiveBVP(float bvp, double timestamp);

    void didReceiveGSR(float gsr, double timestamp);

    void didReceiveAcceleration(int x, int y, int z, double timestamp);

    void didReceiveTemperature(float temperature, double timestamp);

    void didReceiveBatteryLevel(float level, double timestamp);

    void didReceiveTag(double timestamp);

    void didUpdateOnWristStatus(int status);
}
