/*
 * Tests one JSConfig instance, started once on a daemon thread, by sending it UDP replies over
 * loopback and then checking its table model, labels and the dialogs it shows. Every test shares
 * the window, the reply port and the timer, but clearRows empties the model before each test, so
 * row counts start at zero. The helpers wait by polling: awaitRows gives a row count about 5
 * seconds and awaitDialog gives a dialog about 10. find walks component trees so that dialog
 * widgets can be picked by type and position. Changes to Swing components go through onEdt, which
 * waits until the event thread has run them.
 */
package com.dravenor.jsconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs through JSConfig as main() joins it, with replies sent over loopback to its reply port.
 * Nothing here broadcasts: queryGlobal and the dialog's OK and Clear are never called.
 */
public class JSConfigTest {
	static JSConfig js;

	@BeforeClass
	public static void start() {
		js = new JSConfig();
		// Code that reads the static JSConfig.jsconfig field sees this instance.
		JSConfig.jsconfig = js;
		Thread t = new Thread(js);
		// Daemon, so the JVM can exit after the tests without waiting for this thread.
		t.setDaemon(true);
		t.start();
	}

	@Before
	public void clearRows() {
		// Without this, rows from one test would still be there in the next and upset its counts
		// and positions.
		synchronized(js.tm) {
			js.tm.removeAllRows();
		}
	}

