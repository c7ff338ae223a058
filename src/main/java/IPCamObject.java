/*
 * Pulls JPEG frames from network video recorders and cameras and adds each one to a StreamBuffer
 * for the canvas and decoder threads that run() starts. run() first tries a CGI login. If that
 * login and the quality query both succeed, it tunnels RTSP over two HTTP sockets: Base64 requests
 * go out on the POST socket, replies and interleaved RTP arrive on the GET socket, and RTP/JPEG
 * packets are rebuilt into JPEG files. Otherwise it uses older per-model CGI or binary protocols
 * chosen by the machine type from getDeviceType. Smart-monitor mode instead waits on a socket and
 * raises an alarm. Instances also form a singly linked list.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import biz.source_code.base64Coder.Base64Coder;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Each instance holds one device's settings and parsing state and is its own Runnable, its
 * screens' command listener and the alarm player's listener, so streaming, UI commands and alarm
 * replay all act on the same fields.
 */
public class IPCamObject implements Runnable, CommandListener, PlayerListener {

    /**
     * Both flags only gate console output; DebugPacketFlag also needs DebugFlag, because every hex
     * dump call sits inside a DebugFlag branch.
     */
    private static boolean DebugFlag = false;			// 正式版須改為false
    private static boolean DebugPacketFlag = false;		// 正式版須改為false
    /**
     * Shown as the version line by showInfoCanvas.
     */
    private static String EAGLEEYES_VERSION = "1.07";	// version number
  
  // 列表头结点
  public EagleEyes m_midlet;
  /**
   * Next node of the list kept by Add, Delete and GetIPCamObject; null at the tail.
   */
  public IPCamObject m_Next;

  /**
   * Every complete JPEG frame found by the parse methods is added here.
   */
  public StreamBuffer m_cStreamBuffer;
  public ImageCanvas m_cImageCanvas;
  public ImageBuffer m_cImageBuffer;
  public Decode_Scale m_cDecodeScale;
  /**
   * Smart-monitor menu form; SMStart and showMotionAlarm use it without a null check, so it must
   * be assigned before monitor mode runs.
   */
  public SMForm m_cSMForm;
  
  private String m_AliasName;
  private String m_IpAddress; 
  private String m_Port;
  /**
   * Port for the legacy video socket; ParseRequestData copies m_Port here and getDevInf may
   * replace it with Stream-Port for types 103 to 106.
   */
  private String m_StreamPort;
  private String m_UserName;
  private String m_Password;
  private int m_Index;
  private boolean m_SMEnable;
  /**
   * Static, so it is shared by every instance and the latest login attempt of any object decides
   * it; -1 marks a failed login.
   */
  private static int m_machineType;
  /**
   * Loop flag for the streaming, UDP and echo-timer loops; clearing it ends them at their next
   * check.
   */
  public boolean m_isRun;
  /**
   * Count of constructed objects, decremented by Delete and zeroed by resetTotalNum.
   */
  private static int m_totalNum;

  /**
   * Per-channel IDs, types and protocols filled by getDevInf or ParseLoginData732S and read with
   * the 1-based m_nCh.
   */
  private int[] m_nID = new int [16];			// Server提供的ID
  private int[] m_nType = new int [16];			// Server的类型
  private int[] m_nProtocol = new int [16];		// Server的协议模式
  /**
   * Packet size written by getHeaderSize from bytes 2 and 3 of a legacy header; the parse loops
   * read it right after that call.
   */
  private int m_nSize = 0;				// 图像数据大小
  
  public boolean threadPaintStart = true;
  public boolean threadDecodeStart = true;
  // for Mega Pix Only
  private int m_nCh = 1;				// 当前Camera的编号(第一Camera为1)
  /**
   * Started only for types 103 to 106 in ParseVideoData.
   */
  private Thread m_UdpThread;
  /**
   * User level from ParseRequestData or ParseLoginData732S; a nonzero value makes getDevInf and
   * ParseLoginData732S call initIcon.
   */
  private int m_nUserLevel;			// 当前Camera的等级
  /**
   * Static; RtspGetHeaderInfo sets it when a chunk has no channel-0 packet prefix, and
   * getHeaderSize sets it from the HT block flag.
   */
  private static boolean m_bVideoLose = false;
  /**
   * Set when a type 103 to 106 device reports ExtraOperation-Mode 0; run() then leaves its loop.
   */
  private boolean m_bMpegOnly = false;

  /**
   * Chooses the mode of run(): false starts smart monitoring, true streams video.
   */
  public boolean m_bConnectForm = false;
  /**
   * Non-null while the alarm sound exists; showWaitCanvas then offers StopAlarm instead of MAIN.
   */
  private Player amrPlayer;
  private Command exitCommand = new Command("EXIT", Command.EXIT, 0);
  private Command mainCommand = new Command("MAIN", Command.OK, 0);
  private Command stopAlarmCmd = new Command("StopAlarm", Command.OK, 0);
  /**
   * True while the 60 s vibration alarm runs; cleared by stopAmrPlayer.
   */
  private boolean VibratingFlag = false;
  /**
   * Set by getDeviceType: RtspDeviceFlag for every ID on its lists, RtspIpCamFlag for the camera
   * list, RtspIpCam201Flag for IDs 201 and 202, which changes chunk sizes and offsets in
   * RtspParseStream.
   */
  public  boolean RtspDeviceFlag    = false;
  public  boolean RtspIpCamFlag     = false;
  public  boolean RtspIpCam201Flag  = false;
  /**
   * Filled per channel by RtspGetDvrDeviceInfo; a channel whose ID is missing or not numeric keeps
   * its earlier values.
   */
  public  int     RtspDvrDeviceId[] = new int [16];
  public  String  RtspDvrProtocol[] = new String [16];

  /**
   * Streams of the smart-monitor socket opened in SMStart.
   */
  public DataInputStream  m_is;
  public DataOutputStream m_os;
  /**
   * Time of the last smart-monitor read; GetEchoFromServer ends monitoring when it is more than
   * 10000 ms old.
   */
  long m_lTime;
  /**
   * The value decides how SMStart reacts to an IOException.
   */
  public int NetWorkType = 2;
  // 1 = server alive
  // 2 = server can't connect 
  // 3 = server disconnect

  private boolean loginOk = false;
	
  // packet index
  private int CSeq = 0;

  /**
   * Path under /live/ in every RTSP request; getDeviceType changes it to mjpeg/ch<n> for
   * single-channel devices, and RtspSetupProcess picks tracks from it.
   */
  private String mediaTypeStr = "mjpeg";
  /**
   * Quality= value of the JPEG video config, shown by showInfoCanvas.
   */
  public String rtspVideoQuality = "BASIC";
  /**
   * Basic-auth header followed by the blank line that ends a request, built by RtspLoginProcess or
   * SMStart; later requests append it after their other headers, so it must exist before any of
   * them.
   */
  public String auth = "";
  public String GpsLocation = "";
  /**
   * Random x-sessioncookie header line; the same value goes on both the GET and POST sockets of
   * one tunnel.
   */
  private String m_quicktimeSessionId = "";

  /**
   * Session ID, taken from the Session: header of SETUP replies, from Session-ID= in legacy
   * logins, or from a fixed slice of the 732S reply.
   */
  private String m_strSessionID;
  /**
   * Product ID last passed to getDeviceType; isMjpegNotSupport and showInfoCanvas read it.
   */
  private String m_strProductID;
  public String m_strUserLevel = "";

  // Video Setup Track
  public boolean m_IndepFlag = false;
  /**
   * Set by getDeviceType for IDs 674 and 793; such devices stream one channel, skip most wait
   * messages, and on a DESCRIBE error reopen the login form for channel m_IndepOnlyChId+1.
   */
  public boolean m_IndepOnlyFlag = false;
  public int m_IndepOnlyChId = 0;
  /**
   * Track numbers parsed from the DESCRIBE reply for video and audio.
   */
  private int setupTrackVideo = 0;
  private int setupTrackAudio = 0;
  /**
   * Counts SETUP calls so the second call can be skipped or can carry the session ID; run() resets
   * it after PLAY returns.
   */
  private int RtspSetupCnt = 0;

  // RTSP jpeg info
  private int m_JpegSize = 0, m_JpegWidth = 0, m_JpegHeight = 0;
  /**
   * Frames per second from the gap since the previous pass: 200 ms gives 1000/200 = 5.0.
   */
  private float m_pps = 0;  
  int iCnt  = 0;
  int iCnt2 = 0;
 
  /**
   * Request socket: RTSP requests are written to os Base64-encoded.
   */
  private SocketConnection sc  = null;
  private DataOutputStream os;
  /**
   * Reply socket: RTSP replies and the interleaved RTP data are read from is2.
   */
  private SocketConnection sc2 = null;
  private DataInputStream  is2;
  private DataOutputStream os2;
  
  /**
   * Size of the reply buffers for CGI and RTSP text exchanges; each read is capped at the space
   * left.
   */
  private final int TOTAL_LEN = 2600;
  /**
   * True until a frame's first packet is stored; that packet is kept whole, later ones lose their
   * headers.
   */
  private boolean isFirstRtpPacket = true;
  /**
   * Set by RtspGetHeaderInfo when a packet carries the RTP marker bit, which completes the current
   * JPEG frame.
   */
  private boolean isLastRtpPacket  = false;
  /**
   * Length of the '$', channel and 2-byte length prefix that frames each interleaved packet.
   */
  private int rtpSplitCharSize = 4;			// Video in RTP header header size
  /**
   * Payload length read from that prefix.
   */
  private int frameSize = 0;				// Video in RTP header info
  /**
   * RTP header length including any extension, computed from each frame's first packet.
   */
  private int rtpHeaderSize = 12;			// RTP FIXED HEADER Fields header size
  /**
   * Length of the RTP/JPEG main header plus any restart and quantization-table headers of the
   * first packet.
   */
  private int jpegInfoPacketSize =0;		// Video in RTP header single packet size
  /**
   * Smart-monitor reconnect attempts since the last successful connect.
   */
  private int tryReloginSMCount  =0;
  
  /** 用户数据的构造函数,把用户数据作为参数传进来 */
  public IPCamObject(int m_Index, 
                     String m_AliasName,
                     String m_UserName,
                     String m_Password,
					 String m_IpAddress,
                     String m_Port,
                     boolean m_SMEnable) {
	this.m_Index = m_Index;
	this.m_AliasName = m_AliasName;
	this.m_IpAddress = m_IpAddress;
	this.m_Port = m_Port;
	this.m_UserName = m_UserName;
	this.m_Password = m_Password;
    // Counted on construction, whether or not the object is ever added to a list.
    m_totalNum++;
    m_Next = null;
    m_isRun = false;
    this.m_SMEnable = m_SMEnable;
	// 初始化此用户的图像缓存
	m_cStreamBuffer = new StreamBuffer();
	m_cImageCanvas = new ImageCanvas(this);
    m_cImageBuffer = new ImageBuffer();
	m_cDecodeScale = new Decode_Scale(this);
  }  
  
  /**
   * Called before each streaming session so the canvas and decoder threads started by run() begin
   * with fresh flags and reset buffers.
   */
  public void modify() {
    threadPaintStart = true;
    threadDecodeStart = true;
    m_cImageBuffer.modify();
    m_cStreamBuffer.modify();
  }
    
  /** 此线程为启动此用户数据的线程，负责取得视讯，并分发放至各缓存 */
  public void run(){
	// Monitor mode blocks in SMStart; when the server reports motion, SMStart starts another
	// thread on this object with m_bConnectForm set, which takes the streaming branch.
	if(!m_bConnectForm)// 该处应为程序启动处
      SMStart();
    else {
      // Flags and buffers are reset before the consumer threads start so they don't act on state
      // from an earlier session.
      modify();
	  new Thread(m_cImageCanvas).start();
      new Thread(m_cDecodeScale).start();
      
      // The body runs once and repeats only if a stream set m_isRun true and it was not cleared,
      // so a stream that stops without EXIT leads to a fresh login.
      do {
        m_cImageCanvas.initSetting();
        if (!m_IndepOnlyFlag)// normal
          showWaitCanvas("Sys. Login ...");
        
        // RTSP path needs both the CGI login and the quality query; if either fails, the legacy
        // LoginProcess is tried next, even after a successful CGI login.
        if (RtspLoginProcess() && RtspGetQuality() ) {
          m_cImageCanvas.initSetting();
          loginOk = true;
          if (!m_IndepOnlyFlag)// normal
            showWaitCanvas("Login OK.");
          // DVR channel info is only fetched when the product is not on the camera list.
          if (!RtspIpCamFlag) RtspGetDvrDeviceInfo();
          RtspGetGpsLocation();
          // Product ID 763 has no MJPEG stream, so the thread stops here and leaves the loop for
          // good.
          if (isMjpegNotSupport()) {
            showWaitCanvas(m_strProductID+ " Not Support."); // not support
              m_isRun = false;
              return;
          }

          // The tunnel steps must run in this order: GET opens the socket every later reply is
          // read from, POST opens the request socket, DESCRIBE gives the track numbers, SETUP runs
          // twice (the second returns at once unless audio is set up), then SET_PARAMETER; &&
          // stops at the first failure.
          if (RtspGetProcess()// GET
              && RtspPostProcess()// POST
              && RtspDescribe3Process()// DESCRIBE
              && RtspSetupProcess()// SETUP Video
              && RtspSetupProcess()// SETUP Audio
              && RtspSetParam()) {// SET_PARAMETERS
            if (!m_IndepOnlyFlag)// normal
              showWaitCanvas("Video Streaming ...");
            // Blocks until the stream stops; RtspSetupCnt is cleared so the next pass counts SETUP
            // calls from 1 again.
            RtspPlayProcess();// PLAY & Video Data
            RtspSetupCnt = 0;
          }
        }else if(!LoginProcess()) {
        	if(m_machineType == 101 && LoginProcess732S()) {// 732S
        		loginOk = true;
        		VideoProcess732S();
            }
        }else {
        	loginOk = true;
		    showWaitCanvas("login ok.");
			// A false result ends the loop at once only for MPEG-only devices.
			if(!RequestProcess()){
				if(m_bMpegOnly)
					break;
			}else {
                // System config is read only for types 1, 21 and 31.
                if (m_machineType == 31 ||m_machineType == 21 || m_machineType == 1) {
                  SystemConfigProcess();// SystemConfig
                }
                showWaitCanvas("stream...");
                VideoProcess();// start stream
			}
        }
        if (!loginOk) {
          showWaitCanvas("Login failed.");
        }
      } while (m_isRun);
    }
	 
  }
  
  /**
   * True only for product ID 763; m_strProductID must already be set by a successful CGI login.
   */
  private boolean isMjpegNotSupport(){
    boolean retValue = false;
    
    if (m_strProductID.equals("763")) {
      retValue = true;
    }
    
    return retValue;
  }
  
  /** 修改此用户数据方法，把修改后的数据作为参数放进来 */
  public void Modify(String m_AliasName,
                     String m_UserName,
                     String m_Password,
                     String m_IpAddress,
			         String m_Port){
	this.m_AliasName = m_AliasName;
	this.m_IpAddress = m_IpAddress;
	this.m_Port = m_Port;
	this.m_UserName = m_UserName;
	this.m_Password = m_Password;
  }
  
