/*
 * Reads brace-delimited frames from a user-chosen serial port and stores each frame's device and
 * status numbers, with the current local date and time, in a SQLite table. initialize builds a
 * fixed-layout window with a port list and one button. The first click opens the selected port and
 * starts a Swing timer that polls it; the second click closes the port and exits. Each complete
 * frame the timer parses goes to writeDataToDB, which opens its own connection, inserts one row
 * and commits. The portopened flag and the openedPort field carry state from the first click to
 * the second.
 */
package ui;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalTime;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class SerialUI {

	private JFrame frame;
	/**
	 * Created on the first button click and fires every 100 ms; it stays null until then.
	 */
	private Timer timer = null;
	/**
	 * Remembered so the second click closes the same port the timer reads from.
	 */
	private SerialPort openedPort = null;
	/**
	 * Set on the first click; it decides whether the button opens the port or closes it and exits.
	 */
	boolean portopened=false;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the Swing event thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					SerialUI window = new SerialUI();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public SerialUI() {
		initialize();
	}

	/**
	 * Inserts one STATUS row whose day, month, year, hour, minute and second columns come from the
	 * local clock at the moment of the call. Any failure, from loading the driver to the commit,
	 * shows an error dialog and ends the program.
	 */
	public void writeDataToDB(int deviceID, int StatusID){
		Connection c = null;
		Statement stmt = null;
		try {
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection("jdbc:sqlite:SerialData.db");
			// With auto-commit off, the row becomes permanent only at the commit below.
			c.setAutoCommit(false);
			System.out.println("Opened database successfully");
			stmt = c.createStatement();
			LocalTime lt = LocalTime.now();
			LocalDate date = LocalDate.now();
			String sql = "INSERT INTO STATUS (DEVICEID,STATUSID,DAY,MONTH,YEAR,HOUR,MINUTES,SECOND)"
					+ " VALUES (" + deviceID + ", " + StatusID + ", " + date.getDayOfMonth() + ", " + date.getMonthValue() + ", " + date.getYear() + ", " + lt.getHour() + ", " + lt.getMinute() + ", " + lt.getSecond() +" );"; 
					stmt.executeUpdate(sql);
			stmt.close();
			c.commit();
			c.close();
		} catch ( Exception e ) {
			System.err.println( e.getClass().getName() + ": " + e.getMessage() );
			JOptionPane.showMessageDialog(null, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		System.out.println("Records created successfully");
	}


	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setResizable(false);
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage(SerialUI.class.getResource("/com/sun/java/swing/plaf/windows/icons/HardDrive.gif")));
		frame.setBounds(100, 100, 376, 177);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(null);

		JLabel lblComPort = new JLabel("COM PORT");
		lblComPort.setForeground(new Color(85, 107, 47));
		lblComPort.setFont(new Font("Times New Roman", Font.PLAIN, 18));
		lblComPort.setBounds(38, 23, 94, 22);
		frame.getContentPane().add(lblComPort);

		int portcount = 0;

		SerialPort[] commPorts = SerialPort.getCommPorts();

		for(SerialPort serial : commPorts){
			System.out.println(serial.getSystemPortName());
		}

		// Counts the ports kept after dropping COM1 in any letter case and any name containing
		// Bluetooth, so the array below can be sized exactly.
		int keptCount = 0;

		for(SerialPort serial : commPorts){
			String portname = serial.getSystemPortName();
			if(!portname.equalsIgnoreCase("COM1") && !portname.contains("Bluetooth")){
				keptCount++;
			}
		}

		System.out.println("Ports Elimitated: "+keptCount);

		String[] filteredNames = new String[keptCount];
		portcount = 0;
		// Must apply the same test as the counting loop, or the index overruns the array or leaves
		// null entries in it.
		for(SerialPort serial : commPorts){
			String portname = serial.getSystemPortName();
			if(!portname.equalsIgnoreCase("COM1") && !portname.contains("Bluetooth")){
				filteredNames[portcount++] = serial.getSystemPortName();
			}
		}

		JComboBox comboBox = new JComboBox(filteredNames);
		comboBox.setForeground(new Color(85, 107, 47));
		comboBox.setFont(new Font("Tahoma", Font.PLAIN, 18));
		comboBox.setBounds(162, 23, 174, 20);
		frame.getContentPane().add(comboBox);

		JButton btnOpenPort = new JButton("OPEN PORT");
		btnOpenPort.setForeground(new Color(85, 107, 47));
		btnOpenPort.setFont(new Font("Tahoma", Font.PLAIN, 18));
		btnOpenPort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {

				System.out.println("Adding delay");
				try {
					// Every click, whether it opens the port or closes it, waits five seconds
					// first.
					Thread.sleep(5000);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				System.out.println("Selecting port:"+comboBox.getSelectedItem());
				// Resolved by name on every click, but on the second click only openedPort is
				// used.
				SerialPort comPort = SerialPort.getCommPort((String)comboBox.getSelectedItem());
				if(portopened==false) {
					portopened = true;
					btnOpenPort.setText("CLOSE APP");
					comPort.openPort();
					openedPort = comPort;
					// Limits each read to a 100 ms wait.
					comPort.setComPortTimeouts(1, 100, 0);
					try {
						// Each tick reads one character and discards it unless it is an opening
						// brace. An opening brace makes the same tick read the rest of the frame
						// before returning.
						timer = new Timer(100, new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								String received = "";
								InputStream stream = comPort.getInputStreamWithSuppressedTimeoutExceptions();
								char ch = 0;

								try {
									ch = (char)stream.read();
								} catch (IOException e2) {
									JOptionPane.showMessageDialog(null, e2.getMessage(), null, JOptionPane.ERROR_MESSAGE);
									System.exit(0);
									e2.printStackTrace();
								}
								if(ch=='{') {
									// Characters keep accumulating across reads until the closing
									// brace arrives; a read that times out or fails (-1) ends the
									// loop and drops the unfinished frame.
									while(ch!='}' && ch!=(char)-1) {
										received+=ch;
										try {
											ch = (char)stream.read();
										} catch (IOException e1) {
											e1.printStackTrace();
											ch = (char)-1;
										}
									}
									// The opening brace stays in received but the closing one is
									// never appended; a frame without it is dropped.
									if(ch!='}') {
										received="";
									}
								}
								// Because received keeps the opening brace, {123,45} gives
								// received {123,45} minus its closing brace, of length 7, so
								// deviceId is 123 via substring(1) and statusId is 45. A shorter
								// frame such as {12,3}, length 5, is ignored.
								if(received.length()>6){
									System.out.println(received+"}");
									try{
										String[] parts = received.split(",");
										int deviceId = Integer.parseInt(parts[0].substring(1));
										int statusId = Integer.parseInt(parts[1]);
										
										writeDataToDB(deviceId, statusId);
									}catch(Exception exp){
										System.out.println(exp.getMessage());
									}
									received="";
								}
							}
						});
					} catch (Exception e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(null, e1.getMessage(), null, JOptionPane.ERROR_MESSAGE);

					}
					timer.start();
				}else {
					// Second click: releases the port and ends the program.
					openedPort.closePort();
					System.exit(0);
				}
			}
		});
		btnOpenPort.setBounds(38, 71, 297, 51);
		frame.getContentPane().add(btnOpenPort);
	}
}