	/**
	 * Sends a scanhead's reply, built to the wire format, to the program's reply port.
	 */
	static void reply(int serial, int cableId, int ipSetup, String ip) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(BasicPacket.SIZE).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(BasicPacket.IPSETUP_MAGIC).put(BasicPacket.TYPE_RESPONSE);
		b.put(new byte[] {0, 0x11, 0x22, 0x33, 0x44, (byte)0xF0});
		// getAddress gives the IP bytes in network order, while serial and build are written
		// little-endian by the buffer's order.
		b.put((byte)ipSetup).put(InetAddress.getByName(ip).getAddress()).putInt(serial);
		b.put((byte)cableId).put((byte)0).putInt(3858);
		send(b.array());
	}

	static void send(byte[] data) throws IOException {
		// A fresh unbound socket sends from a free local port and is closed after one packet.
		DatagramSocket sock = new DatagramSocket();
		sock.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), js.getServerPort()));
		sock.close();
	}

	static void awaitRows(int n) throws InterruptedException {
		// Polls up to 100 times at 50 ms and stops early once the count matches; the assert below
		// then reports the real count if it never does.
		for(int i = 0; i < 100 && js.tm.getRowCount() != n; i++) {
			Thread.sleep(50);
		}
		// Each reply is added, sorted and counted under the model's lock.
		synchronized(js.tm) {
			assertEquals(n, js.tm.getRowCount());
		}
	}

	static JDialog awaitDialog() throws InterruptedException {
		// Up to 200 polls of 50 ms; the first showing JDialog is returned, so callers close each
		// dialog before they wait for the next.
		for(int i = 0; i < 200; i++) {
			for(Window w : Window.getWindows()) {
				if(w instanceof JDialog && w.isShowing()) {
					return (JDialog)w;
				}
			}
			Thread.sleep(50);
		}
		fail("No dialog was shown");
		// fail throws, so this return is never reached; the compiler needs it.
		return null;
	}

	/**
	 * Depth-first, each parent before its children, in getComponents order, so get(0) is the first
	 * component of that type in the layout.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for(Component child : c.getComponents()) {
			if(type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if(child instanceof Container) {
				found.addAll(find((Container)child, type));
			}
		}
		return found;
	}

	static String closeAndGetMessage(JDialog d) throws Exception {
		// The cast assumes the option pane's message is a String; anything else throws
		// ClassCastException.
		String message = (String)find(d, JOptionPane.class).get(0).getMessage();
		onEdt(new Runnable() {
			public void run() {
				d.dispose();
			}
		});
		return message;
	}

	/**
	 * Relies on the value label coming right after its caption in find order; gives null if there
	 * is no caption.
	 */
	static String finalIp(JDialog d) {
		List<JLabel> labels = find(d, JLabel.class);
		for(int i = 0; i < labels.size(); i++) {
			if(labels.get(i).getText().equals("Final IP Address:")) {
				return labels.get(i + 1).getText();
			}
		}
		return null;
	}

	static void onEdt(Runnable r) throws Exception {
		// invokeAndWait blocks until r has run and throws if called from the event thread itself.
		SwingUtilities.invokeAndWait(r);
	}

	@Test
	public void startBuildsTheWindowAndBindsTheReplyPort() {
		assertEquals("JSConfig", js.getTitle());
		assertNotNull(js.getIconImage());
		assertEquals("Refresh", js.queryGlobal.getText());
		assertEquals("Configure", js.configure.getText());
		// Index 3 assumes the version label is the fourth child of the content pane, so adding a
		// component ahead of it breaks this assertion.
		assertEquals("Version 3858", ((JLabel)js.getContentPane().getComponent(3)).getText());
		assertEquals(6, js.table.getColumnCount());
		assertTrue(js.getServerPort() > 0);
	}

	@Test
	public void repliesFillRowsOrderedByCableIdThenSerial() throws Exception {
		// Each row comes in on the event thread, and its insert event names the new last row.
		final List<String> inserts = new ArrayList<String>();
		TableModelListener l = new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				if(e.getType() == TableModelEvent.INSERT) {
					inserts.add(SwingUtilities.isEventDispatchThread() + " " + e.getFirstRow() + "-" + e.getLastRow());
				}
			}
		};
		js.tm.addTableModelListener(l);
		// Started here so the test can check that a reply stops it.
		js.firewallOnTimer.start();
		// A packet of zeros has no magic number and must add no row.
		send(new byte[BasicPacket.SIZE]);
		reply(20, 2, 1, "10.0.2.22");
		// The same serial a second time still leaves three rows, so a repeated reply is not added
		// again.
		reply(20, 2, 1, "10.0.2.22");
		reply(30, 2, 1, "10.0.2.32");
		// Cable ID sorts first: (2,20), (2,30), (5,10), so serial 10 comes last and the serial
		// only breaks the tie between 20 and 30.
		reply(10, 5, 0, "10.0.2.10");
		awaitRows(3);
		assertFalse(js.firewallOnTimer.isRunning());
		assertEquals("3 Scanners", js.nReportingScanners.getText());
		assertArrayEquals(new Object[] {20, 2, "00:11:22:33:44:F0", "Base IP + ID", "10.0.2.22", 3858}, js.tm.data.get(0));
		assertEquals(30, js.tm.getValueAt(1, 0));
		assertArrayEquals(new Object[] {10, 5, "00:11:22:33:44:F0", "Static", "10.0.2.10", 3858}, js.tm.data.get(2));
		js.tm.removeTableModelListener(l);
		assertEquals(Arrays.asList("true 0-0", "true 1-1", "true 2-2"), inserts);
	}

	@Test
	public void noReplyWithinFiveSecondsShowsTheFirewallMessage() throws Exception {
		long started = System.currentTimeMillis();
		js.firewallOnTimer.start();
		JDialog d = awaitDialog();
		// The timer is expected to fire after about 5 seconds; 4900 leaves room for clock
		// granularity.
		assertTrue(System.currentTimeMillis() - started >= 4900);
		assertTrue(closeAndGetMessage(d).startsWith("No scanners were found."));
	}

	@Test
	public void duplicateIpIsWarnedAndStillAdded() throws Exception {
		reply(40, 1, 0, "10.0.4.1");
		// A different serial with the same IP brings up the warning, yet both rows are counted
		// afterwards.
		reply(41, 2, 0, "10.0.4.1");
		assertEquals("Duplicate IP Address 10.0.4.1\n\nThings will go horribly wrong until you fix this", closeAndGetMessage(awaitDialog()));
		awaitRows(2);
	}

	@Test
	public void headerClickSortsNumbersAsNumbers() throws Exception {
		reply(100, 1, 0, "10.0.5.1");
		reply(9, 2, 0, "10.0.5.2");
		reply(25, 3, 0, "10.0.5.3");
		awaitRows(3);
		onEdt(new Runnable() {
			public void run() {
				JTableHeader h = js.table.getTableHeader();
				// The click lands 5 pixels inside column 0's header rectangle, which sorts on the
				// serial.
				h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_CLICKED, 0, 0, h.getHeaderRect(0).x + 5, 5, 1, false));
			}
		});
		// The rows arrive ordered by cable ID as 100, 9, 25; a text sort would give 100, 25, 9, so
		// 9, 25, 100 shows a numeric sort.
		assertEquals(Arrays.asList(9, 25, 100), Arrays.asList(js.tm.getValueAt(0, 0), js.tm.getValueAt(1, 0), js.tm.getValueAt(2, 0)));
	}

	@Test
	public void configureShowsTheBaseIpAndFollowsANewCableId() throws Exception {
		reply(60, 5, 1, "10.0.6.25");
		awaitRows(1);
		// invokeLater, so the test thread does not wait on the click that opens the dialog and can
		// go on to find it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				js.table.setRowSelectionInterval(0, 0);
				js.configure.doClick();
			}
		});
		final JDialog d = awaitDialog();
		assertEquals("Configure Scanhead 60", d.getTitle());
		final JTextField ip = find(d, JTextField.class).get(0);
		assertEquals("10.0.6.20", ip.getText());
		assertEquals("10.0.6.25", finalIp(d));

		// A bad address turns the field red and puts back the last good one, the base.
		onEdt(new Runnable() {
			public void run() {
				// The octet 300 is out of range, and posting the action event checks the field as
				// pressing Enter would.
				ip.setText("10.0.6.300");
				ip.postActionEvent();
			}
		});
		assertEquals(Color.RED, ip.getBackground());
		assertEquals("10.0.6.20", ip.getText());

		final JCheckBox saveNewId = find(d, JCheckBox.class).get(0);
		final JSpinner cableId = find(d, JSpinner.class).get(0);
		onEdt(new Runnable() {
			public void run() {
				saveNewId.doClick();
				// With the new ID selected, the final IP follows the spinner: base .20 plus 7
				// gives .27.
				cableId.setValue(7);
			}
		});
		assertEquals("10.0.6.27", finalIp(d));
		onEdt(new Runnable() {
			public void run() {
				// Unticking puts the spinner back to the row's cable ID 5, and the final IP goes
				// back to .25.
				saveNewId.doClick();
			}
		});
		assertEquals(5, cableId.getValue());
		assertEquals("10.0.6.25", finalIp(d));

		for(final JButton b : find(d, JButton.class)) {
			// Cancel closes the dialog; OK is never pressed.
			if(b.getText().equals("Cancel")) {
				onEdt(new Runnable() {
					public void run() {
						b.doClick();
					}
				});
			}
		}
		assertFalse(d.isShowing());
	}

	/**
	 * Rows were cleared, so nothing is selected; the timeout fails the test if the click waits on
	 * a dialog instead of returning.
	 */
	@Test(timeout = 10000)
	public void configureWithNoRowSelectedDoesNothing() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				js.configure.doClick();
			}
		});
	}
}