  /** 以index取得list中的用户数据 */
  public static IPCamObject GetIPCamObject(IPCamObject head,int index){
	int pos = 0;
	IPCamObject current = head; //开始结点
	while(current != null)
	{
	  if(index == pos)
        return current;
	  current = current.m_Next;
	  ++pos;
	}
	return current;
  }
  
  /** 加到list尾巴用户数据 */
  public static IPCamObject Add(IPCamObject head,IPCamObject m_Next){
	if(head == null){//不存在头节点
      return m_Next;
	}
	IPCamObject current = head;
	while(current.m_Next != null)
      current = current.m_Next;
	current.m_Next = m_Next;//连接
	return head;
  }
  
  /* 从list删除 */
  public static IPCamObject Delete(IPCamObject head,int index){
	int pos = 0;
	IPCamObject current = head;//开始结点
	IPCamObject prev = current;//前一个结点
	while(current != null)
	{
	  if(index == pos)
	  {
        --m_totalNum;
        prev.m_Next = current.m_Next;
        return current;
	  }
	  prev = current;
	  current = current.m_Next;
	  ++pos;
	}
	return current;
  }
  
  // Cgi command struct: "??&name=value"
  private byte[] sendCgiCmd(String param) {
    byte[] dat545 = new byte[TOTAL_LEN];
    int ncount4=0;
    int ncount5=0,ii=0;
    
    DataOutputStream os5 = null;
    DataInputStream  is5 = null;
    SocketConnection sc5 = null;
    
    try {
      sc5 = (SocketConnection) Connector.open("socket://" + m_IpAddress + ":" + m_Port);
      os5 = sc5.openDataOutputStream();
      is5 = sc5.openDataInputStream();
      os5.write(param.getBytes());
      os5.flush();
      
      do {
          // available() returning 0 jumps to the do-while test, which is always true, so the loop
          // keeps polling until data arrives.
          ii = is5.available();   // Returns the number of bytes of header and body data available for reading. 
          if (ii==0) continue;
          // Caps the read at the space left in the 2600-byte buffer.
          if (ii>(TOTAL_LEN-ncount5)) ii = (TOTAL_LEN-ncount5);
          ncount4 = is5.read(dat545,ncount5,ii);  // reads up some bytes
          ncount5 += ncount4;
          // isIncludePacketEndChar returns false once CR LF CR LF is present, which ends the loop.
          if (!isIncludePacketEndChar(dat545,ncount5)) break;
      }while (true);
      is5.close();
      os5.close();
      sc5.close();
      // A reply of zero bytes is treated like an IOException.
      if (ncount5==0) {
        return null;
      }
    }catch (IOException e) {
      try {
        if (is5 != null) is5.close();
        if (os5 != null) os5.close();
        if (sc5 != null) sc5.close();
      }catch (IOException e2) {}
      return null;
    }
    return dat545;
  }
  
  /**
   * Maps each byte to one char, so string indexes equal byte offsets in the buffer; trailing zero
   * bytes become NUL chars.
   */
  private StringBuffer ByteToString(byte dat5[]) {

    StringBuffer strBuf = new StringBuffer();
    for (int ii=0; ii<dat5.length; ii++) {
      strBuf.append((char)dat5[ii]);
    }
    return strBuf;
  }
  
  /**
   * Reads the status code at characters 9 to 11: for "HTTP/1.1 200 OK" substring(9,12) is "200"
   * and the reply is a success; any other code counts as an error.
   */
  private boolean isResponseErr(StringBuffer Buf) {
    if (Buf.toString().substring(9,12).equals("200")) {
      return false;
    }else{
      return true;
    }
  }
  
  /**
   * Returns the text between the first occurrence of sParam and the next newline, or an empty
   * string when sParam is absent; "Quality=HIGH" followed by a newline gives "HIGH" for key
   * "Quality=".
   */
  private String getCgiVal(StringBuffer Buf, String sParam) {
    int value=0,valTmp=0;

    if ((Buf.toString().indexOf(sParam))==-1) {
      return "";
    }
    value = Buf.toString().indexOf(sParam) + sParam.length();
    valTmp = Buf.toString().indexOf("\n",value);
    return Buf.toString().substring(value,valTmp);
  }
  
  /**
   * Sends the guest login CGI with Basic credentials; on a 200 reply sets the machine type from
   * Product-ID-Minor= and the user level from User-Level=. Any failure sets the shared machine
   * type to -1.
   */
  private boolean RtspLoginProcess() {
    byte dat51[] = null;

    // The auth header built here is reused by every later RTSP and CGI request, so this login must
    // run first.
    auth = "Authorization: Basic " + Base64Coder.encodeString(m_UserName + ":" + m_Password) + "\r\n\r\n";
    String outstr = "Get /cgi-bin/guest/Login.cgi?"+"  HTTP/1.1" + "\r\n" 
                    + "Accept: */* " + "\r\n" 
                    + "Accept-Language: zh-tw" + "\r\n" 
                    + "Accept-Encoding: gzip, deflate" + "\r\n" 
                    + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" + "\r\n"
                    + "Connection: Keep-Alive" + "\r\n" + auth;
    
    dat51 = sendCgiCmd(outstr);
    if(dat51==null) {
      m_machineType=-1;
      return false;
    }

    StringBuffer sBuf51 = ByteToString(dat51);
    if(isResponseErr(sBuf51)) {
      showWaitCanvas("Login Error.");
      m_machineType=-1;
      return false;
    }
    m_machineType=getDeviceType(getCgiVal(sBuf51,"Product-ID-Minor="));
    m_strUserLevel = getCgiVal(sBuf51,"User-Level=");
    return true;
  }
  
  /**
   * Reads the JPEG video config and stores its Quality= value; failure makes run() try the legacy
   * login.
   */
  private boolean RtspGetQuality() {
    byte dat52[] = null;
    
    String outstr = "Get /cgi-bin/user/Config.cgi?action=get"+"&category=Video.I0.Jpeg"+".*"+"  HTTP/1.1" + "\r\n" 
                    + "Accept: */* " + "\r\n" 
                    + "Accept-Language: zh-tw" + "\r\n" 
                    + "Accept-Encoding: gzip, deflate" + "\r\n" 
                    + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" + "\r\n" 
                    + "Connection: Keep-Alive" + "\r\n" + auth;
    
    dat52=sendCgiCmd(outstr);
    if(dat52==null) {
      showWaitCanvas("Quality Null.");
      return false;
    }
    StringBuffer sBuf52 = ByteToString(dat52);
    if(isResponseErr(sBuf52)) {
      showWaitCanvas("Quality Error.");
      return false;
    }
    rtspVideoQuality=getCgiVal(sBuf52,"Quality=");
    return true;
  }
  

  /**
   * Reads the DVR device config and records an ID and protocol for each of 16 channels; no reply
   * or a non-200 reply leaves the arrays unchanged.
   */
  private void RtspGetDvrDeviceInfo() {
    byte dat53[] = null;
    
    String outstr = "Get /cgi-bin/user/Config.cgi?action=get"+"&category=DVR.Device"+".*"+"  HTTP/1.1" + "\r\n" 
                    + "Accept: */* " + "\r\n" 
                    + "Accept-Language: zh-tw" + "\r\n" 
                    + "Accept-Encoding: gzip, deflate" + "\r\n" 
                    + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" + "\r\n" 
                    + "Connection: Keep-Alive" + "\r\n" + auth;
                    
    dat53=sendCgiCmd(outstr);
    if(dat53==null) return;
    StringBuffer sBuf53 = ByteToString(dat53);
    if(!isResponseErr(sBuf53)) {
      for (int ii=0; ii<16; ii++) {
        try {
			// A missing key gives "", so parseInt throws and that channel keeps both old values,
			// because the ID is parsed before the protocol is stored.
			RtspDvrDeviceId[ii]=Integer.parseInt(getCgiVal(sBuf53,"DVR.Device.CH"+(ii+1)+".ID="));
			RtspDvrProtocol[ii]=getCgiVal(sBuf53,"DVR.Device.CH"+(ii+1)+".Protocol=");
		} catch (NumberFormatException nfe) {}
      }
    }
  }

  /**
   * Stores the Location= value of the GPS config; on any failure GpsLocation keeps its earlier
   * value.
   */
  private void RtspGetGpsLocation() {
    byte dat53[] = null;
    
    String outstr = "Get /cgi-bin/user/Config.cgi?action=get"+"&category=GPS"+".*"+"  HTTP/1.1" + "\r\n" 
                    + "Accept: */* " + "\r\n" 
                    + "Accept-Language: zh-tw" + "\r\n" 
                    + "Accept-Encoding: gzip, deflate" + "\r\n" 
                    + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" + "\r\n" 
                    + "Connection: Keep-Alive" + "\r\n" + auth;
                    
    dat53=sendCgiCmd(outstr);
    if(dat53==null) return;
    StringBuffer sBuf53 = ByteToString(dat53);
    if(!isResponseErr(sBuf53)) {
      GpsLocation=getCgiVal(sBuf53,"Location=");
    }
  }
	
  /**
   * Builds an x-sessioncookie header of 22 characters picked at random from letters and digits,
   * ending in CRLF; RtspGetProcess makes a new one for each tunnel.
   */
  private String getQTSessionId() {
    int qtcount = 22;
    String chars="abcdefghijklmonpqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    Random nRandom = new Random();
    char[] qtsid= new char[qtcount];
    for(int k=0;k<qtsid.length;k++){
        qtsid[k]=chars.charAt(nRandom.nextInt(chars.length()));
    }
    return "x-sessioncookie: "+new String(qtsid)+"\r\n";
  }
  
  /**
   * Opens the long-lived reply socket (sc2, is2) with a GET that accepts
   * application/x-rtsp-tunnelled and reads its reply headers. The socket stays open: every later
   * RTSP reply and the RTP stream come in on is2. Returns false on a non-200 reply or an
   * IOException.
   */
  private boolean RtspGetProcess() {
    byte dat55[] = new byte[TOTAL_LEN];
    int ncount55=0;
    int jj=0;
    StringBuffer sBuf55 = null;
    
    m_quicktimeSessionId = getQTSessionId();
    // The cookie line ends in CRLF and one more CRLF is added, giving the blank line that ends the
    // request.
    String outstr = "GET /live/" + mediaTypeStr + " " + "HTTP/1.0" + "\r\n" 
                    + "User-Agent: QuickTime/7.4 (qtver=7.4;os=Windows NT 5.1Service Pack 2)" + "\r\n" 
                    + "Accept: application/x-rtsp-tunnelled" + "\r\n" 
                    + "Pragma: no-cache" + "\r\n" 
                    + "Cache-Control: no-cache" + "\r\n" 
                    + m_quicktimeSessionId + "\r\n";
    try {
      sc2 = (SocketConnection) Connector.open("socket://" + m_IpAddress + ":" + m_Port);
      os2 = sc2.openDataOutputStream();
      is2 = sc2.openDataInputStream();
      os2.write(outstr.getBytes());
      os2.flush();
      do {
          jj = is2.available();
          if (jj==0) continue;
          if (jj>(TOTAL_LEN-ncount55)) jj = (TOTAL_LEN-ncount55);
          jj = is2.read(dat55,ncount55,jj);
          ncount55 += jj;
          if (!isIncludePacketEndChar(dat55,ncount55)) break;
      }while (true);
      // A reply of zero bytes is treated like a connection failure.
      if (ncount55==0) throw new IOException();
      sBuf55 = ByteToString(dat55);
      if (isResponseErr(sBuf55)) {
        showWaitCanvas("GET Error!");
        return false;
      }
    }catch (IOException e) {
      showWaitCanvas("Connection Not Found.");
      return false;
    }
    return true;
  }
	
  /**
   * Opens the request socket (sc, os) with a POST carrying the same session cookie and a declared
   * 32767-byte body, into which the later Base64-encoded RTSP requests are written; nothing is
   * read back on this socket.
   */
  private boolean RtspPostProcess() {
    String outstr = "POST /live/" + mediaTypeStr + " " + "HTTP/1.0" + "\r\n" 
                    + "User-Agent: QuickTime/7.4 (qtver=7.4;os=Windows NT 5.1Service Pack 2)" + "\r\n" 
                    + "Content-Type: application/x-rtsp-tunnelled" + "\r\n" 
                    + "Pragma: no-cache" + "\r\n" 
                    + "Cache-Control: no-cache" + "\r\n" 
                    + "Content-Length: 32767" + "\r\n" 
                    + "Expires: Sun, 9 Jan 1972 00:00:00 GMT" + "\r\n" 
                    + m_quicktimeSessionId + "\r\n";
    try {
      sc = (SocketConnection) Connector.open("socket://" + m_IpAddress + ":" + m_Port);
      os = sc.openDataOutputStream();
      os.write(outstr.getBytes());
      os.flush();
    }catch (IOException e) {
      showWaitCanvas("POST ERROR.");
      return false;
    }
    return true;
  }
  
  // update for multiple-channel support
  private boolean RtspDescribe3Process() {
    byte dat5[] = new byte[TOTAL_LEN];
    int ii=0,ncount5=0;
    int start=0,end=0;

    String outstr = "DESCRIBE rtsp://" + m_IpAddress + ":" + m_Port + "/live/" + mediaTypeStr + " RTSP/1.0" + "\r\n";
    // CSeq restarts at 3 for each session and later requests add 1: video SETUP 4, SET_PARAMETER
    // 5, PLAY 6, or 4, 5, 6, 7 when the audio SETUP is also sent.
    CSeq = 3;
    outstr += "CSeq: " + CSeq + "\r\n";
    outstr += "Accept: application/sdp" + "\r\n" 
              + "Bandwidth: 56000" + "\r\n" 
              + "Accept-Language: en-US" + "\r\n" 
              + "User-Agent: QuickTime/7.4 (qtver=7.4;os=Windows NT 5.1Service Pack 2)" + "\r\n" + auth;
    // The whole request, auth included, is Base64-encoded because it travels as POST body data.
    outstr = Base64Coder.encodeString(outstr);
    try {
      os.write(outstr.getBytes());
      os.flush();
      do {
          ii = is2.available();
          if (ii==0) continue;
          if (ii>(TOTAL_LEN-ncount5)) ii = (TOTAL_LEN-ncount5);
          ii = is2.read(dat5,ncount5,ii);
          ncount5 += ii;
          if (!isIncludePacketEndChar(dat5,ncount5)) break;
      }while (true);
      if (ncount5==0) throw new IOException();
      StringBuffer sBuf5 = ByteToString(dat5);
      if (isResponseErr(sBuf5)) {
        // For single-channel devices an error reply shows which channel to set, closes this screen
        // and reopens the login form after 1.5 s.
        if (!m_IndepOnlyFlag) {
          showWaitCanvas("Track Error.");
          return false;
        }
        showWaitCanvas("Set DVR Channel-"+(m_IndepOnlyChId+1));
        try {
          this.m_midlet.displayManager.popDisplayable(); // Close this window!!!
          Thread.sleep(1500);
          new ConnectForm(this.m_midlet).MenuLogin();
        }catch (Exception e) { }
        return false;
      }
      // Example: from an m=video section followed by the line a=control:track1, the search skips
      // the 15 characters of a=control:track and parses "1".
      end=sBuf5.toString().indexOf("m=video",0);
      start = sBuf5.toString().indexOf("a=control:track",end) + 15;
      end = sBuf5.toString().indexOf("\r\n",start);
      setupTrackVideo = Integer.parseInt(sBuf5.toString().substring(start,end));
      // The audio track is read the same way from the m=audio section.
      end=sBuf5.toString().indexOf("m=audio",0);
      start = sBuf5.toString().indexOf("a=control:track",end) + 15;
      end = sBuf5.toString().indexOf("\r\n",start);
      setupTrackAudio = Integer.parseInt(sBuf5.toString().substring(start,end));
    }catch (IOException e) {
      showWaitCanvas("DESCRIBE ERROR.");
      return false;
    }
    return true;
  }
    
