/*
 * Runs as a decode thread for one IPCamObject while threadDecodeStart stays true. Each pass takes
 * an encoded frame from the stream buffer, decodes it into an Image, and may flip it. It then
 * scales the frame to fit the canvas above the toolbar and queues it in the image buffer. When the
 * flag clears, threadPaintStart is cleared; any exception ends the loop after printing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Decode_Scale implements Runnable
{
	private Image      m_imgSource, m_imgScale ;
	private IPCamObject m_cIPCamObject;
	/**
	 * Static, so it is shared by all instances and reset to 1 by every constructor.
	 */
	public static int multiple;
	
	public Decode_Scale(IPCamObject realobject)
	{
		m_cIPCamObject = realobject;
		multiple = 1;
	}

	public void run()
	{
	 try{
		 	while (m_cIPCamObject.threadDecodeStart)
			{
				byte[] BitStreamTemp = m_cIPCamObject.m_cStreamBuffer.getBitStream();	//Read Streambuff
			
				if(m_cIPCamObject.m_cImageCanvas.flipEn)								//flip Image?
					m_imgSource = flipImage(Image.createImage(BitStreamTemp, 0, BitStreamTemp.length));
				else
					m_imgSource = Image.createImage(BitStreamTemp, 0, BitStreamTemp.length);
				
				int toolbarH = m_cIPCamObject.m_cImageCanvas.toolbarHeight;
								
				// The test compares canvas height with the frame height after scaling to canvas
				// width; with canvas 176x208, frame 320x240, toolbar 20 and multiple 1, that
				// height is 132, so the frame is scaled to 176x132; with a canvas 140 high, 140 <
				// 152 gives 176x120.
				if(ImageCanvas.Height() > multiple*(m_imgSource.getHeight())*ImageCanvas.Width()/m_imgSource.getWidth())
				{
					if(ImageCanvas.Height() < multiple*(m_imgSource.getHeight())*ImageCanvas.Width()/m_imgSource.getWidth() + toolbarH)
						m_imgScale = scaleImage(m_imgSource, ImageCanvas.Width(), multiple*(ImageCanvas.Height()) - toolbarH);		//fit canvas width, height above the toolbar
					else
						m_imgScale = scaleImage(m_imgSource, ImageCanvas.Width(), multiple*(m_imgSource.getHeight())*ImageCanvas.Width()/m_imgSource.getWidth());   //fit canvas width, keep aspect ratio
					
				}
				else	//ImageCanvas.Height() <= multiple*(m_imgSource.getHeight())*ImageCanvas.Width()/m_imgSource.getWidth()
					m_imgScale = scaleImage(m_imgSource, m_imgSource.getWidth()*(ImageCanvas.Height() - toolbarH)/(multiple*m_imgSource.getHeight()), ImageCanvas.Height() - toolbarH);		//fit height above the toolbar, keep aspect ratio
																																															
				m_cIPCamObject.m_cImageBuffer.add(m_imgScale);		//Save to ImageBuff
			}
			// The flag is cleared only when the loop exits normally, not when an exception ends
			// it.
			m_cIPCamObject.threadPaintStart = false;
	 }catch(Exception e){	
		 System.out.println("Scale Exception e="+e.toString());}	
	}

	/**
	 * Scale the image to windows_w*windows_h
	 *	
	 * @param source Image
	 * @param windows_w Scale Windows Width
	 * @param windows_h Scale Windows Height
	 * @return Scaled Image
	 */
	public Image scaleImage(Image source, int windows_w, int windows_h)
	{
		int sWidth  = source.getWidth();
		int sHeight = source.getHeight();

		// Non-positive sizes fall back to 176 by 120 so the divisions below never divide by zero.
		if(sWidth <= 0)
			sWidth = 176;
		if(sHeight <= 0)
			sHeight = 120;

		if(windows_w <= 0)
			windows_w = 176;
		if(windows_h <= 0)
			windows_h = 120;

		Image tmpImg = Image.createImage(windows_w,sHeight);	// new middle Image between source and scale Image
		Graphics g = tmpImg.getGraphics();
				
		// Nearest-neighbour step in fixed point with 10 fractional bits: for width 320 to 176 the
		// ratio is 1861, so column 1 reads source column 1861>>10 = 1 and column 2 reads 3722>>10
		// = 3.
		int tmpRatio = (sWidth << 10) / windows_w;
		int accumError = 0;
				
		for(int x=0;x<windows_w;x++)
		{
			g.setClip(x, 0, 1, sHeight);
			// The one-column clip with a shifted draw puts source column accumError>>10 at
			// destination column x.
			g.drawImage(source, x - (accumError >> 10), 0, Graphics.LEFT | Graphics.TOP);			
			accumError += tmpRatio;
		} 
							
		Image newImg = Image.createImage(windows_w, windows_h);			// new scale Image
		g = newImg.getGraphics();

		// The second pass repeats the same stepping on rows of the width-scaled image to reach the
		// target height.
		tmpRatio = (sHeight << 10) / windows_h;
		accumError = 0;
		for(int y=0;y<windows_h;y++)
		{
			g.setClip(0, y, windows_w, 1);
			g.drawImage(tmpImg, 0, y - (accumError >> 10), Graphics.LEFT | Graphics.TOP);
			accumError += tmpRatio;
		} 

		tmpImg = null;									// middle Image set to Null
		g = null;

		System.gc();
		
		return newImg;
	}
	
	private Image flipImage(Image image){
		
		 int imageWidth  = image.getWidth();
		 int imageHeight = image.getHeight();
		 						
		    Image image_temp = Image.createImage(imageWidth, imageHeight);
		    Graphics g_temp = image_temp.getGraphics();
		    			
		    // Drawing at 2x-w+1 places source column w-1-x at column x, for example column 0 reads
		    // column 3 when w is 4; the row pass does the same vertically, so the image is turned
		    // 180 degrees.
		    for (int x = 0; x < imageWidth; x++) 
		    {
		      g_temp.setClip(x, 0, 1, imageHeight);
		      g_temp.drawImage(image, 2*x - imageWidth + 1, 0, Graphics.LEFT | Graphics.TOP);
		    }
		    
		    Image newImg = Image.createImage(imageWidth, imageHeight);
		    Graphics g = newImg.getGraphics();

		    for (int y = 0; y < imageHeight; y++) 
		    {
		      g.setClip(0, y, imageWidth, 1);
		    
		      g.drawImage(image_temp, 0, 2*y - imageHeight + 1, Graphics.LEFT | Graphics.TOP);
		    }
		
			return newImg;
	}
	
	
}
