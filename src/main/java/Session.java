/*
 * Pairs a MessageQueue with a BluetoothChannel built over one connection. send only enqueues; the
 * channel's writer thread does the transmitting. close shuts the channel first and then the queue.
 */
import javax.bluetooth.L2CAPConnection;

/**
Connection and message passing
*/
public final class Session
{
	public MessageQueue messages;
	public BluetoothChannel channel;

	public Session(L2CAPConnection connection, GameCanvas game)
	{
		messages = new MessageQueue(game);
		channel = new BluetoothChannel(messages, connection, game);
	}
	
	public final void close()
	{
		if(channel != null) channel.close();
		if(messages != null) messages.close();
	}
	
	public final void send(String message)
	{
		messages.enqueue(message);
	}
}
