/*
 * Tests the Swing serial-port window against stub device processes and a fresh SQLite database. A
 * security manager is installed once for the class and turns System.exit into a SecurityException,
 * so the program's exits can be asserted without ending the test JVM. Each test starts from a new
 * database built from the schema, starts the stub devices it needs, and builds a SerialUI. It then
 * drives the window's combo box and button, reached by reflection, and checks the STATUS rows or
 * the exit. Devices are killed after each test.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs as root under Xvfb, in target/, with stubs/serial_device.py as the device. */
public class SerialUITest {

	/**
	 * Stub processes started by the current test, which stopDevices destroys after it.
	 */
	private final List<Process> devices = new ArrayList<>();

	@BeforeClass
	public static void turnExitIntoException() {
		// The empty checkPermission allows everything else, so only checkExit can refuse.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			// JFrame's EXIT_ON_CLOSE asks here too; only System.exit is stopped.
			public void checkExit(int status) {
				// The message becomes "exit 0" for a normal exit, which the tests assert.
				if (StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getMethodName().equals("exit")
						&& f.getClassName().equals("java.lang.System")))) {
					throw new SecurityException("exit " + status);
				}
			}
		});
	}

	@AfterClass
	public static void allowExit() {
		// Removes the manager so the JVM can exit normally after the class.
		System.setSecurityManager(null);
	}

	@Before
	public void createDatabase() throws Exception {
		// Deleting first leaves each test only the schema, with no rows from earlier tests.
		Files.deleteIfExists(Paths.get("SerialData.db"));
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:SerialData.db")) {
			// The path is relative to target/, so the schema is read from the project root.
			c.createStatement().executeUpdate(Files.readString(Paths.get("../schema.sql")));
		}
	}

	@After
	public void stopDevices() throws Exception {
		// Waiting for each process to end keeps the next test's devices from starting beside it.
		for (Process device : devices) {
			device.destroy();
			device.waitFor();
		}
	}

	/**
	 * The stub gets the link path, then each frame, as arguments; the loop polls every 50 ms until
	 * the link exists and has no time limit.
	 */
	private void device(String link, String... frames) throws Exception {
		List<String> command = new ArrayList<>(List.of("python3", "../stubs/serial_device.py", link));
		command.addAll(List.of(frames));
		devices.add(new ProcessBuilder(command).inheritIO().start());
		while (!new File(link).exists()) {
			Thread.sleep(50);
		}
	}

	/**
	 * Throws NoSuchFieldException if SerialUI has no field of that name.
	 */
	private static Object field(SerialUI ui, String name) throws Exception {
		Field field = SerialUI.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(ui);
	}

	/** The window's combo box of ports (1) or its button (2). */
	private static Component part(SerialUI ui, int index) throws Exception {
		return ((JFrame) field(ui, "frame")).getContentPane().getComponent(index);
	}

	/** Picks ttyUSB9 and clicks OPEN PORT as a user would. */
	private static JButton openUSB9(SerialUI ui) throws Exception {
		((JComboBox<?>) part(ui, 1)).setSelectedItem("ttyUSB9");
		JButton button = (JButton) part(ui, 2);
		// invokeAndWait runs the click on the event thread and returns after its listener ends;
		// anything it throws arrives wrapped in InvocationTargetException.
		SwingUtilities.invokeAndWait(button::doClick);
		return button;
	}

	private static Set<String> rows() throws Exception {
		Set<String> rows = new TreeSet<>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:SerialData.db")) {
			// Each row reads like "101,20 D.M.Y". The TreeSet makes the comparison ignore order
			// and merges duplicate rows.
			ResultSet r = c.createStatement().executeQuery(
					"SELECT DEVICEID || ',' || STATUSID || ' ' || DAY || '.' || MONTH || '.' || YEAR FROM STATUS");
			while (r.next()) {
				rows.add(r.getString(1));
			}
		}
		return rows;
	}

	@Test
	public void listsPortsWithoutBluetooth() throws Exception {
		device("/dev/ttyUSB-Bluetooth", "7,7");
		device("/dev/ttyUSB9", "101,20");
		DefaultComboBoxModel<?> names = (DefaultComboBoxModel<?>) ((JComboBox<?>) part(new SerialUI(), 1)).getModel();
		assertTrue(names.getIndexOf("ttyUSB9") >= 0);
		// getIndexOf gives -1 for a name not in the model.
		assertEquals(-1, names.getIndexOf("ttyUSB-Bluetooth"));
	}

	@Test
	public void opensPickedPortAndStoresItsFrames() throws Exception {
		// Linked first, the Bluetooth port is listed after ttyUSB9.
		device("/dev/ttyUSB-Bluetooth", "7,7");
		// {1010,2 is a frame cut short by a pause: it is dropped, and 102,30 after it is stored.
		device("/dev/ttyUSB9", "101,20", "12,3", "1x1,20", "{1010,2", "102,30");
		SerialUI ui = new SerialUI();
		assertEquals("CLOSE APP", openUSB9(ui).getText());
		LocalDate d = LocalDate.now();
		// Day and month are unpadded, as in the rows query.
		String today = " " + d.getDayOfMonth() + "." + d.getMonthValue() + "." + d.getYear();
		Set<String> expected = new TreeSet<>(List.of("101,20" + today, "102,30" + today));
		// Polls at most 100 times at 100 ms, about ten seconds, and stops as soon as the rows
		// match.
		for (int i = 0; i < 100 && !rows().equals(expected); i++) {
			Thread.sleep(100);
		}
		// Its port stays open: stop polling, so that later tests' databases get no rows.
		((Timer) field(ui, "timer")).stop();
		assertEquals(expected, rows());
	}

	@Test
	public void secondClickEndsProgram() throws Exception {
		device("/dev/ttyUSB9", "7,7");
		JButton button = openUSB9(new SerialUI());
		try {
			// The SecurityException from checkExit is the wrapped cause.
			SwingUtilities.invokeAndWait(button::doClick);
			fail("the program did not end");
		} catch (InvocationTargetException e) {
			assertEquals("exit 0", e.getCause().getMessage());
		}
	}

	@Test
	public void databaseErrorShowsMessageAndEndsProgram() throws Exception {
		// With the file gone, SQLite opens an empty database without the STATUS table.
		Files.delete(Paths.get("SerialData.db"));
		Object[] shown = new Object[1];
		// Runs on the event thread every 100 ms, keeps the message of any showing dialog and
		// closes it, so a modal message box cannot block the test.
		Timer dismiss = new Timer(100, e -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					shown[0] = ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage();
					window.dispose();
				}
			}
		});
		dismiss.start();
		try {
			new SerialUI().writeDataToDB(101, 20);
			fail("the program did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Stopping in finally keeps the timer from running into later tests.
			dismiss.stop();
		}
		// If no dialog was seen, shown[0] is null, and "null" fails the check.
		assertTrue(String.valueOf(shown[0]).contains("no such table: STATUS"));
	}
}
