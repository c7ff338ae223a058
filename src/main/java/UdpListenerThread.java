/**
 * Thread whose whole body is a call to the owner's UdpThread method.
 */
class UdpListenerThread extends Thread {

	private final IPCamObject owner;
	
	UdpListenerThread(IPCamObject owner)
	{
		this.owner=owner;
	}
	
	public void run() {
		this.owner.UdpThread();
	}
}
