/*
 * Decides whether an SSID belongs to a known list of carrier Wi-Fi networks. There is one list per
 * carrier key. A null carrier searches all three lists, and an unknown key matches nothing. Both
 * the carrier key and the SSID are compared case-insensitively.
 */
package io.evnera.absolut.wifi;

import java.util.Arrays;
import java.util.List;

public class CarrierWifi {


    /**
     * Entries are compared whole after lowercasing, with no trimming. An entry that ends in a
     * space only matches an SSID that ends in the same space.
     */
    private static final List<String> sktSsids = Arrays.asList( "T wifi zone", "T wifi zone_secure", "5G_T wifi zone", "5G_T wifi zone_secure");

    private static final List<String> ktSsids = Arrays.asList( "olleh GiGA WiFi", "ollehWiFi", "ollehWiFi ");

    private static final List<String> lguSsids = Arrays.asList( "U+zone", "FREE_U+zone", "U+village");


    /**
     * ssid carrier 해당 조사
     *
     * @return
     */
    public static boolean isCarrierNetwork( String carrier, String ssid) {

        boolean isCarrier = false;

        // A null SSID skips every check and returns false.
        if( ssid != null) {

            // Each block runs when carrier is null or equals its own key. For example, a null
            // carrier with an SSID from the third list fails the first two loops and sets true in
            // the third.
            if( carrier == null || carrier.toLowerCase().equals("skt")) {

                for( String item : CarrierWifi.sktSsids) {

                    if( ssid.toLowerCase().equals( item.toLowerCase())) {

                        isCarrier = true;

                        break;
                    }

                }

                // Returns as soon as a match is found, so a null carrier does not go on to search
                // the later lists.
                if( isCarrier) {
                    return true;
                }

            }

            if( carrier == null || carrier.toLowerCase().equals("kt")) {

                for( String item : CarrierWifi.ktSsids) {

                    if( ssid.toLowerCase().equals( item.toLowerCase())) {

                        isCarrier = true;

                        break;
                    }

                }

                if( isCarrier) {
                    return true;
                }

            }

            if( carrier == null || carrier.toLowerCase().equals("lgu+")) {

                for( String item : CarrierWifi.lguSsids) {

                    if( ssid.toLowerCase().equals( item.toLowerCase())) {

                        isCarrier = true;

                        break;
                    }

                }

            }

        }

        return isCarrier;
    }

}
