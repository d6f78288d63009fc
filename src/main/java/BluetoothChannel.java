/*
 * Runs two threads over one L2CAP connection. The writer takes strings from the MessageQueue and
 * sends each one as ISO-8859-1 bytes in pieces no larger than the transmit MTU. The reader polls
 * until a packet is ready, decodes it and passes it to game.handleMessage. Both threads start from
 * the constructor. An exception in either thread ends it through close, which closes the queue,
 * clears both loop flags and closes the connection.
 */
import javax.bluetooth.L2CAPConnection;

public final class BluetoothChannel
{
	private MessageQueue messages;
	private L2CAPConnection connection;
	private GameCanvas game;
	public Thread writer;
	public boolean writing = true;
	public Thread reader;
	public boolean reading = true;
	
	public BluetoothChannel(MessageQueue messages, L2CAPConnection connection, GameCanvas game)
	{
		this.messages = messages;
		this.connection = connection;
		this.game = game;
		startThreads();
	}

	private void startThreads()
	{
		writer = new Thread()
		{
			public final void run()
			{
				try
				{
					while(writing)
					{
						String messageString = messages.dequeue();
						// The MTU is read again on every pass, so each message is split using the
						// connection's current value.
						int mtu = connection.getTransmitMTU();
						if(messageString != null)
						{
							byte[] message = messageString.getBytes("ISO-8859-1");
							byte chunk[];
							// send the message in pieces no larger than the transmit MTU
							for(int position = 0; position < message.length; position += mtu)
							{
								// For example, a 5-byte message with an MTU of 2 goes out as
								// pieces of 2, 2 and 1 bytes.
								if(message.length - position < mtu)
								{
									chunk = new byte[message.length - position];
									System.arraycopy(message, position, chunk, 0, message.length - position);
								}
								else
								{
									chunk = new byte[mtu];
									System.arraycopy(message, position, chunk, 0, mtu);
								}
								connection.send(chunk);
							}
						}
						Thread.yield();
						try
						{
							sleep(1L);
						}
						catch(Exception e) {}
					}
				}
				catch(Exception e)
				{
					close();
				}
			}
		};
		reader = new Thread()
		{
			public final void run()
			{
				try
				{
					while(reading)
					{
						// Polls ready() every millisecond, so receive is only called when a packet
						// is waiting.
						while(!connection.ready())
						{
							Thread.yield();
							try
							{
								sleep(1L);
							}
							catch(Exception e) {}
						}
						// One receive call yields one handleMessage call, so a message the writer
						// split into several pieces reaches the game as separate strings.
						byte buffer[] = new byte[connection.getReceiveMTU()];
						int bytesRead = connection.receive(buffer);
						// A packet is decoded as ISO-8859-1, one char a byte, matching getBytes() on
						// the sending side.
						String messageString = new String(buffer, 0, bytesRead, "ISO-8859-1");
						game.handleMessage(messageString);
						Thread.yield();
						try
						{
							sleep(1L);
						}
						catch(Exception e)
						{}
					}
				}
				catch(Exception e)
				{
					close();
				}
			}
		};
		writer.start();
		reader.start();
	}
	
	public final void close()
	{
		if(messages != null) messages.close();
		if(writer.isAlive()) writing = false;
		if(reader.isAlive()) reading = false;
		if(connection != null)
			try
			{
				connection.close();
			}
			catch(Exception e)
			{}
		// Nulled after closing so that a second close call skips the connection.
		connection = null;
	}
}
