import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows one line of progress or error text while a camera logs in and streams.
 */
public class WaitCanvas extends Canvas
{
	private String m_Message = "";

	public void setMessage(String message)
	{
		m_Message = message;
		repaint();
	}

	protected void paint(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(0x000000);
		g.drawString(m_Message,getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.BASELINE);
	}
}
