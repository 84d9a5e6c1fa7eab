// Stand-in for scanhead devices: this machine has none. It is not a scanhead's code, only a small
// program that plays several scanheads on UDP port 30127 so that JSConfig can be tried here.
// Run it as: java stubs/ScanheadStandIn.java serial,mac,setup,address,cableId,build ...
// where setup is "static" (address is the IP) or "id" (address is the base IP; base + cable ID
// is reported). Integers are byte-swapped on the wire (little-endian), IP bytes are in network
// order, and every reply is 538 bytes.

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScanheadStandIn {
	static final int PORT = 30127;
	static final int SIZE = 538;
	static final int MAGIC = 0xA223AE7F;

	static class Scanhead {
		int serial;
		byte[] mac = new byte[6];
		byte setup;
		byte[] address;
		byte[] netmask;
		int cableId;
		int build;

		/**
		 * The IP it reports: the static address, or the base address plus the cable ID.
		 */
		byte[] ip() {
			if(setup == 0) {
				return address;
			}
			return ByteBuffer.allocate(4).putInt(ByteBuffer.wrap(address).getInt() + cableId).array();
		}

		byte[] toResponse() {
			ByteBuffer b = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(MAGIC).put((byte)1);
			b.put(mac).put(setup).put(ip()).putInt(serial);
			b.put((byte)cableId).put((byte)0).putInt(build);
			return b.array();
		}

		public String toString() {
			try {
				return serial + ": " + (setup == 0 ? "Static " : "Base IP + ID ") + InetAddress.getByAddress(address).getHostAddress()
					+ ", cable ID " + cableId + ", IP " + InetAddress.getByAddress(ip()).getHostAddress()
					+ (netmask == null ? "" : ", netmask " + InetAddress.getByAddress(netmask).getHostAddress());
			} catch(IOException e) {
				return String.valueOf(serial);
			}
		}
	}

	static Scanhead parse(String arg) throws IOException {
		String[] f = arg.split(",");
		if(f.length != 6) {
			throw new IllegalArgumentException("Expected serial,mac,setup,address,cableId,build: " + arg);
		}
		Scanhead s = new Scanhead();
		s.serial = Integer.parseInt(f[0]);
		String[] mac = f[1].split(":");
		for(int i = 0; i < s.mac.length; i++) {
			s.mac[i] = (byte)Integer.parseInt(mac[i], 16);
		}
		s.setup = (byte)(f[2].equals("static") ? 0 : 1);
		s.address = InetAddress.getByName(f[3]).getAddress();
		s.cableId = Integer.parseInt(f[4]);
		s.build = Integer.parseInt(f[5]);
		return s;
	}

	public static void main(String[] args) throws IOException {
		List<Scanhead> scanheads = new ArrayList<Scanhead>();
		for(String arg : args) {
			scanheads.add(parse(arg));
		}
		DatagramSocket sock = new DatagramSocket(PORT);
		System.out.println("Playing " + scanheads.size() + " scanheads on UDP port " + PORT);
		for(Scanhead s : scanheads) {
			System.out.println("  " + s);
		}

		byte[] buffer = new byte[SIZE];
		while(true) {
			Arrays.fill(buffer, (byte)0);
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			sock.receive(packet);
			ByteBuffer in = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
			if(in.getInt() != MAGIC) {
				continue;
			}
			byte type = in.get();
			if(type == 0) {
				byte queryType = in.get();
				in.getInt();
				int responsePort = in.getShort() & 0xffff;
				if(queryType != 0) {
					continue;
				}
				System.out.println("Global query from " + packet.getAddress().getHostAddress() + ", replying to port " + responsePort);
				for(Scanhead s : scanheads) {
					byte[] reply = s.toResponse();
					sock.send(new DatagramPacket(reply, reply.length, packet.getAddress(), responsePort));
				}
			} else if(type == 2 || type == 3) {
				byte idType = in.get();
				int serial = in.getInt();
				byte setupType = in.get();
				byte[] address = new byte[4];
				in.get(address);
				Scanhead s = null;
				for(Scanhead candidate : scanheads) {
					if(idType == 2 && candidate.serial == serial) {
						s = candidate;
					}
				}
				if(s == null) {
					continue;
				}
				if(type == 2) {
					s.setup = setupType;
					s.address = address;
					// Options are tag, length, value entries up to the 0xFF end tag; tag 1 is the netmask.
					int tag;
					while(in.remaining() > 1 && (tag = in.get() & 0xff) != 0xff) {
						byte[] value = new byte[in.get() & 0xff];
						in.get(value);
						if(tag == 1) {
							s.netmask = value;
						}
					}
					System.out.println("Config for " + s);
				} else if(setupType == 2) {
					s.cableId = ByteBuffer.wrap(address).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xff;
					System.out.println("Cable ID set for " + s);
				} else if(setupType == 3) {
					s.cableId = 0;
					System.out.println("Cable ID cleared for " + s);
				}
			}
		}
	}
}
