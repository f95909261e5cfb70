/*
 * Records one Wi-Fi connection session as a tree of metrics that start empty and are filled in as
 * events arrive. The constructor stamps the start time, a baseline of non-mobile traffic bytes,
 * the starting battery state and any open screen-on interval. The on_* methods create each sub-log
 * on first use and route events into it. complete() must run once at the end: it stamps the end
 * time, closes the open battery, screen, RSSI and proxy-tier intervals, and turns the byte
 * baselines into totals. Fields marked transient hold this working state, so serializers that
 * honour the modifier skip them.
 */
package io.evnera.absolut.base.log.object;

import android.os.Build;

import io.evnera.absolut.base.log.util.Location;
import io.evnera.absolut.p2p.ConnectionManager;
import io.evnera.absolut.util.TrafficUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class WifiConnectionLog {
    /**
     * Tier labels that getProxyNumTier and getRssiTier return; they become keys in the count and
     * time maps.
     */
    private static final transient String HIGH_TIER = "high";
    private static final transient String MID_TIER = "mid";
    private static final transient String LOW_TIER = "low";

    /**
     * packet size
     */
    private static final transient String Q1_TIER = "Q1"; // 1 ~ 60
    private static final transient String Q2_TIER = "Q2"; // 61 ~ 1000
    private static final transient String Q3_TIER = "Q3"; // 1001 ~ 4000
    private static final transient String Q4_TIER = "Q4"; // over 4000

    /**
     * Both are read from Build when the object is built and stay fixed for the life of this log.
     */
    private final String model = Build.MODEL;
    private final int os = android.os.Build.VERSION.SDK_INT;

    private Long uid;
    private Connection_Type conn_type;
    private Disconnect_Type disconn_type;
    private String ssid;
    /**
     * Set only through total_rx(), which complete() calls for connected sessions; stays null for
     * DISCONNECTED sessions and for any session that is never completed.
     */
    private Long total_rx;
    private Long total_tx;
    private Location location;
    private RssiLog rssi;
    private ArrayList<ConnectionFailLog> connect_fail;
    private P2PLog p2p;
    private GatewayPerformance gateway_performance;
    private GOPerformance go_performance;
    private ClientPerformance client_performance;
    /**
     * Stays 0 unless quality(int) is called.
     */
    private int quality;
    private DurationLog time;
    private BatteryLog battery;
    /**
     * Milliseconds the screen was on during the session; the constructor sets it to 0 so
     * count_screen_on_duration can add to it.
     */
    private Long screen_on_duration;
    /**
     * Maps a retry stage number to how many times that stage was skipped; created on the first
     * skip.
     */
    private HashMap<Integer, Integer> connect_skip;

    // transient
    private transient Long start_rx;
    private transient Long start_tx;
    /**
     * Non-null only while a screen-on interval is open; null means no interval is being timed.
     */
    private transient Long screen_on_start_time = null;

    /**
     * Call order matters: the session start time is set before any battery or RSSI data, because
     * those logs fall back to time.start_time() when they have no earlier timestamp of their own.
     */
    public WifiConnectionLog(Long uid, Connection_Type conn_type, Location location,
                             int start_battery_level, boolean prev_is_charging, boolean screen_on) {
        this.uid = uid;
        this.conn_type = conn_type;

        start_time(System.currentTimeMillis());
        // For DISCONNECTED sessions start_rx and start_tx stay null; complete() skips the traffic
        // step for that type, so it never reads them.
        if (!conn_type.equals(Connection_Type.DISCONNECTED)) {
            start_rx(TrafficUtils.getNonMobileRxBytes());
            start_tx(TrafficUtils.getNonMobileTxBytes());
        }
        start_battery(start_battery_level, prev_is_charging);
        if (screen_on) {
            screen_on_start_time = System.currentTimeMillis();
        }
        screen_on_duration = 0L;
        this.location = location;
    }

    /**
     * Buckets a packet size in bytes by the upper edge of each range: 60 gives Q1, 61 gives Q2,
     * 4000 gives Q3 and 4001 gives Q4. Zero or negative sizes return null, and incrementValue
     * drops null keys, so such packets are not counted.
     */
    private static String getPacketSizeTier(int size) {
        String tier = null;
        if (size > 4000) {
            tier = Q4_TIER;
        } else if (size > 1000) {
            tier = Q3_TIER;
        } else if (size > 60) {
            tier = Q2_TIER;
        } else if (size > 0) {
            tier = Q1_TIER;
        }
        return tier;
    }

    /**
     * 601 and above gives high, 301 to 600 gives mid, and 0 to 300 gives low. Negative counts give
     * null, which GatewayPerformance.complete uses with -1 to force the open interval to close.
     */
    private static String getProxyNumTier(int number) {
        String tier = null;
        if (number > 600) {
            tier = HIGH_TIER;
        } else if (number > 300) {
            tier = MID_TIER;
        } else if (number >= 0) {
            tier = LOW_TIER;
        }
        return tier;
    }

    /**
     * -59 gives high, -60 gives mid, -75 gives low, and -127 or lower gives null. A null tier is
     * then ignored by incrementValue, so such a retransmit goes uncounted.
     */
    private static String getRssiTier(int rssi) {
        String tier = null;
        if (rssi > -60) {
            tier = HIGH_TIER;
        } else if (rssi > -75) {
            tier = MID_TIER;
        } else if (rssi > -127) {
            tier = LOW_TIER;
        }
        return tier;
    }

    /**
     * Counts occurrences per key: the first hit stores 1 and each later hit adds one. A null key
     * is skipped, so callers can pass a tier lookup that fell outside every range.
     */
    private static void incrementValue(HashMap<String, Integer> hashMap, String key) {
        if (key != null) {
            Integer value = hashMap.get(key);
            if (value == null) {
                value = 0;
            }
            hashMap.put(key, ++value);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // on complete
    // ---------------------------------------------------------------------------------------------
    public void complete(int battery_level) {
        // Uses the same DurationLog the constructor created, so the log then holds both ends of
        // the session.
        end_time(System.currentTimeMillis());

        if (battery != null) {
            battery.complete(battery_level);
        }

        // Closes a screen-on interval that is still open at session end, measured up to now.
        if (screen_on_start_time != null) {
            count_screen_on_duration(System.currentTimeMillis());
        }

        // Traffic is measured only for connected sessions, whose start_rx and start_tx baselines
        // the constructor set.
        if (!conn_type.equals(Connection_Type.DISCONNECTED)) {
            if (rssi != null) {
                rssi.complete();
            }
            // Passes -1 to the gateway log, which has no tier, so the time spent in the current
            // proxy-count tier is added before the totals are final.
            if (gateway_performance != null) {
                gateway_performance.complete();
            }

            // rx
            long rx_end = TrafficUtils.getNonMobileRxBytes();
            // A smaller end reading is treated as the counter having wrapped past Long.MAX_VALUE.
            // For example, start = MAX_VALUE - 10 and end = MIN_VALUE + 5 give 5 + 10 = 15.
            if (rx_end < start_rx) { // overflow
                total_rx(rx_end - Long.MIN_VALUE + (Long.MAX_VALUE - start_rx));
            } else {
                total_rx(rx_end - start_rx);
            }

            // tx
            long tx_end = TrafficUtils.getNonMobileTxBytes();
            if (tx_end < start_tx) { // overflow
                total_tx(tx_end - Long.MIN_VALUE + (Long.MAX_VALUE - start_tx));
            } else {
                total_tx(tx_end - start_tx);
            }

        }
    }

    // ---------------------------------------------------------------------------------------------
    // getter / setter
    // ---------------------------------------------------------------------------------------------
    public Connection_Type conn_type() {
        return conn_type;
    }

    /**
     * Counts skips per RetryState.stage; skipping stage 2 twice leaves {2=2}.
     */
    public void connect_skip(ConnectionManager.RetryState retryState) {
        if (connect_skip == null) {
            connect_skip = new HashMap<>();
        }
        int stage = retryState.stage;
        Integer count = connect_skip.get(stage);
        if (count == null) {
            count = 0;
        }
        connect_skip.put(stage, ++count);
    }

    /**
     * off_time is the end timestamp of the interval; screen_on_start_time must be non-null here.
     * For example, a start of 1000 and an off_time of 4000 add 3000 ms. The interval is then
     * marked closed.
     */
    public void count_screen_on_duration(long off_time) {
        screen_on_duration += off_time - screen_on_start_time;
        screen_on_start_time = null;
    }

    public Disconnect_Type disconn_type() {
        return disconn_type;
    }

    public void disconn_type(Disconnect_Type disconn_type) {
        this.disconn_type = disconn_type;
    }

    /**
     * Creates the DurationLog if needed, so the end can be set even when no start was recorded.
     */
    public void end_time(Long end_time) {
        if (time == null) {
            time = new DurationLog();
        }
        time.end_time(end_time);
    }

    /**
     * Either handshake call may come first; both share one P2PLog and its handshake DurationLog.
     */
    public void mesh_handshake_end(Long end_time) {
        if (p2p == null) {
            p2p = new P2PLog();
        }

        p2p.end_time(end_time);
    }

    public void mesh_handshake_start(Long start_time) {
        if (p2p == null) {
            p2p = new P2PLog();
        }

        p2p.start_time(start_time);
    }

    /**
     * Relies on battery existing, which the constructor ensures through start_battery.
     */
    public void on_charging_state_change(boolean isCharging) {
        battery.charging_state_change(isCharging);
    }

    /**
     * The conn_type parameter is a Connect_Request_Type and shadows the session's Connection_Type
     * field; each failure is appended together with the time it was logged.
     */
    public void on_connect_fail(Connect_Request_Type conn_type, Connect_Fail_Type fail_type,
                                String ssid, Location location) {
        if (connect_fail == null) {
            connect_fail = new ArrayList<>();
        }
        connect_fail.add(new ConnectionFailLog(conn_type, fail_type, ssid, location));
    }

    /**
     * Each eviction is stored as a timestamp in the gateway log, which is created on the first
     * eviction.
     */
    public void on_eviction() {
        if (gateway_performance == null) {
            gateway_performance = new GatewayPerformance();
        }
        gateway_performance.on_eviction();
    }

    public void on_peer_accept_try() {
        if (go_performance == null) {
            go_performance = new GOPerformance();
        }

        go_performance.on_peer_accept_try();
    }

    public void on_peer_number_update(int number) {
        if (go_performance == null) {
            go_performance = new GOPerformance();
        }

        go_performance.on_peer_number_update(number);
    }

    public void on_periodic_mbps(int periodic_mbps) {
        if (client_performance == null) {
            client_performance = new ClientPerformance();
        }

        client_performance.on_periodic_mbps(periodic_mbps);
    }

    /**
     * The gateway log is created only by a positive proxy count, so zero or negative counts that
     * arrive before any proxy appears are not timed. Once the log exists, every count is passed
     * on.
     */
    public void on_proxy_number_update(int proxy_num) {
        if (gateway_performance == null && proxy_num > 0) {
            gateway_performance = new GatewayPerformance();
        }
        if (gateway_performance != null) {
            gateway_performance.on_proxy_number_update(proxy_num);
        }
    }

    /**
     * Retransmits are counted by the tier of the latest RSSI reading; they are dropped until the
     * first reading exists, because the RSSI log only comes into being with one.
     */
    public void on_retransmit() {
        if (rssi != null) {
            if (client_performance == null) {
                client_performance = new ClientPerformance();
            }
            client_performance.on_retransmit(rssi.recent());
        }
    }

    /**
     * The RSSI log's clock starts at the session start, so the time before the first reading is
     * credited to that reading's band.
     */
    public void on_rssi_changed(int rssi_value) {
        if (rssi == null) {
            rssi = new RssiLog(time.start_time());
        }
        rssi.recent(rssi_value);
    }

    /**
     * A screen-on event opens or restarts the interval. A screen-off event with no open interval
     * assumes the screen had been on since the session started: a start at 0 and an off event at
     * 5000 add 5000 ms.
     */
    public void on_screen_state_change(boolean screenOn) {
        if (screenOn) {
            screen_on_start_time = System.currentTimeMillis();
        } else {
            if (screen_on_start_time == null) {
                screen_on_start_time = time.start_time();
            }
            // The constructor sets this to 0; the check keeps the addition below from unboxing
            // null.
            if (screen_on_duration == null) {
                screen_on_duration = 0L;
            }
            count_screen_on_duration(System.currentTimeMillis());
        }
    }

    public void on_vpn_congestion_control() {
        if (client_performance == null) {
            client_performance = new ClientPerformance();
        }
        client_performance.on_vpn_congestion_control();
    }

    /**
     * Read and write sizes are counted per size tier in the VPN sub-log of the client log, which
     * is created on first use.
     */
    public void on_vpn_read(int size) {
        if (client_performance == null) {
            client_performance = new ClientPerformance();
        }
        client_performance.on_vpn_read(size);
    }

    public void on_vpn_write(int size) {
        if (client_performance == null) {
            client_performance = new ClientPerformance();
        }
        client_performance.on_vpn_write(size);
    }

    /**
     * Each discovery adds a new entry holding the peer count, the current time and the location.
     */
    public void peer_discovered(int number, Location location) {
        if (p2p == null) {
            p2p = new P2PLog();
        }
        p2p.addPeerDiscoveryLog(number, location);
    }

    public void quality(int quality) {
        this.quality = quality;
    }

    public void ssid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * A previous charging state of true opens a charging interval at the current time, because
     * prevIsCharging starts as null and so the first report is always acted on.
     */
    public void start_battery(int level, boolean prev_is_charging) {
        if (battery == null) {
            battery = new BatteryLog();
        }

        battery.setStart(level);
        if (prev_is_charging) {
            battery.charging_state_change(true);
        } else {
            // Not plugged in: a first report of not charging then adds no charging time.
            battery.prevIsCharging = false;
        }
    }

    /**
     * Baseline byte count that complete() subtracts from the reading at the end of the session.
     */
    public void start_rx(Long start_rx) {
        this.start_rx = start_rx;
    }

    public void start_time(Long start_time) {
        if (time == null) {
            time = new DurationLog();
        }
        time.start_time(start_time);
    }

    public void start_tx(Long start_tx) {
        this.start_tx = start_tx;
    }


    // ---------------------------------------------------------------------------------------------
    // toString
    // ---------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Renders the identity, traffic, timing and sub-log fields only; battery, screen-on time,
        // quality, connect_skip, model and os are left out of this string.
        return String.format("{ uid: %s, conn_type: %s, disconn_type: %s , ssid: %s, total_rx : %s, total_tx: %s, " +
                        "time: %s, location %s, rssi: %s, conn_fail: %s, " +
                        "p2p: %s, gw_perf: %s, go_perf: %s, cl_perf: %s }",
                this.uid != null ? this.uid : "null",
                this.conn_type() != null ? this.conn_type() : "null",
                this.disconn_type() != null ? this.disconn_type() : "null",
                this.ssid != null ? this.ssid : "null",
                this.total_rx != null ? this.total_rx : "null",
                this.total_tx != null ? this.total_tx : "null",
                this.time != null ? this.time.toString() : "null",
                this.location != null ? this.location.toString() : "null",
                this.rssi != null ? this.rssi : "null",
                this.connect_fail != null ? this.connect_fail.toString() : "null",
                this.p2p != null ? this.p2p.toString() : "null",
                this.gateway_performance != null ? this.gateway_performance.toString() : "null",
                this.go_performance != null ? this.go_performance.toString() : "null",
                this.client_performance != null ? this.client_performance.toString() : "null"
        );
    }

    /**
     * complete() calls this with the computed delta; a value passed here directly is replaced if
     * complete() runs later.
     */
    public void total_rx(Long total_rx) {
        this.total_rx = total_rx;
    }

    public void total_tx(Long total_tx) {
        this.total_tx = total_tx;
    }

    // ---------------------------------------------------------------------------------------------
    // wrapper classes
    // ---------------------------------------------------------------------------------------------
    private class BatteryLog {
        /**
         * Battery levels as passed in at the start and at complete(); charging_total_time adds up
         * the milliseconds spent charging over every closed charging interval.
         */
        private int start = 0;
        private int end = 0;
        private Long charging_total_time = 0L;

        // transient
        private transient Long charging_start_time = null;
        private transient Long charging_end_time = null;
        /**
         * Null until the first charging report, so that report always opens or closes an interval;
         * start_battery in the outer class also writes this field directly.
         */
        private transient Boolean prevIsCharging = null;

        private Long charging_end_time() {
            return charging_end_time;
        }

        private void charging_end_time(Long charging_end_time) {
            this.charging_end_time = charging_end_time;
        }

        private Long charging_start_time() {
            return charging_start_time;
        }

        private void charging_start_time(Long charging_start_time) {
            this.charging_start_time = charging_start_time;
        }

        /**
         * Acts only when the state differs from the last report, so repeated "charging" reports
         * keep the first start time. For example, charging at 2000 and then not charging at 7000
         * add 5000 ms and clear both timestamps.
         */
        private void charging_state_change(boolean currentIsCharging) {
            if (prevIsCharging == null || prevIsCharging != currentIsCharging) {
                if (currentIsCharging) {
                    charging_start_time(System.currentTimeMillis()); // start charging
                } else {
                    charging_end_time(System.currentTimeMillis()); // end charging
                    if (charging_start_time() == null) {
                        // time is the outer session's DurationLog, so an unplug with no recorded
                        // plug-in counts charging from the session start.
                        charging_start_time(time.start_time());
                    }
                    charging_total_time(charging_total_time() +
                            (charging_end_time() - charging_start_time()));
                    charging_start_time(null);
                    charging_end_time(null);
                }
            }
            prevIsCharging = currentIsCharging;
        }

        private Long charging_total_time() {
            return charging_total_time;
        }

        private void charging_total_time(Long charging_total_time) {
            this.charging_total_time = charging_total_time;
        }

        /**
         * Records the final level, then closes a charging interval that is still open at the
         * current time so it counts toward the total.
         */
        private void complete(int battery_level) {
            setEnd(battery_level);

            // cleanup charging if charging event started but
            // end event was not received
            if (charging_start_time() != null) {
                if (charging_end_time() == null || charging_start_time() > charging_end_time()) {
                    charging_end_time(System.currentTimeMillis());
                }
                // battery here is the outer field, which is this same instance, since the outer
                // class only ever creates one BatteryLog.
                charging_total_time(charging_total_time() +
                        (battery.charging_end_time() - battery.charging_start_time()));

                // cleanup temporary variables
                battery.charging_start_time(null);
                battery.charging_end_time(null);
            }
        }

        public void setEnd(int end) {
            this.end = end;
        }

        public void setStart(int start) {
            this.start = start;
        }
    }

    /**
     * Client-side metrics: the peak throughput, retransmit counts per RSSI tier and VPN packet
     * statistics, each created on first use.
     */
    private class ClientPerformance {
        private Integer max_mbps;
        private HashMap<String, Integer> rexmt_per_rssi;
        private VpnLog vpn;

        /**
         * Keeps only the largest positive value: the sequence 0, 5, 3 leaves 5, and a first value
         * of 0 leaves max_mbps null.
         */
        public void on_periodic_mbps(int periodic_mbps) {
            if (max_mbps == null ||
                    periodic_mbps > max_mbps) {
                if (periodic_mbps > 0) {
                    max_mbps = periodic_mbps;
                }
            }
        }

        /**
         * The value passed in is the latest reading from the RSSI log; a null value records
         * nothing.
         */
        public void on_retransmit(Integer rssi_value) {
            if (rssi_value != null) {
                if (rexmt_per_rssi == null) {
                    rexmt_per_rssi = new HashMap<>();
                }
                incrementValue(rexmt_per_rssi, getRssiTier(rssi_value));
            }
        }

        public void on_vpn_congestion_control() {
            if (vpn == null) {
                vpn = new VpnLog();
            }
            vpn.on_congestion_control();
        }

        public void on_vpn_read(int size) {
            if (vpn == null) {
                vpn = new VpnLog();
            }
            vpn.on_read(size);
        }

        public void on_vpn_write(int size) {
            if (vpn == null) {
                vpn = new VpnLog();
            }
            vpn.on_write(size);
        }

        @Override
        public String toString() {
            return String.format("{ max_mbps: %s, rexmt_per_rssi: %s, vpn: %s }",
                    max_mbps != null ? max_mbps : "null",
                    rexmt_per_rssi != null ? rexmt_per_rssi.toString() : "null",
                    vpn != null ? vpn.toString() : "null"
            );
        }


        /**
         * Counts VPN packets per size tier, kept separately for reads and for writes, and counts
         * congestion-control events.
         */
        private class VpnLog {
            private HashMap<String, Integer> read_packet;
            private HashMap<String, Integer> write_packet;
            private int congestion_control = 0;

            public void on_congestion_control() {
                ++congestion_control;
            }

            public void on_read(int size) {
                if (read_packet == null) {
                    read_packet = new HashMap<>();
                }
                incrementValue(read_packet, getPacketSizeTier(size));
            }

            public void on_write(int size) {
                if (write_packet == null) {
                    write_packet = new HashMap<>();
                }
                incrementValue(write_packet, getPacketSizeTier(size));
            }

            @Override
            public String toString() {
                // The congestion count is concatenated into the format string itself, so only the
                // two maps are filled in through %s.
                return String.format("{ read_packet: %s, write_packet: %s, cc: " + congestion_control + " }",
                        read_packet != null ? read_packet.toString() : "null",
                        write_packet != null ? write_packet.toString() : "null");
            }
        }
    }

    /**
     * One failed connection attempt, stamped with the time it was logged.
     */
    private class ConnectionFailLog {
        private Connect_Request_Type conn_type;
        private Connect_Fail_Type fail_type;
        private String ssid;
        private Long time;
        private Location location;

        public ConnectionFailLog(Connect_Request_Type conn_type, Connect_Fail_Type fail_type,
                                 String ssid, Location location) {

            this.conn_type = conn_type;
            this.fail_type = fail_type;
            this.ssid = ssid;
            // Logging time, not the time the attempt started.
            this.time = System.currentTimeMillis();
            this.location = location;
        }

        @Override
        public String toString() {
            return String.format("{ conn_type: %s, fail_type: %s, ssid: %s, time: %s, location: %s }",
                    conn_type != null ? conn_type : "nulL",
                    fail_type != null ? fail_type : "null",
                    ssid != null ? ssid : "null",
                    time != null ? time : "null",
                    location != null ? location.toString() : "null"
            );
        }
    }


    /**
     * Start/end timestamp pair used both for the whole session and for the P2P handshake; either
     * end may stay null and then prints as "null".
     */
    private class DurationLog {
        private Long start_time;
        private Long end_time;

        public DurationLog() {
        }

        public void end_time(Long time) {
            end_time = time;
        }

        public Long start_time() {
            return start_time;
        }

        public void start_time(Long time) {
            start_time = time;
        }

        @Override
        public String toString() {
            return String.format("{ start_time: %s, end_time: %s }",
                    this.start_time != null ? this.start_time : "null",
                    this.end_time != null ? this.end_time : "null");
        }
    }


    /**
     * Adds up milliseconds spent in each proxy-count tier, keyed by tier label, and keeps eviction
     * timestamps.
     */
    private class GatewayPerformance {
        private HashMap<String, Long> proxy_number_time;
        private ArrayList<Long> eviction_time;

        // transient
        private transient Long proxy_num_start_time;
        /**
         * Tier of the interval being timed since proxy_num_start_time.
         */
        private transient String tier;

        public GatewayPerformance() {
        }

        public void complete() {
            on_proxy_number_update(-1);
        }

        public void on_eviction() {
            if (eviction_time == null) {
                eviction_time = new ArrayList<>();
            }
            eviction_time.add(System.currentTimeMillis());
        }

        /**
         * The first call only opens an interval. A later call in the same tier lets it run on,
         * while a different or null tier adds the elapsed time to the old tier. For example, 100
         * at t=0 (low) and then 400 at t=3000 (mid) add low += 3000 and open mid at 3000.
         */
        public void on_proxy_number_update(int number) {
            String newTier = getProxyNumTier(number);
            if (proxy_num_start_time == null) {
                proxy_num_start_time = System.currentTimeMillis();
                tier = newTier;
            } else if (newTier == null || !tier.equals(newTier)) {
                if (proxy_number_time == null) {
                    proxy_number_time = new HashMap<>();
                }
                Long time = proxy_number_time.get(tier);
                if (time == null) {
                    time = 0L;
                }
                Long current_time = System.currentTimeMillis();
                proxy_number_time.put(tier, time + (current_time - proxy_num_start_time));

                proxy_num_start_time = current_time;
                tier = newTier;
            }
        }

        @Override
        public String toString() {
            return String.format("{ proxy_num_time: %s, eviction_time: %s }",
                    proxy_number_time != null ? proxy_number_time.toString() : "null",
                    eviction_time != null ? eviction_time.toString() : "null");
        }
    }

    /**
     * Counts peer accept attempts and adds up milliseconds spent at each exact peer count while
     * this device acts as group owner.
     */
    private class GOPerformance {
        private int accept_try_count = 0;
        private HashMap<Integer, Long> peer_number_time;

        // transient
        private transient Long peer_number_update_time = null;
        /**
         * Previous peer count; the timing below is driven by peer_number_update_time, not by this
         * starting value.
         */
        private transient Integer peer_number = -1;

        public GOPerformance() {
        }

        public void on_peer_accept_try() {
            ++accept_try_count;
        }

        /**
         * The first call starts the clock. A later, different count credits the elapsed time to
         * the previous count, so 2 at t=0 and then 3 at t=4000 give {2=4000}. A count of -1 stops
         * the clock until the next update. Integer != int compares by value because of unboxing.
         */
        public void on_peer_number_update(int number) {
            if (peer_number_update_time == null) {
                peer_number_update_time = System.currentTimeMillis();
            } else if (peer_number != number) {
                Long current_time = System.currentTimeMillis();
                Long result = current_time - peer_number_update_time;
                if (peer_number_time == null) {
                    peer_number_time = new HashMap<>();
                }

                Long time = peer_number_time.get(peer_number);
                if (time == null) {
                    time = 0L;
                }
                peer_number_time.put(peer_number, time + result);

                if (number == -1) {
                    peer_number_update_time = null;
                } else {
                    peer_number_update_time = current_time;
                }
            }
            peer_number = number;
        }

        @Override
        public String toString() {
            return String.format("{ peer_num_time: %s }",
                    peer_number_time != null ? peer_number_time.toString() : "null"
            );
        }
    }

    /**
     * Groups peer discovery events with the handshake timing; both are created on first use.
     */
    private class P2PLog {
        private ArrayList<PeerDiscoveryLog> peer_discovery;
        private DurationLog handshake;

        public P2PLog() {
        }

        public void addPeerDiscoveryLog(int number, Location location) {
            if (peer_discovery == null) {
                peer_discovery = new ArrayList<>();
            }
            peer_discovery.add(new PeerDiscoveryLog(number, location));
        }

        public void end_time(Long time) {
            if (handshake == null) {
                handshake = new DurationLog();
            }
            handshake.end_time(time);
        }

        public void start_time(Long time) {
            if (handshake == null) {
                handshake = new DurationLog();
            }
            handshake.start_time(time);
        }

        @Override
        public String toString() {
            return String.format("{ peer_discovery: %s, handshake: %s }",
                    peer_discovery != null ? peer_discovery.toString() : "null",
                    handshake != null ? handshake.toString() : "null");
        }
    }

    /**
     * One discovery snapshot: the peer count, the time this entry was created and the location;
     * toString needs location to be non-null.
     */
    private class PeerDiscoveryLog {
        private int count;
        private long time;
        private Location location;

        public PeerDiscoveryLog(int count, Location location) {
            this.count = count;
            this.time = System.currentTimeMillis();
            this.location = location;
        }

        @Override
        public String toString() {
            return String.format("{ count: " + count + ", time: "+time+", location: %s }",
                    location.toString());
        }
    }

    /**
     * Adds up milliseconds spent in each signal band. Any value at or below -75 counts as low
     * here, including values at or below -127, which getRssiTier maps to null.
     */
    private class RssiLog {
        private Integer recent;
        private long high = 0;
        private long mid = 0;
        private long low = 0;

        // transient
        private transient Long recent_time;

        public RssiLog(Long time) {
            recent_time = time;
        }

        /**
         * Credits the time since recent_time to the band of the given value, then moves the clock
         * to now.
         */
        private void updateTime(int rssi_value) {
            long current_time = System.currentTimeMillis();
            long result = current_time - recent_time;

            if (rssi_value > -60) {
                high += result;
            } else if (rssi_value > -75) {
                mid += result;
            } else {
                low += result;
            }
            recent_time = current_time;
        }

        public void complete() {
            // recent is non-null here, because the log is created in on_rssi_changed, which sets
            // it at once.
            updateTime(recent);
        }

        public Integer recent() {
            return recent;
        }

        /**
         * The span that just ended is credited to the previous reading, since the signal held that
         * value over it. The very first reading takes the span since the session start. Example:
         * start 0, -50 at 2000 gives high 2000; -70 at 5000 adds high 3000; complete at 9000 adds
         * mid 4000.
         */
        public void recent(Integer rssi_value) {
            if (recent == null) {
                updateTime(rssi_value);
            } else {
                updateTime(recent);
            }
            recent = rssi_value;
        }

        @Override
        public String toString() {
            return String.format("{ recent: %s, high: " + high + ", mid: " + mid + ", low: " + low + " }",
                    recent != null ? recent : "null");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // enum
    // ---------------------------------------------------------------------------------------------
    public enum Connect_Fail_Type {
        /**
         * Reason stored with each ConnectionFailLog entry.
         */
        REQUEST_FAIL,
        AUTHENTICATE_FAIL,
        CONFIG_AUTHENTICATE_FAIL,
        CONNECT_FAIL,
        TIMEOUT,
        SPEED_TEST_BAD_RES,
        SPEED_TEST_EXCEPTION,
        SPEED_TEST_TIMEOUT,
        SOCKET_TIMEOUT,
        MESH_HANDSHAKE_FAIL,
        MESH_UPDATE_FAIL,
        MESH_HEARTBEAT_FAIL,
        EVNERA_HANDSHAKE_FAIL
    }

    /**
     * Whether a failed attempt was a system request or a P2P request, stored per failure.
     */
    public enum Connect_Request_Type {
        SYSTEM,
        P2P
    }

    /**
     * The session's connection kind; DISCONNECTED skips the traffic baseline and totals.
     */
    public enum Connection_Type {
        DISCONNECTED,
        AP,
        P2P
    }

    /**
     * Stored through disconn_type(Disconnect_Type) and shown by toString; null until set.
     */
    public enum Disconnect_Type {
        WIFI_OFF,
        SYSTEM,
        REXMT,
        GRAPH_REXT,
        HEARBEAT_REXT
    }
}
