/*
 * Runs MainMidlet inside a headless MicroEmulator with in-memory record stores. It checks start
 * and resume, that menu choices and won/lost records survive exit and restart, and that the exit
 * item stops the loop and saves.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Start, choices and records, exit: MainMidlet as MicroEmulator starts it. */
public class MidletTest
{
	static MainMidlet midlet;

	/**
	 * The running canvas at its menu; after an exit the same emulator, with its record stores,
	 * starts it anew.
	 */
	static GameCanvas game() throws Exception
	{
		if(MIDletBridge.getMicroEmulator() == null) Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMidlet"});
		else
			if(MainMidlet.game == null) ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		for(int i = 0; MainMidlet.game == null && i < 100; i++) Thread.sleep(50);
		midlet = (MainMidlet)MainMidlet.game.midlet;
		// Resetting to the menu lets each test count key presses from the cursor, whatever the
		// last test left.
		MainMidlet.game.setScreen(0);
		return MainMidlet.game;
	}

	static void press(GameCanvas game, int keyCode, int times)
	{
		for(int i = 0; i < times; i++)
		{
			game.keyPressed(keyCode);
			game.keyReleased(keyCode);
		}
	}

	@Test
	public void startShowsTheGameAndResumeKeepsIt() throws Exception
	{
		GameCanvas game = game();
		for(int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != game; i++) Thread.sleep(50);
		assertSame(game, Display.getDisplay(midlet).getCurrent());
		assertTrue(game.loop.isAlive());
		midlet.pauseApp();
		midlet.startApp();
		assertSame(game, MainMidlet.game);
	}

	@Test
	public void choicesAndRecordsSurviveExitAndStart() throws Exception
	{
		GameCanvas game = game();
		// Each 2 moves the cursor up one, so cursor presses bring it to 0, Difficulty; 6 then
		// steps difficulty d forward (5 - d) % 4 times to reach 1.
		press(game, Canvas.KEY_NUM2, (game.cursor + 6) % 6);
		press(game, Canvas.KEY_NUM6, (5 - GameCanvas.difficulty) % 4);
		press(game, Canvas.KEY_NUM8, 1);
		// Each 4 steps the opponent back one, and opponent + 3 presses leave it 3 below its start,
		// which is 5 modulo 8.
		press(game, Canvas.KEY_NUM4, (GameCanvas.opponent + 3) % 8);
		GameCanvas.lost[1][5] = 7;
		midlet.destroyApp(true);
		assertNull(MainMidlet.game);
		game();
		assertTrue(MainMidlet.saveLoaded);
		assertEquals(1, GameCanvas.difficulty);
		assertEquals(5, GameCanvas.opponent);
		assertEquals(7, GameCanvas.lost[1][5]);
		assertEquals(0, GameCanvas.won[1][5]);
	}

	@Test
	public void exitItemSavesAndStopsTheLoop() throws Exception
	{
		GameCanvas game = game();
		GameCanvas.won[2][3] = 9;
		// From cursor c, (11 - c) % 6 presses of 8 reach item 5, Exit.
		press(game, Canvas.KEY_NUM8, (11 - game.cursor) % 6);
		press(game, Canvas.KEY_NUM5, 1);
		game.loop.join(2000);
		assertFalse(game.loop.isAlive());
		assertNull(MainMidlet.game);
		RecordStore store = RecordStore.openRecordStore("sav", false);
		// The test expects won[2][3] as byte 9 + 2 * (2 * 8 + 3) = 47 of record 1.
		assertEquals(9, store.getRecord(1)[9 + 2 * (2 * 8 + 3)]);
		store.closeRecordStore();
	}
}
