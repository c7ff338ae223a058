/*
 * Shows the address book entries as a Smart Monitor menu and handles its commands. Selecting an
 * entry turns monitoring on or off for the camera object at the same list position, found with
 * IPCamObject.GetIPCamObject. The other commands add, edit or delete entries, or open a list of
 * alert modes. The chosen mode is appended to the "smSetDB" record store and read back by
 * getRsStr.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SMForm implements CommandListener{
	
	private String[] Items;
	private String[] CmdStrTbl = {"Cancel","Smart Monitor","SM setting","Add","Edit","Del"};
	/**
	 * Parallel to CmdStrTbl by position; commandAction switches on these same numbers from
	 * Menu.CheckCommandNum, e.g. 15 for "SM setting".
	 */
	private int[] CmdIndexTbl = {1,
						6,
						15,
						2,
						4,
						5};
	public MenuItems Menu;
	private EagleEyes m_midlet;
	private List smSetList;
	private Command exitSmSetCommand = new Command("EXIT",Command.EXIT,0);
	private Command okSmSetCommand = new Command("OK",Command.OK,0);
	public String[] strSmSetArr ={"Alarm & Vibrate", "Alarm alert", "Vibrating alert", "Silent mode"};
	public RecordStore rs;
	/**
	 * Starts as "Alarm & Vibrate" and stays so while the store is empty or cannot be read.
	 */
	public String tempRsStr = strSmSetArr[0]; 

	public SMForm(EagleEyes midlet)
	{
		m_midlet = midlet;
		Items = m_midlet.GetAddressBookItems();
		Menu = new MenuItems("Smart Monitor Book",Items,CmdStrTbl,CmdIndexTbl);
		Menu.GetList().setCommandListener(this);
		
		try{
			// With create set to true, the first run makes an empty store; if opening fails, rs
			// stays null and later choices are not saved.
			rs=RecordStore.openRecordStore("smSetDB",true);
			getRsStr();
		}catch(Exception ex){
			rs=null;
		}
	}
	public List GetDisplayable()
	{
		return Menu.GetList();
	}
	public void commandAction(Command c,Displayable d)
	{
		// smSetList is only built by command 15, so until then every event falls through to the
		// menu branches.
		if(d.equals(smSetList)){
			// EXIT saves nothing but still returns to the menu below.
			if(c==okSmSetCommand){
				// Indexes 0 to 3 match strSmSetArr positions, e.g. index 2 sets tempRsStr to
				// "Vibrating alert".
				switch(smSetList.getSelectedIndex()){
					case 0:
						tempRsStr = strSmSetArr[0];
						break;
					case 1:
						tempRsStr = strSmSetArr[1];
						break;
					case 2:
						tempRsStr = strSmSetArr[2];
						break;
					case 3:
						tempRsStr = strSmSetArr[3];
						break;
				}
					
				if(rs!=null){
					byte[] SetByte = tempRsStr.getBytes();				
					try{
						// Each OK appends a new record instead of overwriting, so getRsStr reads
						// the newest one.
						rs.addRecord(SetByte,0,SetByte.length);
					}catch(RecordStoreException ex){
						System.out.println(ex);
						ex.printStackTrace();
					}
				}
			}
			Display.getDisplay(m_midlet).setCurrent(GetDisplayable());
		}else if(c==List.SELECT_COMMAND){
			System.out.println("Smart Monitor List select");
			// The result of SetSMEnable decides the branch: true shows the row in SMSelFont and
			// starts the monitoring thread, false stops it.
			if(IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).SetSMEnable())
			{
				Menu.GetList().setFont(Menu.GetList().getSelectedIndex(),m_midlet.SMSelFont);
				StartSmartMonitor();
			}
			else
			{
				// Sets NetWorkType to 3 and closes the object's m_is stream.
				IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).NetWorkType = 3;
				try{IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).m_is.close();}
				catch (IOException e){e.printStackTrace();}
				Menu.GetList().setFont(Menu.GetList().getSelectedIndex(),m_midlet.SMDisFont);
			}
		}
		else
			switch(Menu.CheckCommandNum(c)){
			case 1 :
				m_midlet.displayManager.popDisplayable();
				break;
			case 2:
				AddressBookForm AddForm;
				// Command 2 opens an AddressBookForm with the selected camera object.
				AddForm = new AddressBookForm(Menu,IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()),m_midlet);
				m_midlet.displayManager.pushDisplayable(AddForm.GetDisplayable());
				break;
			case 4:
				// The order is host name, user name, password, IP address, port; SetTextField also
				// gets the object's record index.
				String[] items = new String[5];
				System.out.println("Edit Command");
				AddressBookForm editForm;
				editForm = new AddressBookForm(Menu,IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()),m_midlet);
				items[0] = IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).GetHostName();
				items[1] = IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).GetUserName();
				items[2] = IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).GetPassword();
				items[3] = IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).GetIPAddress();
				items[4] = IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).GetPort();
				editForm.SetTextField(items,IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).getIndex());
				m_midlet.displayManager.pushDisplayable(editForm.GetDisplayable());	
				
				break;
			case 5:
				System.out.println("Del Command");
				IPCamObject temp;
				try{
				// The record is removed by the object's stored index, then the menu row and list
				// node at the same position. If deleteRecord throws, neither is removed and a
				// warning alert is shown.
				m_midlet.AddressDataBase.deleteRecord(IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()).getIndex());
				int DeleteIndex = Menu.GetList().getSelectedIndex();
				Menu.DelMenuItems(DeleteIndex);
				temp = IPCamObject.Delete(m_midlet.ipCamObject,DeleteIndex);
				// When the removed node was the head, the head moves to its m_Next.
				if(temp == m_midlet.ipCamObject)
					m_midlet.ipCamObject = temp.m_Next;
				
				}catch(RecordStoreException e){m_midlet.display.setCurrent(m_midlet.getAlert("Warning", e.toString()));}
				// Once the last entry is gone, an AddressBookForm is shown instead of the empty
				// list.
				if(Menu.GetItemNum() == 0)
				{
					AddressBookForm AddressForm;
					
					AddressForm = new AddressBookForm(Menu,IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex()),m_midlet);
					m_midlet.display.setCurrent(AddressForm.GetDisplayable());
				}
				break;
			case 6:
				try{
					Display.getDisplay(m_midlet).setCurrent(null);
				}
				catch(Throwable e){}
				break;
			case 15:
				smSetList = new List("SM Setting",List.EXCLUSIVE,strSmSetArr,null);
				// Reloads the saved mode so it is preselected; a stored string that matches no
				// entry leaves the list's default selection.
				getRsStr();
				for(int i=0;i<strSmSetArr.length;i++){
					if(tempRsStr.equals(strSmSetArr[i]))
						smSetList.setSelectedIndex(i,true);
				}
				smSetList.addCommand(exitSmSetCommand);
				smSetList.addCommand(okSmSetCommand);
				smSetList.setCommandListener(this);
				Display.getDisplay(m_midlet).setCurrent(smSetList);			
				break;
			}
	}
	
	public void getRsStr(){
		try{
			// The newest record, the last choice stored, is read. With no records, tempRsStr keeps
			// its value, initially "Alarm & Vibrate".
			if(rs.getNumRecords()>0){
				tempRsStr = new String(rs.getRecord(rs.getNextRecordID()-1));
			}
		}catch(Exception e){
			System.out.println(e);
		}
	}
	
	public void ResetMenuFont()
	{
		// Row i is matched to the i-th camera object, and its font follows that object's
		// GetSMEnable flag.
		for(int i = 0;i < Menu.GetList().size();i++)
			if(IPCamObject.GetIPCamObject(m_midlet.ipCamObject,i).GetSMEnable())
			{
				Menu.GetList().setFont(i,m_midlet.SMSelFont);
			}
			else
			{
				Menu.GetList().setFont(i,m_midlet.SMDisFont);
			}
	}
	
	public void StartSmartMonitor()
	{
		// The object gets the midlet and this form, has m_bConnectForm cleared, and runs on a new
		// thread.
		IPCamObject TempCamObject = IPCamObject.GetIPCamObject(m_midlet.ipCamObject,Menu.GetList().getSelectedIndex());
		TempCamObject.m_midlet = m_midlet;
		TempCamObject.m_cSMForm = this;
		TempCamObject.m_bConnectForm = false;
		new Thread(TempCamObject).start();	
	}
}
