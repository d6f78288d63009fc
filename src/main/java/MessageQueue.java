/*
 * Holds a FIFO of strings between the sender, which calls enqueue, and the channel's writer
 * thread, which calls dequeue. The Vector is guarded by messageLock. dequeue polls every
 * millisecond until an element appears. close empties and drops both vectors and wakes anything
 * waiting on either lock.
 */
import java.util.Vector;

public final class MessageQueue
{
	public Vector messages;
	private Boolean messageLock;
	private Vector pending;
	private Boolean pendingLock;
	public MessageQueue(GameCanvas game)
	{
		messages = new Vector(10);
		messageLock = new Boolean(true);
		pending = new Vector(10);
		pendingLock = new Boolean(true);
	}
	
	public final void close()
	{
		if(pending != null)
		{
			pending.removeAllElements();
			pending = null;
		}
		if(pendingLock != null)
		{
			synchronized(pendingLock)
			{
				pendingLock.notifyAll();
			}
			pendingLock = null;
		}
		if(messages != null)
		{
			messages.removeAllElements();
			messages = null;
		}
		if(messageLock != null)
		{
			synchronized(messageLock)
			{
				messageLock.notifyAll();
			}
			messageLock = null;
		}
	}
	
	public final void enqueue(String message)
	{
		// A null message is ignored, so it never reaches the queue.
		if(message == null) return;
		synchronized(messageLock)
		{
			messages.addElement(message);
			messageLock.notifyAll();
		}
		Thread.yield();
	}
	
	public final String dequeue()
	{
		String message = null;
		// Waits by polling with 1 ms sleeps instead of waiting on messageLock.
		while(messages.isEmpty())
		{
			Thread.yield();
			try
			{
				Thread.sleep(1L);
			}
			catch(Exception e) {}
		}
		if(!messages.isEmpty())
			synchronized(messageLock)
			{
				// Removes the oldest element, which keeps the messages in order.
				message = (String)messages.elementAt(0);
				messages.removeElementAt(0);
			}
		return message;
	}
}
