/*
 * Runs a download throughput test over a raw TCP socket and reports the result as an Rx stream
 * delivered on the Android main thread. SocketTask resolves the host, falling back to a given IP,
 * connects through an optional Network, writes one request string, then polls non-blocking reads
 * on its own worker thread and hands each chunk to the subclass's parse. Non-null results go to a
 * PublishSubject, and onError ends the stream with an error or a completion. SpeedTestTask counts
 * bytes from the first parse call, reads the HTTP status line and Content-Length, and keeps a
 * SpeedResult in megabits per second. The finished flag, behind synchronized accessors, is how
 * cancel, a complete response and errors stop the read loop.
 */
package io.evnera.absolut.wificontroller.connector;

import android.net.Network;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.evnera.absolut.reactive.Reactive;

import rx.Subscription;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

public class SpeedTests {

    /**
     * Container for the abstract socket task
     */
    public static class SocketTaskBase {
        /**
         * Subclasses supply parse; a task runs once, through subscribe or start, because start
         * ignores every call after a worker thread exists.
         */
        public static abstract class SocketTask<Out> extends Reactive.Base<String, Out> implements Runnable {

            /**
             * Receives every emission and the terminal event from the worker thread; the inherited
             * observable re-emits them on the main thread.
             */
            private PublishSubject<Out> subject = null;

            private SocketChannel channel = null;

            private Network network = null;

            private SocketAddress address = null;

            private String request = null;

            private Integer bufferSize = null;

            private Thread worker = null;

            /**
             * Read by the worker loop and written by cancel, onError and SpeedTestTask from
             * different threads; it is only touched through the synchronized setFinished and
             * isFinished.
             */
            protected Boolean finished = false;

            /**
             * Fallback address used when resolution fails; run overwrites it with the address
             * actually connected to, which SpeedTestTask copies into its SpeedResult.
             */
            protected String ipAddress = null;

            private String hostName = null;

            /**
             * The initializer is always overwritten by the constructor argument.
             */
            private Integer port = 80;

            public SocketTask(String hostName, Integer port, Integer bufferSize, Network network, String ipAddress) {
                super();

                this.subject = PublishSubject.create();

                // results are delivered on the main thread
                this.observable = subject.observeOn(AndroidSchedulers.mainThread());

                this.network = network;

                this.hostName = hostName;

                this.port = port;

                this.ipAddress = ipAddress;

                this.bufferSize = bufferSize;
            }


            /**
             * Retries the lookup until an address answers a reachability probe (TTL 45, 100 ms
             * timeout, any interface) or about 5 s pass, and returns null if none did. Every
             * attempt, including a successful one, is followed by a 900 ms sleep, so even a
             * first-try success takes about 0.9 s; an interrupted sleep is logged and the loop
             * goes on.
             */
            private InetAddress resolveHost(String hostname) {
                InetAddress serverAddress = null;

                // Java DNS resolution
                long tstart = System.currentTimeMillis();
                while (serverAddress == null && System.currentTimeMillis() - tstart <= 5000) {
                    try {
                        InetAddress resolvedAddress = InetAddress.getByName(hostname);
                        if (resolvedAddress.isReachable(null, 45, 100)) {
                            serverAddress = resolvedAddress;
                        }
                    } catch (UnknownHostException e) {
                        Log.v("Network.Request", "Resolving Host ("+hostname+") failed. Retry.");
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }

                    try {
                        Thread.sleep(900);
                    } catch (InterruptedException e) {
                        Log.v("Network.Request", "Thread Interrupted while getting DNS");
                    }
                }

                return serverAddress;
            }


            /**
             * Subscribes to the task's results and starts sending the given request.
             */
            public Subscription subscribe(String request, Subscriber<Out> subscriber) {
                // Subscribing before start matters because a PublishSubject does not replay, so
                // emissions from a worker started first could be missed.
                Subscription s = observable.subscribe(subscriber);
                start(request);
                return s;
            }

            /**
             * Null values are dropped; SpeedTestTask's parse always returns null, so its result
             * reaches subscribers only through its onError override.
             */
            protected void onNext(Out o) {
                if (o != null) {
                    subject.onNext(o);
                }
            }

