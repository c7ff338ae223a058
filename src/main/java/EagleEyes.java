import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Main MIDlet. It also receives Bluetooth inquiry callbacks. When a device of the GPS major class
 * is found, it opens a serial link and writes position fixes into the current camera object.
 */
public class EagleEyes extends MIDlet implements DiscoveryListener
{
  private MainForm mainForm;           //Class : Main MIDP form
  public Display display;               //Class : Display
  public MenuManager displayManager;	//Class : Display Manager
  public RecordStore AddressDataBase; 	//Class : IP Cam Record database
  private Alert alert=null;             //Class : Alert window
  public IPCamObject ipCamObject;      //Class : IP Cam data
  public Font SMSelFont;				//Class : Selected smart monitor font
  public Font SMDisFont;				//Class : Unselected smart monitor font
  public IconObject[] imgObject;	//Class : Connect icon
  private InputStream inputStream=null;
  private StreamConnection streamConnection=null;
  
  public void startApp() {
    initialize();				    //This method is used to initiate the program...ex:resource...
    iniIcon(TypeDefine.strImgUpName,TypeDefine.strImgDownName);	//This method is used to initiate the connect icon
    display.setCurrent(mainForm.GetDisplayable());	//Main display
  }

  public void pauseApp() {
    //Called to pause the application in the event of an incoming call, alarm, etc.
  }

  public void destroyApp(boolean unconditional) {
    //Called before the application is about to be terminated
    try{
      // The record store is closed only on an unconditional destroy, which is what exitMIDlet
      // requests.
      if((unconditional==true) && (AddressDataBase!=null))
    	  AddressDataBase.closeRecordStore();
    }catch(RecordStoreException e){}
  }
  
  private void initialize() {
    mainForm=new MainForm(this);
    display=Display.getDisplay(this);
    displayManager=new MenuManager(display,mainForm.GetDisplayable());
    try {
    	// true creates the store when it does not exist. Any failure is swallowed and leaves
    	// AddressDataBase null.
    	AddressDataBase=RecordStore.openRecordStore("EagleEyesAddressBook",true);
    }catch(RecordStoreFullException e) {}
    catch(RecordStoreNotFoundException e) {}
    catch(RecordStoreException e) {}
    SMDisFont=Font.getDefaultFont();
    SMSelFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
  }
  
  private void iniIcon(String[] cmd_Up,String[] cmd_Down)
  {
	  // cmd_Down must hold at least as many names as cmd_Up, because the two are paired by index.
	  imgObject=new IconObject[cmd_Up.length];
	  for(int i=0;i<cmd_Up.length;i++)
		  imgObject[i]=new IconObject(cmd_Up[i],cmd_Down[i]);
  }
  
  //Get the display
  public Display GetDisplay(){
    return Display.getDisplay(this);
  }

  //Exit the MIDlet
  public void exitMIDlet(){
    GetDisplay().setCurrent(null);
    destroyApp(true);                
    notifyDestroyed();
  }
  
  Alert getAlert(String title,String Stitle) 
  {
      // One Alert is reused. Its type and 2000 ms timeout are set only on first use; later calls
      // change just the title and text.
      if(alert==null)
      {
    	  alert=new Alert(title);
    	  alert.setType(AlertType.WARNING);
    	  alert.setTimeout(2000);
    	  alert.setString(Stitle);	          
      }else
      {
    	  alert.setTitle(title);
    	  alert.setString(Stitle);	    	   	          
      }
      return alert;
  }
  
  public int GetAddressBookNum()
  {
	  int iRecordNum=0;
	  try {
		   iRecordNum=this.AddressDataBase.getNumRecords();
	  }catch(RecordStoreException e){}
	  return iRecordNum;
  }
  
  public String[] GetAddressBookItems()
  {
	  String[] strArray=null;
	  int index=0;
	  // The camera chain is read from the store once and then kept in ipCamObject.
	  if(this.ipCamObject==null)
		  this.ipCamObject=GetRecordItems(this.AddressDataBase);
	  IPCamObject tmpObject=ipCamObject;
	  if(this.ipCamObject!=null)
	  {
		  // The array size comes from the static count on IPCamObject, so that count must equal
		  // the length of the chain built by GetRecordItems.
		  strArray=new String[IPCamObject.getTotalNum()];
		  while(index<IPCamObject.getTotalNum())
		  {
			  strArray[index]=tmpObject.GetHostName()+"  "+tmpObject.GetIPAddress();
			  index++;
			  tmpObject=tmpObject.m_Next;
		  }		  
	  }
	  return strArray;
  }
      
