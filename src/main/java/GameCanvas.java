import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game screen: its loop, the menu and the rules of a match. Field units run x 0..1024 and y
 * 0..viewHeight from the far baseline to the near one; side 0 plays the near half.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	static byte[] saveData;
	static int difficulty;
	static int opponent;
	static int[][] won;
	static int[][] lost;
	/**
	 * One row of 18 per unit type, filled in columns 0..4: kind, speed, hit chance, reach and the
	 * level a kind 3 unit lets the other side aim at. Type 7 is kind 3: it keeps to its line.
	 */
	static int[] unitTable = new int[8 * 18];
	static
	{
		int[] used = {0, 10, 20, 110, 0, 0, 11, 30, 120, 0, 0, 12, 40, 120, 0, 0, 13, 50, 130, 0,
			0, 14, 60, 130, 0, 0, 15, 70, 140, 0, 3, 8, 80, 200, 4, 0, 16, 90, 150, 0};
		// Each group of five fills the start of an 18-wide row: i = 7 goes to row 1, column 2,
		// index 20.
		for(int i = 0; i < used.length; i++) unitTable[i / 5 * 18 + i % 5] = used[i];
	}
	/** A unitTable column's value at each rank; Unit adds column 2, AiController reads column 4. */
	int[][] levelTable = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 10, 20, 30}, {0, 0, 0, 0}, {1, 2, 3, 4}};
	static final String SERVICE = "0B5E7A11CAFE4C2A9D1E20266D1D1E7A";
	private static final String[] MENU = {"Difficulty", "Opponent", "Play", "Host", "Join", "Exit"};
	private static final int[] ACTIONS = {UP, DOWN, LEFT, RIGHT, FIRE};
	private static final int[] NUMBERS = {KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM5};
	/**
	 * These are matched by index with ACTIONS and NUMBERS. No two codes share a bit, so releasing
	 * one key never clears another held key.
	 */
	private static final short[] CODES = {0x2001, 0x402, 0x84, 0x208, 0x110};

	MIDlet midlet;
	ConnectionManager connections;
	MissilePool missiles;
	AiController ai;
	Image spriteShadow;
	Image spriteBall;
	int viewLeft = 0;
	int viewRight = 1024;
	int viewTop = 0;
	int viewHeight = 1024;
	int screen;
	int cursor = 2;
	int[] score = new int[2];
	short keys;
	boolean online;
	boolean server;
	boolean connected;
	volatile boolean peerReady = true;
	boolean autoPlay;
	boolean paused;
	boolean fireReady;
	boolean targetLocked;
	boolean bouncePending;
	/**
	 * This is -1 while no rally is live, and no unit swings then.
	 */
	int bounceCount = -1;
	int pendingTarget = -1;
	int selectedUnit = -1;
	volatile int activeUnit;
	short[] inputsFirst = new short[2];
	short[] inputsSecond = new short[2];
	private volatile boolean running = true;
	Thread loop;

	public GameCanvas(MIDlet midlet)
	{
		this.midlet = midlet;
		connections = new ConnectionManager(this);
		missiles = new MissilePool(this);
		spriteShadow = sprite(9, 4, 0xff205020);
		spriteBall = sprite(6, 6, 0xffffff40);
		Display.getDisplay(midlet).setCurrent(this);
		loop = new Thread(this);
		loop.start();
	}

	static void initSave()
	{
		// Rows are difficulty 0..3 and columns opponent 0..7, the ranges the menu keeps them in.
		won = new int[4][8];
		lost = new int[4][8];
		difficulty = 0;
		opponent = 0;
	}

	final int difficulty() {return difficulty; }

	/**
	 * 0 is the menu, 1 the wait for another phone, 43 a match, which starts here with the near
	 * side to serve.
	 */
	final void setScreen(int screen)
	{
		if(screen == 43)
		{
			ai = new AiController(this);
			missiles.initPool();
			bounceCount = -1;
			score = new int[2];
			// The side equal to selectedUnit serves. Clearing keys stops a key still held from the
			// menu from carrying into the match.
			selectedUnit = 0;
			keys = 0;
		}
		this.screen = screen;
	}

	/**
	 * The lockstep starts again from a zero pair in slot 0 with the first step free to run.
	 */
	final void resetSession()
	{
		inputsFirst = new short[2];
		inputsSecond = new short[2];
		activeUnit = 0;
		peerReady = true;
		setScreen(0);
	}

	/** An input is kept for the next step, so both phones apply it at the same one. */
	final void recordInput(int side, short input)
	{
		if(side == 0) inputsFirst[1 - activeUnit] = input;
		else
			inputsSecond[1 - activeUnit] = input;
	}

	/**
	 * One packet holds the peer's input, low byte first. It waits until this phone has taken the
	 * last one, and lets go once the link is gone.
	 */
	final void handleMessage(String message)
	{
		// This spins while the last input is still unread; the loop clears peerReady when it takes
		// a step.
		while(peerReady && connected)
		{
			Thread.yield();
			try
			{
				Thread.sleep(1L);
			}
			catch(Exception e) {}
		}
		if(!connected) return;
		// Each char holds one byte, so 0x2001 arrives as 0x01 then 0x20. On the host the peer
		// plays side 1.
		recordInput(server ? 1 : 0, (short)(message.charAt(0) | message.charAt(1) << 8));
		peerReady = true;
	}

	/**
	 * One step of a match: the ring moves on, a bounce is judged, then a swinging unit may hit.
	 */
	final void updateState()
	{
		missiles.advance();
		if(bouncePending)
		{
			bouncePending = false;
			Missile ball = missiles.missiles[missiles.head];
			int x = ball.posX >> 8;
			int y = ball.posY >> 8;
			// Only the side that did not hit last may fire, so side 0 being able to fire means
			// side 1 hit.
			int hitter = ai.units[0].canFire ? 1 : 0;
			// This is 1 when the ball is in the far half, which is side 1's.
			int half = y < viewTop + viewHeight / 2 ? 1 : 0;
			// A first bounce out of the court or on the hitter's own side loses. A second bounce
			// loses for the side whose half it lands in, so y = 300 gives the point to side 0.
			if(bounceCount == 1 && (x < viewLeft || x > viewRight || y < viewTop || y > viewTop + viewHeight || half == hitter)) point(1 - hitter);
			else
				if(bounceCount == 2) point(1 - half);
		}
		// A point just scored sets bounceCount to -1, which skips the swings.
		for(int i = 0; i < 2 && bounceCount != -1; i++) ai.units[i].swing();
	}

	private void point(int winner)
	{
		bounceCount = -1;
		missiles.initPool();
		for(int i = 0; i < 2; i++) ai.units[i] = new Unit(this, i);
		selectedUnit = winner;
		// Five points end the match. An online match adds nothing to the won and lost grids.
		if(++score[winner] < 5) return;
		if(online) connections.stopSession();
		else
		{
			(winner == 0 ? won : lost)[difficulty][opponent]++;
			setScreen(0);
		}
	}

	public final void run()
	{
		while(running)
		{
			synchronized(this)
			{
				// shutdown may have cleared running while the loop waited for the lock.
				if(!running) return;
				if(screen == 43 && !paused)
					if(!connected)
					{
						ai.applyInput(keys);
						updateState();
					}
					else
						if(online && peerReady)
						{
							activeUnit = 1 - activeUnit;
							peerReady = false;
							try
							{
								ai.applyInput(keys);
							}
							catch(RuntimeException e)
							{
								// The send fails once the channel has closed its queue.
								connections.stopSession();
							}
						}
				// The channel's threads stop when the link drops or the last send failed.
				Session session = connections.session;
				if(online && session != null && !session.channel.reader.isAlive() && !session.channel.writer.isAlive()) connections.stopSession();
			}
			repaint();
			try
			{
				// This gives about 14 steps a second.
				Thread.sleep(70L);
			}
			catch(Exception e) {}
		}
	}

	/** Held by the loop while it steps, so it stops between two steps. */
	final synchronized void shutdown()
	{
		running = false;
		connections.stopSession();
	}

	final void release()
	{
		ai = null;
		missiles = null;
		connections = null;
		spriteShadow = null;
		spriteBall = null;
	}

	protected final void showNotify() {paused = false; }

	protected final void hideNotify() {paused = true; }

	private int code(int keyCode)
	{
		int action = 0;
		try
		{
			// This throws for a key code the device does not know, and action then stays 0.
			action = getGameAction(keyCode);
		}
		catch(Exception e) {}
		// A digit key counts even if getGameAction maps it elsewhere. An unmapped key gives 0.
		for(int i = 0; i < 5; i++) if(action == ACTIONS[i] || keyCode == NUMBERS[i]) return CODES[i];
		return 0;
	}

	protected final synchronized void keyPressed(int keyCode)
	{
		int code = code(keyCode);
		if(screen == 43)
		{
			keys |= code;
			// Any other key leaves the match; over Bluetooth that ends the session.
			if(code != 0) return;
			if(connected) connections.stopSession();
			else
				setScreen(0);
		}
		else
			if(screen == 1) connections.stopSession();
			else
				if(code == 0x2001 || code == 0x402) cursor = (cursor + (code == 0x402 ? 1 : 5)) % 6;
				else
					if(code == 0x84 || code == 0x208)
					{
						int step = code == 0x208 ? 1 : -1;
						// Adding 4 or 8 keeps the remainder non-negative when stepping down from
						// 0.
						if(cursor == 0) difficulty = (difficulty + step + 4) % 4;
						if(cursor == 1) opponent = (opponent + step + 8) % 8;
					}
					else
						if(code == 0x110) choose();
		repaint();
	}

	protected final synchronized void keyReleased(int keyCode)
	{
		keys &= ~code(keyCode);
	}

	private void choose()
	{
		if(cursor == 2) setScreen(43);
		else
			if(cursor == 3)
			{
				// This is set before screen 1 is painted, because paint reads worker to pick its
				// text.
				connections.worker = new Worker(connections);
				setScreen(1);
				new Thread(connections.worker).start();
			}
			else
				if(cursor == 4)
				{
					connections.ticker = new Ticker(connections);
					setScreen(1);
					new Thread(connections.ticker).start();
				}
				else
					if(cursor == 5) ((MainMidlet)midlet).destroyApp(true);
	}

	protected final void paint(Graphics g)
	{
		int w = getWidth();
		g.setColor(0x206020);
		g.fillRect(0, 0, w, getHeight());
		g.setColor(0xffffff);
		if(screen == 43 && ai != null)
		{
			line(g, 0, 0, 1024, 0);
			line(g, 0, viewHeight, 1024, viewHeight);
			line(g, 0, 0, 0, viewHeight);
			line(g, 1024, 0, 1024, viewHeight);
			line(g, 0, viewHeight / 2, 1024, viewHeight / 2);
			g.drawString(score[0] + " : " + score[1], w / 2, 0, Graphics.TOP | Graphics.HCENTER);
			// The far unit is drawn first so the near one covers it.
			for(int i = 1; i >= 0; i--)
			{
				Unit unit = ai.units[i];
				g.setColor(i == 0 ? 0x4080ff : 0xff4040);
				g.fillRect(screenX(unit.centerX(), unit.centerY()) - 4, screenY(unit.centerY()) - 14, 8, 14);
			}
			missiles.draw(g);
		}
		else
			if(screen == 1) g.drawString(connections.worker != null ? "Waiting for a phone" : "Looking for a phone", w / 2, 40, Graphics.TOP | Graphics.HCENTER);
			else
			{
				// Values are shown from 1 although they are stored from 0.
				String[] values = {" " + (difficulty + 1), " " + (opponent + 1), "", "", "", ""};
				for(int i = 0; i < 6; i++) g.drawString((i == cursor ? "> " : "") + MENU[i] + values[i], w / 2, 20 + i * 20, Graphics.TOP | Graphics.HCENTER);
				g.drawString("Won " + won[difficulty][opponent] + "  Lost " + lost[difficulty][opponent], w / 2, 150, Graphics.TOP | Graphics.HCENTER);
			}
	}

	private void line(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.drawLine(screenX(x1, y1), screenY(y1), screenX(x2, y2), screenY(y2));
	}

	/** The court narrows with distance, to half the screen's width at the far baseline. */
	final int screenX(int x, int y)
	{
		// On a 240-pixel screen the far baseline (y 0) is 120 wide starting at x 60, and the near
		// one is 240 wide. x 512 maps to 120 on both.
		int width = getWidth() * (viewHeight + y) / (2 * viewHeight);
		return (getWidth() - width) / 2 + x * width / 1024;
	}

	final int screenY(int y)
	{
		// The top fifth holds the score, and the near baseline sits 6 pixels above the bottom. A
		// 320-pixel screen gives 64 to 314.
		return getHeight() / 5 + y * (getHeight() * 4 / 5 - 6) / viewHeight;
	}

	/** Anchor 0 centres the sprite on the point. */
	static void drawSprite(Graphics g, Image image, int x, int y, int anchor)
	{
		g.drawImage(image, x, y, anchor == 0 ? Graphics.HCENTER | Graphics.VCENTER : anchor);
	}

	/** A filled ellipse on a clear ground. */
	private static Image sprite(int w, int h, int color)
	{
		int[] rgb = new int[w * h];
		for(int i = 0; i < rgb.length; i++)
		{
			// Offsets from the centre are in half pixels, so odd and even sizes both stay in
			// integers; for w 9, dx runs -8..8.
			int dx = 2 * (i % w) - w + 1;
			int dy = 2 * (i / w) - h + 1;
			// This is (dx/w)² + (dy/h)² ≤ 1 multiplied through by w²h².
			if(dx * dx * h * h + dy * dy * w * w <= w * w * h * h) rgb[i] = color;
		}
		// Pixels left at 0 are fully clear, since alpha is processed.
		return Image.createRGBImage(rgb, w, h, true);
	}
}
