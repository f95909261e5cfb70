package io.evnera.absolut.neighbor.l2;

import io.evnera.absolut.link.TcpLink;
import io.evnera.absolut.p2p.MacAddress;
import io.evnera.absolut.neighbor.l2.message.NeighborMessage;
import io.evnera.absolut.net.field.IntField;
import io.evnera.absolut.net.field.StringField;

import java.io.IOException;
import java.net.InetSocketAddress;

public final class NeighborLink$1 extends TcpLink.CloseCallback {
	final NeighborLink first;
	final NeighborLink link;

	@Override
	public void onClose() {
		try {
			synchronized(link.state) {
				if(link.isConnecting()) {
					link.uplink = link.new UplinkReader(link, link.uplinkListener);
					link.uplink.channel.socket().bind(null);
					link.uplink.setDispatcher(link.peer);
					link.uplink.setRemoteAddress((InetSocketAddress) null);
					int port = link.uplink.channel.socket().getLocalPort();
					NeighborMessage req = new NeighborMessage();
					req.sourcePort = new IntField(0, port);
					MacAddress group_mac_address = MacAddress.fromPartialAddress("192.168.49.");
					String group_address = null;
					if(group_mac_address != null) {
						group_address = group_mac_address.toLinkLocalAddress();
						req.sourceIp = new StringField(0, group_address);
					}

					req.setId(11);
					link.downlink.send(req.encode());
					link.state = NeighborLink.LinkState.REQ_SENT;
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public NeighborLink$1(NeighborLink first, NeighborLink link) {
		this.first = first;
		this.link = link;
	}
}
