/*
 * Loads an up image and a down image from the /Icon/ resource folder and hands them out through
 * two getters.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class IconObject {
	private Image imgUp;
	private Image imgDown;
	
	public IconObject(String cmd_Up,String cmd_Down) {
		try{
			this.imgUp=Image.createImage("/Icon/"+cmd_Up);
			this.imgDown=Image.createImage("/Icon/"+cmd_Down);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}
	
    public Image getImgUp(){return this.imgUp;}
    public Image getImgDown(){return this.imgDown;}
}
