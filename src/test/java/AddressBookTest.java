/*
 * Drives the address book through the phone's screens: the main list, adding through the form,
 * editing and deleting rows, and keeping the book across a restart. Each test except the restart
 * begins with an empty record store and presses commands through their listeners. Each checks both
 * the rows shown and the records stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AddressBookTest
{
	@Test
	public void startShowsTheMainList() throws Exception
	{
		EagleEyes m = Phone.start(false);
		Displayable main = Phone.waitFor(m, "Select Item", 2000);
		assertArrayEquals(new String[] { "Connect & View", "Smart Monitor" }, Phone.rows(main));
		assertNotNull(Phone.command(main, "Exit"));
		assertNotNull(Phone.command(main, "OK"));
	}

	@Test
	public void addCameraToAnEmptyBook() throws Exception
	{
		EagleEyes m = Phone.start(false);
		Phone.select(Phone.current(m), 1);	// Smart Monitor opens the add form too
		Displayable form = Phone.waitFor(m, "Address Book", 2000);
		// An empty password is refused with a Warning alert, and the book stays empty.
		Phone.fill(form, "Gate", "admin", "", "127.0.0.1", "88");
		Alert alert = (Alert) Phone.waitFor(m, "Warning", 2000);
		assertEquals("Data input error", alert.getString());
		assertEquals(0, m.GetAddressBookNum());

		Phone.fill(form, "Gate", "admin", "pw", "127.0.0.1", "88");
		assertEquals(1, m.GetAddressBookNum());
		// The fields are stored in form order, each followed by a semicolon, then false. The
		// camera object keeps its record index.
		assertEquals("Gate;admin;pw;127.0.0.1;88;false;", new String(m.AddressDataBase.getRecord(m.ipCamObject.getIndex())));
		assertEquals("127.0.0.1", m.ipCamObject.GetIPAddress());
		Phone.waitFor(m, "Select Item", 2000);
	}

	@Test
	public void addEditAndDeleteInTheList() throws Exception
	{
		EagleEyes m = Phone.start(false);
		Displayable list = Phone.book(m, "Gate", "admin", "pw", "10.0.0.1", "88");
		// A row is the host name, two spaces, then the IP address.
		assertArrayEquals(new String[] { "Gate  10.0.0.1" }, Phone.rows(list));

		Phone.press(list, "Add");
		Phone.fill(Phone.waitFor(m, "Address Book", 2000), "Yard", "guest", "g", "10.0.0.2", "80");
		assertArrayEquals(new String[] { "Gate  10.0.0.1", "Yard  10.0.0.2" }, Phone.rows(Phone.waitFor(m, "Connect Address Book", 2000)));

		((javax.microedition.lcdui.List) list).setSelectedIndex(1, true);
		Phone.press(list, "Edit");
		Form form = (Form) Phone.waitFor(m, "Address Book", 2000);
		assertEquals("guest", ((TextField) form.get(1)).getString());
		Phone.fill(form, "Yard", "guest", "g", "10.0.0.3", "80");
		assertArrayEquals(new String[] { "Gate  10.0.0.1", "Yard  10.0.0.3" }, Phone.rows(list));
		assertEquals(2, m.GetAddressBookNum());
		// GetIPCamObject(head, 1) walks to the second camera, whose record must hold the edited
		// IP.
		assertEquals("Yard;guest;g;10.0.0.3;80;false;", new String(m.AddressDataBase.getRecord(IPCamObject.GetIPCamObject(m.ipCamObject, 1).getIndex())));

		((javax.microedition.lcdui.List) list).setSelectedIndex(0, true);
		Phone.press(list, "Del");
		assertArrayEquals(new String[] { "Yard  10.0.0.3" }, Phone.rows(list));
		// After the first row is deleted, the remaining camera is the head with no next camera.
		// Deleting it too leaves no camera, and the add form opens.
		assertEquals("Yard", m.ipCamObject.GetHostName());
		assertNull(m.ipCamObject.m_Next);
		Phone.press(list, "Del");
		assertEquals(0, m.GetAddressBookNum());
		assertNull(m.ipCamObject);
		Phone.waitFor(m, "Address Book", 2000);
	}

	@Test
	public void theBookLastsAndExitLeaves() throws Exception
	{
		EagleEyes m = Phone.start(false);
		Phone.book(m, "Gate", "admin", "pw", "10.0.0.1", "88");
		Phone.press(Phone.current(m), "Add");
		Phone.fill(Phone.waitFor(m, "Address Book", 2000), "Yard", "guest", "g", "10.0.0.2", "80");
		// Cancel returns to the main list, and Exit must end the MIDlet before a restart that
		// keeps the store.
		Phone.press(Phone.current(m), "Cancel");
		Phone.press(Phone.waitFor(m, "Select Item", 2000), "Exit");
		assertTrue(MIDletBridge.getCurrentMIDlet() != m);

		EagleEyes again = Phone.start(true);
		Phone.select(Phone.current(again), 0);
		String[] rows = Phone.rows(Phone.waitFor(again, "Connect Address Book", 2000));
		// Sorted because the order of the reloaded rows is not part of the check.
		java.util.Arrays.sort(rows);
		assertArrayEquals(new String[] { "Gate  10.0.0.1", "Yard  10.0.0.2" }, rows);
	}
}