            /**
             * Terminal path for both outcomes, where null means normal completion; setting
             * finished first makes the read loop exit at its next check.
             */
            protected void onError(Throwable t) {
                setFinished(true);

                if (t != null) {
                    subject.onError(t);
                } else {
                    subject.onCompleted();
                }
            }

            public abstract Out parse(ByteBuffer buffer);

            protected void start(String request) {
                // Later calls are ignored even when they pass a different request.
                if (worker != null) {
                    return;
                }

                this.request = request;

                worker = new Thread(this);
                worker.start();
            }

            public synchronized void setFinished(boolean finished) {
                this.finished = finished;
            }

            public synchronized boolean isFinished() {
                return finished;
            }

            public void onFinish() {

            }

            /**
             * Stops the read loop; interrupts the worker too when mayInterrupt is set.
             */
            public void cancel(boolean mayInterrupt) {
                // The loop checks the flag only between reads, so without an interrupt the worker
                // still finishes its current pass.
                setFinished(true);
                if (mayInterrupt && worker != null) {
                    worker.interrupt();
                }
            }

            /**
             * Closes the socket channel, if one was opened.
             */
            public void close() {
                // run also closes the channel in its finally block; calling this from another
                // thread closes it sooner, and the worker's next read then throws, ending run
                // through its IOException path.
                if (channel != null) {
                    try {
                        channel.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }

            @Override
            public void run() {

                try {

                    InetAddress serverAddress = null;

                    // resolve the host with a time limit
                    final Future<InetAddress> task = Executors.newCachedThreadPool().submit(new Callable<InetAddress>() {
                        @Override
                        public InetAddress call() {
                            return resolveHost(hostName);
                        }
                    });
                    try {
                        serverAddress = task.get(5, TimeUnit.SECONDS);
                    } catch (TimeoutException te) {
                        task.cancel(true);
                    } catch (InterruptedException ie) {
                        task.cancel(true);
                    } catch (ExecutionException ee) {
                        task.cancel(true);
                    } finally {
                        task.cancel(true);
                    }

                    // fall back to the given address if the host could not be resolved
                    if (serverAddress == null) {
                        // An IP literal is parsed without a lookup; if the lookup fails,
                        // UnknownHostException, an IOException, ends the stream below.
                        serverAddress = InetAddress.getByName(ipAddress);
                    }

                    // setup address
                    this.address = new InetSocketAddress(serverAddress, this.port);
                    ipAddress = serverAddress.getHostAddress();

                    // setup channel and do blocking connect
                    channel = SocketChannel.open();
                    Socket socket = channel.socket();
                    if (network != null) {
                        // bindSocket sends this socket's traffic over the given Network; without
                        // one, the system default route is used.
                        network.bindSocket(socket);
                    } else {
                        Log.e("Network.Request", "NETWORK NULL??????");
                    }
                    // The connect gives up with an IOException after 5 s.
                    socket.setSoTimeout(5000);
                    socket.connect(address, 5000);
                    socket.setTcpNoDelay(true);

                    // send the raw request
                    channel.write(ByteBuffer.wrap(request.getBytes()));

                    // non-blocking for recv
                    channel.configureBlocking(false);

                    if (bufferSize == null || bufferSize <= 0) {
                        bufferSize = 8192;
                    }
                    ByteBuffer buffer = ByteBuffer.allocate(bufferSize);

                    // handle empty start
                    onNext(parse(null));

                    // download
                    while (!isFinished() && channel.read(buffer) != -1) {
                        if (buffer.position() >= 0) {
                            onNext(parse(buffer));
                        }

                        // clear resets the position to 0, so each parse sees only this read's
                        // bytes and the next read fills from the start.
                        buffer.clear();
                    }

                    // handle empty end
                    onError(null);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // Failures in the fallback lookup, connect, write or read end the stream with
                    // that exception.
                    onError(ioe);
                } finally {
                    if (channel != null) {
                        try {
                            channel.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    /**
     * POJO Speedtest Result
     */
    public static class SpeedResult {

        @Expose
        private String bssid = null;

        @Expose
        private String ssid = null;

        /**
         * Megabits per second, refreshed on every non-empty chunk, so it is the running average
         * since the start.
         */
        @Expose
        private Double speed = null;

        /**
         * Set only on the redirect path of parseResponse; measured and timed-out results keep
         * false.
         */
        @Expose
        private boolean complete = false;

        @Expose
        private String address = null;

        public SpeedResult(String bssid, String ssid, Double speed, String address) {
            this.bssid = bssid;
            this.ssid = ssid;
            this.speed = speed;
            this.address = address;
        }

        public String getBssid() {
            return bssid;
        }

        public void setSpeed(Double speed) {
            this.speed = speed;
        }

        public void setComplete(boolean complete) {
            this.complete = complete;
        }

        public Double getSpeed() {
            return this.speed;
        }

        public boolean isComplete() {
            return complete;
        }

        public String getAddress() { return this.address; }

    }


    /**
     * Speedtest Task
     */
    public static class SpeedTestTask extends SocketTaskBase.SocketTask<SpeedResult> {

        /**
         * Set on the first parse call, which run makes with null right after the request is sent,
         * so the measured time includes waiting for the first byte.
         */
        private Long startTime = null;
        private Long endTime = null;
        /**
         * Counts every byte read, HTTP headers included.
         */
        private long byteCount = 0;
        private SpeedResult result = null;
        private String bssid = null;
        private String ssid = null;
        /**
         * Null until a status line is seen; true for 301, 302, 303, 307 and 308, false for 200,
         * and still null for any other status.
         */
        private Boolean redirect = null;
        /**
         * response gathers text only until contentLength is known; contentLength then holds the
         * total byte target, body plus header length.
         */
        private String response = "";
        private Integer contentLength = null;

        public SpeedTestTask(String hostName, Integer port, Integer bufferSize, Network network, String bssid, String ssid, String ipAddress) {
            super(hostName, port, bufferSize, network, ipAddress);

            this.bssid = bssid;
            this.ssid = ssid;
        }

        /**
         * The rate is cut to whole bytes per millisecond before scaling: 5,000,000 bytes in 2000
         * ms gives 2500 * 1000 = 2,500,000 B/s, then / 128 / 1024 ≈ 19.07, while 999 bytes in 1000
         * ms gives 0.0. Dividing by 128 equals multiplying by 8 and dividing by 1024, so the unit
         * is 2^20 bits per second; a zero delta, such as a chunk read in the start millisecond,
         * gives 0.0.
         */
        public static double calculateSpeed(long deltaTime, long byteLength) {
            if (deltaTime > 0) {
                // bytes per second, from whole bytes per millisecond
                double bps = (double) (byteLength / deltaTime * 1000L);
                // megabits per second
                return (bps / (double) 128) / (double) 1024;
            } else {
                return 0.0;
            }
        }

        /**
         * Always returns null and only updates state: a non-empty chunk adds to byteCount,
         * refreshes endTime and the speed, and marks the task finished once parseResponse reports
         * the full response received.
         */
        public SpeedResult handleBuffer(ByteBuffer buffer) {
            if (startTime == null) {
                startTime = System.currentTimeMillis();
            }

            if (buffer != null && buffer.position() > 0) {

                byteCount += buffer.position();

                // with http headers
                String content = new String(buffer.array(), 0, buffer.position(), Charset.forName("UTF-8"));

                endTime = System.currentTimeMillis();

                if (parseResponse(content)) {
                    setFinished(true);
                }

                // Created on the first non-empty chunk and updated in place afterwards, so this
                // same object is what onError emits.
                if (this.result == null) {
                    this.result = new SpeedResult(bssid, ssid, calculateSpeed(endTime - startTime, byteCount), ipAddress);
                } else {
                    this.result.setSpeed(calculateSpeed(endTime - startTime, byteCount));
                }
            }

            // improvements for unresponsive hosts
            if (System.currentTimeMillis() - startTime >= 7000) {
                onError(new Throwable("Speed Test Timeout"));
            }

            return null;
        }

        public String getBssid() {
            return this.bssid;
        }

        public String getSsid() {
            return this.ssid;
        }

        /**
         * Emits the latest result before ending, so subscribers see a speed even after a timeout
         * or a bad status; if no result exists yet, only the terminal event is sent.
         */
        @Override
        protected void onError(Throwable t) {

            if (result != null) {
                onNext(result);
            }

            super.onError(t);
        }

        /**
         * Appends chunks to response until a Content-Length is known. From the chunk that makes
         * it known on, it returns true once byteCount reaches that target.
         */
        public boolean parseResponse(String content) {
            // Once contentLength is set, nothing more is appended and only the byteCount
            // comparison below runs.
            if (contentLength == null) {
                response += content;

                // redirection 30x handling
                if (redirect == null && response.contains("\r\n")) {
                    String[] tks = response.split("[\r\n]");
                    if (tks.length > 0) {
                        String[] ttks = tks[0].split("[ ]");
                        if (ttks.length > 1) {
                            if (ttks[1].equals("200")) {
                                redirect = false;
                            } else if (ttks[1].equals("301")) {
                                Log.e("InternetSpeedCheck", "redirection:" + ttks[1]);
                                redirect = true;
                            } else if (ttks[1].equals("302")) {
                                Log.e("InternetSpeedCheck", "redirection:" + ttks[1]);
                                redirect = true;
                            } else if (ttks[1].equals("303")) {
                                Log.e("InternetSpeedCheck", "redirection:" + ttks[1]);
                                redirect = true;
                            } else if (ttks[1].equals("307")) {
                                Log.e("InternetSpeedCheck", "redirection:" + ttks[1]);
                                redirect = true;
                            } else if (ttks[1].equals("308")) {
                                Log.e("InternetSpeedCheck", "redirection:" + ttks[1]);
                                redirect = true;
                            } else {
                                Log.v("InternetSpeedCheck", "status is " + ttks[1]);
                                // Any status other than 200 or the listed redirects, such as 404,
                                // ends the stream with an error.
                                this.onError(new Throwable("Speed Test Bad Status: " + ttks[1]));
                            }

                            // A redirect is not followed: the result is marked complete, keeping
                            // any speed already measured or 0.0 if none, and the stream completes
                            // normally.
                            if (redirect != null && redirect) {
                                if (this.result == null) {
                                    this.result = new SpeedResult(bssid, ssid, 0.0, ipAddress);
                                }
                                this.result.setComplete(true);
                                this.onError(null);
                            }
                        }
                    }
                }

                // content-length handling
                if (response.contains("\r\n\r\n")) {
                    String[] tks = response.split("[\r\n]");
                    for (int i = 0; i < tks.length; i++) {
                        if (tks[i] != null) {
                            if (i + 1 >= tks.length) {
                                break;
                            }
                            // Matching is case-sensitive; the line must split into exactly two
                            // parts on ':', and spaces, tabs and line breaks are stripped before
                            // parsing, so a zero or negative value ends the stream with an error.
                            if (tks[i].contains("Content-Length")) {
                                String[] ttks = tks[i].split("[:]");
                                if (ttks.length == 2) {
                                    contentLength = Integer.parseInt(ttks[1].replaceAll("[\r\n\t ]", ""));
                                    if (contentLength <= 0) {
                                        this.onError(new Throwable("Speed Test Invalid Content"));
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // For a 180-character header block and Content-Length: 1000, the target
                    // becomes 1000 + 180 + 4 = 1184 bytes.
                    if (contentLength != null) {
                        String[] ttks = response.split("\r\n\r\n");
                        // Adds the length of the header text and the blank line after it, so the
                        // target counts headers as byteCount does.
                        contentLength += ttks[0].length() + 4;
                    }
                }
            }
            // If the headers end without a Content-Length, contentLength stays null and this never
            // returns true, so the test ends on end of stream or at the 7 s timeout.
            if (contentLength != null && byteCount >= contentLength) {
                return true;
            }

            return false;
        }

        @Override
        public SpeedResult parse(ByteBuffer buffer) {
            return this.handleBuffer(buffer);
        }
    }
}