  /**
   * Sends one SETUP for RTP interleaved over TCP. Call 1 sets up the video track (audio for ulaw);
   * call 2 returns true without sending unless the media type is mjpeg_ulaw, in which case it sets
   * up audio and sends the session ID from call 1. Each reply's Session: value is stored.
   */
  private boolean RtspSetupProcess() {
    byte dat5[] = new byte[TOTAL_LEN];
    int ii=0,ncount5=0,tmpTrack=0;

    RtspSetupCnt++;
    // Example with "mjpeg": call 1 uses setupTrackVideo and call 2 returns here; with "mjpeg/ch2"
    // call 1 reaches the last branch and also uses the video track.
    if (RtspSetupCnt==2 && !mediaTypeStr.equals("mjpeg_ulaw")) {
      return true;
    }else if (mediaTypeStr.equals("mjpeg") || (mediaTypeStr.equals("mjpeg_ulaw") && RtspSetupCnt==1)) {
     tmpTrack = setupTrackVideo;
    }else if (mediaTypeStr.equals("ulaw") || (mediaTypeStr.equals("mjpeg_ulaw") && RtspSetupCnt==2)) {
     tmpTrack = setupTrackAudio;
    }else {
      if (m_IndepOnlyFlag && (mediaTypeStr.indexOf("mjpeg/ch")!=-1)) {
        tmpTrack = setupTrackVideo;
      }
    }
    
    String outstr = "SETUP rtsp://" + m_IpAddress + ":" + m_Port + "/live/" + mediaTypeStr + "/track" + tmpTrack + " RTSP/1.0" + "\r\n";
    CSeq+=1;
    outstr += "CSeq: " + CSeq + "\r\n";
    String outsess="";
    if (RtspSetupCnt==2) {
      outsess = "Session: " + m_strSessionID + "\r\n";
    }
    outstr += "Transport: RTP/AVP/TCP;unicast" + "\r\n" 
              + "x-dynamic-rate: 1" + "\r\n" 
              + "x-transport-options: late-tolerance=2.900000" + "\r\n" 
              + "User-Agent: QuickTime/7.4 (qtver=7.4;os=Windows NT 5.1Service Pack 2)" + "\r\n" 
              + "Accept-Language: en-US" + "\r\n" 
              + outsess + auth;
    outstr = Base64Coder.encodeString(outstr);
    try {
        os.write(outstr.getBytes());
        os.flush();
        do {
            ii = is2.available();
            if (ii==0) continue;
            if (ii>(TOTAL_LEN-ncount5)) ii = (TOTAL_LEN-ncount5);
            ii = is2.read(dat5,ncount5,ii);
            ncount5 += ii;
            if (!isIncludePacketEndChar(dat5,ncount5)) break;
        }while (true);
        if (ncount5==0) throw new IOException();
        StringBuffer sBuf5 = ByteToString(dat5);

        // Skips "Session:" and the space after it, 9 characters: "Session: 1234" then CRLF gives
        // "1234". It runs before the status check, so an error reply also replaces the stored ID.
        ii=sBuf5.toString().indexOf("Session:",0) + 9;
        tmpTrack = sBuf5.toString().indexOf("\r\n",ii);
        m_strSessionID = sBuf5.toString().substring(ii,tmpTrack);

        if (isResponseErr(sBuf5)) {
          // Shows the first 26 characters of the reply.
          showWaitCanvas(sBuf5.toString().substring(0,26) + " ...");
          return false;
        }
    }catch (IOException e) {
       showWaitCanvas("SETUP ERROR.");
       return false;
    }
	return true;
  }
    
  /**
   * Sends SET_PARAMETER with a text/parameters body and waits only for the reply headers; the
   * reply status is not checked.
   */
  private boolean RtspSetParam() {
    byte dat5[] = new byte[TOTAL_LEN];
    int ii=0,ncount5=0;
    
    String outstr = "SET_PARAMETER rtsp://" + m_IpAddress + ":" + m_Port + "/live/" + mediaTypeStr + "/" + " RTSP/1.0" + "\r\n";
    CSeq += 1;
    outstr += "CSeq: " + CSeq + "\r\n";
    outstr += "User-Agent: MobileView" + " (qtver=7.4;os=Windows NT 5.1Service Pack 2)" + "\r\n"
              + "Content-type: text/parameters" + "\r\n"
              + "Content-length: 18" + "\r\n"      // Length of message body in bytes.
              + "Session: " + m_strSessionID + "\r\n" + auth
              + "mobile_phone: on" + "\r\n\r\n";   // for DVR
    outstr = Base64Coder.encodeString(outstr);
    try {
        os.write(outstr.getBytes());
        os.flush();
        do {
            ii = is2.available();
            if (ii==0) continue;
            if (ii>(TOTAL_LEN-ncount5)) ii = (TOTAL_LEN-ncount5);
            ii = is2.read(dat5,ncount5,ii);
            ncount5 += ii;
            if (!isIncludePacketEndChar(dat5,ncount5)) break;
        }while (true);
        if (ncount5==0) throw new IOException();
    }catch (IOException e) {
         showWaitCanvas("SET_PARAM ERROR.");
         return false;
    }
    
    return true;
}
    
	
  /**
   * Sends PLAY from time 0 with the session ID, then hands over to the stream parser, which blocks
   * until the stream stops.
   */
  private void RtspPlayProcess() {
    String outstr = "PLAY rtsp://" + m_IpAddress + ":" + m_Port + "/live/" + mediaTypeStr + " RTSP/1.0" + "\r\n";
    CSeq += 1;
    outstr += "CSeq: " + CSeq + "\r\n";
    outstr += "Range: npt=0.000000-" + "\r\n" 
              + "x-prebuffer: maxtime=2.000000" + "\r\n" 
              + "User-Agent: MobileView (qtver=7.4;os=Windows NT 5.1Service Pack 2)" + "\r\n" 
              + "Session: " + m_strSessionID + "\r\n" + auth;

    outstr = Base64Coder.encodeString(outstr);
    try {
        os.write(outstr.getBytes());
        os.flush();
        RtspParseVideoData();
    }catch (IOException e) {
       showWaitCanvas("PLAY ERROR.");
       if (DebugFlag) System.out.println("RtspPlayProcess() IOException e = "+e.toString());
    }
  }	
  
  /**
   * Marks the stream as running, adds control icons for users other than GUEST, parses until the
   * stream stops, then clears threadDecodeStart.
   */
  private void RtspParseVideoData() {
	m_isRun = true;
	if(m_strUserLevel.equals("GUEST") == false){
	  m_cImageCanvas.initIcon();
	}
    RtspParseStream();
    threadDecodeStart = false; 
  }
  
  /**
   * Rebuilds JPEG frames from interleaved RTP/JPEG packets on is2. Each pass reads a fixed chunk,
   * finds the packet prefix, reads the rest of that packet, and either starts a frame (keeping the
   * packet whole and building a JPEG header from its RTP/JPEG header) or appends the payload past
   * its headers. On a marker packet the header and payload become one JPEG, queued if isJpegRule
   * accepts it.
   */
  private void RtspParseStream() {
	int HEADER_SIZE=320;
	// Frame accumulator; replaced by each first packet, and an append that would overrun its 70000
	// bytes is dropped while tmpLen still grows.
	byte[] tmp = new byte[70000];
	byte[] jpegInfo = new byte[0];
	int bytesRead = -1;
	int tmpLen=0, dataOffset=0,headerInfoLen = 0;
	int frameCount = 0,dataLen=0, recvLen = 0;
	int rtpHeaderLen = 12; // RTP FIXED HEADER Fields header size
	long start = System.currentTimeMillis();
	// Nonzero until the first accepted frame switches the display to the image canvas.
	int  firstPhoto = 1;   // the image canvas is shown on the first valid photo
	
    try {
      while (m_isRun) {
        recvLen = 0;
        // From the second pass on, devices 201 and 202 read 70-byte chunks instead of 320.
        if (++frameCount>1 && RtspIpCam201Flag) HEADER_SIZE=70;// ipcam 201/2, one QT packet has two RTP packet
        m_pps = 1000f/(System.currentTimeMillis()-start);
        start = System.currentTimeMillis();
        if (DebugFlag) System.out.println(" [Frame-"+frameCount+"]");
        //Read QuickTime Data under user defined length
        byte[] tmpD = new byte[HEADER_SIZE];
        // read may return fewer bytes, so it loops until the chunk is full; end of stream shows a
        // message and ends parsing.
        do {
          bytesRead = is2.read(tmpD, recvLen, HEADER_SIZE - recvLen);
          if (bytesRead == -1) {
            showWaitCanvas("Can't read video.");
            throw new IOException("Can't read video data.");
          }
          recvLen+=bytesRead;
        }while(recvLen < HEADER_SIZE);
        //===== Get Header data ================================================
        headerInfoLen = RtspGetHeaderInfo(tmpD);
        // No channel-0 prefix in the chunk: the chunk is dropped and the next read starts right
        // after it.
        if (headerInfoLen==-1) {
          m_bVideoLose = true;
          if (DebugFlag) {
            System.out.println("Video Lose... ...");
            showPacketHexString(tmpD,"RTSP headData Error [Frame-0"+frameCount+"]");
          }
        }else {
          // Bytes of this packet still unread: prefix position plus payload length minus the chunk
          // already read. Example: '$' at 0 gives headerInfoLen 4; with frameSize 1000 and a
          // 320-byte chunk, 4 + 1000 - 320 = 684 more bytes.
          dataLen = frameSize + headerInfoLen - HEADER_SIZE;
          // On the first pass of devices other than 201 and 202, 56 extra bytes are read here and
          // subtracted from tmpLen again when the frame completes.
          if (frameCount==1 && !RtspIpCam201Flag) dataLen +=56;
          // A dataLen of 0 or less skips the packet.
          if (dataLen > 0 && tmpD.length == HEADER_SIZE) {
            byte[] tmpD2 = new byte[dataLen];   // get Raw Data
            int dataRecvLen = 0;
            do {
              bytesRead = is2.read(tmpD2, dataRecvLen, dataLen - dataRecvLen);
              if (bytesRead == -1) {
                throw new IOException("Can't read Video data.");
              }
              dataRecvLen+=bytesRead;
            }while (dataRecvLen < dataLen);

            byte[] tmpData = new byte[HEADER_SIZE + dataLen];
            System.arraycopy(tmpD, 0, tmpData, 0, HEADER_SIZE);
            System.arraycopy(tmpD2, 0, tmpData, HEADER_SIZE, dataLen);

            // First packet of a frame: its RTP header length and RTP/JPEG header are parsed here
            // to build the JPEG header.
            if (isFirstRtpPacket){
              tmpLen=tmpData.length;
              // A packet of 70000 bytes or more leaves isFirstRtpPacket set, so the next packet is
              // again handled as a first packet.
              if (tmpLen<70000) {
                tmp = new byte[70000];
                isFirstRtpPacket = false;
                System.arraycopy(tmpData, 0, tmp, 0, tmpLen);
                rtpHeaderSize = RtspGetHeaderSize(tmpData,headerInfoLen,rtpHeaderSize);
                jpegInfo = parseJpegPacketInfo(tmpData,headerInfoLen+rtpHeaderSize);
              }
            } else {
              // Later packets skip the 4 prefix bytes, the RTP header and 12 more: with a 12-byte
              // RTP header 4 + 12 + 12 = 28 bytes; devices 201 and 202 skip 4 fewer.
              int skipLen = rtpSplitCharSize + rtpHeaderSize + rtpHeaderLen;
              if (RtspIpCam201Flag) skipLen = skipLen-4;// ipcam 201/2, one QT packet has two RTP packet
              if(tmpData.length-skipLen < tmp.length - tmpLen) {
                System.arraycopy(tmpData, skipLen, tmp, tmpLen, tmpData.length-skipLen);
              }
              tmpLen += tmpData.length - skipLen;
            }
            
            // Marker packet: the frame is complete.
            if (isLastRtpPacket) {
              isLastRtpPacket = false;
              isFirstRtpPacket = true;
              if (frameCount==1  && !RtspIpCam201Flag) tmpLen-=56;
              // After the sizeDiff step below, m_JpegSize equals infoLen + (tmpLen - dataOffset),
              // the built header plus every collected byte past the first packet's prefix and
              // headers. Example: infoLen 629, tmpLen 20000, dataOffset 4 + 12 + 140 = 156 gives
              // 629 + 19844 = 20473.
              m_JpegSize = (tmpLen - (rtpHeaderSize+jpegInfoPacketSize)+jpegInfo.length)-4;
              dataOffset = (headerInfoLen + rtpHeaderSize + jpegInfoPacketSize);
              int infoLen=jpegInfo.length;
              int sizeDiff=(m_JpegSize-(infoLen+(tmpLen-dataOffset)));// for 7xx jpeg size
              m_JpegSize -= sizeDiff;// for 7xx jpeg size
              // For devices 201 and 202 the last 6 bytes of the built header are left out of both
              // the size and the copy.
              if (RtspIpCam201Flag) {// rtsp 201/2 jpeg info
                m_JpegSize = m_JpegSize - 6;
                infoLen = infoLen - 6;
              }  
              byte[] tmpData2 = new byte[m_JpegSize];
              
              // The built header goes first and the collected payload after it, giving one JPEG in
              // tmpData2.
              System.arraycopy(jpegInfo, 0, tmpData2, 0, infoLen);
              System.arraycopy(tmp, dataOffset, tmpData2, infoLen, (tmpLen-dataOffset));
              
              // Both buffers are released; the next first packet under 70000 bytes replaces them.
              jpegInfo = null;
              tmp = null;
              if (isJpegRule(tmpData2)) {
                if (firstPhoto!=0) {
                  firstPhoto = 0;
                  Display.getDisplay(m_midlet).setCurrent(m_cImageCanvas);
                }
                // For devices 201 and 202, frames completed during the first three passes are not
                // queued.
                if (!RtspIpCam201Flag || (RtspIpCam201Flag&&frameCount>3)) {
                  m_cStreamBuffer.add(tmpData2);
                }
                if (DebugFlag) {
                  System.out.println("      ===== PHOTO-"+frameCount+" OK ["+m_JpegWidth+"x"+m_JpegHeight+"] size=" +m_JpegSize+" =====");
                  if (DebugPacketFlag) showPacketHexString(tmpData2,"RTSP jpeg Data");
                }
              }else if(DebugFlag) {
                System.out.println("      xxxxx PHOTO-"+frameCount+" ERROR ["+m_JpegWidth+"x"+m_JpegHeight+"] size="+m_JpegSize+" xxxxx xxxxx xxxxx xxxxx");
                if (DebugPacketFlag) showPacketHexString(tmpData2,"RTSP jpeg Error Data");
              }
              // tmpLen restarts at 0 for the next frame.
              tmpLen = 0;
            }
          }
        }
        // Asks for garbage collection after every packet, since each pass allocates several
        // arrays.
        System.gc();
      }//while (m_isRun==true)
    }catch (IOException ioe) {
       showWaitCanvas(ioe.toString());
       if (DebugFlag) System.out.println("ParseStream() IOException e = "+ioe.toString());
    }catch (Exception ioe) {
       showWaitCanvas(ioe.toString());
       if (DebugFlag) System.out.println("ParseStream() Exception e = "+ioe.toString());
    }finally {
	   // Both tunnel sockets are closed however parsing ends.
	   releaseSocketConn();
    }
  }
  
