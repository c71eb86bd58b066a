package com.obrorix.realtime;

import com.obrorix.empalink.EmpaDeviceManager;
import com.obrorix.empalink.g;
import com.obrorix.empalink.h;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Posted by selectDevice through MainThreadDispatcher. The manager and device are the ones
 * captured when it was posted.
 */
final class ConnectDeviceTask extends Lambda implements Function0 {
   final EmpaLinkManager owner;
   final EmpaDeviceManager deviceManager;
   final h device;

   ConnectDeviceTask(EmpaDeviceManager deviceManager, EmpaLinkManager owner, h device) {
      super(0);
      this.deviceManager = deviceManager;
      this.owner = owner;
      this.device = device;
   }

   public Object invoke() {
      this.connectSelectedDevice();
      return Unit.INSTANCE;
   }

   /**
    * After connectDevice returns, connectedDevice is set and a 20 s timeout armed. That timeout
    * cancels the connection only if the status is still CONNECTING.
    */
   public final void connectSelectedDevice() {
      this.deviceManager.connectDevice(this.device);

      this.owner.connectedDevice = this.device;
      this.owner.connectionTimer = this.owner.new ConnectionTimer();
      EmpaLinkManager.ConnectionTimer timer = this.owner.connectionTimer;
      if (timer != null) {
         long duration = 20000L;
         timer.schedule((Function0)(new Function0() {
            public Object invoke() {
               this.onConnectionTimeout();
               return Unit.INSTANCE;
            }

            public final void onConnectionTimeout() {
               ConnectDeviceTask.this.owner.onConnectionTimer();
            }
         }), duration);
      }

      g.a("EmpaLinkManager", "selectDevice • Scheduling ConnectionTimeout");
   }
}
