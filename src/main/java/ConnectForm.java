/*
 * Shows the saved camera entries as a list and handles its commands. Selecting an entry starts
 * that camera's IPCamObject on its own thread and pushes its screen. Add and Edit open an
 * AddressBookForm, with Edit prefilling it from the selected object. Del removes the record, the
 * list row and the linked-list node in that order.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreException;

public class ConnectForm implements CommandListener
{
	private static boolean DebugFlag = false;

	private String[] Items;
	private MenuItems Menu;
	private EagleEyes m_midlet;

	/**
	 * Command codes 1, 2, 4 and 5 pair by position with these labels and drive the switch in
	 * commandAction.
	 */
	private String[] CmdStrTbl = { "Cancel" ,"Add" , "Edit" , "Del" };
	private int[] CmdIndexTbl = { 1 ,2 , 4 , 5 };

	public ConnectForm(EagleEyes midlet)
	{
		m_midlet = midlet;

		Items = m_midlet.GetAddressBookItems();

		Menu = new MenuItems("Connect Address Book",Items,CmdStrTbl,CmdIndexTbl);
		Menu.GetList().setCommandListener(this);
	}

	public List GetDisplayable()
	{
		return Menu.GetList();
	}

	/**
	 * The list index of the selected row is also the position of its object in the midlet's linked
	 * list.
	 */
	public void MenuLogin()
	{
		if(DebugFlag == true)
			System.out.println("List Connect Form");

		IPCamObject ip_cam = IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex());
		// Both fields are set before the thread starts, so its run method sees them.
		ip_cam.m_midlet    =  m_midlet;
		ip_cam.m_bConnectForm = true;

		new Thread(ip_cam).start();

		m_midlet.displayManager.pushDisplayable(ip_cam.GetDisplayable());
	}

	public void commandAction(Command command,Displayable componentarea)
	{
		if(command == List.SELECT_COMMAND)
			MenuLogin();
		else
		{
			AddressBookForm m_Address;

			switch(Menu.CheckCommandNum(command))
			{
				case 2	 :  // Add
							// The selected object is passed in, but the form only uses it on the
							// edit path, so Add still creates a new entry.
							m_Address = new AddressBookForm(Menu,IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()),m_midlet);
							m_midlet.displayManager.pushDisplayable(m_Address.GetDisplayable());
							break;

				case 4	 :  // Edit
							m_Address = new AddressBookForm(Menu,IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()),m_midlet);

							// The order matches AddressBookForm's fields, and getIndex supplies
							// the record ID that its OK path overwrites.
							String m_strItem[] = new String[5];
							m_strItem[0] = IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).GetHostName();
							m_strItem[1] = IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).GetUserName();
							m_strItem[2] = IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).GetPassword();
							m_strItem[3] = IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).GetIPAddress();
							m_strItem[4] = IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).GetPort();

							m_Address.SetTextField(m_strItem,IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).getIndex());
							m_midlet.displayManager.pushDisplayable(m_Address.GetDisplayable());
							break;
				case 5	 :  // Del
							int DeleteIndex = 0;
							try
							{
								// The record is deleted first; if that throws, the alert is shown
								// and the list row and object are left in place.
								m_midlet.AddressDataBase.deleteRecord(IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).getIndex());
								DeleteIndex =  Menu.GetList().getSelectedIndex();
								Menu.DelMenuItems(DeleteIndex);
								IPCamObject deleted = IPCamObject.Delete(m_midlet.ipCamObject,DeleteIndex);
								// removing the list head moves the head to the next entry
								if(deleted == m_midlet.ipCamObject)
									m_midlet.ipCamObject = deleted.m_Next;
							 }
							 catch(RecordStoreException e){m_midlet.display.setCurrent(m_midlet.getAlert("Warning", e.toString()));}

							 // Once the last entry is gone, the add form replaces the screen
							 // through setCurrent instead of being pushed.
							 if(Menu.GetItemNum() == 0)
							 {
								m_Address = new AddressBookForm(Menu,IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()),m_midlet);
								m_midlet.display.setCurrent(m_Address.GetDisplayable());
							 }
							 break;                                               
				case 1	 :  // Cancel
							m_midlet.displayManager.popDisplayable();
							break;
			}
		}
	}
}