  /**
   * Closes the tunnel streams and sockets, ignoring close errors, and nulls the fields;
   * synchronized because both the parse thread's finally block and the EXIT command call it.
   */
  public synchronized void releaseSocketConn() {
    try {
      if (this.os  != null) this.os.close();
      if (this.sc  != null) this.sc.close();
      if (this.is2 != null) this.is2.close();
      if (this.os2 != null) this.os2.close();
      if (this.sc2 != null) this.sc2.close();
    }catch (IOException e) {}
    this.sc  = null;
    this.os  = null;
    this.sc2 = null;
    this.is2 = null;
    this.os2 = null;
    System.gc();
  }
  
  /**
   * Returns the RTP header length: 12 without the extension bit (0x10 of the first byte); with it,
   * 16 plus 4 times the 32-bit value in bytes 12 to 15, or prevSize when that value is 0. Example:
   * bytes 00 00 00 03 give 16 + 12 = 28. Bit 0x40 of byte 29 being clear sets m_IndepFlag.
   */
  private int RtspGetHeaderSize(byte[] packet, int headerInfoLen,int prevSize) {
    int word=0, octet=0;
    
    word = packet[headerInfoLen];
    if ((word&0x10)==16) {// has RTP extension bits
      word = packet[headerInfoLen+12]&0xFF;
      octet = packet[headerInfoLen+13]&0xFF;
      word =(word<<24 | octet<<16);
      octet = packet[headerInfoLen+14]&0xFF;
      word = word | (octet<<8);
      octet = packet[headerInfoLen+15]&0xFF;
      word = word | octet;
      word=word*4;

      octet = packet[headerInfoLen+29]&0xFF;
      if ((octet&0x40)==0) {
        m_IndepFlag = true;
      }else {
        m_IndepFlag = false;
      }
      
      if (word>0) {
        return (16+word);
      }else {
        return prevSize;
      }
    }else {
      return 12;
    }
  }
	
  /**
   * Reads the RTP/JPEG header at offset: bytes 1-3 fragment offset, 4 type, 5 Q, 6 and 7 width and
   * height in 8-pixel units. A type above 63 adds a 4-byte restart header; a first fragment with Q
   * above 127 carries a quantization-table header whose table is copied. The total header length
   * goes to jpegInfoPacketSize and a JPEG header is built from the values.
   */
  private byte[] parseJpegPacketInfo(byte[] packet,int offset) {
    int qTableSize=0,restartInterval=0,headerInfoSize=8;
    
    // Get the values of all fields in the JPG header
    int fragmentOffset = (packet[offset+1]&0xFF)<<16 | (packet[offset+2]&0xFF)<<8 | (packet[offset+3]&0xFF);
    int jpegType = packet[offset+4]&0xFF; //Type:0004
    int type = jpegType&0x01;
    int q = packet[offset+5]&0xFF; //Q:0005
    // Example: 40 gives 320 pixels and 30 gives 240; 0 stands for 2048.
    int width = (packet[offset+6]&0xFF)*8; //Width:0006
    if (width==0) width = 2048;
    m_JpegWidth = width;
    int height = (packet[offset+7]&0xFF)*8;//Height:0007
    if(height==0) height = 2048;
    m_JpegHeight = height;

    byte[] qTableArray = new byte[0];
    if(jpegType>63){// restart marker header
      restartInterval = (packet[offset+headerInfoSize]&0xFF)<<8 | (packet[offset+headerInfoSize+1]&0xFF);
      headerInfoSize += 4;
    }

    // Byte 0 of the table header must be 0, byte 1 is not read, bytes 2-3 give the table length; a
    // 128-byte table after the 8-byte main header gives jpegInfoPacketSize 8 + 4 + 128 = 140.
    if (fragmentOffset==0 && q>127 && (packet[offset+headerInfoSize]&0xFF)==0){// quantization table header
      qTableSize = (packet[offset+headerInfoSize+2]&0xFF)<<8 | (packet[offset+headerInfoSize+3]&0xFF);
      headerInfoSize += 4;
      qTableArray = new byte[qTableSize];
      System.arraycopy(packet, offset + headerInfoSize, qTableArray, 0, qTableSize);
      headerInfoSize+=qTableSize;
	}

    jpegInfoPacketSize=headerInfoSize;
    return toByteArray(createJPEGHeader(type,width,height,qTableArray,qTableSize,restartInterval));
  }
  
  /**
   * Builds a JPEG header into a fixed 629-entry int array: SOI, JFIF APP0, optional DRI, one or
   * two DQT segments, SOF0 for three 8-bit components, four DHT segments and SOS. toByteArray
   * later keeps the low 8 bits of each entry; entries after SOS stay 0 and are still returned.
   */
  private int[] createJPEGHeader(int type,int width,
		 				   int height,byte[] qtable,
						   int qtableSize,int restart_interval)
  {
    int[] header = new int [629];// 0~628 bytes
    int tmp;
    int ph=0; // position
    // Huffman Table ----------------
    //---------- lum_dc_codelens
    int[] lumDcTable = createHuffmanHeader(TypeDefine.lum_dc_codelens,TypeDefine.lum_dc_codelens.length,TypeDefine.lum_dc_symbols,TypeDefine.lum_dc_symbols.length,0,0,(TypeDefine.lum_dc_codelens.length+TypeDefine.lum_dc_symbols.length+5));
    //--------- lum_ac_codelens
    int[] lumAcTable = createHuffmanHeader(TypeDefine.lum_ac_codelens,TypeDefine.lum_ac_codelens.length,TypeDefine.lum_ac_symbols,TypeDefine.lum_ac_symbols.length,0,1,(TypeDefine.lum_ac_codelens.length+TypeDefine.lum_ac_symbols.length+5));
    //--------- chm_dc_codelens
    int[] chmDcTable = createHuffmanHeader(TypeDefine.chm_dc_codelens,TypeDefine.chm_dc_codelens.length,TypeDefine.chm_dc_symbols,TypeDefine.chm_dc_symbols.length,1,0,(TypeDefine.chm_dc_codelens.length+TypeDefine.chm_dc_symbols.length+5));
    //--------- chm_ac_codelens
    int[] chmAcTable = createHuffmanHeader(TypeDefine.chm_ac_codelens,TypeDefine.chm_ac_codelens.length,TypeDefine.chm_ac_symbols,TypeDefine.chm_ac_symbols.length,1,1,(TypeDefine.chm_ac_codelens.length+TypeDefine.chm_ac_symbols.length+5));
    // More than 64 table bytes means separate luminance and chrominance tables: 128 bytes become
    // two 64-byte tables with ids 0 and 1.
    int qt_Size=qtableSize>64 ? 2:1;

    //---Start JPG Header------------------------------------------------------
    //start
    header[ph++] = 0xFF;
    header[ph++] = 0xD8; //SOI
    //JFIF APP0 segment marker
    header[ph++] = 0xFF;
    header[ph++] = 0xE0; //APP0
    header[ph++] = 0x00;
    header[ph++] = 0x10;
    header[ph++] = 0x4A;
    header[ph++] = 0x46;
    header[ph++] = 0x49;
    header[ph++] = 0x46;
    header[ph++] = 0x00;
    header[ph++] = 0x01;
    header[ph++] = 0x01;
    header[ph++] = 0x00;
    header[ph++] = 0x00;
    header[ph++] = 0x01;
    header[ph++] = 0x00;
    header[ph++] = 0x01;
    header[ph++] = 0x00;
    header[ph++] = 0x00;
	
    //DRI
    if (restart_interval > 0) {
      header[ph++] = 0xFF;
      header[ph++] = 0xDD; //DRI
      header[ph++] = 0x00;
      header[ph++] = 0x04;
      // Values above 255 are written whole and cut to their low byte by toByteArray: an interval
      // of 0x0140 becomes 0x01, 0x40.
      header[ph++] = restart_interval >> 8;
      header[ph++] = restart_interval;
    }
    //= Quantization =============================================================
    tmp = qt_Size == 1 ? qtableSize : (qtableSize/2);
    //Quantizing Table
    header[ph++] = 0xFF;
    header[ph++] = 0xDB; //DQT
    header[ph++] = 0x00;
    header[ph++] = tmp + 3;
    header[ph++] = 0x00;
    // Luminance Quantizing Table
    for (int ii=0; ii < tmp; ii++) {
      header[ph++] = qtable[ii];
    }
    if (qt_Size > 1) {
      // Second half of the table; it is read starting at index tmp.
      tmp = qtableSize - (qtableSize/2);
      header[ph++] = 0xFF;
      header[ph++] = 0xDB; //DQT
      header[ph++] = 0x00;
      header[ph++] = tmp + 3;
      header[ph++] = 0x01;
      //Chrominance Quantizing Table
      for (int i1=0; i1 < tmp; i1++){
        header[ph++] = qtable[i1+tmp];
      }
    }
	//= Quantization End =========================================================

    //= SOF0 + Subsampling Start =================================================
    header[ph++] = 0xFF;
    // SOF0 length 17 is 8 bytes of fields plus 3 bytes for each of 3 components.
    header[ph++] = 0xC0; //SOF0
    header[ph++] = 0x00;
    header[ph++] = 17;
    header[ph++] = 8;
    // Example: height 240 gives bytes 0x00, 0xF0.
    header[ph++] = height >> 8;
    header[ph++] = height;
    header[ph++] = width >> 8;
    header[ph++] = width;
    header[ph++] = 3;
    header[ph++] = 1;
    // Type bit 1 selects 2x2 luminance sampling (0x22), otherwise 2x1 (0x21).
    header[ph++] = type==1 ? 0x22 : 0x21;
    header[ph++] = 0x00;
    header[ph++] = 2;
    header[ph++] = 0x11;
    header[ph++] = qt_Size==1 ? 0x00 : 0x01;
    header[ph++] = 3;
    header[ph++] = 0x11;
    header[ph++] = 0x01;
	//= SOF0 + Subsampling End ===================================================

    //= Load Huffman table info ==================================================
    //--Load Luminance DC Bits-----------------------------------------------
    for (int ii=0; ii < lumDcTable.length; ii++){
      header[ph++] = lumDcTable[ii];
    }
    //--Load Luminance AC Bits-----------------------------------------------
    for (int i1=0; i1 < lumAcTable.length; i1++){
      header[ph++] = lumAcTable[i1];
    }
    //--Load Chrominance DC Bits------------------------------------------
    for (int i2=0; i2 < chmDcTable.length; i2++){
      header[ph++] = chmDcTable[i2];
    }
    //--Load Chrominance AC Bits----------------------------------------------
    for (int i3=0; i3 < chmAcTable.length; i3++){
      header[ph++] = chmAcTable[i3];
    }
	
    // A restart-interval segment with interval 0 is added only when the header so far ends exactly
    // at entry 609.
    if (ph == 609) { 
		// Start of restart interval definition(DRI)
		header[ph++] = 0xFF;
		header[ph++] = 0xDD;//DRI
		header[ph++] = 0x00;// Length High byte
		header[ph++] = 0x04;// Length Low byte, the length include 4;
		header[ph++] = 0x00;// high byte
		header[ph++] = 0x00;// low byte
		// End of DRI
    }

    //= Load Huffman table info end ==============================================
    //= + StartOfScan  Start======================================================
    header[ph++] = 0xFF;//start of scan
    // SOS length 12 is 6 bytes of fields plus 2 per component, followed by spectral range 0 to 63
    // and approximation 0.
    header[ph++] = 0xDA; //SOS
    header[ph++] = 0x00;
    header[ph++] = 12;
    header[ph++] = 3;
    header[ph++] = 1;
    header[ph++] = 0;
    header[ph++] = 2;
    header[ph++] = 17;
    header[ph++] = 3;
    header[ph++] = 17;
    header[ph++] = 0;
    header[ph++] = 63;
    header[ph++] = 0;
    //= + StartOfScan  End =======================================================
    return header;
  }
  
