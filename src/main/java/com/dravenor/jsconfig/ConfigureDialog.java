/*
 * Modal Swing dialog that edits one scanhead's IP setup and cable ID, then broadcasts the result
 * as ConfigPacket datagrams. The constructor builds the form and shows it, blocking until the
 * dialog is disposed. The combo box, the IP field and the spinner all call setFinalIpText, so the
 * preview label follows the current input. For non-static setups the field holds a base address,
 * and the final address is that base plus the cable ID. OK sends a configuration packet and, if
 * chosen, a set-cable-ID packet; Clear sends a clear-cable-ID packet; both close the dialog and
 * make JSConfig.jsconfig query again.
 */
package com.dravenor.jsconfig;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ConfigureDialog extends JDialog {
	private JComboBox currentIpSetupComboBox;
	private JLabel ipLabel;
	private JTextField ipTextfield;
	private JTextField netmaskTextfield; 
	
	private JLabel cableIdLabel;
	private JSpinner cableIdSpinner;
	/**
	 * Model for the spinner, bounded 0 to 255; its change listener refreshes the final-address
	 * preview.
	 */
	private SpinnerNumberModel cableId;
	private JCheckBox setCableId;
	
	private JLabel finalIpText;
	
	/**
	 * Static, so the last accepted netmask and IP carry over to the next dialog; an invalid entry
	 * is reset to them.
	 */
	private static String lastNetmask = "255.255.255.0";
	private static String lastIpAddress = "192.168.1.0";
	
	private int serialId;
	/**
	 * Cable ID the dialog opened with; unchecking Save New ID restores the spinner to it.
	 */
	private int originalCableId;
	
	public ConfigureDialog(String currentIpSetup, String currentIpAddressString, Integer currentSerialId, Integer currentCableId) {
		lastIpAddress = currentIpAddressString;
		try {
			serialId = currentSerialId;
			originalCableId = currentCableId;
		} catch (NumberFormatException e) {
			dispose();
			return;
		}

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);	

		this.getContentPane().setLayout(new GridBagLayout());
		
		// The selected index is later sent as ipsType, so the order of these items must match the
		// IPS_* constants.
		currentIpSetupComboBox = new JComboBox(JSConfigTableModel.CURRENT_IP_SETUP_STRINGS);
		currentIpSetupComboBox.setSelectedItem(currentIpSetup);
		currentIpSetupComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeIpLabel();
				setFinalIpText();
			}
		});
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		this.getContentPane().add(currentIpSetupComboBox, c);
	
		c.anchor = GridBagConstraints.EAST;

		c.gridwidth = GridBagConstraints.RELATIVE;

		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		ipLabel = new JLabel();
		ipLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		getContentPane().add(ipLabel, c);

		ipTextfield = new JTextField(10);
		// In static mode the address is shown as given; otherwise the cable ID is subtracted from
		// the address's int form, the inverse of setFinalIpText, so the field shows the base.
		if (currentIpSetup.equals(JSConfigTableModel.STATIC_IP_SETUP))
			ipTextfield.setText(currentIpAddressString);
		else
		try {
			int[] ipAddress = Swizzle.intToIntArray(Swizzle.bytesToInt(InetAddress.getByName(currentIpAddressString).getAddress()) - currentCableId);
			ipTextfield.setText(ipAddress[0] + "." + ipAddress[1] + "." + ipAddress[2] + "." + ipAddress[3]);
			lastIpAddress = ipTextfield.getText();
		} catch (UnknownHostException e) {}
		ipTextfield.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Invalid text is replaced by the last accepted address; valid text becomes the
				// new fallback; either way the preview is refreshed.
				if (!verifyIpAddress(ipTextfield)) {
					ipTextfield.setText(lastIpAddress);
				}
				else {
					lastIpAddress = ipTextfield.getText();
				}
				setFinalIpText();
			}
		});
		ipTextfield.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				// Losing focus runs the same check as pressing Enter by calling the first action
				// listener, the one added above, which never reads its event argument.
				ipTextfield.getActionListeners()[0].actionPerformed(null);
			}
		});
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0;
		getContentPane().add(ipTextfield, c);
		
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;

		JLabel finalIpLabel = new JLabel("Final IP Address:");
		getContentPane().add(finalIpLabel, c);

		finalIpText = new JLabel("xxx.xxx.xxx.xxx");
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.WEST;
		getContentPane().add(finalIpText, c);
		
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.EAST;
		
		JLabel netmaskLabel = new JLabel("Netmask:");
		getContentPane().add(netmaskLabel, c);

		netmaskTextfield = new JTextField(lastNetmask, 10);
		netmaskTextfield.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same check as the IP field, but with no preview refresh, because the netmask
				// does not enter the final address.
				if (!verifyIpAddress(netmaskTextfield)) {
					netmaskTextfield.setText(lastNetmask);
				}
				else {
					lastNetmask = netmaskTextfield.getText();
				}
			}
		});
		netmaskTextfield.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				netmaskTextfield.getActionListeners()[0].actionPerformed(null);
			}
		});
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(netmaskTextfield, c);

		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		

		JLabel saveNewIdLabel = new JLabel("Save New ID:");
		getContentPane().add(saveNewIdLabel, c);

		setCableId = new JCheckBox();
		setCableId.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				doCheckSetCableId(e);
			}
		});
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		getContentPane().add(setCableId, c);

		cableIdLabel = new JLabel("Current ID:");
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.anchor = GridBagConstraints.EAST;
		getContentPane().add(cableIdLabel, c);

		// currentCableId must lie within 0..255, or the SpinnerNumberModel constructor throws
		// IllegalArgumentException.
		cableId = new SpinnerNumberModel(currentCableId.intValue(), 0, 255, 1);
		cableId.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setFinalIpText();
			}
		});
		cableIdSpinner = new JSpinner(cableId);
		// Disabled until Save New ID is checked, so by default the spinner just shows the current
		// ID.
		cableIdSpinner.setEnabled(false);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(cableIdSpinner, c);
		
		JButton clearIdButton = new JButton("Clear Cable ID");
		clearIdButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearAction();
			}
		});
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		getContentPane().add(clearIdButton, c);
		
		JPanel okCancelPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okAction();
			}
		});
		okCancelPanel.add(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelAction();
			}
		});
		okCancelPanel.add(cancelButton);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2,2,2,0);
		getContentPane().add(okCancelPanel, c);
		

		// Sets the initial label and preview; this must run after every component exists, because
		// both methods read the combo box, the text field and the spinner.
		changeIpLabel();
		setFinalIpText();

		setResizable(false);
		setSize(350, 160);
		this.setLocationRelativeTo(JSConfig.jsconfig);
		this.setTitle("Configure Scanhead " + currentSerialId);
		this.setModal(true);
		// Because the dialog is modal, this call blocks until an action disposes the dialog, so
		// the constructor returns only after the user finishes.
		setVisible(true);

	}
	
	private void changeIpLabel() {
		// The combo index is compared with the IPS_* values; any index other than static or by-ID
		// gets the generic label.
		switch (currentIpSetupComboBox.getSelectedIndex()) {
		case BasicPacket.IPS_STATIC:
			ipLabel.setText("Static IP Address:");
			break;
		case BasicPacket.IPS_BY_ID:
			ipLabel.setText("Base IP Address:");
			break;
		default:
			ipLabel.setText("IP Address:");
			break;
		}
	}
	
	private void setFinalIpText() {
		// Static shows the typed address; any other setup adds the spinner value to the address's
		// int form, and an address that does not resolve leaves the previous preview in place.
		if (currentIpSetupComboBox.getSelectedIndex() == BasicPacket.IPS_STATIC)
			finalIpText.setText(ipTextfield.getText());
		else
			try {
				int[] finalIpAddress = Swizzle.intToIntArray(Swizzle.bytesToInt(InetAddress.getByName(ipTextfield.getText()).getAddress()) + cableId.getNumber().intValue());
				finalIpText.setText(finalIpAddress[0] + "." + finalIpAddress[1] + "." + finalIpAddress[2] + "." + finalIpAddress[3]);
			} catch (UnknownHostException e1) {}
	}
	
	private boolean verifyIpAddress(JTextField o) {
		try {
			// getByName also accepts resolvable host names, so they pass as valid; only an
			// exception turns the field red.
			InetAddress.getByName(o.getText());
			o.setBackground(Color.WHITE);
			return true;
		} catch (Exception e) {
			o.setBackground(Color.RED);
			return false;
		}
	}

	private void doCheckSetCableId(ItemEvent e) {
		boolean checked = e.getStateChange() == ItemEvent.SELECTED;
		cableIdSpinner.setEnabled(checked);
		cableIdLabel.setText(checked ? "New ID:" : "Current ID:");
		// Unchecking puts back originalCableId, so the preview and a later OK use the unchanged
		// ID.
		if (!checked)
			cableId.setValue(new Integer(originalCableId));
		setFinalIpText();
	}
	
	private void cancelAction() {
		this.dispose();
	}
	
	private void sendConfigPacket(ConfigPacket p) throws UnknownHostException {
		byte[] b = p.toBytes();
		byte[] c = new byte[BasicPacket.SIZE];
		System.arraycopy(b, 0, c, 0, b.length);
		DatagramSocket sock = null;
		// Sends one copy to the limited broadcast address per local address from
		// JSConfig.findNetworkInterfaces, binding each socket to that address on an ephemeral
		// port.
		for (InterfaceAddress ia : JSConfig.findNetworkInterfaces()) {
			try {
				InetAddress ip = InetAddress.getByName("255.255.255.255");
				DatagramPacket packet = new DatagramPacket(c, c.length, ip, JSConfig.IPSETUP_UDP_PORT);
				sock = new DatagramSocket(0, ia.getAddress());
				sock.send(packet);
				sock.close();
			} catch (IOException e) {
				System.out.println("Problem sending configuration packet with exception: " + e.toString());
				if (sock != null)
					sock.close();
			}
		}
	}

	private void clearAction() {
		try {
			sendConfigPacket(new ConfigPacket(serialId));
		} catch (UnknownHostException e1) {
			JOptionPane.showMessageDialog(this, "Unknown Host: " + e1.getMessage());
		} catch (IOException e1) {
			JOptionPane.showMessageDialog(this, "Could not send configuration packet.  " + e1.getMessage());
		} finally {
			// Runs whether or not sending failed: closes the dialog and refreshes the device list
			// through queryGlobal.
			dispose();
			JSConfig.jsconfig.queryGlobal();
		}
	}
	
	private void okAction() {
		try {
			// The combo index is sent directly as ipsType; IP or netmask text that does not
			// resolve throws UnknownHostException here, before any packet is sent.
			sendConfigPacket(new ConfigPacket(serialId, (byte)currentIpSetupComboBox.getSelectedIndex(), ipTextfield.getText(), netmaskTextfield.getText()));
			// The set-cable-ID packet is a separate datagram, sent after the configuration packet
			// and only when Save New ID is checked.
			if (setCableId.isSelected())
				sendConfigPacket(new ConfigPacket(serialId, cableId.getNumber().intValue()));
		} catch (UnknownHostException e1) {
			JOptionPane.showMessageDialog(this, "Unknown Host: " + e1.getMessage());
		} finally {
			// As with Clear, the dialog closes and the devices are queried again even after an
			// error message.
			dispose();
			JSConfig.jsconfig.queryGlobal();
		}
	}
}
