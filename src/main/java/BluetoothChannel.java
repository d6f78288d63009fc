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

	/**
	 * The writer splits each queued string into pieces no larger than the transmit MTU; the reader
	 * posts each received packet to the game as one string. An exception in either thread closes
	 * the whole channel.
	 */
	private void startThreads()
	{
		writer = new Thread()
		{
			private final BluetoothChannel owner;
			
			public final void run()
			{
				try
				{
					for(; writing;)
					{
						// dequeue waits until a message is present, so this thread idles inside
						// it.
						String messageString = BluetoothChannel.getMessages(owner).dequeue();
						int mtu = BluetoothChannel.getConnection(owner).getTransmitMTU();
						if(messageString != null)
						{
							byte[] message = messageString.getBytes("ISO-8859-1");
							byte chunk[];
							// send the message in pieces no larger than the transmit MTU
							for(int position = 0; position < message.length; position += mtu)
							{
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
								BluetoothChannel.getConnection(owner).send(chunk);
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
					owner.close2();
				}
			}
			
			{
				owner = BluetoothChannel.this;
			}
		};
		reader = new Thread()
		{
			private final BluetoothChannel owner;
			
			public final void run()
			{
				try
				{
					while(reading)
					{
						// Polls ready() so receive() is only called when a packet is waiting.
						while(!BluetoothChannel.getConnection(owner).ready())
						{
							Thread.yield();
							try
							{
								sleep(1L);
							}
							catch(Exception e) {}
						}
						byte buffer[] = new byte[BluetoothChannel.getConnection(owner).getReceiveMTU()];
						int bytesRead = BluetoothChannel.getConnection(owner).receive(buffer);
						// A packet is decoded as ISO-8859-1, one char a byte, matching getBytes() on
						// the sending side.
						String messageString = new String(buffer, 0, bytesRead, "ISO-8859-1");
						BluetoothChannel.getGame(owner).handleMessage(messageString);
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
					owner.close2();
				}
			}
			
			{
				owner = BluetoothChannel.this;
			}
		};
		writer.start();
		reader.start();
	}
	
	/**
	 * Safe to call from either thread more than once: the flags stop both loops and the connection
	 * is closed once then nulled.
	 */
	public final void close2()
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
		connection = null;
	}
	
	static MessageQueue getMessages(BluetoothChannel channel) {return channel.messages; }
	static L2CAPConnection getConnection(BluetoothChannel channel) {return channel.connection; }
	static GameCanvas getGame(BluetoothChannel channel) { return channel.game; }
}
