/*
 * Connects a chosen device through EmpaDeviceManager when run as a no-argument function, then
 * records the device on the owning EmpaLinkManager and arms a fresh ConnectionTimer there. When
 * that timer fires it calls the owner's onConnectionTimer. The owner's package-private
 * connectedDevice and connectionTimer fields are written here directly, so the owner's later
 * callbacks see them.
 */
package com.obrorix.realtime;

import com.obrorix.empalink.EmpaDeviceManager;
import com.obrorix.empalink.EmpaLog;
import com.obrorix.empalink.DiscoveredDevice;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ConnectDeviceTask extends Lambda implements Function0 {
   final EmpaLinkManager owner;
   final EmpaDeviceManager deviceManager;
   final DiscoveredDevice device;

   ConnectDeviceTask(EmpaDeviceManager deviceManager, EmpaLinkManager owner, DiscoveredDevice device) {
      super(0);
      this.deviceManager = deviceManager;
      this.owner = owner;
      this.device = device;
   }

   public Object invoke() {
      this.connectSelectedDevice();
      return Unit.INSTANCE;
   }

   public final void connectSelectedDevice() {
      this.deviceManager.connectDevice(this.device);

      this.owner.connectedDevice = this.device;
      // didEstablishConnection, didUpdateStatus(CONNECTED) and didReceiveBVP each cancel and null
      // this field; if none does so before the 20000 delay ends, onConnectionTimer cancels the
      // connection, but only while the status is still CONNECTING.
      this.owner.connectionTimer = this.owner.new ConnectionTimer();
      EmpaLinkManager.ConnectionTimer timer = this.owner.connectionTimer;
      if (timer != null) {
         long duration = 20000L;
         timer.schedule(new Function0() {
            public Object invoke() {
               this.onConnectionTimeout();
               return Unit.INSTANCE;
            }

            public final void onConnectionTimeout() {
               ConnectDeviceTask.this.owner.onConnectionTimer();
            }
         }, duration);
      }

      EmpaLog.debug("EmpaLinkManager", "selectDevice • Scheduling ConnectionTimeout");
   }
}