  /**
   * Scans the first len bytes for CR LF CR LF and returns false once found, true otherwise; the
   * reply loops keep reading while it is true, and len below 4 always gives true.
   */
  private boolean isIncludePacketEndChar(byte[] head,int len){
    // returns false once the "\r\n\r\n" terminator has been received
    for (int ii=3; ii<len; ii++) {
      if (head[ii-3]==13 && head[ii-2]==10 && head[ii-1]==13 && head[ii]==10) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Accepts a frame only if it starts with FF D8, ends with FF D9 and the last parsed size is at
   * most 320x200; other frames are dropped.
   */
  private boolean isJpegRule(byte[] imageBytes){
    int Size = imageBytes.length;
    if (imageBytes[0]==-1 && imageBytes[1]==-40 && imageBytes[Size-2]==-1 && imageBytes[Size-1]==-39 && m_JpegWidth<=320 && m_JpegHeight<=200)
      return true;
    return false;
  }
  
  /**
   * Finds a '$' (0x24) and reads the big-endian packet length after the channel byte into
   * frameSize. Only channel 0 is accepted: a first RTP byte of 0x80 or 0x90 followed by 0x9A
   * (marker bit set, payload type 26) flags the frame's last packet, and the index just past the
   * 4-byte prefix is returned. Returns -1 when no channel-0 prefix is found.
   */
  private int RtspGetHeaderInfo(byte[] headData){
    int tmpHeaderSize=-1;

    for (int ii=0; ii<(headData.length-1); ii++) {
      if (headData[ii]==36) {// 0x24
        frameSize = (headData[ii+2]&0xFF)<<8; //Packet Length
        frameSize = frameSize|(headData[ii+3]&0xFF);
        if (headData[ii+1]==0) {// channel Value 00
          if (headData[ii+4]==-128 && headData[ii+5]==-102){
            isLastRtpPacket = true;
          }
          if (headData[ii+4]==-112 && headData[ii+5]==-102){
            isLastRtpPacket = true;
          }
  	  m_bVideoLose = false;
  	  tmpHeaderSize = ii+rtpSplitCharSize;
  	  return tmpHeaderSize;
        }
      }
    }
    
    return tmpHeaderSize;
  }

  /**
   * Builds one DHT segment: marker, 2-byte length 3 + nlens + nsymbols with the high byte 0,
   * class<<4|id, code counts, then symbols; total must be nlens + nsymbols + 5 to fill the array
   * exactly. Example: class 1 and id 1 give 0x11.
   */
  private int[] createHuffmanHeader(int[] codelens, int nlens, int[] symbols, int nsymbols, int tableNo, int tableClass,int total) {
    int[] table = new int[total];
    
    int i = 0;
    table[i++] = 0xFF;
    table[i++] = 0xC4; //DHT
    //Define Huffman Table
    table[i++] = 0x00;
    table[i++] = 3 + nlens + nsymbols;
    table[i++] = (tableClass << 4) | tableNo;
    //Load number of each symbol
    for (int k = 0; k < nlens; k++)
      table[i++] = codelens[k];
    //load delta
    for (int k = 0; k < nsymbols; k++)
      table[i++] = symbols[k];
    return table;
  }
  
  /**
   * Keeps the low 8 bits of each int, so 0xFF becomes byte -1.
   */
  private byte[] toByteArray(int ints[]){
    byte bytes[] = new byte [ints.length];
    for (int i=0; i<ints.length; i++){
      bytes[i] = (byte)ints[i];
    }
    return bytes;
  }

  /**
   * Debug dump with two hex digits per byte and 16 bytes per line.
   */
  private void showPacketHexString(byte[] pac,String title) {
    String PacketHexString="";

    for (int i=0; i<pac.length; i++) {
      PacketHexString = PacketHexString+" "+toHexString(pac[i]);
      if (i%16==15) {
        PacketHexString = PacketHexString+"\n";
      }
    }
    System.out.println("\n\n============================= Start ["+title+"] ================================");
    System.out.println(PacketHexString);// debug
    System.out.println("============================== End ["+title+"] =================================\n\n");
  }

  private static String toHexString(byte b) {
    // 0xf&b>>4 parses as 0xf&(b>>4), so the sign extension of negative bytes is masked off: -1
    // gives "FF".
    return ""+"0123456789ABCDEF".charAt(0xf&b>>4)+"0123456789ABCDEF".charAt(b&0xf);
  }
  
  public boolean GetSMEnable(){
	return m_SMEnable;
  }

  /**
   * Toggles the monitor flag and returns the new value.
   */
  public boolean SetSMEnable(){
	m_SMEnable = !m_SMEnable;
	return m_SMEnable;
    }
	
  /** Decode Login Return Receiving Data */
  
  // 解析登入信息
  public int ParseLoginData(byte[] loginData){
    
    // Needs a 200 status; then the 4 characters after Product-ID= are the product ID and the 30
    // characters after Session-ID= the session ID. Returns the machine type, or -1 on another
    // status.
    StringBuffer strBuf = new StringBuffer();

    for (int ii=0; ii<loginData.length; ii++) {
      strBuf.append((char)loginData[ii]);
    }
    
    if (!strBuf.toString().substring(9,12).equals("200")) {// if connect cannot success
      return -1;
    }
    // parser to nType
    int nType = getDeviceType(strBuf.toString().substring(strBuf.toString().indexOf("Product-ID=")+11,strBuf.toString().indexOf("Product-ID=")+15));
    // parser to Session ID
    m_strSessionID = strBuf.toString().substring(strBuf.toString().indexOf("Session-ID=")+11,strBuf.toString().indexOf("Session-ID=")+41);
    
    return nType;
  }

  // 解析请求信息
  public boolean ParseRequestData(byte [] requestData){
    // Needs a 200 status; reads the user level, then the device list by machine type, and for 103
    // to 106 returns false when ExtraOperation-Mode is 0.
    StringBuffer strBuf = new StringBuffer();      
    int start=0,pos=0;
      
    for (int ii=0; ii<requestData.length; ii++) {
      strBuf.append((char)requestData[ii]);
    }
    if (!strBuf.toString().substring(9,12).equals("200")) {
      return false;
    }
    // Without ";USERLEVEL=" indexOf gives -1 and start becomes 10, below 11, so "User-Level=" is
    // searched instead; the level runs to the next ';'.
    start = strBuf.toString().indexOf(";USERLEVEL=",start)+ 11;
    if (start<11) start = strBuf.toString().indexOf("User-Level=",start)+ 11;
	pos = strBuf.toString().indexOf(";",start);
	m_nUserLevel = Integer.parseInt(strBuf.toString().substring(start,pos),10);
 
    // The stream port defaults to the login port; only types 103 to 106 replace it in getDevInf.
    m_StreamPort = m_Port;// for Mega pixel
    switch (m_machineType) {
      case 1 :
      case 21:
      case 31:// for DVR/DVS
        getDevInf(strBuf.toString());// parser to nID[], nType[]
        break;
      case 102:// for Mega pixel
	    getDevInf(strBuf.toString());
		break;
      case 103: // mega pixel
      case 104:
      case 105:
      case 106:
        pos=strBuf.toString().indexOf("ExtraOperation-Mode=")+20;
        if (strBuf.toString().substring(pos,pos+1).equals("0") ) {
          m_bMpegOnly = true;
          m_cImageCanvas.CallRepaint();
          return false;
        }
        getDevInf(strBuf.toString());// parser to nID[], nType[]
	    break;
    }
    return true;
  }
    
  public boolean LoginProcess732S(){
      int ncount1=0;

      byte[] dat1  = new byte[1400];
      String str01 = "1.0.0.1;"+m_UserName+";"+m_Password+";"+Integer.toString(m_nCh)+";3;3";
      int ii ;
      SocketConnection sc = null;
      DataOutputStream os = null;
      DataInputStream	is  = null;
      byte[] dat2 = new byte[96];
      System.arraycopy("devicemagic".getBytes(),0,dat2,0, "devicemagic".length());
      System.arraycopy(str01.getBytes(),0,dat2,32, str01.length());
      try{
        sc = (SocketConnection)Connector.open("socket://"+m_IpAddress + ":" + m_Port);
        os = sc.openDataOutputStream();
        is = sc.openDataInputStream();
        os.write(dat2);
        os.flush();
        do {
            ii = is.read(dat1,ncount1,1400 - ncount1);
            if (ii == -1) break;
            ncount1 += ii;
        }while(ncount1 < 1400);
        is.close();
        os.close();
        sc.close();
        if(ncount1 == 0) throw new IOException("Login process error\n");
        m_machineType=ParseLoginData732S(dat1);
        if( m_machineType != -1 ){
          return true;
        }
      }catch (IOException ioe) {
         m_machineType=-1;
         return false;
      }
	  return false;
  }

  /** 登入处理程序 */
  public boolean LoginProcess() {
    // 连接DVR等设备
    int ncount1=0;
    // Sends the legacy login CGI with the credentials in the query and reads up to 1400 bytes
    // until the buffer is full or the stream ends; ParseLoginData then sets the machine type.
    int ii=0;
    byte[] dat1 = new byte[1400];
    String str01 = "Get /Login.cgi?Username="+m_UserName+"&Password="+m_Password+" "+" HTTP/1.1" + "\r\n" 
                   + "Accept: */* " + "\r\n" 
                   + "Accept-Language: zh-tw" + "\r\n" 
                   + "Accept-Encoding: gzip, deflate" + "\r\n" 
                   + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" + "\r\n" 
                   + "Connection: Keep-Alive" + "\r\n"+ "\r\n";
	
    try {
        SocketConnection sc = (SocketConnection)Connector.open("socket://"+m_IpAddress + ":" + m_Port);
        DataOutputStream os = sc.openDataOutputStream();
        DataInputStream	is = sc.openDataInputStream();
        os.write(str01.getBytes());
        os.flush();
        do {
            ii = is.read(dat1, ncount1, 1400 - ncount1);
            if(ii == -1) break;
            ncount1 += ii;
        }while(ncount1 < 1400);
        is.close();
        os.close();
        sc.close();
        if(ncount1 == 0) throw new IOException("Login process error\n");
        m_machineType=ParseLoginData(dat1);
        if( m_machineType != -1 ){
          return true;
		}
      }catch (IOException ioe) {
           // An empty reply leaves ii at -1 from the end-of-stream read, which marks the device as
           // type 101 so run() tries the 732S binary login; other failures set -1.
           if (ii==-1) m_machineType=101;// for 732S
           else m_machineType=-1;
      }
      return false;
  }
  
  /** Get all suport camera in this DVR or NVR*/
  public boolean RequestProcess(){
    // Builds a RequestStream.cgi request by machine type (channel 0 for 1, 21, 31; the current
    // channel for 102 and 107; MobilePhone=On for 103 to 106), sends it on a new socket and parses
    // the reply; other types return false without connecting.
    String str01 = null;
    int ncount1 = 0,ii=0;
    byte[] dat1 = new byte[1400];
    switch(m_machineType){
      case 1:
      case 31:
      case 21:
        str01 = "GET /RequestStream.cgi?SessionID="+this.m_strSessionID+"&RES=2&QUA=2&CH=0&NEWHR=1 "+" HTTP/1.1" + "\r\n"
                + "Accept: */* " + "\r\n"
                + "Accept-Language: zh-tw" + "\r\n"
                + "Accept-Encoding: gzip, deflate" + "\r\n"
                + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" + "\r\n"
                + "Connection: Keep-Alive" + "\r\n"+ "\r\n";
        break;
        
      case 107:
      case 102:
        str01="GET /RequestStream.cgi?SessionID="+m_strSessionID+"&RES=2&QUA=2&CH="+Integer.toString(m_nCh)+"&NEWHR=1 "+" HTTP/1.1" + "\r\n" 
              + "Accept: */* " + "\r\n" 
              + "Accept-Language: zh-tw" + "\r\n" 
              + "Accept-Encoding: gzip, deflate" + "\r\n" 
              + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" + "\r\n"
              + "Connection: Keep-Alive" + "\r\n"+ "\r\n";
        break; 
		
	case 103:
    case 104:
    case 105:
    case 106:
        str01="GET /RequestStream.cgi?SessionID="+this.m_strSessionID+"&MobilePhone=On "+" HTTP/1.1" + "\r\n" 
              + "Accept: */* " + "\r\n" + "Accept-Language: zh-tw" + "\r\n" + "Accept-Encoding: gzip, deflate" + "\r\n" 
              + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" + "\r\n" 
              + "Connection: Keep-Alive" + "\r\n"+ "\r\n";
        break; 
      default:
        break;
    }
    if (str01 == null) return false;// no stream request for this type
    try {
        SocketConnection sc = (SocketConnection)Connector.open("socket://"+m_IpAddress + ":" + m_Port);
        DataOutputStream os = sc.openDataOutputStream();
        DataInputStream	is = sc.openDataInputStream();
        os.write(str01.getBytes());
        os.flush();
        do {
            ii = is.read(dat1, ncount1, 1400 - ncount1);
            if(ii == -1) break;
            ncount1 += ii;
        }while(ncount1 < 1400);
        is.close();
        os.close();
        sc.close();
        if(ncount1 == 0) throw new IOException("Login process error\n");
        return ParseRequestData(dat1);
        
    }catch (IOException ioe) {
        return false;
    }
  }
	
  /** 启动视讯的处理常式 */
  public void VideoProcess() {
    // Opens the stream port, sends Getvideo.cgi for types 1, 21, 31, 102, 107 or a session command
    // request for 103 to 106, and parses video on that socket until the stream ends; run() calls
    // it only after RequestProcess succeeded, which limits it to these types.
    String str01 = null;
    SocketConnection sc = null;
    DataOutputStream os = null;
    DataInputStream  is = null;
    switch(m_machineType) {
      case 1:
      case 31:
      case 21:
      case 107:
      case 102:
        str01 = "GET /Getvideo.cgi?SessionID="+m_strSessionID+"&Mobile=1 "+" HTTP/1.1" + "\r\n" 
                + "Accept: */* " + "\r\n"
                + "Accept-Language: zh-tw" + "\r\n" 
                + "Accept-Encoding: gzip, deflate" + "\r\n" 
                + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" + "\r\n" 
                + "Connection: Keep-Alive" + "\r\n" + "\r\n";
        break;
	case 103:
    case 104:
    case 105:
    case 106:
        // Content-Length 77 is the body after the blank line: "Session: " plus the 30-character ID
        // plus CRLF (41), "Command: Jpeg" plus CRLF (15), "Command: Start Play" plus CRLF (21).
        str01 = "GET /  HTTP/1.1"+ "\r\n" + "Accept: */* " + "\r\n" + "Accept-Language: zh-tw" + "\r\n" 
    	        + "Accept-Encoding: gzip, deflate" + "\r\n" 
                + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" + "\r\n" 
                + "Connection: Keep-Alive" + "\r\n" + "Content-Length: 77" + "\r\n" 
                + "\r\n" + "Session: "+m_strSessionID+"\r\n" 
                + "Command: Jpeg" + "\r\n" 
                + "Command: Start Play" + "\r\n";
        break;
      default: break;
    }
    try {
        sc = (SocketConnection)Connector.open("socket://"+m_IpAddress + ":" +m_StreamPort);
        os = sc.openDataOutputStream();
        is = sc.openDataInputStream();
        os.write(str01.getBytes());
        os.flush();//通知目标读取，但并不保证立刻发送
        ParseVideoData(is);
        is.close();
        os.close();
        sc.close();
    }catch (IOException ioe) {
        showWaitCanvas(ioe.toString());
    }
  }

  /**
   * Shows a new wait screen with the message, replacing whatever is on screen; EXIT is always
   * offered, StopAlarm while an alarm sound or long vibration is active, and MAIN only after a
   * login succeeded and no alarm is active.
   */
  public void showWaitCanvas(String str) {
	/****create a new waiting window*****************/
    WaitCanvas waitCanvas;
	waitCanvas = new WaitCanvas();
	waitCanvas.addCommand(this.exitCommand);
	if(amrPlayer == null && VibratingFlag == false){
      if(loginOk)
        waitCanvas.addCommand(this.mainCommand);
	}else
	  waitCanvas.addCommand(this.stopAlarmCmd);
    waitCanvas.setMessage(str);
	waitCanvas.setCommandListener(this);
	/*******set to current windows(show the window),当前窗口 *************/
    Display.getDisplay(this.m_midlet).setCurrent(waitCanvas);
  }
  
  /**
   * machineType 0 shows stream details, with the size in thousands of bytes (20473 shows 20K); 1
   * or 2 shows the camera key help. showTime 0 keeps the alert until dismissed, any other value is
   * its timeout in ms.
   */
  public void showInfoCanvas(String titleStr, int showTime, int machineType) {
	Alert aBox = new Alert(titleStr);
    String showStr = " Version:"+EAGLEEYES_VERSION+"\r\n";
    if (machineType==0) {
      showStr += " ProductID="+m_strProductID+"\r\n";
      showStr += " User="+m_strUserLevel+"\r\n";
      showStr += " JPEG:"+(m_JpegSize/1000)+"K" + " ("+m_JpegWidth+"x"+m_JpegHeight+")"  +"\r\n";
      showStr += " Quality:"+rtspVideoQuality+"\r\n";
      showStr += " Rate:"+m_pps+" fps."+"\r\n";
    }else if (machineType==1 || machineType==2) {
      showStr += " <<< IP Camera >>>"+"\r\n";
      showStr += " 1~9: Preset"+"\r\n";
      showStr += " 0: Auto"+"\r\n";
      showStr += " *: Zoom In"+"\r\n";
      showStr += " #: Zoom Out";
    }
    aBox.setString(showStr);
	if (showTime==0) aBox.setTimeout(Alert.FOREVER);
	else aBox.setTimeout(showTime);
	Display.getDisplay(this.m_midlet).setCurrent(aBox);
  }
  
  /** 分解及记录视讯大小处理常式 */
  public void ParseVideoData(DataInputStream stream){
	// Shows the image canvas and picks a parser by machine type; types 1, 21, 31 and 102 set
	// Decode_Scale.multiple to 2 and fall through to the same parser as 107, which leaves multiple
	// unchanged.
	m_isRun = true;
	Display.getDisplay(m_midlet).setCurrent(m_cImageCanvas);

    switch(m_machineType){
      case 1:
      case 31:
      case 21:
      case 102:
        Decode_Scale.multiple=2;
      case 107:
        ParseStream(stream);    //自取得Video流
        break;
      case 101:
        Decode_Scale.multiple=1;
        ParseStream732S(stream);
        break;
	  case 103:
      case 104:
      case 105:
      case 106:
        Decode_Scale.multiple=1;
        m_UdpThread = new UdpListenerThread(this);
        m_UdpThread.start();
        Parse733Stream(stream);
        break;
      default: break;
	}
    threadDecodeStart = false; 
  }
  
  /* 如果为DVR则用这个方法分解JPEG */
  public void ParseStream(DataInputStream stream){
    // Each frame starts with a 1400-byte block whose header, parsed by getHeaderSize, gives the
    // frame size; the rest of the frame is read straight into the JPEG array. Blocks flagged as
    // video lost trigger a repaint and are skipped, and read errors end the loop without a
    // message.
    int ii=0, sizeRet=0;
    byte[] tmp = new byte[1400];
    try {
        while(m_isRun) {
            sizeRet = 0;
            while(sizeRet < 1400){
              if ((ii = stream.read(tmp ,sizeRet,1400-sizeRet)) == -1)
              throw new IOException("Can't read the Login data a");
              sizeRet += ii;
              // Parsed after every read so a video-lost flag can end the wait for a full block.
              int HEADER_SIZE = getHeaderSize(tmp);
              if(m_bVideoLose){
                m_cImageCanvas.CallRepaint();
              }else if(sizeRet < 1400){
                continue;
              }
              if(m_bVideoLose == false){
                int nStream = m_nSize;
								
                // Type 107 counts header plus data in m_nSize. Example m_nSize 5000 with a 40-byte
                // header: a 4960-byte array, 1360 bytes from the block, then 3600 more read.
                if(m_machineType == 107){//Megapixel
                    if(HEADER_SIZE > 1398 || nStream < 1400)
                      throw new IOException("Invalid video frame size");
                    byte[] Jpeg = new byte[nStream - HEADER_SIZE];
                    System.arraycopy(tmp,HEADER_SIZE, Jpeg, 0,Math.min(1400-HEADER_SIZE, nStream-HEADER_SIZE));
                    nStream = nStream - 1400;
                    int length = 0;
                    do{
                      if((ii = stream.read(Jpeg,(1400 - HEADER_SIZE) + length,nStream - length)) == -1)
                      throw new IOException("Can't read the Login data a");
                      length += ii;
                    }while(length < nStream);
                    // Queued only if the data starts with the JPEG start marker FF D8.
                    if(tmp[HEADER_SIZE] == -1 && tmp[HEADER_SIZE + 1] == -40) {
                      m_cStreamBuffer.add(Jpeg);
					}
                }else{// for DVR
                  // Here m_nSize counts data only. Example m_nSize 5000 with a 40-byte header:
                  // 1360 bytes from the block, then 3640 more read.
                  if(HEADER_SIZE > 1398 || nStream < 1400 - HEADER_SIZE)
                    throw new IOException("Invalid video frame size");
                  byte[] Jpeg = new byte[nStream];
                  System.arraycopy(tmp,HEADER_SIZE, Jpeg, 0,Math.min(1400-HEADER_SIZE, nStream));
                  nStream = nStream - (1400 - HEADER_SIZE);
                  int length = 0;
                  do{
                    if((ii = stream.read(Jpeg,(1400 - HEADER_SIZE) + length,nStream - length)) == -1)
                    throw new IOException("Can't read the Login data a");
                    length += ii;
                  }while(length < m_nSize - (1400 - HEADER_SIZE));
                  if(tmp[HEADER_SIZE] == -1 && tmp[HEADER_SIZE + 1] == -40)
                  m_cStreamBuffer.add(Jpeg);
                }
              }
              break;
            }
        }
    }catch (IOException ioe) {
    }
  }
  
  /**
   * Packets of up to 1600 bytes are read into a buffer that keeps the bytes after each packet, so
   * the next packet starts at index 0. The first packet's header gives the frame length; packets
   * are appended until it is reached, then every byte pair is swapped and the frame is queued.
   * Read errors end the loop without a message.
   */
  public void Parse733Stream(DataInputStream stream){
    int[] headData = new int [3];
    int ii=0, sizeRet=0,jj=0;
    int bufLen = 0,len=0;

    byte[] headerByte = new byte[1600];
  
    try {
        while(m_isRun){
          sizeRet = 0;
          while(sizeRet < 1600 - bufLen){
            if ((ii = stream.read(headerByte, sizeRet + bufLen, 1600 - sizeRet - bufLen)) == -1)
              throw new IOException("Can't read the Login data a");
            sizeRet += ii;
          }
          int HEADER_SIZE = getHeaderSize(headerByte);
          int nStream = m_nSize;
          if (HEADER_SIZE + 27 >= 1600 || nStream > 1600)
            throw new IOException("Invalid video frame size");
          headData[2] = headerByte[HEADER_SIZE + 25]; // size
          if(headData[2] < 0) headData[2] += 256;
          headData[1] = headerByte[HEADER_SIZE + 24]; // type
          if(headData[1] < 0) headData[1] += 256;
          headData[0] = headerByte[HEADER_SIZE + 27]; // num
          if(headData[0] < 0) headData[0] += 256;
          // Frame length from bytes 25, 24 and 27 after the header: 0x00, 0x12 and 0x34 give 0x800
          // + 0x200 + 0x34 = 2612.
          len = ((headData[2] & 0x7F) << 15) | ((headData[1] & 0xF0) << 7) | ((headData[1] & 0x07) << 8) | (headData[0]);
          int extra_Info_Len = 32;
          // 32 bytes of extra info, or 104 when byte 21 after the header, ignoring its top bit, is
          // 0x53; they are skipped and taken off the frame length.
          if((headerByte[HEADER_SIZE + 21] & 0x7F) == 0x53) extra_Info_Len += 72;
          len = len - extra_Info_Len;
          if (extra_Info_Len + HEADER_SIZE > nStream || len < nStream - (extra_Info_Len + HEADER_SIZE))
            throw new IOException("Invalid video frame size");
          byte[] Jpeg = new byte[len];
          System.arraycopy(headerByte, extra_Info_Len+HEADER_SIZE, Jpeg, 0, nStream -(extra_Info_Len+HEADER_SIZE));
          // Bytes past this packet move to the front, and bufLen makes the next read fill only the
          // rest.
          bufLen = 1600 - nStream;
          jj = nStream - (extra_Info_Len+HEADER_SIZE);
          System.arraycopy(headerByte, nStream, headerByte, 0, bufLen);
            
          while(jj<len){
            sizeRet = 0;
            while(sizeRet<1600-bufLen){
              if ((ii = stream.read(headerByte, sizeRet + bufLen, 1600 - sizeRet - bufLen)) == -1)
                throw new IOException("Can't read the Login data a");
              sizeRet += ii;
            }
            HEADER_SIZE = getHeaderSize(headerByte);
            int packetLen = m_nSize;
            if (HEADER_SIZE > packetLen || packetLen > 1600 || packetLen - HEADER_SIZE > len - jj)
              throw new IOException("Invalid video frame size");
            System.arraycopy(headerByte, HEADER_SIZE, Jpeg, jj, packetLen-HEADER_SIZE);
            jj += packetLen-HEADER_SIZE;
            System.arraycopy(headerByte, packetLen, headerByte, 0, 1600 - packetLen);
            bufLen = 1600 - packetLen;
          }
          // swap each byte pair
          for (int i=0; i+1<len; i+=2){
            byte tmpByte = Jpeg[i];
            Jpeg[i] = Jpeg[i+1];
            Jpeg[i+1] = tmpByte;
          }
            m_cStreamBuffer.add(Jpeg);
        }
    }catch (IOException ioe) {
    }
  }
/**
 * Computes the legacy header length from flag bytes 6 and 7, sets m_nSize from the little-endian
 * 16-bit value in bytes 2 and 3 (0x88, 0x13 give 5000), and sets m_bVideoLose from the HT block.
 * The base is 8 bytes; each flag bit adds a fixed size, and the HT, AT and QT blocks add lengths
 * read from the buffer.
 */
public int getHeaderSize(byte[] buff){
    int headerSize = 8;
    byte flag = buff[6];
    if((flag & 0x01) != 0){
	}
    if((flag & 0x02) != 0) headerSize += 2;
    if((flag & 0x04) != 0) headerSize += 2;
    if((flag & 0x08) != 0) headerSize += 2;
    if((flag & 0x10) != 0) headerSize += 2;
    if((flag & 0x20) != 0) headerSize += 4;
    if((flag & 0x40) != 0) headerSize += 4;
    if((flag & 0x80) != 0) headerSize += 16;
    flag = buff[7];
    boolean hasHT = false;
    boolean hasAT = false;
    boolean hasQT = false;
    if((flag & 0x01) != 0) headerSize += 1;
    if((flag & 0x02) != 0) headerSize += 2;
    if((flag & 0x04) != 0) headerSize += 2;
    if((flag & 0x20) != 0) hasHT = true;
    if((flag & 0x40) != 0) hasAT = true;
    if((flag & 0x80) != 0) hasQT = true;
    m_nSize = buff[3] & 0xFF;
    m_nSize <<= 8;
    m_nSize += buff[2] & 0xFF;
    if(hasHT){
      headerSize += 4;
      if((buff[headerSize - 2] & 0x04) != 0) m_bVideoLose = true;
      else m_bVideoLose = false;
      // The HT block adds the length held in its second byte; bit 0x04 of its third byte marks
      // video as lost.
      headerSize += buff[headerSize - 3] & 0xFF;
    }
    if(hasAT){
      headerSize += 4 + (buff[headerSize + 1] & 0xFF) + (((buff[7] & 0xFF) << 8) + (buff[6] & 0xFF));
    }
    if(hasQT){
      // Stops before reading past the buffer.
      if(headerSize >= buff.length) return headerSize;
      headerSize += 1 + (buff[headerSize] & 0xFF);
    }
    return headerSize;
  }

  /** 手机信息传回处理细节 */
  public String getErrorMessage(String errorMsg){
	// Maps status codes 201 to 209 at characters 9 to 11 to messages; any other code keeps the
	// default text.
	String str;
	str = "Login procedure failed";
	switch(Integer.parseInt(errorMsg.substring(9,12))){
	  case 201:
		str = "Too many user login";
		break;
      case 202:
        str = "Illegal user";
        break;
      case 203:
        str = "No 'Option' argument for system config";
        break;
      case 204:
        str = "Rs485 command error.";
        break;
      case 205:
        str = "Upgrade firmware m_bChecksum error";
        break;
      case 206:
        str = "Upgrade firmware m_bChecksum error";
        break;
      case 207:
        str = "None firmware buffer";
        break;
      case 208:
        str = "Burnning firmware now";
        break;
      case 209:
        str = "Burnning firmware now";
        break;
      default:
	}
	return str;
  }
	
  /**
   * Stores productID and maps it to machine types 1 to 47, 51 to 82 or 101 to 108 through the
   * chain below; an unknown ID returns 2, the same as "718". It also resets and sets the RTSP
   * flags, and for 674 and 793 turns on single-channel mode and its media path.
   */
  public int getDeviceType(String productID){
    m_strProductID = productID;
    int machineT   = 2;
    String DeviceId = m_strProductID;
    RtspDeviceFlag = false;
    RtspIpCamFlag  = false;
    
    // Camera IDs set both the RTSP and IP camera flags, so run() skips the DVR channel query for
    // them.
    if (DeviceId.equals("201")||DeviceId.equals("202")|| DeviceId.equals("203")||DeviceId.equals("204")||
    DeviceId.equals("211")||DeviceId.equals("212")||DeviceId.equals("222")||DeviceId.equals("284") ||
    DeviceId.equals("311")||DeviceId.equals("312")||DeviceId.equals("321")||DeviceId.equals("323") ||
    DeviceId.equals("352") || DeviceId.equals("AVN252")|| DeviceId.equals("AVN263")) {
      RtspDeviceFlag = true;
      RtspIpCamFlag = true;
      if (DeviceId.equals("201") || DeviceId.equals("202")) {
        RtspIpCam201Flag = true;
      }
    }
    
    // These IDs set only the RTSP device flag.
    if (DeviceId.equals("718")||DeviceId.equals("616")||DeviceId.equals("678")||DeviceId.equals("677")||
        DeviceId.equals("798")||DeviceId.equals("798A")||DeviceId.equals("758D")||DeviceId.equals("DG1648")||
        DeviceId.equals("608")||DeviceId.equals("716")||DeviceId.equals("676")||DeviceId.equals("675")||
        DeviceId.equals("796")||DeviceId.equals("796A")||DeviceId.equals("756D")||DeviceId.equals("DG0824")||
        DeviceId.equals("604")||DeviceId.equals("604F")||DeviceId.equals("714")||DeviceId.equals("724")||DeviceId.equals("DG0412")||
        DeviceId.equals("763") || DeviceId.equals("764")||DeviceId.equals("760A")|| DeviceId.equals("761A")||
		DeviceId.equals("670")||DeviceId.equals("671") || DeviceId.equals("672") || DeviceId.equals("673")||
		DeviceId.equals("674")||DeviceId.equals("792") || DeviceId.equals("793")) RtspDeviceFlag = true;

    // these devices only stream a single independent channel
    if (DeviceId.equals("674")|| DeviceId.equals("793")) {
      m_IndepOnlyFlag = true;
      // The path channel is 1-based: m_IndepOnlyChId 0 gives "mjpeg/ch1".
      mediaTypeStr = "mjpeg/ch"+(m_IndepOnlyChId+1);
    }

	if (DeviceId.equals("787") || DeviceId.equals("787E")) machineT = 1;
	else if (DeviceId.equals("718")) machineT = 2;
	else if (DeviceId.equals("616")) machineT = 3;
	else if (DeviceId.equals("678")) machineT = 4;
	else if (DeviceId.equals("677")) machineT = 5;
	else if (DeviceId.equals("798")) machineT = 6;
	else if (DeviceId.equals("798A")) machineT = 7;
    else if (DeviceId.equals("758D")) machineT = 8;
    else if (DeviceId.equals("DG1648")) machineT = 9;
	else if ((DeviceId.equals("785") || DeviceId.equals("787E"))) machineT = 21;
    else if (DeviceId.equals("608")) machineT = 22;
    else if (DeviceId.equals("716")) machineT = 23;
    else if (DeviceId.equals("676")) machineT = 24;
    else if (DeviceId.equals("675")) machineT = 25;
    else if (DeviceId.equals("796")) machineT = 26;
    else if (DeviceId.equals("796A")) machineT = 27;
    else if (DeviceId.equals("756D")) machineT = 28;
    else if (DeviceId.equals("DG0824")) machineT = 29;
    else if ((DeviceId.equals("783") || DeviceId.equals("783E"))) machineT = 31;
    else if (DeviceId.equals("604")) machineT = 32;
    else if (DeviceId.equals("604F")) machineT = 33;
    else if (DeviceId.equals("714")) machineT = 34;
	else if (DeviceId.equals("724")) machineT = 35;
    else if (DeviceId.equals("DG0412")) machineT = 36;
    else if (DeviceId.equals("763")) machineT = 37;
    else if (DeviceId.equals("764")) machineT = 38;
	else if (DeviceId.equals("760A")) machineT = 39;
	else if (DeviceId.equals("761A")) machineT = 40;
	else if (DeviceId.equals("670")) machineT = 41;
	else if (DeviceId.equals("671")) machineT = 42;
	else if (DeviceId.equals("672")) machineT = 43;
	else if (DeviceId.equals("673")) machineT = 44;
	else if (DeviceId.equals("674")) machineT = 45;
	else if (DeviceId.equals("792")) machineT = 46;
	else if (DeviceId.equals("793")) machineT = 47;
    else if (DeviceId.equals("201")) machineT = 51;
    else if (DeviceId.equals("202")) machineT = 52;
    else if (DeviceId.equals("203")) machineT = 53;
    else if (DeviceId.equals("204")) machineT = 54;
	else if (DeviceId.equals("211")) machineT = 55;
	else if (DeviceId.equals("212")) machineT = 56;
    else if (DeviceId.equals("222")) machineT = 57;
    else if (DeviceId.equals("284")) machineT = 58;
    else if (DeviceId.equals("311")) machineT = 71;
    else if (DeviceId.equals("312")) machineT = 72;
    else if (DeviceId.equals("321")) machineT = 73;
    else if (DeviceId.equals("323")) machineT = 74;
    else if (DeviceId.equals("352")) machineT = 75;
    else if (DeviceId.equals("AVN252")) machineT = 81;
    else if (DeviceId.equals("AVN263")) machineT = 82;
    else if (DeviceId.equals("732S")) machineT = 101;
    else if (DeviceId.equals("732E")) machineT = 102;
    else if (DeviceId.equals("733;")) machineT = 103;
    else if (DeviceId.equals("9440")) machineT = 104;
    else if (DeviceId.equals("9450")) machineT = 105;
    else if (DeviceId.equals("9460")) machineT = 106;
    else if (DeviceId.equals("940C") || DeviceId.equals("940W")) machineT = 107;
    else if (DeviceId.equals("777W")) machineT = 108;

    return machineT;
  }
  
  /** 取得Slave存在的ID及Type*/
  // update for multiple-channel support
  public void getDevInf(String slaveData) {
	// Parses channel IDs and types from the RequestStream reply by machine type; each value runs
	// to the next delimiter and is parsed as decimal.
	int start=0,end=0,slaveNum=0;
    switch(m_machineType){
      case 1: 
      case 21: 
      case 31:
        // Example "SLAVENUM=1;SID=5;STYPE=2;SPROTOCOL=0;": slaveNum 1, then ID 5, type 2, protocol
        // 0, each search starting after the previous value.
        start = slaveData.indexOf("SLAVENUM=",0) + 9;
        end = slaveData.indexOf(";",start);
        slaveNum = Integer.parseInt(slaveData.substring(start,end),10);
  		for(int ii=0; ii<slaveNum; ii++){
		  start = slaveData.indexOf("SID=",start) + 4;
		  end = slaveData.indexOf(";STYPE=",start);
		  m_nID[ii] = Integer.parseInt(slaveData.substring(start,end),10);
		  start = end+7;
          end = slaveData.indexOf(";SPROTOCOL=",start);
          m_nType[ii] = Integer.parseInt(slaveData.substring(start,end),10);
          start = end+11;
          end = slaveData.indexOf(";",start);
          m_nProtocol[ii] = Integer.parseInt(slaveData.substring(start,end),10);
	    }
        if(m_nUserLevel != 0) m_cImageCanvas.initIcon();
        break;

      case 102:// Mega Pixel 732E
        for(int ii=0; ii<2; ii++){
          start = slaveData.indexOf("MID=", start) + 4;
          end = slaveData.indexOf(";MTYPE=", start);
          m_nID[ii] = Integer.parseInt(slaveData.substring(start,end),10);
          start = end+7;
          end = slaveData.indexOf(";", start);
          m_nType[ii] = Integer.parseInt(slaveData.substring(start,end),10);
        }
        if(m_nUserLevel != 0) m_cImageCanvas.initIcon();
        break;
      case 103:
      case 104:
      case 105:
      case 106:
        // Types 103 to 106 read two devices and then a separate stream port.
        start = slaveData.indexOf("Device-ID0=",start) + 11;
        end = slaveData.indexOf(";Device-Type0=",start);
        m_nID[0] = Integer.parseInt(slaveData.substring(start,end),10);
        start = end+14;
        end = slaveData.indexOf(";",start);
        m_nType[0] = Integer.parseInt(slaveData.substring(start,end),10);
        
        start = slaveData.indexOf("Device-ID1=",start) + 11;
        end = slaveData.indexOf(";Device-Type1=",start);
        m_nID[1] = Integer.parseInt(slaveData.substring(start,end),10);
        start = end+14;
        end = slaveData.indexOf(";",start);
        m_nType[1] = Integer.parseInt(slaveData.substring(start,end),10);
        
        start = slaveData.indexOf("Stream-Port=",start) + 12;
        end = slaveData.indexOf(";",start);
        m_StreamPort = slaveData.substring(start,end);
        if(m_nUserLevel != 0) m_cImageCanvas.initIcon();
        break;
      default: break; 
	}
  }
  /** 传回此数据的Index */
  public int getIndex(){
	return m_Index;
  }
  /** 取回此户数据的Img Display */
  public ImageCanvas GetDisplayable() {
	return m_cImageCanvas;
  }
  
  /** 留空白剧为零，新增时使用 */
  public static void resetTotalNum(){
    m_totalNum = 0;
  }
  
  public static int getTotalNum(){
    return m_totalNum;
  }
  
  public String GetHostName(){
	return m_AliasName;
  }
  
  public String GetUserName(){
	return m_UserName;
  }
    
  public String GetPassword(){
	return m_Password;
  }
  
  public String GetIPAddress(){
	return m_IpAddress;
  }
  
  public String GetPort(){
	return m_Port;
  }
  
  public String GetSessionID(){
	return m_strSessionID;
  }

  // update for multiple-channel support
  public static int GetMachineType(){
	return m_machineType;
  }
  
  public int GetID() {
	// m_nCh is 1-based, so channel 1 reads index 0.
	return m_nID[m_nCh-1];
  }
  
  public int GetType() {
	return m_nType[m_nCh-1];
  }
  
  public int GetProtocol() {
	return m_nProtocol[m_nCh-1];
  }
  
  public void SetCh(int ch){
	m_nCh = ch;
  }
  
  public int GetCh(){
	return m_nCh;
  }

  /**
   * Sends the same session datagram to the login port every 10 s while m_isRun stays true, then
   * one last datagram that adds Connection: Close. The lengths match the body after the blank
   * line: "Session: " plus a 30-character ID plus CRLF is 41, and "Connection: Close" plus CRLF
   * brings it to 60.
   */
  final void UdpThread(){
    String str = "GET / HTTP/1.1"+"\r\n" 
                 + "Accept: */* " + "\r\n" 
                 + "Accept-Language: zh-tw" + "\r\n" 
                 + "Accept-Encoding: gzip, deflate" + "\r\n" 
                 + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" + "\r\n" 
                 + "Connection: Keep-Alive" + "\r\n" 
                 + "Content-Length: 41" + "\r\n" 
                 + "\r\n" + "Session: " + GetSessionID() +  "\r\n";
    byte[] dat1 = null;
    DatagramConnection dc = null;
    Datagram dg = null;
    try{
      dc=(DatagramConnection)Connector.open("datagram://"+GetIPAddress()+":"+GetPort());
      dat1 = str.getBytes();
      // The datagram length uses the char count, which equals the byte count for this ASCII text.
      dg = dc.newDatagram(dat1,str.length());
      // keep the session alive while streaming
      while(m_isRun) {
        dc.send(dg);
        try{
          Thread.sleep(10000);
        }catch (InterruptedException ie) {
          ie.printStackTrace();
        }
      }
	  str = "GET / HTTP/1.1"+"\r\n" 
                 + "Accept: */* " + "\r\n" 
                 + "Accept-Language: zh-tw" + "\r\n" 
                 + "Accept-Encoding: gzip, deflate" + "\r\n" 
                 + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" + "\r\n" 
                 + "Connection: Keep-Alive" + "\r\n" 
                 + "Content-Length: 60" + "\r\n" 
                 + "\r\n" + "Session: " + GetSessionID() +  "\r\n" + "Connection: Close" + "\r\n";
	  dat1 = str.getBytes();
      dg = dc.newDatagram(dat1,str.length());
	  dc.send(dg);
	  dc.close();
    }catch (IOException ioe) {
    }
  }
  /**
   * Requests system info (Option=INF) on a new socket and applies its feature flags; failures are
   * ignored.
   */
  private void SystemConfigProcess(){
    String str01 = "GET /GetSysCfg.cgi?Option=INF&Size=44&SessionID="+GetSessionID()+" HTTP/1.1"+"\r\n"
                   +"Accept: */* " +"\r\n"
                   +"Accept-Language: "+"zh-tw"+"\r\n"
                   +"Accept-Encoding: gzip, deflate" + "\r\n"
                   +"User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" + "\r\n"
                   +"Connection: Keep-Alive"+"\r\n"+"\r\n";
    int ncount1=0,ii=0;
    byte[] dat1 = new byte[1400];
    SocketConnection  sc = null;
    DataInputStream   is = null;
    DataOutputStream  os = null;
    try{
        sc = (SocketConnection)Connector.open("socket://"+m_IpAddress+":"+m_Port);
        os = sc.openDataOutputStream();
        is = sc.openDataInputStream();
        os.write(str01.getBytes());
        os.flush();
        do {
            ii = is.read(dat1, ncount1, 1400 - ncount1);
            if(ii == -1) break;
            ncount1 += ii;
        }while(ncount1 < 1400);
        is.close();
        os.close();
        sc.close();
        
        if(ncount1 == 0) throw new IOException("Login process error\n");
        ParseSysCfg(dat1);
    }catch (IOException ioe) {
    }
  }
  
  /**
   * On a 200 reply, byte 162 of the raw reply holds feature bits: 0x02 turns the hot point on, and
   * 0x20 together with 0x40 turns multi-channel on.
   */
  private void ParseSysCfg(byte[] sysCfg){
    StringBuffer strBuf = new StringBuffer();
    for (int ii=0; ii<sysCfg.length; ii++) {
      strBuf.append((char)sysCfg[ii]);
    }
    if(strBuf.toString().substring(9,12).equals("200")) {
      if((sysCfg[162] & 0x04) != 0){
      }
      if((sysCfg[162] & 0x10) != 0){
      }
      if((sysCfg[162] & 0x08) != 0){
      }
      if((sysCfg[162] & 0x02) != 0){//HotPoint enable
        ImageCanvas.SetHotPoint(true);
      }else{
        ImageCanvas.SetHotPoint(false);
      }
      if((sysCfg[162] & 0x20) != 0 && (sysCfg[162] & 0x40) != 0){
        ImageCanvas.SetMultiCh(true);
      }else{
        ImageCanvas.SetMultiCh(false);
      }
      if((sysCfg[162] & 0x01) != 0){
      }
      if((sysCfg[162] & 0x80) != 0){
      }
    }
  }
  
  //=====Start interface with 732s==============================
  public static boolean GetVideoLose(){
    return m_bVideoLose;
  }
  
  /**
   * Requires the reply to start with a fixed 7-character tag. The session ID is the 15 characters
   * from 14 to 28; the user level code runs from 31 to the next ';' (0 gives 30, 500 gives 20, 550
   * gives 10, 600 gives 0, others keep the old level); the next four ';'-separated numbers are two
   * types and two IDs. Returns type 101.
   */
  private int ParseLoginData732S(byte[] loginData){
      StringBuffer strBuf = new StringBuffer();
      int end=0,start=0;

      for (int ii=0; ii<loginData.length; ii++) {
        strBuf.append((char)loginData[ii]);
      }
	
       if(!strBuf.toString().substring(0,7).equals("AVC732S")) {// if connect cannot success
           return -1;
       }
        // parser to nType
       int nType = getDeviceType("732S");
        // parser to Session ID
        m_strSessionID = strBuf.toString().substring(14,14+15);
		start = 31;
		end = strBuf.toString().indexOf(";",start);
		if(Integer.parseInt(strBuf.toString().substring(start,end),10) == 0)
		  m_nUserLevel = 30;
		else if(Integer.parseInt(strBuf.toString().substring(start,end),10) == 500)
          m_nUserLevel = 20;
		else if(Integer.parseInt(strBuf.toString().substring(start,end),10) == 550)
          m_nUserLevel = 10;
		else if(Integer.parseInt(strBuf.toString().substring(start,end),10) == 600)
          m_nUserLevel = 0;		  
		
		for(int i =0 ;i < 2;i++){
          start = strBuf.toString().indexOf(";",end)+1;
          end = strBuf.toString().indexOf(";",start);
          m_nType[i] = Integer.parseInt(strBuf.toString().substring(start,end),10);
        }
		
		for(int i =0 ;i < 2;i++){
          start = strBuf.toString().indexOf(";",end)+1;
          end = strBuf.toString().indexOf(";",start);
          m_nID[i] = Integer.parseInt(strBuf.toString().substring(start,end),10);
        }
		if(m_nUserLevel != 0) m_cImageCanvas.initIcon();
       return nType;
    }
		
  /**
   * Sends a 96-byte start packet ("devicemagic" at 0, 1 at offset 12, the session ID at 16) to the
   * login port and parses video on that socket.
   */
  private void VideoProcess732S(){
  SocketConnection  sc = null;
  DataInputStream   is = null;
  DataOutputStream  os = null;
  byte[] dat1 = new byte[96];
  this.m_StreamPort = m_Port;
  System.arraycopy("devicemagic".getBytes(),0,dat1,0, "devicemagic".length());
  dat1[12] = 1;
  System.arraycopy(m_strSessionID.getBytes(),0,dat1,16, m_strSessionID.length());
   try{
        sc = (SocketConnection)Connector.open("socket://"+m_IpAddress + ":" + m_StreamPort);
        os = sc.openDataOutputStream();
        is = sc.openDataInputStream();
        os.write(dat1);
        os.flush();//通知目标读取，但并不保证立刻发送
        ParseVideoData(is);
        is.close();
        os.close();
        sc.close();
    }catch (IOException ioe) {
    }
  }
  
  /**
   * Fills a 1400-byte buffer after any carried-over bytes, finds the "****" marker, and reads the
   * little-endian frame length from bytes 4 and 5 after it. A frame whose data starts with FF D8
   * 32 bytes after the marker becomes TypeDefine.STREAMHEADER followed by the data from 34 bytes
   * after the marker.
   */
  private void ParseStream732S(DataInputStream stream){
    int ii=0, sizeRet=0, bufLen = 0,markPos = 0;
    byte[] tmp = new byte[1400];
    try {
        while(m_isRun) {
            sizeRet = 0;
            do{
                if((ii = stream.read(tmp ,bufLen+sizeRet,1400-sizeRet-bufLen)) == -1)
                throw new IOException("Can't read the Login data a");
                sizeRet += ii;
            }while(sizeRet < 1400-bufLen);
			// find the "****" frame marker
			for(int i = 0;i < 1336;i++){
				if(tmp[i] == '*' && tmp[1+i] == '*' && tmp[2+i] == '*' && tmp[3+i] == '*') {
				markPos = i;
				break;
				}
			}
            if(tmp[32+markPos] == (byte)0xFF && tmp[33+markPos] == (byte)0xD8) {
				// Example: bytes 0xE8, 0x03 give 1000.
				int len = ((tmp[5+markPos]&0xff)<<8) + (tmp[4+markPos]&0xff);
                if (len < 2)
                  throw new IOException("Invalid video frame size");
                int jj = 0;
                byte[] Jpeg = new byte[len+TypeDefine.STREAMHEADER.length-2];
                // len-2 bytes follow the prefix and the buffer holds 1366-markPos of them, so a
                // longer frame reads the remaining len-(1368-markPos) from the stream and carries
                // nothing over.
                if(len > 1368-markPos) {
                    System.arraycopy(TypeDefine.STREAMHEADER, 0, Jpeg, 0, TypeDefine.STREAMHEADER.length);
					System.arraycopy(tmp, 34+markPos, Jpeg, TypeDefine.STREAMHEADER.length, 1400-34-markPos);
					jj = 0;
                    do{
					  if((ii = stream.read(Jpeg,TypeDefine.STREAMHEADER.length+1400-34-markPos+jj,len-(1368-markPos)-jj)) == -1)
                        throw new IOException("Can't read the Login data a");
                      jj += ii;
					}while(jj < len-(1368-markPos));
					bufLen = 0;
				}else{
					System.arraycopy(TypeDefine.STREAMHEADER, 0, Jpeg, 0, TypeDefine.STREAMHEADER.length);
					System.arraycopy(tmp, 34+markPos, Jpeg, TypeDefine.STREAMHEADER.length, len-2);
					// Example markPos 0, len 1000: 998 bytes copied from offset 34, and the 368
					// bytes from 1032 on move to the front as the start of the next fill.
					System.arraycopy(tmp, len+32+markPos, tmp, 0, 1400-(len+32+markPos));
					bufLen = 1400-(len+32+markPos);
				}
				m_cStreamBuffer.add(Jpeg);
			}
		}
	}catch (IOException ioe) {
        }
  }
  //=====End interface with 732s================================
  public boolean getMpegOnly(){
    return m_bMpegOnly;
  }
  
  /**
   * Logs in to SmartMonitor.cgi with Basic auth on a socket kept open, marks the list entry as
   * monitoring, starts the echo timer and ConnectionWatchdog, then reads server messages until one
   * says SmartMonitor=Start. That message raises the alarm and starts a new thread on this object
   * with m_bConnectForm true, which streams video. IOExceptions are handled by NetWorkType.
   */
  private void SMStart() {
      byte[] dat5=new byte[TOTAL_LEN];
      int ii=0,ncount5=0;
      SocketConnection sc5 = null;
      StringBuffer strBuf = new StringBuffer();
      
      auth = "Authorization: Basic " + Base64Coder.encodeString(m_UserName + ":" + m_Password) + "\r\n\r\n";
      String str = "Get /cgi-bin/guest/SmartMonitor.cgi?"+"  HTTP/1.1" + "\r\n" 
                           + "Accept: */* " + "\r\n" 
                           + "Accept-Language: zh-tw" + "\r\n" 
                           + "Accept-Encoding: gzip, deflate" + "\r\n" 
                           + "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)" + "\r\n"
                           + "Connection: Keep-Alive" + "\r\n" + auth;

      try{
          sc5 = (SocketConnection)Connector.open("socket://"+m_IpAddress + ":"+m_Port);
          m_os = sc5.openDataOutputStream();
          m_is = sc5.openDataInputStream();
          m_os.write(str.getBytes());
           m_os.flush();
           // A single read supplies the reply checked for the 200 status.
           ii = m_is.read(dat5, ncount5, TOTAL_LEN - ncount5);
           if(ii == -1){
             m_is.close();
             m_os.close();
             sc5.close();
             throw new Exception("No support the Smart Monitor");
           }else{
             for (int i=0; i<ii; i++) {
                strBuf.append((char)dat5[i]);
             }
             if(!strBuf.toString().substring(9,12).equals("200")){  
               m_is.close();
               m_os.close();
               sc5.close();
               throw new Exception("No support ths Smart Monitor\n");
             }else{ 
                 this.m_cSMForm.Menu.GetList().set(this.m_cSMForm.Menu.GetList().getSelectedIndex() , this.m_AliasName + " Monitor ON",null);
			   }
          }
          // Link marked alive; m_lTime starts the 10 s timeout checked by the echo timer.
          NetWorkType = 1;
          tryReloginSMCount = 0;
          m_lTime = System.currentTimeMillis();
          GetEchoFromServer();
          new ConnectionWatchdog(this).start();
              int cnt = 0;
          do{
            ii = 0;
            ii = m_is.read(dat5, ii, TOTAL_LEN);
            // Each completed read refreshes the timer that GetEchoFromServer checks.
            m_lTime = System.currentTimeMillis();
            strBuf = new StringBuffer();
            if(ii == -1) throw new IOException("Smart Monitor connection closed");
            for (int i=0; i<ii; i++) {
                strBuf.append((char)dat5[i]);
            }

            int pos=0;
			do{
                // With no further "SmartMonitor=" indexOf gives -1, so pos becomes 12, below 13,
                // and the scan stops; otherwise the 5 characters after the key are the command.
                pos = strBuf.toString().indexOf("SmartMonitor=",pos)+("SmartMonitor=").length();
                if(pos < ("SmartMonitor=").length()) break;                  
                String cmdStr = strBuf.toString().substring(pos,pos+5);
                // Start clears m_SMEnable, which ends the outer loop after this chunk, and starts
                // a streaming thread on this object.
                if(cmdStr.equals("Start")){
                    System.out.println("SmartMonitor Start!!\n");
                    this.m_cSMForm.Menu.GetList().set(this.m_cSMForm.Menu.GetList().getSelectedIndex() , this.m_AliasName +this.m_IpAddress,null);

                    this.m_SMEnable = false;
                    Display.getDisplay(this.m_midlet).setCurrent(Display.getDisplay(this.m_midlet).getCurrent());
					showMotionAlarm();
                    this.m_bConnectForm = true;
                    // 开始新的动作
                    new Thread(this).start();
                    Display.getDisplay(this.m_midlet).setCurrent(this.GetDisplayable());
                    this.m_SMEnable = false;
					this.m_cSMForm.ResetMenuFont();
                }else{
                       cnt++;
                       System.out.println("Listen : "+cmdStr+", cnt."+cnt);
                }
            }while(true);
          }while(this.m_SMEnable);           

          m_is.close();
          m_os.close();
          sc5.close();
      }catch (IOException ioe) {
              m_SMEnable = false;
                    
          // 2 means the link never came up or retries ran out: an alert is shown and the list
          // entry is reset.
          if(NetWorkType == 2){
          Alert warn=new Alert("Alarm",this.m_AliasName + "\nThe network is error!",null,AlertType.ERROR);
          warn.setTimeout(Alert.FOREVER);
          this.m_cSMForm.Menu.GetList().setFont(this.m_cSMForm.Menu.GetList().getSelectedIndex(), this.m_midlet.SMDisFont);
          this.m_cSMForm.Menu.GetList().set(this.m_cSMForm.Menu.GetList().getSelectedIndex() , this.m_AliasName + this.m_IpAddress,null);
          Display.getDisplay(this.m_midlet).setCurrent(warn);
          }else if(NetWorkType == 3){
            try{
              m_is.close();
              m_os.close();
              sc5.close();
            }catch(IOException ioe2){
              ioe2.printStackTrace();
            }
          }
          // 1 means the link was up when it failed: monitoring restarts on a new thread, and after
          // more than 3 retries NetWorkType becomes 2, so the next failure shows the alert
          // instead.
          if((NetWorkType == 1)){
            tryReloginSMCount++;
            m_SMEnable = true;
            m_bConnectForm = false;
            new Thread(this).start();
            System.out.println("TryRelogin = "+tryReloginSMCount);
            if(tryReloginSMCount > 3){
              NetWorkType = 2;
            }
          }
    }catch(Exception e){
          // Other exceptions, including the no-support exceptions thrown above, disable monitoring
          // and show an alert.
          m_SMEnable = false;
          Alert warn=new Alert("Alarm",this.m_AliasName + "\nNo support the Smart Monitor!",null,AlertType.ERROR);
      warn.setTimeout(Alert.FOREVER);
      this.m_cSMForm.Menu.GetList().setFont(this.m_cSMForm.Menu.GetList().getSelectedIndex(), this.m_midlet.SMDisFont);
      this.m_cSMForm.Menu.GetList().set(this.m_cSMForm.Menu.GetList().getSelectedIndex() , this.m_AliasName + this.m_IpAddress,null);
      Display.getDisplay(this.m_midlet).setCurrent(warn);
    }
  }
  
  /**To show the motion alarm warn*/
  public void showMotionAlarm(){
    // Alarm style follows the selected setting: strSmSetArr[0] vibrates 1 s and loops the sound,
    // [1] loops the sound only, [2] vibrates 60 s; errors creating the player are ignored.
    try{
	  if(m_cSMForm.tempRsStr.equals(m_cSMForm.strSmSetArr[0]))
		Display.getDisplay(m_midlet).vibrate(1000);
      if(m_cSMForm.tempRsStr.equals(m_cSMForm.strSmSetArr[2])){
        VibratingFlag = true;
        Display.getDisplay(m_midlet).vibrate(60000);
	  }
      if(m_cSMForm.tempRsStr.equals(m_cSMForm.strSmSetArr[0]) || m_cSMForm.tempRsStr.equals(m_cSMForm.strSmSetArr[1])){
        //发出Alarm
        amrPlayer = Manager.createPlayer(getClass().getResourceAsStream("/alarm.amr"),"audio/amr");
        amrPlayer.addPlayerListener(this);
        amrPlayer.start();
      }
    }catch(Exception ex){
	}
  }
   
  /**Replays the alarm when it ends*/
  public void playerUpdate(Player player,String event,Object eventData) { 
    // Restarts the sound whenever it ends, so it repeats until stopAmrPlayer; settings 0 and 2
    // also vibrate 1 s per repeat.
    if(event == PlayerListener.END_OF_MEDIA) {   
	  try { 
        if(m_cSMForm.tempRsStr.equals(m_cSMForm.strSmSetArr[0]) || m_cSMForm.tempRsStr.equals(m_cSMForm.strSmSetArr[2])) 
	      Display.getDisplay(m_midlet).vibrate(1000);
        player.start(); 
       } catch (MediaException me) {} 
  } 
 }
    
  /**To stop the alarm and vibrat*/
  private void stopAmrPlayer() {
    try{
      // vibrate(0) stops any vibration. The state checks run in sequence, so a started player is
      // stopped, then deallocated, then closed in one call.
      Display.getDisplay(this.m_midlet).vibrate(0);
      if(amrPlayer != null){
        if(amrPlayer.getState() == Player.STARTED) amrPlayer.stop();
        if(amrPlayer.getState() == Player.PREFETCHED) amrPlayer.deallocate();
        if(amrPlayer.getState() == Player.REALIZED || amrPlayer.getState() == Player.UNREALIZED) amrPlayer.close();
      }
      amrPlayer = null;
      VibratingFlag = false;
    }catch(Exception e){
    }
  }
  
  public void commandAction(Command c, Displayable d){
    // EXIT ends the loops, closes the tunnel sockets and the alarm, and pops back to the previous
    // screen.
    if(c == this.exitCommand){
      m_isRun=false;
      releaseSocketConn();
      stopAmrPlayer();
      Display.getDisplay(m_midlet).setCurrent(this.m_cImageCanvas);
      this.m_midlet.displayManager.popDisplayable();
	}else if(c == this.stopAlarmCmd){
	  // StopAlarm removes itself from the current screen before stopping the alarm.
	  Display.getDisplay(this.m_midlet).getCurrent().removeCommand(this.stopAlarmCmd);
      stopAmrPlayer();
    }
	else if(c == this.mainCommand)
	  Display.getDisplay(this.m_midlet).setCurrent(this.m_cImageCanvas);
  }
  
  /**
   * Builds an error alert with the given commands, handled by commandAction.
   */
  public Alert CreateAlert(String title,String info,Command[] commandArr){
		Alert tempAlert = new Alert(title,info,null,AlertType.ERROR);
		for(int j = 0;j < commandArr.length; j++){
			tempAlert.addCommand(commandArr[j]);
		}
		tempAlert.setCommandListener(this);
		return tempAlert;
	}
	
	/**
	 * Starts a timer thread that checks m_lTime once a second while m_isRun is true; more than
	 * 10000 ms without a read clears m_isRun and sets NetWorkType 3.
	 */
	public void GetEchoFromServer(){
	  Thread tGet = new Thread(){
		public void run(){
		  long t;
		  while(m_isRun){
			t = System.currentTimeMillis();        
            if(t - m_lTime > 10000){
              m_isRun = false;
              NetWorkType = 3;
            }
			try{
			  sleep(1000);
	        }catch(InterruptedException ex){
			  ex.printStackTrace();
			}
		  }
		}
	  };
	  tGet.start();
	}
}
