/*
 * Five-slot ring buffer that passes images from a producer thread to a consumer thread. add blocks
 * while its next slot is full, and get blocks while its next slot is empty.
 */
import javax.microedition.lcdui.Image;

public class ImageBuffer {

   private Image[] imgData = new Image[5];
   private int addIndex = 0;
   private int getIndex = 0;
   private int oldIndex = -1;
	   
   public ImageBuffer(){}
   
   /**
    * Empties every slot and rewinds both indices, then wakes any thread blocked in add or get.
    */
   public synchronized void modify()
   {
	   addIndex=0;
	   getIndex=0;
	   oldIndex=-1;
	   
	   for(int i=0;i<5;i++)
	   {
		   if(imgData[i]!=null)
			   imgData[i]=null;
	   }
	   notifyAll();
   }
   
   public synchronized void add(Image newImg) {
      while (imgData[addIndex] != null) {
         try {
            wait();
         } catch (InterruptedException e) {}
      }
      imgData[addIndex] = newImg;
      addIndex = (addIndex + 1) % 5;
      notify();
   }   
   
   public synchronized Image get() {
      while (imgData[getIndex] == null) {
         try {
            wait();
         } catch (InterruptedException e) {}
      }
      // The image from the previous get is released only now, so the reader can keep using it
      // until it asks for the next one.
      if (oldIndex != -1)
         imgData[oldIndex] = null;
      oldIndex = getIndex;
      getIndex = (getIndex + 1) % 5;
      notify();
      return imgData[oldIndex];
   }
}
