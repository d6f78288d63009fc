/*
 * Holds the Bluetooth connection state for an online game. startSession wraps the current
 * connection in a Session and stops the ticker and worker; a non-null worker marks this side as
 * server. It then switches to screen 43 and sets game.online. stopSession tears things down in a
 * fixed order: worker flag, ticker, notifier, connection, session. It yields for about a
 * millisecond between steps, then clears the game's online flags and calls resetSession.
 */
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;

public final class ConnectionManager
{
	GameCanvas game;
	Worker worker = null;
	Ticker ticker = null;
	protected L2CAPConnectionNotifier notifier = null;
	protected L2CAPConnection connection = null;
	protected Session session = null;

	public ConnectionManager(GameCanvas game) {this.game = game; }

	public final void startSession()
	{
		session = new Session(connection, game);
		if(ticker != null)
		{
			ticker.stop();
			ticker = null;
		}
		if(worker != null)
		{
			// Only the side that still has a worker when the session starts becomes the server.
			game.server = true;
			worker.running = false;
			worker = null;
		}
		game.setScreen(43);
		game.online = true;
	}

	public final void stopSession()
	{
		if(worker != null) worker.running = false;
		if(ticker != null) ticker.stop();
		Thread.yield();
		try
		{
			Thread.sleep(1L);
		}
		catch(Exception e)
		{}
		if(notifier != null)
		{
			try
			{
				notifier.close();
			}
			catch(Exception e)
			{}
			notifier = null;
		}
		Thread.yield();
		try
		{
			Thread.sleep(1L);
		}
		catch(Exception e)
		{}
		if(connection != null)
		{
			try
			{
				connection.close();
			}
			catch(Exception e)
			{}
			connection = null;
		}
		Thread.yield();
		try
		{
			Thread.sleep(1L);
		}
		catch(Exception e)
		{}
		worker = null;
		ticker = null;
		if(session != null)
		{
			session.close();
			session = null;
		}
		Thread.yield();
		try
		{
			Thread.sleep(1L);
		}
		catch(Exception e)
		{}
		// These game flags are cleared only after every connection object has been closed.
		game.online = false;
		game.connected = false;
		game.server = false;
		game.peerReady = false;
		game.resetSession();
		System.gc();
		Thread.yield();
		try
		{
			Thread.sleep(1L);
		}
		catch(Exception e)
		{}
	}
}
