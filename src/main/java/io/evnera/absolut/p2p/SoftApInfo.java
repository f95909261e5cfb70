/*
 * Holds a soft AP's connection details and converts them to and from the DNS-SD TXT record that
 * P2pConnector publishes. The first constructor serves advertising, with encode applied to single
 * values. The second parses a received record, checks its version, required keys and age, and
 * recovers values with decode. encode and decode swap each character for the one at the same
 * position in the other alphabet.
 */
package io.evnera.absolut.p2p;

import android.net.wifi.p2p.WifiP2pDevice;

import java.util.Map;

public final class SoftApInfo {
    String ssid       = "";
    String passphrase = "";
    int port          = 0;
    byte quality      = 0;

    WifiP2pDevice device = null;

    /**
     * Both alphabets are 62 characters long, so each position in one pairs with one position in
     * the other.
     */
    private String alphabetStandard = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz";
    private String alphabetShuffled = "RaMHF7B8OPsIhdYQWALveZUD4gfcjuny2S1oNxi39qmEkKJwbVT05lGCXr6tpz";

    SoftApInfo(String ssid, String passphrase, int port, byte quality) {
		this.ssid = ssid;
		this.passphrase = passphrase;
		this.port = port;
		this.quality = quality;
	}

	SoftApInfo(Map<String, String> record, WifiP2pDevice device)
	        throws MalformedException, IncompatibleException, NotMeshException {

	    // Keys match what the advertiser writes: s is the SSID suffix; p, o and t are the
	    // substituted passphrase, port and timestamp; q is the plain quality; v is the version.
	    String ssidSuffix = record.get("s");
	    String encodedPassphrase = record.get("p");
	    String encodedPort = record.get("o");
	    String qualityText = record.get("q");
	    String encodedTime = record.get("t");
	    String version = record.get("v");

	    // A number that does not parse, or a quality above 127, makes the record malformed.
	    try {
		    // A missing version is malformed, and any number other than 3 is incompatible.
		    if (version == null) 
		    	throw new MalformedException();
		    else if (3 < Integer.parseInt(version) || 3 > Integer.parseInt(version)) 
		    	throw new IncompatibleException();

			if (ssidSuffix == null || encodedPassphrase == null || encodedPort == null || qualityText == null || encodedTime == null)
				throw new MalformedException();
			else {
				// Both stamps are milliseconds with the first three digits dropped; a record
				// stamped 10 minutes ago gives 600000 and is kept, while one from 16 minutes ago
				// gives 960000, which exceeds the 900000 limit and is rejected as not mesh; a
				// stamp ahead of this clock gives a negative difference and passes.
				long diff = Long.parseLong(currentTimestamp()) - Long.parseLong(decode(encodedTime));
				if (diff <= (1000 * 60 * 15)) {
					// The DIRECT- prefix that the advertiser stripped is put back.
					this.ssid = "DIRECT-" + ssidSuffix;
					this.passphrase = decode(encodedPassphrase);
					this.port = Integer.parseInt(decode(encodedPort));
					this.quality = Byte.parseByte(qualityText);
				}
				else throw new NotMeshException();
			}
	    } catch (NumberFormatException e) {
	    	throw new MalformedException();
	    }

		this.device = device;
	}
    
    static String currentTimestamp() {
		// A 13-digit millisecond count loses its first three digits, leaving the last ten as text.
		return String.valueOf(System.currentTimeMillis()).substring(3);
    }

	private String decode(String shuffled) throws MalformedException {
		// Any character outside the shuffled alphabet makes the whole value malformed; otherwise
		// the output has the input's length.
		char[] result = new char[shuffled.length()];
		for (int i = 0; i < shuffled.length(); i++) {
			char character = shuffled.charAt(i);
			int index = alphabetShuffled.indexOf(character);
			if (index == (-1)) 
				throw new MalformedException();
			else {
				result[i] = alphabetStandard.charAt(index);
			}
		}
		return new String(result);
	}

	/**
	 * P2pConnector calls this on the passphrase, the port digits and the timestamp before
	 * publishing.
	 */
	final String encode(String standard) {
		char[] result = new char[standard.length()];
		for (int i = 0; i < standard.length(); i++) {
			char character = standard.charAt(i);
			int index = alphabetStandard.indexOf(character);
			result[i] = alphabetShuffled.charAt(index);
		}
		return new String(result);
	}

    @Override
    public String toString() {
        return String.format("[SoftAPInfo] SSID : %s, PASS : %s, PORT : %d, QUALITY : %d", ssid, passphrase, port, quality);
    }

    public final class MalformedException extends Exception {
		public MalformedException() {
			super("The Soft AP info is malformed. ");
		}
	}
    public final class IncompatibleException extends Exception {
		public IncompatibleException() {
			super("The Soft AP is not compatible with this version");
		}
	}
    public final class NotMeshException extends Exception {
		public NotMeshException() {
			super("The Soft AP is not running on evnera-mesh");
		}
	}
}
