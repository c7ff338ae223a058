/**
 * Passes byte arrays from add to getBitStream through five slots used in turn, each side waiting
 * while its next slot is full or empty. modify empties all slots, resets the indexes and wakes any
 * waiting thread.
 */
public class StreamBuffer{
	private byte[][] BitStream=new byte[5][];
	private static int AddIndex=0,GetIndex=0,OldIndex=-1;
	
	synchronized public void modify(){
		AddIndex=0;GetIndex=0;OldIndex=-1;
		for(int ii=0;ii<5;ii++){
			if(BitStream[ii]!=null){
				BitStream[ii]=null;
			}
		}
		notifyAll();
	}
	
	synchronized public void add(byte[] A){
		while(BitStream[AddIndex]!=null){
			try{
				wait();
			}catch(InterruptedException e){}
		}
		BitStream[AddIndex]=A;
		AddIndex=(AddIndex+1)%5;
		notify();
	}
	
	// The slot handed out last time is kept until the next call, then freed.
	synchronized public byte[] getBitStream(){
		while(BitStream[GetIndex]==null){
			try{
				wait();
			}catch(InterruptedException e){}
		}
		if(OldIndex!=-1){
		   BitStream[OldIndex]=null;	
		}
		OldIndex=GetIndex;
		GetIndex=(GetIndex+1)%5;
		notify();
	    return BitStream[OldIndex];
	}

	
}
