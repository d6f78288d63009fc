/*
 * Searches for a device offering the game's service and opens an L2CAP link to the first URL
 * found. It then flags the game as connected and starts the session; stop() lets the search or a
 * late failure end quietly.
 */
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * The joining phone's thread: it searches for the hosting phone's service and opens a link to it.
 */
public final class Ticker implements Runnable
{
	ConnectionManager connections;
	private boolean stopped;

	public Ticker(ConnectionManager connections) {this.connections = connections; }

	public final void run()
	{
		try
		{
			DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			String url = null;
			while(url == null && !stopped) url = agent.selectService(new UUID(GameCanvas.SERVICE, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			if(stopped) return;
			connections.connection = (L2CAPConnection)Connector.open(url);
			connections.game.connected = true;
			connections.startSession();
		}
		catch(Exception e)
		{
			if(!stopped) connections.stopSession();
		}
	}

	public final void stop() {stopped = true; }
}
