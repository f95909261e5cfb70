package io.evnera.absolut.p2p;

import android.net.wifi.ScanResult;

import io.evnera.absolut.EvneraConfig;
import io.evnera.absolut.reactive.Reactive;
import io.evnera.absolut.network.WifiUtils;
import io.evnera.absolut.wificontroller.simpleWifiState.Wifi;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Subscriber that rebuilds the candidate access-point list when new scan results are available.
 */
public final class ConnectionManager$2 extends Reactive.Subscriber
{
    final ConnectionManager manager;

    @Override
    public final void onNext(Object obj)
    {
        List<ScanResult> configuredScanResults = null;
        Wifi.WifiBoolState wifibooleanstate = (Wifi.WifiBoolState)obj;

        if(wifibooleanstate != null && wifibooleanstate.getValue() != null && wifibooleanstate.getValue().booleanValue())
        {
            List<ScanResult> scanResults = manager.wifiController.getScanResults2();
            List<ScanResult> nonDirectScanResults = WifiUtils.filterBySsid(scanResults, null, false);
            List<ScanResult> directScanResults = WifiUtils.filterBySsid(scanResults, null, true);
            // Direct results are kept at any level (floor -127), while other networks must reach
            // EvneraConfig.minRssi.
            List<ScanResult> directConfiguredScanResults = WifiUtils.getConfiguredScanResults(manager.context, directScanResults, -127);
            directConfiguredScanResults.addAll(WifiUtils.getConfiguredScanResults(manager.context, nonDirectScanResults, EvneraConfig.minRssi));

            configuredScanResults = directConfiguredScanResults;

            // On the first scan, every configured non-Direct result is a candidate.
            if(manager.previousScanResults == null)
            {
                configuredScanResults = WifiUtils.removeDuplicateResults(configuredScanResults);
                ListIterator<ScanResult> iterator = configuredScanResults.listIterator();

                do
                {
                    if(!iterator.hasNext())
                        break;
                    if(ConnectionManager.isDirectSsid(((ScanResult)iterator.next()).SSID))
                        iterator.remove();
                } while(true);

                synchronized (manager.scanLock) {

                    manager.filteredScanResults = configuredScanResults;
                }
            } else {
                // On later scans, a non-Direct network is kept only if the previous scan had the
                // same SSID with the same security, so a new network needs two consecutive scans.
                boolean foundInPrev;
                ArrayList<ScanResult> arraylist1 = new ArrayList<>();
                for(ScanResult scanResult : configuredScanResults)
                {
                    if(scanResult != null && scanResult.SSID != null)
                    {
                        foundInPrev = false;

                        for(ScanResult previousResult : manager.previousScanResults)
                            if(previousResult  != null && previousResult.SSID  != null && previousResult.SSID.equals(scanResult.SSID) && WifiUtils.getCapabilitiesSecurity(scanResult.capabilities).equals(WifiUtils.getCapabilitiesSecurity(previousResult.capabilities)))
                                foundInPrev = true;
                        if(foundInPrev && !ConnectionManager.isDirectSsid(scanResult.SSID))
                            arraylist1.add(scanResult);
                    }
                }
                // Replaced under scanLock because the state subscriber removes entries from this
                // list.
                synchronized (manager.scanLock) {
                    manager.filteredScanResults = WifiUtils.removeDuplicateResults(arraylist1);
                }
            }
            // Stores the raw, unfiltered scan, which onPeers also reads for peer signal levels.
            manager.previousScanResults = scanResults;
        }
    }

    public ConnectionManager$2(ConnectionManager connectionManager)
    {
        manager = connectionManager;
    }
}
