/*
 * Wraps an implicit List built from a title, item strings and two parallel tables of command
 * labels and command numbers. Each command is created once per label, typed EXIT or CANCEL by its
 * label and ITEM otherwise, and added to the list. CheckCommandNum maps a fired command back to
 * its number through the same label table. ModifyMenuItems replaces the List object, so callers
 * must fetch it again with GetList and set its listener again.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public class MenuItems
{
	private String MenuTitle;
	private Command[] CmdTbl;
	private String[] CmdStrTbl;	
	private int[] CmdIndexTbl;
	private String[] MenuItemTbl;
	private List MenuList;	

	public MenuItems(String a_MenuTitle,String[] inMenuItemTbl,String[] a_CmdStrTbl,int[] a_CmdIndexTbl)
	{
	   // Filled lazily by AddCommand; once a slot is made it is reused, so every rebuilt list gets
	   // the same Command objects.
	   CmdTbl=new Command[a_CmdStrTbl.length];	
	   CmdStrTbl=a_CmdStrTbl;		   	
	   CmdIndexTbl=a_CmdIndexTbl;
	   MenuItemTbl=inMenuItemTbl;	   
	   MenuTitle=a_MenuTitle;
	   MenuList=new List(MenuTitle,Choice.IMPLICIT);
	   if (MenuItemTbl!=null) 
	   {
		   for (int i=0;i<MenuItemTbl.length;i++)  
		   {
			   MenuList.insert(i,MenuItemTbl[i],null);
		   }	
	   }
	   AddCommand();	
	}
	private void AddCommand()
	{
	   for (int i=0;i<CmdStrTbl.length;i++)
	   {			   
	     if(CmdTbl[i] == null)
	     {			  
		   // Labels are compared with ==, so only the same String instance as the literal matches.
		   // Any other label becomes an ITEM command with its table index as priority.
		   if(CmdStrTbl[i] == "Exit")  
			   CmdTbl[i] = new Command(CmdStrTbl[i], Command.EXIT, 0);
		   else if(CmdStrTbl[i] == "Cancel")  
			   CmdTbl[i] = new Command(CmdStrTbl[i], Command.CANCEL, 0);
		   else
			   CmdTbl[i] = new Command(CmdStrTbl[i], Command.ITEM, i);
 	     }	
	     MenuList.addCommand(CmdTbl[i]);
	   }	 
	}
	/**
	 * Same per-slot creation as AddCommand, but for a caller's own tables: it fills the slot on
	 * first use and then returns it.
	 */
	public static Command GetCommand(Command[] CmdTbl,String[] CmdStrTbl,int Index)
	{
	   if(CmdTbl[Index] == null)
	     {			  
		   if(CmdStrTbl[Index] == "Exit")  
			   CmdTbl[Index] = new Command(CmdStrTbl[Index], Command.EXIT, 0);
		   else if(CmdStrTbl[Index] == "Cancel")  
			   CmdTbl[Index] = new Command(CmdStrTbl[Index], Command.CANCEL, 0);
		   else
			   CmdTbl[Index] = new Command(CmdStrTbl[Index], Command.ITEM, Index);
       }
       return CmdTbl[Index];	    
	}
	public int GetItemNum()
	{
	  return MenuList.size();
	}
	public void AddMenuItems(String newItem)
	{
	  MenuList.insert(GetItemNum(),newItem,null);
	}
	public void DelMenuItems(int inIndex)
	{
	  MenuList.delete(inIndex);
	}
	public void EditMenuItems(int inIndex,String inItem)
	{
	  MenuList.set(inIndex,inItem,null);
	}
	public void ModifyMenuItems(String[] inMenuItemTbl)
	{
	   MenuItemTbl=null;		   
	   MenuList=null;
	   MenuItemTbl=inMenuItemTbl;
	   MenuList=new List(MenuTitle,Choice.IMPLICIT);
	   if (MenuItemTbl!=null) 
	   {
		   for (int i=0;i<MenuItemTbl.length;i++)  
		   {
			   MenuList.insert(i,MenuItemTbl[i],null);
		   }	
	   }
	   AddCommand();
	}
	public List GetList()
	{
		return MenuList;
	}
	public int CheckCommandNum(Command cmd) 	
	{
	   for (int i=0;i<CmdStrTbl.length;i++)
	   {
		    // Also compared with ==, so a match needs getLabel to return the very instance held in
		    // the table; with no match the result is -1.
		    if(cmd.getLabel() == CmdStrTbl[i])
		    {
		    	return CmdIndexTbl[i];
		    }
	   }
	   return -1;
	}
}
