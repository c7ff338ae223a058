/*
 * Shows one camera's live view and the GPS screen. A thread running run() takes each frame from
 * the camera object's image buffer and repaints, for as long as threadPaintStart stays set. paint
 * draws that frame centred at the top, then the icon bar along the bottom once initIcon has given
 * it a height, then any video-loss or MPEG4-only notice. Icon taps and soft commands both end in
 * commandAction, which flips, shows info, opens the static GPS form or leaves the view. The GPS
 * form's own commands come back to the same method because the GPS branch makes this canvas the
 * form's listener.
 */
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * The live view of one camera: the latest frame at the top, the icon bar under it. Also holds the
 * GPS screen that all cameras share.
 */
public class ImageCanvas extends Canvas implements Runnable, CommandListener
{
	/**
	 * Static, so the most recently built canvas sets the size that Width() and Height() report.
	 */
	private static int m_Width, m_Height;
	private static boolean m_bHotPoint = false;
	private static boolean m_bMultiCh = false;

	public static StringItem connectItem = new StringItem("Search :","");
	public static StringItem DeviceItem = new StringItem("GPS :","");
	public static StringItem LocateItem = new StringItem("Location :","");
	public static StringItem SignalItem = new StringItem("Signal :","");
	/**
	 * One form for every canvas; whichever canvas opened it last is its command listener.
	 */
	public static Form formGPS = new Form("GPS",new Item[]{connectItem,DeviceItem,LocateItem,SignalItem});
	public static Command discoveryCommand = new Command("Search",Command.SCREEN,1);
	public static Command okGpsCommand = new Command("OK",Command.OK,1);
	private static Command backGpsCommand = new Command("Back",Command.BACK,0);
	static
	{
		// Search and Back are added once at class load; no code in this class adds OK.
		formGPS.addCommand(discoveryCommand);
		formGPS.addCommand(backGpsCommand);
	}

	/**
	 * Only toggled in this class, by the Flip command.
	 */
	public boolean flipEn = false;
	/**
	 * Height of the icon bar in pixels; 0 hides the bar and makes GetIconIndex miss every touch.
	 * initSetting sets it to 0, initIcon to the height of the first icon's up image.
	 */
	public int toolbarHeight = 0;

	private IPCamObject m_cIPCamObject;
	private Image m_imgFrame;
	/**
	 * One command per icon, in the order of TypeDefine.strImgUpName.
	 */
	private Command[] m_CmdTbl = {new Command("Flip",Command.SCREEN,1),new Command("Info",Command.SCREEN,2),
								  new Command("GPS",Command.SCREEN,3),new Command("Back",Command.BACK,0)};
	/**
	 * Index of the icon held down, -1 for none; paint draws that icon with its down image.
	 */
	private int m_iPressed = -1;

	public ImageCanvas(IPCamObject object)
	{
		m_cIPCamObject = object;
		m_Width = getWidth();
		m_Height = getHeight();
		for(int i=0;i<m_CmdTbl.length;i++)
			addCommand(m_CmdTbl[i]);
		setCommandListener(this);
	}

	public static int Width()
	{
		return m_Width;
	}

	public static int Height()
	{
		return m_Height;
	}

	public static void SetHotPoint(boolean flag)
	{
		m_bHotPoint = flag;
	}

	public static void SetMultiCh(boolean flag)
	{
		m_bMultiCh = flag;
	}

	public void initSetting()
	{
		toolbarHeight = 0;
	}

	public void initIcon()
	{
		toolbarHeight = m_cIPCamObject.m_midlet.imgObject[0].getImgUp().getHeight();
	}

	public void CallRepaint()
	{
		repaint();
	}

	public void run()
	{
		while(m_cIPCamObject.threadPaintStart)
		{
			m_imgFrame = m_cIPCamObject.m_cImageBuffer.get();
			repaint();
		}
	}

