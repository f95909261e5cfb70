package io.evnera.absolut.p2p;

import io.evnera.absolut.reactive.Reactive;
import io.evnera.absolut.wificontroller.simpleWifiState.SimpleWifiState;
import io.evnera.absolut.wificontroller.simpleWifiState.Wifi;

/**
 * Subscriber for integer Wi-Fi readings, acted on only while connected to a Direct group.
 */
public final class ConnectionManager$11 extends Reactive.Subscriber
{

    final ConnectionManager manager;

    @Override
    public final void onNext(Object obj)
    {
        Wifi.WifiIntState wifiintstate = (Wifi.WifiIntState)obj;
        if(wifiintstate != null && manager.wifiState.getState() == SimpleWifiState.WifiState.CONNECTED)
        {
            Integer integer = wifiintstate.getValue();
            // Only values strictly between -127 and 0 pass: -60 is forwarded, while 0 and -127 are
            // dropped.
            if(integer != null && integer.intValue() < 0 && integer.intValue() > -127 && ConnectionManager.isDirectSsid(manager.wifiState.getSsid()))
            {
                manager.eventHandler.setChannel(integer.intValue());
                manager.eventHandler.handleEvent(P2pStateMachine.Action.RSSI_CHANGED);
            }
        }
    }

    public ConnectionManager$11(ConnectionManager connectionManager)
    {
        manager = connectionManager;
    }
}
