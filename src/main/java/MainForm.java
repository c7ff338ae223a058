/*
 * Builds the top-level implicit list with the entries Connect & View and Smart Monitor, and
 * handles its commands. Selecting an entry or pressing OK pushes a form onto the midlet's display
 * manager. With no stored records this is the address-book form; otherwise it is ConnectForm or
 * SMForm, depending on the selected index. Exit first visits the cameras of the last opened
 * SMForm, then exits the midlet.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainForm implements CommandListener
{
 /**************Data area***************************/
	private static boolean DebugFlag=false;
	/**
	 * Indices into Items, so they must follow the order in which the entries are inserted into the
	 * list.
	 */
	private final int CONNECT_SEL=0,SM_SEL=1;
	   private String[] Items={"Connect & View","Smart Monitor"};
	   private String[] CmdStrTbl={"Exit","OK"};
	   /**
	    * Numbers that CheckCommandNum returns for the labels in CmdStrTbl, matched by position:
	    * Exit gives 0 and OK gives 3, the cases commandAction switches on.
	    */
	   private int[]    CmdIndexTbl={0,3};
	/***********************Objects *************************************/
		private MenuItems Menu;
		private EagleEyes m_midlet;
		/**
		 * Kept so that Exit can reach the cameras of the last opened smart monitor form; it stays
		 * null if that form was never opened.
		 */
		private SMForm m_SMForm=null;
	
		public MainForm(EagleEyes a_midlet)
		{
			m_midlet=a_midlet;
			Menu=new MenuItems("Select Item",Items,CmdStrTbl,CmdIndexTbl);
			Menu.GetList().setCommandListener(this);
		}
		
		//Return the current screen
		public List GetDisplayable(){
		    return Menu.GetList();
		}
		   /********************************************
		   * Command processing, exit application or enter into sub-options
		   * @param none
		   * @return none
		   *********************************************/
		private void processMainCmd()
	    {
		     switch (Menu.GetList().getSelectedIndex())
		     {
				    case CONNECT_SEL:
			   	    	// With an empty record store, the user is sent to the address-book form to
			   	    	// add an entry instead.
			   	    	if(m_midlet.GetAddressBookNum()==0)
			   	    	{
			   	    		m_midlet.displayManager.pushDisplayable(new AddressBookForm(Menu,null,m_midlet).GetDisplayable());
			   	    		break;
			   	    	}
					    m_midlet.displayManager.pushDisplayable(new ConnectForm(m_midlet).GetDisplayable()); 			           			    
					    break;
				    case SM_SEL:
				    	if(m_midlet.GetAddressBookNum()==0)
			   	    	{
			   	    		m_midlet.displayManager.pushDisplayable(new AddressBookForm(Menu,null,m_midlet).GetDisplayable());
			   	    		break;
			   	    	}				    	
				        m_midlet.displayManager.pushDisplayable((m_SMForm=new SMForm(m_midlet)).GetDisplayable());		
				        break;		
		            default:
					    break;
		  }		  
	    }
		public void commandAction(Command cmd, Displayable s) 
		{
			   // SELECT_COMMAND is fired by the implicit list itself when an entry is chosen;
			   // every other command is matched by its label.
			   if (cmd == List.SELECT_COMMAND) 
			   {
				  if(DebugFlag) System.out.println("List Main Form");
				  processMainCmd();
		       }
			   else
		       {		   
				   switch (Menu.CheckCommandNum(cmd))
				   {
	                  case 0:
	                	if(m_SMForm!=null)
	                	{
	                        // For each row of the smart monitor list whose camera has smart
	                        // monitoring enabled, NetWorkType is set to 3 and that camera's stream
	                        // is closed.
	                        for(int i=0;i<m_SMForm.Menu.GetList().size();i++)	                        
	                        	if(IPCamObject.GetIPCamObject(m_midlet.ipCamObject,i).GetSMEnable()==true)
	                        	{
	                        	  IPCamObject.GetIPCamObject(m_midlet.ipCamObject,i).NetWorkType=3;
	                        	  try{
			                          IPCamObject.GetIPCamObject(m_midlet.ipCamObject,i).m_is.close();
	                        	  }catch(IOException e)
		                			{
		                			  e.printStackTrace();
		                			}
	                        	}
	                	}
	                    m_midlet.exitMIDlet();
		                break;
	                  case 3:   //Info: OK
	                    processMainCmd();
	                    break;
	                  default:
	                  	break;   
		           }
			   }
		   }
}