  public IPCamObject GetRecordItems(RecordStore recStore)
  {
	  IPCamObject records=null,tmpObject=null;
	  RecordEnumeration recEnum=null;
	  int iTmpRecordNum=0;
	  // Returns the cached chain without reading the store again.
	  if(ipCamObject!=null) return ipCamObject;   
	  
	  try {
		  recEnum=recStore.enumerateRecords(null,null,false);
		  iTmpRecordNum=recStore.getNumRecords();
	  }catch(RecordStoreException e){}
	  
	  // Returns null both for an empty store and when enumeration failed.
	  if(iTmpRecordNum==0) return null;
	  
	  //Looping reading record and add to object to set handler
	  byte[] record=null;
	  int iRecordId=0;
	  // The static count is reset before a new chain is built, so it covers only these records.
	  IPCamObject.resetTotalNum();
	  String s=null,str_SMEnable=null,str_Name=null,str_UserName=null,str_Password=null,str_IpAddress=null,str_Port=null;
	  for(int i=0;i<iTmpRecordNum;i++)
	  {
		  try {
 	        iRecordId=recEnum.nextRecordId();
		  }catch(InvalidRecordIDException e){}
		  try {
		    record=recStore.getRecord(iRecordId);
		  }catch(RecordStoreException e) {}
		  // getRecord returns null for a record with no data, and such records are deleted.
		  if(record==null) {
			  try {
			    recStore.deleteRecord(iRecordId);
			  }catch(RecordStoreException e) {}
		  }else
		  {
			  // A record holds six fields, each followed by ';'. For example,
			  // "Cam;user;pass;host;80;1;" gives name Cam, port 80 and flag true. Every ';' is
			  // required; with fewer, indexOf returns -1 and substring throws.
			  s=new String(record);
			  int pos0=0,
			  pos1=s.indexOf(';'),
			  pos2=s.indexOf(';',pos1+1),
			  pos3=s.indexOf(';',pos2+1),
			  pos4=s.indexOf(';',pos3+1),
			  pos5=s.indexOf(';',pos4+1),
			  pos6=s.indexOf(';',pos5+1);
			  str_Name=s.substring(pos0,pos1);
			  str_UserName=s.substring(pos1+1,pos2);
			  str_Password=s.substring(pos2+1,pos3);
			  str_IpAddress=s.substring(pos3+1,pos4);
			  str_Port=s.substring(pos4+1,pos5);
			  str_SMEnable=s.substring(pos5+1,pos6);
			  // A record with any of the first five fields empty is deleted. Only the last field
			  // may be empty, and the flag is true only for exactly "1".
			  if((str_Name.length()==0)||(str_UserName.length()==0)||(str_Password.length()==0)||
			     (str_IpAddress.length()==0)||(str_Port.length()==0))
			  {
			      try {
			    	  recStore.deleteRecord(iRecordId);
			      }catch(RecordStoreException e) {}
			  }else
			  {
				  //Construct the storage data...record store...
				  tmpObject=new IPCamObject(iRecordId,str_Name,str_UserName,str_Password,str_IpAddress,str_Port,"1".equals(str_SMEnable));           
		          if(records !=null) 
				  {
					  // New objects are prepended, so the chain is in reverse enumeration order.
					  tmpObject.m_Next=records;
					  records=tmpObject;
				  }else records=tmpObject;
			  }
		  }
	  }
	  recEnum.destroy();
	  return records;
  }
  
  /*************Bluetooth discovery call-back for device's found*************/
  public void inquiryCompleted(int discType)
  {
	  // ipCamObject and its m_cImageCanvas must be set before an inquiry starts, because both
	  // callbacks dereference them.
	  ImageCanvas interImageCanvas=ipCamObject.m_cImageCanvas;
	  if(discType!=DiscoveryListener.INQUIRY_COMPLETED)
	  {
		  interImageCanvas.DeviceItem.setText("[Search Failed]\n");
	  }else
	  {
		  // A non-null stream means a GPS device was connected during the inquiry.
		  if(inputStream==null)
			  interImageCanvas.DeviceItem.setText("[No Device]\n");
		  else
			  interImageCanvas.formGPS.addCommand(interImageCanvas.okGpsCommand);		  
	  }
	  try
	  {
		  if(inputStream!=null) inputStream.close();
		  if(streamConnection!=null) streamConnection.close();		  
	  }catch(IOException ioE)
	  {
		  interImageCanvas.DeviceItem.setText(ioE.toString()+"\n");
	  }
	  // Dropped so that the next inquiry starts without a stream.
	  inputStream=null;
	  streamConnection=null;
	  // Re-added so the user can start another search.
	  interImageCanvas.formGPS.addCommand(interImageCanvas.discoveryCommand);
	  interImageCanvas.connectItem.setText("[Completed]\n");
  }
  
  public void serviceSearchCompleted(int transID,int respCode){}
  public void servicesDiscovered(int transID,ServiceRecord[] servRecord){}

