import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

/**
 * The hosting phone's thread: it waits for one phone to join the game's service.
 */
public final class Worker implements Runnable
{
	ConnectionManager connections;
	boolean running = true;

	public Worker(ConnectionManager connections) {this.connections = connections; }

	/**
	 * The emulated stack leaves the transmit MTU unknown unless the URL names it, and the channel
	 * cuts packets by it.
	 */
	public final void run()
	{
		try
		{
			// GIAC makes the host show up in the joining phone's general inquiry.
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			connections.notifier = (L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:" + GameCanvas.SERVICE + ";name=Game;ReceiveMTU=672;TransmitMTU=672");
			// This blocks until one phone joins.
			connections.connection = connections.notifier.acceptAndOpen();
			connections.game.connected = true;
			// The session starts only if the host was not stopped while it waited.
			if(running) connections.startSession();
		}
		catch(Exception e)
		{
			// Closing the notifier to go back ends the wait here too.
			if(running) connections.stopSession();
		}
	}
}
