/*
 * Discovers devices on the local networks and lists them in a Swing table. A background thread
 * started by main runs run(), which binds a receive socket and publishes its port with
 * setServerPort; queryGlobal blocks in getServerPort until then, broadcasts a query naming that
 * port from each broadcast-capable interface, and clears the previous results. Replies carrying
 * the magic number become ResponsePacket rows, filtered through receivedPackets and added to the
 * table model on the event thread under a lock on tm. A one-shot timer started by each query shows
 * a firewall hint unless a reply stops it within 5 seconds, and double-click or Configure opens a
 * ConfigureDialog for the selected row.
 */
package com.dravenor.jsconfig;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class JSConfig extends JFrame implements Runnable {
	/**
	 * Zero means the receive socket is not bound yet; getServerPort waits on this value.
	 */
	private int serverPort = 0;
	
	JButton queryGlobal;
	JButton configure;
	JLabel nReportingScanners;
	JTable table;
	
	JSConfigTableModel tm;
	
	/**
	 * Started by queryGlobal and stopped by run on the first packet with the magic number, so the
	 * dialog appears only when nothing matching arrives within 5000 ms.
	 */
	Timer firewallOnTimer;
	
	/**
	 * Synchronized so that notifyAll wakes threads blocked in getServerPort on this same monitor.
	 */
	public synchronized void setServerPort(int port) {
		serverPort = port;
		notifyAll();
	}
	
	/**
	 * Loops because wait can return before the port is set; interrupts are swallowed and it keeps
	 * waiting. If run cannot open its socket it exits the process instead of setting the port.
	 */
	public synchronized int getServerPort() {
		while(serverPort == 0) {
			try {
				wait();
			} catch(InterruptedException e) {
				
			}
		}
		
		return serverPort;
	}
	
	public JSConfig() {
		firewallOnTimer = new Timer(5000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(JSConfig.this, "No scanners were found. Make sure that the firewall exception for JSConfig is enabled.\nYou can also re-run the installer to enable the exception.");
			}
		});
		// One-shot, so one query produces at most one hint dialog.
		firewallOnTimer.setRepeats(false);

		// A missing resource makes ImageIcon throw, which is swallowed and leaves the default
		// frame icon.
		try {
			URL iconURL = getClass().getResource("/com/dravenor/dravenor.gif");
			ImageIcon icon = new ImageIcon(iconURL);
			Image img = icon.getImage();
			this.setIconImage(img);
		} catch(Exception ex) {
			
		}
		
		this.setTitle("JSConfig");

		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		
		c.insets = new Insets(2,2,2,2);
		
		this.getContentPane().setLayout(layout);
		
		queryGlobal = new JButton("Refresh");
		queryGlobal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				queryGlobal();
			}
		});
		
		this.getContentPane().add(queryGlobal, c);
		
		configure = new JButton("Configure");
		configure.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				configure();
			}
		});
		this.getContentPane().add(configure, c);
		
		// First row is Refresh, Configure, then the scanner count stretching to fill the width,
		// with the version label ending the row.
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		
		nReportingScanners = new JLabel("0 Scanners");
		this.getContentPane().add(nReportingScanners, c);		
		
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		
		JLabel label = new JLabel("Version " + SvnRevision.SVN_REVISION);
		this.getContentPane().add(label, c);
		
		tm = new JSConfigTableModel();
		table = new JTable(tm);
		
		table.setColumnSelectionAllowed(false);
		// The clicked view column is converted to a model index, since the user can drag columns
		// into a different order.
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int col = table.getColumnModel().getColumnIndexAtX(e.getX());
				int realCol = table.convertColumnIndexToModel(col);
				tm.sort(realCol);
			}
		});
		
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2) {
					configure();
				}
			}
		});
		
		JScrollPane scrollPane = new JScrollPane(table);
		
		// gridwidth is still REMAINDER from the version label, so the scroll pane spans the whole
		// second row and its weights give it the extra space.
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.LAST_LINE_END;
		c.fill = GridBagConstraints.BOTH;
		this.getContentPane().add(scrollPane, c);
		
	}
	/**
	 * Assigned by main; ResponsePacket.toObjectArray reaches the table model through it, so it
	 * must be set before replies are processed.
	 */
	public static JSConfig jsconfig;
	
	/**
	 * The receive thread is started before the first queryGlobal, which then blocks in
	 * getServerPort until that thread has bound its socket.
	 */
	public static void main(String[] args) {
		jsconfig = new JSConfig();
		Thread t = new Thread(jsconfig);
		t.setName("JSConfig");
		t.start();  	
		jsconfig.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		jsconfig.setSize(800, 600);
		jsconfig.setVisible(true);
		jsconfig.queryGlobal();
	}
		
	/**
	 * Keeps addresses that have a broadcast address (IPv6 addresses have none) on interfaces that
	 * are up, multicast-capable and not loopback, virtual or point-to-point. A SocketException
	 * while enumerating returns whatever was collected so far, possibly an empty list.
	 */
	public static LinkedList<InterfaceAddress> findNetworkInterfaces() {
		LinkedList<InterfaceAddress> bcastAddrs = new LinkedList<InterfaceAddress>();  		
		
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while(e.hasMoreElements()) {
				NetworkInterface netIf = e.nextElement();
				if(netIf.supportsMulticast() && netIf.isUp() && !netIf.isLoopback() && !netIf.isVirtual() && !netIf.isPointToPoint()) {
					List<InterfaceAddress> addrs = netIf.getInterfaceAddresses();
					Iterator<InterfaceAddress> iter = addrs.iterator();
					while(iter.hasNext()){
						InterfaceAddress addr = iter.next();
						if(addr.getBroadcast() != null) {
							bcastAddrs.add(addr);
						}
					}
				}
			}
		} catch(SocketException se) {
			System.out.println("SocketException when attempting create packet sending sockets");
		}
		
		return bcastAddrs;
	}	
	
	private void configure() {
		// getSelectedRow is -1 when nothing is selected, which the check below rejects.
		int r = table.getSelectedRow();
		if( (r < 0) || (r > table.getRowCount()) ) {
			// not valid row
			return;
		}

		int colIpSetup = tm.findColumn(JSConfigTableModel.CURRENT_IP_SETUP);
		int colIpAddr = tm.findColumn(JSConfigTableModel.IP_ADDRESS);
		int colSerial = tm.findColumn(JSConfigTableModel.SERIAL_NUMBER);
		int colCableId = tm.findColumn(JSConfigTableModel.CABLE_ID);
		
		if( (colIpAddr == -1) || (colIpSetup == -1) || (colSerial == -1) ) {
			// An invalid column name was passed
			return;
		}
		
		// Values come from the row built by ResponsePacket.toObjectArray, where serial number and
		// cable ID are Integer and the other cells are String.
		String ipSetup = (String)table.getValueAt(r, colIpSetup);
		String ipAddr = (String)table.getValueAt(r, colIpAddr);

		Integer serialId = (Integer)table.getValueAt(r, colSerial);
		Integer cableId = (Integer)table.getValueAt(r, colCableId);
		
		new ConfigureDialog(ipSetup, ipAddr, serialId, cableId);

	}
	
	/**
	 * Compared with ResponsePacket.equals, so an identical reply arriving again, for example
	 * through a second interface, adds no second row; cleared at the start of each query.
	 */
	private Set<ResponsePacket> receivedPackets = Collections.synchronizedSet(new HashSet<ResponsePacket>(128));
	
	/**
	 * Can be called from the main thread at startup and from the event thread by Refresh; clearing
	 * rows takes the tm lock that the row-adding code in run also takes.
	 */
	void queryGlobal() {
		QueryPacket qp;
		receivedPackets.clear();
		synchronized(tm) {
			tm.removeAllRows();
			nReportingScanners.setText(tm.getRowCount()+" Scanners");
		}
		
		firewallOnTimer.start();
		
		// Query the network for devices.
		byte[] packetBytes = new byte[BasicPacket.SIZE];
		
		LinkedList<InterfaceAddress> interfaceList = findNetworkInterfaces();
		System.out.println("Sending to "+interfaceList.size()+"  interfaces");

		byte[] qpData;

		// Serial 0 with the global query type; the reply port is the ephemeral port bound in run,
		// which this call waits for.
		qp = new QueryPacket(QueryPacket.QT_GLOBAL, 0, getServerPort());		
		qpData = qp.toBytes();
		// The query is copied into a zero-filled buffer so the datagram is BasicPacket.SIZE bytes
		// long, with unused trailing bytes left as zero.
		System.arraycopy(qpData, 0, packetBytes, 0, qpData.length);
		
		DatagramSocket datagramSocket = null;
		
		for(InterfaceAddress interfaceAddress : interfaceList) {
			try {
				// Binding to the interface's own address with port 0 makes the limited broadcast
				// leave through that interface from an ephemeral port.
				datagramSocket = new DatagramSocket(0, interfaceAddress.getAddress());
				
				InetAddress address = InetAddress.getByName("255.255.255.255");
				
				if(address != null & !datagramSocket.isClosed()) {
					datagramSocket.send(new DatagramPacket(packetBytes, packetBytes.length, address, IPSETUP_UDP_PORT));
				} else {
					System.out.println("Problem sending packet" + " on " + datagramSocket.toString() + " Socket Closed");
				}
				datagramSocket.close();
			} catch(Exception e) {
				System.out.println("Problem sending packet" + " on " + interfaceAddress.toString() 
						+" with IO Exception: " +e.toString());
				System.out.println("Closing interface");

				// Close the bad socket to clean up.
				if(datagramSocket != null) {
					datagramSocket.close();
				}
			}
		}
	}
	
	public static final int IPSETUP_UDP_PORT = 30127;
	
	/**
	 * Runs forever on its own thread: binds once, then receives, checks and parses replies one
	 * datagram at a time.
	 */
	public void run() {
		DatagramSocket sock = null;
		
		try {
			System.out.println("Starting JSConfig Version " + SvnRevision.SVN_REVISION);
			sock = new DatagramSocket();
			sock.setReuseAddress(true);
			setServerPort(sock.getLocalPort());
			System.out.println("Receiving on port "+getServerPort());
		} catch (IOException e1) {
			System.out.println("Could not listen for responses");
			System.exit(0);
		} 
		
		while(true) {
			try {
				// Buffer is SIZE bytes, so longer datagrams are truncated to that length by
				// receive.
				byte[] buffer = new byte[BasicPacket.SIZE];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				sock.receive(packet);

				ByteArrayInputStream bain = new ByteArrayInputStream(packet.getData());
				DataInputStream dais = new DataInputStream(bain);
				// The first four bytes are read big-endian and byte-swapped, so the magic number
				// is sent little-endian.
				int magicNum = Swizzle.swizzleInt(dais.readInt());

				if(magicNum == BasicPacket.IPSETUP_MAGIC) {
					// Any packet with the magic number cancels the firewall hint, whatever its
					// type.
					firewallOnTimer.stop();

					// Byte 4 follows the four-byte magic number and holds the packet type.
					byte packetType = packet.getData()[4];

					ResponsePacket rp;
					switch(packetType) {
					case BasicPacket.TYPE_RESPONSE:
						// A short or malformed buffer makes this constructor throw, and the packet
						// is dropped by the generic catch below.
						rp = new ResponsePacket(packet.getData());

						// The row is added on the event thread, where Swing paints and sorts the
						// table. Locked on tm because queryGlobal also locks tm to clear the rows.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								synchronized(tm) {
									Object ar[] = rp.toObjectArray();
									// invokeAndWait holds the receive thread until this finishes,
									// including any modal duplicate-IP warning from addRow.
									// Collections.sort is stable, so sorting by serial then by
									// cable ID orders by cable ID with ties in serial order:
									// (5,2),(3,2),(9,1) becomes (9,1),(3,2),(5,2).
									if(receivedPackets.add(rp)) {
										tm.addRow(ar);
										tm.sort(tm.findColumn(JSConfigTableModel.SERIAL_NUMBER));
										tm.sort(tm.findColumn(JSConfigTableModel.CABLE_ID));

										nReportingScanners.setText(tm.getRowCount()+" Scanners");
									}
								}
							}
						});
						break;
					default:
						break;
					}			
				}					
			} catch (IOException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
