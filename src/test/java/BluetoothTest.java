import static org.junit.Assert.*;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.Test;

/** Two phones over the emulated radio, each on its own device. */
public class BluetoothTest
{
	static void hold(GameCanvas game, int keyCode, long millis) throws Exception
	{
		game.keyPressed(keyCode);
		// The key is held across several 70 ms loop steps.
		Thread.sleep(millis);
		game.keyReleased(keyCode);
	}

	/** A join can take the emulated radio's whole inquiry, up to 11 s. */
	static void waitFor(GameCanvas game, boolean online) throws Exception
	{
		// This waits up to 400 × 50 ms = 20 s.
		for(int i = 0; i < 400 && game.online != online; i++) Thread.sleep(50);
		assertEquals(online, game.online);
	}

	/** A second device, made by a thread of its own. */
	static Object secondDevice() throws Exception
	{
		Object[] second = new Object[1];
		// The new thread gets its own emulated device, and join waits until its id has been read.
		EmulatorTestsHelper.runNewEmulatorStack(() -> second[0] = BlueCoveImpl.getCurrentThreadBluetoothStackID()).join();
		return second[0];
	}

	/** The phones' own threads take the default device: the host's Worker one, the guest's Ticker a second. */
	@BeforeClass
	public static void radio() throws Exception
	{
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		// Threads without a stack of their own fall back to this thread's device.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
	}

	@Test
	public void twoPhonesPlayInLockstepUntilTheLinkDrops() throws Exception
	{
		GameCanvas host = MidletTest.game();
		// From the default cursor 2, (9 - 2) % 6 = 1 press down reaches Host at 3.
		MidletTest.press(host, Canvas.KEY_NUM8, (9 - host.cursor) % 6);
		MidletTest.press(host, Canvas.KEY_NUM5, 1);
		// The service must be registered before the guest searches.
		for(int i = 0; i < 100 && host.connections.notifier == null; i++) Thread.sleep(50);
		Object first = BlueCoveImpl.getThreadBluetoothStackID();
		// The guest's Ticker thread starts on the second device.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(secondDevice());
		GameCanvas guest = new GameCanvas(host.midlet);
		MidletTest.press(guest, Canvas.KEY_NUM8, (10 - guest.cursor) % 6);
		MidletTest.press(guest, Canvas.KEY_NUM5, 1);
		waitFor(host, true);
		waitFor(guest, true);
		assertTrue(host.server && !guest.server);
		// the guest has the display; the host plays on hidden
		host.paused = false;

		// each side's keys move its own unit on both phones
		hold(host, Canvas.KEY_NUM6, 500);
		hold(guest, Canvas.KEY_NUM4, 500);
		Thread.sleep(300);
		// Side 0 is the host's unit and side 1 the guest's.
		assertTrue(host.ai.units[0].centerX() > 512 && host.ai.units[1].centerX() < 512);
		for(int i = 0; i < 2; i++) assertEquals(host.ai.units[i].centerX(), guest.ai.units[i].centerX());

		// a hidden guest takes no step, and the host waits for it
		guest.paused = true;
		// This lets a step already in flight finish before head is read.
		Thread.sleep(200);
		int head = host.missiles.head;
		Thread.sleep(300);
		assertEquals(head, host.missiles.head);
		guest.paused = false;
		Thread.sleep(300);
		// Steps resume once the guest does.
		assertTrue(head != host.missiles.head);

		// the guest drops the link; the host's next send ends its session too
		guest.connections.connection.close();
		waitFor(guest, false);
		// its next step sends, unless it has already sent and failed
		host.peerReady = true;
		waitFor(host, false);
		assertEquals(0, host.screen);
		assertEquals(0, guest.screen);
		guest.shutdown();
		// These are restored so later tests start on the first device with the host on show.
		Display.getDisplay(host.midlet).setCurrent(host);
		BlueCoveImpl.setDefaultThreadBluetoothStackID(first);
	}

	@Test
	public void inputCodesRoundTripAsTwoBytes() throws Exception
	{
		GameCanvas game = MidletTest.game();
		short[] codes = {0x2001, 0x402, 0x84, 0x208, 0x110, (short)(0x84 | 0x2001 | 0x110)};
		game.connected = true;
		for(int i = 0; i < codes.length; i++)
		{
			// as the channel decodes what AiController sends
			byte[] bytes = {(byte)(codes[i] << 8 >> 8), (byte)(codes[i] >> 8)};
			// With peerReady false, handleMessage takes the input at once instead of waiting.
			game.peerReady = false;
			game.handleMessage(new String(bytes, "ISO-8859-1"));
			assertTrue(game.peerReady);
			// This phone is not the server, so the peer's input lands in side 0's pair.
			assertEquals(codes[i], game.inputsFirst[1 - game.activeUnit]);
		}
		game.connected = false;
		// The lockstep state is restored for the tests that follow.
		game.resetSession();
	}

	@Test
	public void longMessageArrivesInPiecesNoLargerThanTheMtu() throws Exception
	{
		L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:" + GameCanvas.SERVICE + ";name=Mtu;ReceiveMTU=48;TransmitMTU=48");
		String url = LocalDevice.getLocalDevice().getRecord(notifier).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		L2CAPConnection[] client = new L2CAPConnection[1];
		EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try
			{
				// The client runs on a device of its own.
				client[0] = (L2CAPConnection)Connector.open(url);
			}
			catch(Exception e) {}
		});
		MessageQueue queue = new MessageQueue(MainMidlet.game);
		BluetoothChannel channel = new BluetoothChannel(queue, notifier.acceptAndOpen(), MainMidlet.game);
		String message = "";
		// These are 120 chars from 0x80, read back one byte each as ISO-8859-1, so they need at
		// least three packets of 48.
		for(int i = 0; i < 120; i++) message += (char)(0x80 + i);
		queue.enqueue(message);
		for(int i = 0; i < 100 && client[0] == null; i++) Thread.sleep(50);
		String received = "";
		byte[] buffer = new byte[client[0].getReceiveMTU()];
		while(received.length() < message.length())
		{
			int length = client[0].receive(buffer);
			assertTrue(length <= 48);
			received += new String(buffer, 0, length, "ISO-8859-1");
		}
		assertEquals(message, received);
		channel.close();
		client[0].close();
		notifier.close();
	}
}
