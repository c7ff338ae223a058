import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A stack of screens that starts with the main list. A push shows the new screen and keeps it; a
 * pop drops the top one and shows the one under it, and the first screen is never dropped.
 */
public class MenuManager
{
	private Display m_Display;
	private Vector m_Stack = new Vector();

	public MenuManager(Display display,Displayable first)
	{
		m_Display = display;
		m_Stack.addElement(first);
	}

	public void pushDisplayable(Displayable next)
	{
		m_Stack.addElement(next);
		m_Display.setCurrent(next);
	}

	public void popDisplayable()
	{
		if(m_Stack.size() > 1)
			m_Stack.removeElementAt(m_Stack.size()-1);
		m_Display.setCurrent((Displayable)m_Stack.lastElement());
	}
}
