/*
 * Sets up a neighbor link through a handshake on a TCP downlink, then carries frames over a pair
 * of UDP sockets. The initiating side calls connect, binds a local UDP uplink and sends message 11
 * with that uplink's port. The accepting side wraps an accepted channel with attachChannel and
 * answers 11 by binding its own uplink and replying with message 12. It also aims peerUplink at
 * the sender. On 12, the initiator aims peerUplink at the advertised address, closes the downlink
 * and reports onConnected. State and link references change only under lock, and the close
 * handlers tear down the remaining links and tell the Listener.
 */
package io.evnera.absolut.neighbor.l2;

import io.evnera.absolut.EvneraConfig;
import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.link.Link;
import io.evnera.absolut.link.NioDispatcher;
import io.evnera.absolut.link.TcpLink;
import io.evnera.absolut.link.UdpLink;
import io.evnera.absolut.p2p.MacAddress;
import io.evnera.absolut.neighbor.l2.message.NeighborMessage;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.net.field.IntField;
import io.evnera.absolut.net.field.StringField;
import io.evnera.absolut.net.field.TlvField;
import io.evnera.absolut.network.NetworkUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class NeighborLink {
	/**
	 * Set to true only on the accepting side while it handles message 11; sendFrame then uses send
	 * instead of writeTo on peerUplink.
	 */
	private boolean sendDirect = false;
	public NioDispatcher dispatcher;
	public Long connectStartTime;
	public DownlinkConnection downlink;
	/**
	 * Both CONNECTING and REQ_SENT count as connecting; only the initiator's callback in connect
	 * moves a link to REQ_SENT, after it sends message 11.
	 */
	public enum LinkState { DISCONNECTED, CONNECTING, REQ_SENT, CONNECTED }
	public LinkState state = LinkState.DISCONNECTED;
	/**
	 * Guards state and the links; state itself is reassigned, so it cannot be the lock.
	 */
	public final Object lock = new Object();
	/**
	 * uplink is the locally bound UDP socket whose port is advertised in message 11 or 12;
	 * peerUplink is aimed at the address the peer advertised, and sendFrame writes to it.
	 */
	UplinkReader uplink, peerUplink;

	Link.LinkListener uplinkListener = new Link.LinkListener() {
		@Override
		public void onLinkClosed(Link link) {
			if(link instanceof UplinkReader) {
				NeighborLink owner = ((UplinkReader) link).owner;
				synchronized (owner.lock) {
					if(owner.isConnecting()) {
						// State becomes DISCONNECTED first, so when disconnect closes the other
						// uplink, that link's own onLinkClosed matches neither branch and the
						// listener is told only once.
						owner.state = LinkState.DISCONNECTED;
						// Only the matching reference is cleared, so disconnect does not request a
						// close on the link that just closed but still closes the other links.
						if(((UplinkReader) link).equals(owner.uplink))
							owner.uplink = null;
						else if(((UplinkReader) link).equals(owner.peerUplink))
							owner.peerUplink = null;
						owner.disconnect();
						if(owner.listener != null) {
							owner.listener.onConnectFailed(owner);
						}
					} else if(owner.isConnected()) {
						owner.state = LinkState.DISCONNECTED;
						if(((UplinkReader) link).equals(owner.uplink))
							owner.uplink = null;
						else if(((UplinkReader) link).equals(owner.peerUplink))
							owner.peerUplink = null;
						owner.disconnect();
						if(owner.listener != null) {
							owner.listener.onDisconnected(owner);
						}
					}
				}
			}
		}

		@Override
		public void onDataReceived(Link link, BaseBuffer buffer) {
			if(link instanceof UplinkReader) {
				NeighborLink owner = ((UplinkReader) link).owner;
				synchronized (owner.lock) {
					// Frames that arrive before CONNECTED or after teardown are dropped; onMessage
					// runs while lock is held.
					if(owner.isConnected()) {
						if(owner.listener != null)
							owner.listener.onMessage(owner, buffer);
					}
				}
			}
		}
	};

	public Link.LinkListener downlinkListener = new Link.LinkListener() {

		@Override
		public void onLinkClosed(Link link) {
			if(link instanceof DownlinkConnection) {
				NeighborLink owner = ((DownlinkConnection) link).owner;
				synchronized (owner.lock) {
					// A downlink that closes mid-handshake fails the whole link. Once CONNECTED,
					// for example after the initiator closes the downlink on message 12, the
					// reference is only dropped and the UDP links keep running.
					if(owner.isConnecting()) {
						owner.state = LinkState.DISCONNECTED;
						owner.downlink = null;
						owner.disconnect();
						if(owner.listener != null) {
							owner.listener.onConnectFailed(owner);
						}
					} else {
						owner.downlink = null;
					}
				}
			}
		}

		@Override
		public void onDataReceived(Link link, BaseBuffer buffer) {
			if(link instanceof DownlinkConnection) {
				NeighborLink owner = ((DownlinkConnection) link).owner;
				synchronized (owner.lock) {
					if(owner.isConnecting()) {
						try {
							// parse returns null while the frame is incomplete and throws on a bad
							// header; the catches below then disconnect without calling the
							// listener.
							NeighborMessage lhp = NeighborMessage.parse(buffer);
							if (lhp != null) {
								// lport is the port of the peer's UDP uplink, taken from message
								// 11 or 12.
								int lport = lhp.sourcePort.getValue();
								if (lhp.getId() == 11) {
									// The accepting side sends to the TCP peer's address, not to
									// the sourceIp carried in the request.
									String peer_host = owner.downlink.getChannel().socket().getInetAddress().getHostAddress();
									boolean isport_available = true;
									owner.sendDirect = true;
									/* 연결 요청 수신 -> linkUp 생성 및 서비스 오픈 */
									owner.peerUplink = owner.new UplinkReader(owner, owner.uplinkListener);
									owner.peerUplink.setDispatcher(owner.dispatcher);
									owner.peerUplink.setRemoteAddress(new InetSocketAddress(peer_host, lport));
									/* UlinkUp 소켓 바인드 */
									String wlan_ip = NetworkUtils.getInterfaceIpv4Address(EvneraConfig.wifiInterface);
									int available_port = NetworkUtils.findFreePort();

									if (wlan_ip == null || available_port == -1) {
										isport_available = false;
										EvneraLog.e("L2", "L2 Connect IPv4 UpLink Failed: wlan_ip" + wlan_ip + " / available_port: " + available_port);
									} else {
										owner.peerUplink.channel.socket().bind(new InetSocketAddress(wlan_ip, available_port));
									}
									String uplink_address = null;
									// The reply advertises a link-local address derived from the
									// group owner address; if no MacAddress can be built from it,
									// or the bind above was skipped, no reply is sent and the
									// links are closed.
									MacAddress uplink_mac_address = MacAddress.fromAddress(EvneraConfig.groupOwnerAddress);
									if (uplink_mac_address != null) {
										uplink_address = uplink_mac_address.toLinkLocalAddress();
									}
									/* 오픈된 서비스를 Peer에 Response 전송 */
									if (isport_available && uplink_mac_address != null) {
										owner.uplink = owner.new UplinkReader(owner, owner.uplinkListener);
										// bind(null) picks an ephemeral port, which is read back
										// and advertised in message 12.
										owner.uplink.channel.socket().bind(null);
										owner.uplink.setDispatcher(owner.dispatcher);
										owner.uplink.setRemoteAddress((InetSocketAddress) null);
										int port = owner.uplink.channel.socket().getLocalPort();
										NeighborMessage res = new NeighborMessage();
										res.sourceIp = new StringField(0, uplink_address);
										res.sourcePort = new IntField(0, port);
										res.setId(12);
										owner.downlink.send(res.encode());
										// The accepting side keeps its downlink open; when it
										// later closes, downlinkListener only drops the reference.
										owner.state = LinkState.CONNECTED;
									} else {
										owner.disconnect();
									}
								} else if (lhp.getId() == 12) {
									/* 연결 응답 수신 -> Peer 업링크 연결 */
									owner.peerUplink = owner.new UplinkReader(owner, owner.uplinkListener);
									owner.peerUplink.setDispatcher(owner.dispatcher);
									InetSocketAddress remote = new InetSocketAddress(lhp.sourceIp.getValue(), lport);
									owner.peerUplink.sendAddress = remote;
									owner.peerUplink.setRemoteAddress(remote);
									owner.state = LinkState.CONNECTED;
									// Because state is already CONNECTED, the close requested here
									// reaches the non-connecting branch of downlinkListener and
									// only drops the reference.
									if (owner.downlink != null) {
										owner.downlink.requestClose();
										owner.downlink = null;
									}
									if (owner.listener != null) {
										owner.listener.onConnected(owner);
									}
								}
							} else {
								EvneraLog.e("L2", "lhp is null");
							}
						} catch (CapacityException e) {
							e.printStackTrace();
							owner.disconnect();
						} catch (MessageException e) {
							e.printStackTrace();
							owner.disconnect();
						} catch (IOException e) {
							e.printStackTrace();
							owner.disconnect();
						}
					} else {
						// Data on the downlink outside the handshake is logged and ignored.
						EvneraLog.e("L2", "Neighbor Handshake Link READ on Wrong State: " + owner + "/" + String.valueOf(owner.state));
					}
				}
			}
		}
	};

	public Listener listener;

	public NeighborLink(NioDispatcher dispatcher, Listener listener) {
		this.dispatcher = dispatcher;
		this.listener = listener;
	}

	/**
	 * Accepting side: wraps an already connected channel and returns it; connectStartTime is not
	 * set here.
	 */
	public TcpLink attachChannel(SocketChannel channel) {
		synchronized (lock) {
			downlink = new DownlinkConnection(this, downlinkListener,
					channel);
			downlink.setDispatcher(dispatcher);
			state = LinkState.CONNECTING;

			return downlink;
		}
	}

	/**
	 * Opens the downlink to the group owner; when the TCP connect completes, the link request (11)
	 * goes out with the port of a new UDP uplink.
	 */
	public void connect(InetSocketAddress address) throws IOException {
		synchronized (lock) {
			downlink = new DownlinkConnection(this, downlinkListener);
			downlink.setDispatcher(dispatcher);
			downlink.connect(address, new TcpLink.CloseCallback() {
				@Override
				public void onClose() {
					try {
						synchronized(lock) {
							if(isConnecting()) {
								// The lock is taken again because the callback runs later;
								// isConnecting skips the request if the link was torn down in
								// between. If no group address can be derived, sourceIp stays null
								// and encode sends an empty string.
								uplink = new UplinkReader(NeighborLink.this, uplinkListener);
								uplink.channel.socket().bind(null);
								uplink.setDispatcher(dispatcher);
								uplink.setRemoteAddress((InetSocketAddress) null);
								int port = uplink.channel.socket().getLocalPort();
								NeighborMessage req = new NeighborMessage();
								req.sourcePort = new IntField(0, port);
								MacAddress group_mac_address = MacAddress.fromPartialAddress(EvneraConfig.groupAddressPrefix);
								String group_address = null;
								if(group_mac_address != null) {
									group_address = group_mac_address.toLinkLocalAddress();
									req.sourceIp = new StringField(0, group_address);
								}

								req.setId(11);
								downlink.send(req.encode());
								state = NeighborLink.LinkState.REQ_SENT;
							}
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			});
			// The start time and CONNECTING are set only after connect() returns without
			// throwing.
			connectStartTime = System.currentTimeMillis();
			state = LinkState.CONNECTING;
		}
	}

	/**
	 * Frames are dropped unless the link is CONNECTED and peerUplink exists.
	 */
	public void sendFrame(BaseBuffer bb) {
		synchronized (lock) {
			if (isConnected()) {
				if (peerUplink != null) {
					if (sendDirect)
						peerUplink.send(bb);
					else
						peerUplink.writeTo(bb);
				}
			}
		}
	}

	public boolean isConnecting() {
		return (state == LinkState.CONNECTING || state == LinkState.REQ_SENT);
	}

	public boolean isConnected() {
		return (state == LinkState.CONNECTED);
	}

	/**
	 * Closes and clears each link that exists but leaves state alone; every caller sets state
	 * itself.
	 */
	public void disconnect() {
		synchronized (lock) {
			if (downlink != null) {
				downlink.requestClose();
				downlink = null;
			}
			if (uplink != null) {
				uplink.requestClose();
				uplink = null;
			}
			if (peerUplink != null) {
				peerUplink.requestClose();
				peerUplink = null;
			}
		}
	}

	public interface Listener {
		public void onConnected(NeighborLink link);
		public void onMessage(NeighborLink link, BaseBuffer bb);
		public void onDisconnected(NeighborLink link);
		public void onConnectFailed(NeighborLink link);
	}
	public final class DownlinkConnection extends TcpLink {
		NeighborLink owner;
		public DownlinkConnection(final NeighborLink owner, final Link.LinkListener linkListener) throws IOException {
			super(linkListener, 64 * 1024);
			this.owner = owner;
		}
		public DownlinkConnection(final NeighborLink owner, final Link.LinkListener linkListener, SocketChannel channel) {
			super(linkListener, channel);
			this.owner = owner;
		}
		@Override
		public final int readData() throws IOException {
			// Cuts the stream into frames starting at mark. For example, with 30 bytes buffered,
			// holding a 20-byte frame and then 10 bytes of a 16-byte frame, the first frame is
			// dispatched and mark becomes 20. The loop then stops, and the 10 leftover bytes are
			// moved to the front.
			int count = super.readData();
			assert (count > 0);

			int flen;
			do {
				flen = -1;
				try {
					TlvField.readType(buffer, buffer.mark());
					flen = TlvField.readLength(buffer, buffer.mark());
					TlvField.readId(buffer, buffer.mark());
				} catch (MessageException e) {
					e.printStackTrace();
				}

				// A frame is dispatched only if its length is at least 8 and the whole frame is
				// already buffered; otherwise flen = -1 ends the loop.
				if (8 <= flen && flen <= buffer.position() - buffer.mark()) {
					DynamicBuffer frame = new DynamicBuffer(buffer, buffer.mark(), flen, flen);

					listener.onDataReceived(this, frame);
					buffer.setMark(buffer.mark() + flen);
				} else
					flen = -1;

			} while(flen > 0 && buffer.mark() != buffer.position());

			// Everything consumed resets the buffer; a partial frame is shifted to offset 0 so the
			// next read appends after it.
			if(buffer.mark() == buffer.position())
				buffer.clear();
			else if(buffer.mark() != 0) {
				buffer.delete(0, buffer.mark());
				buffer.setMark(0);
			}

			return count;
		}
	}
	public final class UplinkReader extends UdpLink {
		NeighborLink owner;

		public UplinkReader(final NeighborLink owner, final Link.LinkListener linkListener) throws IOException {
			super(linkListener, 64 * 1024);
			this.owner = owner;
		}
		@Override
		public final int readData() throws IOException {
			// count is the buffer's position after the datagram is written in, not the datagram's
			// own size; the received bytes go through the same framing loop as the downlink.
			channel.receive(buffer.getBuffer());
			int count = buffer.getBuffer().position();
			assert (count > 0);

			int flen;
			do {
				flen = -1;
				try {
					TlvField.readType(buffer, buffer.mark());
					flen = TlvField.readLength(buffer, buffer.mark());
					TlvField.readId(buffer, buffer.mark());
				} catch (MessageException e) {
					e.printStackTrace();
				}

				if (8 <= flen && flen <= buffer.position() - buffer.mark()) {
					DynamicBuffer frame = new DynamicBuffer(buffer, buffer.mark(), flen, flen);

					listener.onDataReceived(this, frame);
					buffer.setMark(buffer.mark() + flen);
				} else
					flen = -1;

			} while(flen > 0 && buffer.mark() != buffer.position());

			if(buffer.mark() == buffer.position())
				buffer.clear();
			else if(buffer.mark() != 0) {
				buffer.delete(0, buffer.mark());
				buffer.setMark(0);
			}

			return count;
		}
	}
}
