/*
 * Background thread that every 20 seconds checks whether the owner's m_lTime is more than 20
 * seconds old, and if so closes the owner's m_is and ends.
 */
import java.io.IOException;

class ConnectionWatchdog extends Thread {
	private final IPCamObject owner;

	ConnectionWatchdog(IPCamObject owner) {
		this.owner = owner;
	}

	public void run() {
		while (true) {
			if (System.currentTimeMillis() - owner.m_lTime > 20000) {
				try {
					owner.m_is.close();
				} catch (IOException e) {e.printStackTrace();}
				return;
			}
			try {
				sleep(20000);
			} catch (InterruptedException e) {e.printStackTrace();}
		}
	}
}