  public void deviceDiscovered(RemoteDevice remoteDevice,DeviceClass deviceClass)
  { 
	  ImageCanvas interImageCanvas=ipCamObject.m_cImageCanvas;
	  try
	  {
		  // false allows a cached name instead of asking the remote device.
		  String strName=remoteDevice.getFriendlyName(false);
		  if(strName==null)
		  {			  			  
			  interImageCanvas.connectItem.setText("NULL\n");
		  }else
		  {
		      int devClass=deviceClass.getMajorDeviceClass();
		      interImageCanvas.connectItem.setText(strName+" ["+getBtDevType(devClass)+"]\n");
		      // Only this major class value triggers a connection; getBtDevType also labels it
		      // GPS.
		      if(devClass==7936) //GPS
		      {
			      interImageCanvas.DeviceItem.setText(strName+"\n");		      
			      // A GPS found before in this inquiry is closed first.
			      if(inputStream!=null) inputStream.close();
			      if(streamConnection!=null) streamConnection.close();
			      // Opens RFCOMM channel 1 for reading.
			      streamConnection=(StreamConnection)Connector.open("btspp://"+remoteDevice.getBluetoothAddress()+":1",Connector.READ);
			      inputStream=streamConnection.openInputStream();
			      // Reading runs inside this callback, so further discovery events wait until it
			      // returns.
			      readGPSinfo();		    			
		      }			  
		  }
	  }catch(BluetoothConnectionException e)
	  {
		  interImageCanvas.SignalItem.setText(e.toString());
	  }catch(IOException ioE){interImageCanvas.SignalItem.setText(ioE.toString());}	  
 }

 public void readGPSinfo()
 {
	  ImageCanvas interImageCanvas=ipCamObject.m_cImageCanvas;
	  try{
		int length = 0, state_cnt=0;
		byte [] data = new byte [200];
		String strReceived=null;
		String stmp="";
		float floatLatitude,floatLongitude;
		String[] splitRet;
		//---Compare received messages with the GPGGA string---
		while ((length = inputStream.read(data)) != -1) {
			strReceived = new String(data,0,length);			
			//---check for the presence of GPGGA in the received data---
			stmp = stmp + strReceived;
			try{
				// Chunks accumulate in stmp until a whole $GPGGA sentence ending in CRLF is
				// present. Until then substring throws and the inner catch keeps reading.
				int prePos=stmp.indexOf("$GPGGA");
				String tmpStr=stmp.substring(prePos,stmp.indexOf("\r\n",prePos));
				// Cleared so the next fix is parsed from new data only, also when this one fails.
				stmp="";
				// In a GGA sentence, fields 2 and 4 are the two coordinates in degree-minute form,
				// 3 and 5 are their hemisphere letters, and 6 is the fix quality, where 0 means no
				// fix.
				splitRet=split(tmpStr,",");
				// The integer part without its last two digits is whole degrees, and the rest is
				// minutes, divided by 60: 2503.1234 becomes 25.052057.
				floatLatitude=(int)(Float.parseFloat(splitRet[2])/100)+Float.parseFloat(splitRet[2])%100/60;
				floatLongitude=(int)(Float.parseFloat(splitRet[4])/100)+Float.parseFloat(splitRet[4])%100/60;
				if(splitRet[3].equals("S"))
					floatLatitude*=-1;
				if(splitRet[5].equals("W"))
					floatLongitude*=-1;
				ipCamObject.GpsLocation=floatLatitude+","+floatLongitude;
				interImageCanvas.LocateItem.setText(ipCamObject.GpsLocation);
				if(splitRet[6].equals("0"))
					interImageCanvas.SignalItem.setText("invalid");
				else
					interImageCanvas.SignalItem.setText("valid");
				
				state_cnt++;
				// Returns after the fourth parsed fix, with a one second pause after each of the
				// first three.
				if(state_cnt>3)
					return;
				Thread.sleep(1000);
			}catch(Exception e) {}
		}
	   }catch(Exception e){	   
		   // Read failures are shown in the signal field.
		   interImageCanvas.SignalItem.setText(e.toString());
	   }	 
 }
 private String getBtDevType(int devClass)
  {
	  switch(devClass)
	  {
	  case 256:   //Computer
		  return "PC";
	  case 512:   //Phone
		  return "Phone";
	  case 7936:  //GPS
		  return "GPS";
	  default:
		  return "X";
	  }
  }
 /**
  * Splits on a literal separator, not a regular expression, and keeps empty fields: "a,,b" gives
  * "a", "", "b". The last field starts at startIndex only for a one-character separator, as in
  * every call here.
  */
 private static String[] split(String orig, String separator) {
      int startIndex = 0;
      int indexOf = orig.indexOf(separator);
     Vector vector = new Vector();
      while (indexOf < orig.length() && indexOf != -1) {
          vector.addElement(orig.substring(startIndex, indexOf));
          startIndex = indexOf + separator.length();
          indexOf = orig.indexOf(separator, indexOf +separator.length());
     }   
     vector.addElement(orig.substring(startIndex+1-separator.length()));
      String[] result = new String[vector.size()];
      for (int i = 0; i < vector.size(); i++) {
          result[i]=(String)vector.elementAt(i); 
     }  
     return result;      
 } 
}