	protected void paint(Graphics g)
	{
		// Clears to black first, so a smaller frame, or no frame, leaves nothing of the last paint
		// behind.
		g.setColor(0x000000);
		g.fillRect(0,0,getWidth(),getHeight());
		if(m_imgFrame != null)
			g.drawImage(m_imgFrame,getWidth()/2,0,Graphics.HCENTER|Graphics.TOP);
		if(toolbarHeight > 0)
		{
			IconObject[] icons = m_cIPCamObject.m_midlet.imgObject;
			// Icon i starts at x = i*width/count: on a 176-pixel screen with 4 icons they start at
			// 0, 44, 88 and 132, all toolbarHeight above the bottom.
			for(int i=0;i<icons.length;i++)
				g.drawImage((i == m_iPressed) ? icons[i].getImgDown() : icons[i].getImgUp(),i*getWidth()/icons.length,getHeight()-toolbarHeight,Graphics.LEFT|Graphics.TOP);
		}
		g.setColor(0xFFFFFF);
		// Both notices share one point: Video Loss sits on its baseline above it and MPEG4 only
		// hangs below it, so both can show without overlapping.
		if(IPCamObject.GetVideoLose())
			g.drawString("Video Loss",getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.BASELINE);
		if(m_cIPCamObject.getMpegOnly())
			g.drawString("MPEG4 only",getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.TOP);
	}

	/**
	 * The icon under the pointer, or -1 outside the icon bar.
	 */
	private int GetIconIndex(int x,int y)
	{
		// A touch above the bar, or any touch while the bar is hidden, gives -1.
		if(toolbarHeight == 0 || y < getHeight()-toolbarHeight)
			return -1;
		// Cuts the width into equal slices. x equal to the width would give the count itself, so
		// min keeps the last icon. With width 176 and 4 icons, x = 4 gives 16/176 = 0, Flip.
		return Math.min(x*m_CmdTbl.length/getWidth(),m_CmdTbl.length-1);
	}

	protected void pointerPressed(int x,int y)
	{
		m_iPressed = GetIconIndex(x,y);
		repaint();
	}

	protected void pointerReleased(int x,int y)
	{
		// Fires only if the release lands on the icon that was pressed, so sliding off cancels;
		// the pressed state is cleared and repainted either way.
		int index = m_iPressed;
		m_iPressed = -1;
		repaint();
		if(index != -1 && index == GetIconIndex(x,y))
			commandAction(m_CmdTbl[index],this);
	}

	public void commandAction(Command c,Displayable d)
	{
		Display display = Display.getDisplay(m_cIPCamObject.m_midlet);
		if(c == m_CmdTbl[0])		//Flip
			flipEn = !flipEn;
		else if(c == m_CmdTbl[1])	//Info
			m_cIPCamObject.showInfoCanvas("Info",0,0);
		else if(c == m_CmdTbl[2])	//GPS
		{
			// Makes this canvas the shared form's listener so that its Back and OK return to this
			// view.
			formGPS.setCommandListener(this);
			display.setCurrent(formGPS);
		}
		else if(c == m_CmdTbl[3])	//Back
		{
			// Clears the camera object's run flag, then shows the screen under this one on the
			// display stack.
			m_cIPCamObject.m_isRun = false;
			m_cIPCamObject.m_midlet.displayManager.popDisplayable();
		}
		else if(c == discoveryCommand)
		{
			// Search and OK leave the form while the inquiry runs. The MIDlet is passed as the
			// DiscoveryListener that gets the results.
			formGPS.removeCommand(discoveryCommand);
			formGPS.removeCommand(okGpsCommand);
			try{
				LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC,m_cIPCamObject.m_midlet);
			}catch(BluetoothStateException e){
				// If the inquiry cannot start, the exception text goes in the GPS line and only
				// Search comes back.
				DeviceItem.setText(e.toString()+"\n");
				formGPS.addCommand(discoveryCommand);
			}
		}
		else	//OK or Back on the GPS screen
			display.setCurrent(this);
	}
}
