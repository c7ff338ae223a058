/*
 * Lets the user enter or edit one address-book entry (host name, user name, password, IP, port)
 * and saves it to the midlet's record store. The constructor builds the form with five text fields
 * and the Cancel and OK commands; ConnectForm calls SetTextField first when editing an existing
 * entry. On OK, commandAction checks that all fields are filled, joins them into a
 * semicolon-separated record, and then either overwrites the record and its IPCamObject or adds a
 * new record, object and menu entry. It then pops back to the previous screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

public class AddressBookForm implements CommandListener
{
	private static boolean DebugFlag = false;
	private static boolean AddressHardCodeFlag = false;

	/**
	 * Parallel tables: the label at position i maps to the code at i, so Cancel gives 1 and OK
	 * gives 3, the values commandAction switches on.
	 */
	public String[] CmdStrTbl = { "Cancel" , "OK" };
	public int[] CmdIndexTbl = { 1 ,3 };

	private Command[] CmdTbl = new Command[CmdStrTbl.length];

	private Form AddressBookAddForm;
	private TextField m_TextField[];

	/**
	 * The label order fixes the field order used everywhere: 0 host, 1 user, 2 password, 3 IP, 4
	 * port; m_StrItems is allocated on first use by GetTextField.
	 */
	private String[] m_StrItems,m_StrTextField = {"Host Name :","User Name :","Password :","IP :","Port :"};
	/**
	 * Input constraints, matched by index to the labels above.
	 */
	private int[] m_ConTextField =  {TextField.ANY,TextField.ANY,TextField.PASSWORD,TextField.URL,TextField.NUMERIC};
	
    /**
     * Set by SetTextField and cleared by ResetTextField; decides whether OK overwrites record
     * m_EditIndex or adds a new record.
     */
    private boolean m_isEdit;
    private int m_EditIndex;

	private EagleEyes m_midlet;
    private IPCamObject m_ObjectEdit;

	private MenuItems m_EditMenu;

	public AddressBookForm(MenuItems Menu,IPCamObject object,EagleEyes midlet)
	{
		m_midlet = midlet;
		m_ObjectEdit = object;
		m_EditMenu = Menu;

		if(AddressBookAddForm == null)
			AddressBookAddForm = new Form("Address Book");

		if(m_TextField == null)
			m_TextField = new TextField[m_StrTextField.length];
		else
			ResetTextField();

		// Only fields still null are created and appended, each limited to 32 characters.
		for(int i=0;i<m_StrTextField.length;i++)
			if(m_TextField[i] == null)
			{
				if(AddressHardCodeFlag == false)
					m_TextField[i] = new TextField(m_StrTextField[i],"",32,m_ConTextField[i]);
				else
				{
					String  String_Default = "";

					if(i == 0)						//Host Name
						String_Default = "AVI";
					else if(i == 1)					//User Name
						String_Default = "admin";
					else if(i == 2)					//Password
						String_Default = "admin";
					else if(i == 3)					//IP
						String_Default = "203.0.113.10";
					else if(i == 4)					//Port
						String_Default = "88";
					m_TextField[i] = new TextField(m_StrTextField[i],String_Default,32,m_ConTextField[i]);
				}
				AddressBookAddForm.append(m_TextField[i]);
			}

		for (int i=0; i<CmdStrTbl.length; i++)
			AddressBookAddForm.addCommand(MenuItems.GetCommand(CmdTbl,CmdStrTbl, i));
		AddressBookAddForm.setCommandListener(this);
	}

	public void commandAction(Command command,Displayable componentarea)
	{
	    String TmpStr = "";

		switch(CheckCommandNum(command))
		{
			case 3	 :  // OK
						String[] mTxt = null;
						boolean IsInputAllFill;
						mTxt  =  GetTextField();

						// The first empty field raises an alert and stops the check; nothing is
						// saved and the form stays open.
						IsInputAllFill = true;
						for(int i=0 ; i < mTxt.length;i++)
						{
							if(mTxt[i].length() == 0)
							{
								IsInputAllFill   =	false;
								m_midlet.display.setCurrent(m_midlet.getAlert("Warning", "Data input error"));
								break;
							}
						}

						if(IsInputAllFill == true)
						{
							// For fields h, u, p, i, 80 the record becomes "h;u;p;i;80;false;",
							// with the last value always false.
							for(int i=0;i<mTxt.length;i++)
								TmpStr += mTxt[i]+';';

							try{
									String Login = String.valueOf(false);
									TmpStr += Login+';';

									byte[] record = TmpStr.getBytes();

									// The edit path writes over the record ID given to
									// SetTextField, updates the shared object in place, and
									// relabels the selected list row.
									if(isEdit() == true)
									{
										m_midlet.AddressDataBase.setRecord(getEditIndex(),record,0, record.length);
										m_ObjectEdit.Modify(mTxt[0],mTxt[1],mTxt[2],mTxt[3],mTxt[4]);

										TmpStr =	m_ObjectEdit.GetHostName()+"  "+m_ObjectEdit.GetIPAddress();
										// The row label is the host name and IP joined by two
										// spaces, the same format used for new entries below.
										m_EditMenu.EditMenuItems(m_EditMenu.GetList().getSelectedIndex(),TmpStr);

										m_midlet.displayManager.popDisplayable();
										break;
									}

							        m_midlet.AddressDataBase.addRecord(record,0, record.length);
									// After addRecord the store's next ID minus one is the ID just
									// given to this record, so the object keeps its record ID for
									// later edits and deletes.
									IPCamObject newObject = new IPCamObject(m_midlet.AddressDataBase.getNextRecordID()-1,mTxt[0],mTxt[1],mTxt[2],mTxt[3],mTxt[4],false);
									m_midlet.ipCamObject  =  IPCamObject.Add(m_midlet.ipCamObject,newObject);

									if(DebugFlag == true)
										System.out.println("m_midlet.GetAddressBookNum() = "+m_midlet.GetAddressBookNum());
									
									// A count of 1 means this is the first entry, and the list is
									// shown directly instead of appending a row.
									if(m_midlet.GetAddressBookNum() == 1)
									{
										m_midlet.display.setCurrent(m_EditMenu.GetList());
									}
									else
									{
										TmpStr =  newObject.GetHostName()+"  "+newObject.GetIPAddress();
										m_EditMenu.AddMenuItems(TmpStr);
									}
									m_midlet.displayManager.popDisplayable();
							 }catch(RecordStoreException e){m_midlet.display.setCurrent(m_midlet.getAlert("Warning", e.toString()));}
						 }
						 break;
			case 1	 :  // Cancel
						m_midlet.displayManager.popDisplayable();
						break;
		}
	}

	public Form GetDisplayable()
	{
		return AddressBookAddForm;
	}

	/**
	 * The returned array is reused across calls; a field whose getString is null keeps the value
	 * from the previous call.
	 */
	public String[] GetTextField()
	{
		if(m_StrItems == null)
			m_StrItems = new String[m_StrTextField.length];

		for(int i=0;i<m_StrTextField.length;i++)
		{
			if(m_TextField[i].getString() != null)
				m_StrItems[i] = new String(m_TextField[i].getString());
		}
		return m_StrItems;
	}

	public void ResetTextField()
	{
		for(int i=0;i<m_StrTextField.length;i++)
			m_TextField[i].setString("");

		m_isEdit = false;
		m_EditIndex = 0;
	}

	/**
	 * Items must follow the field order and number no more than five; Index is the record ID that
	 * a later OK passes to setRecord.
	 */
	public void SetTextField(String[] strItem,int Index)
	{
		for(int i=0;i<strItem.length;i++)
			m_TextField[i].setString(strItem[i]);

		m_isEdit	= true;
		m_EditIndex	= Index;
	}

	public boolean isEdit()
	{
		return m_isEdit;
	}

	public int getEditIndex()
	{
		return m_EditIndex;
	}

	public Form GetAddressBookAddForm()
	{
		return AddressBookAddForm;
	}

	/**
	 * Compares the command's label with each table label and returns the matching code, or -1 when
	 * none matches, which commandAction ignores.
	 */
	public int CheckCommandNum(Command command)
	{
		int i;

		for (i=0; i<CmdStrTbl.length; i++)
		{
			if(command.getLabel() == CmdStrTbl[i])
				return CmdIndexTbl[i];
		}
		return -1;
	}
}
