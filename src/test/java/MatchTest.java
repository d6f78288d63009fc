/*
 * Tests a match against the phone through real key presses, then steps paused matches by hand. The
 * hand-stepped tests check how bounces score, how the fifth point lands in the won or lost grid,
 * where the phone moves after a return, how a ball slows at each bounce and how the 75-slot ring
 * is searched.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** A match against the phone, and the ball and rules that it rests on. */
public class MatchTest
{
	/** Drops the loop's steps, so that a test steps the match itself. */
	static GameCanvas pausedMatch() throws Exception
	{
		GameCanvas game = MidletTest.game();
		synchronized(game)
		{
			game.paused = true;
			game.setScreen(43);
		}
		return game;
	}

	/** A shot by one side from y along dirY, stepped until the point ends; the winner. */
	static int rally(GameCanvas game, int hitter, int y, int dirY)
	{
		int[] before = {game.score[0], game.score[1]};
		// updateState takes side 1 as the hitter when unit 0 may fire, so setting the receiver's
		// flag picks the side this shot counts for; after a point both units are new, with the
		// flag clear.
		game.ai.units[1 - hitter].canFire = true;
		game.missiles.fire(512, y, 40, 0, dirY, 40, 40);
		// point() sets bounceCount to -1, which ends the loop; the 150-step bound stops a shot
		// that never scores, and then -1 is returned.
		for(int i = 0; i < 150 && game.bounceCount != -1; i++) game.updateState();
		return game.score[0] > before[0] ? 0 : game.score[1] > before[1] ? 1 : -1;
	}

	@Test
	public void matchAgainstThePhone() throws Exception
	{
		GameCanvas game = MidletTest.game();
		GameCanvas.opponent = 0;
		game.paused = false;
		// Each 8 moves the cursor down one of six items, so from cursor c it takes (8 - c) % 6
		// presses to reach 2, Play; from 5 that is 3 presses.
		MidletTest.press(game, Canvas.KEY_NUM8, (8 - game.cursor) % 6);
		MidletTest.press(game, Canvas.KEY_NUM5, 1);
		assertEquals(43, game.screen);
		game.keyPressed(Canvas.KEY_NUM6);
		Thread.sleep(300);
		game.keyReleased(Canvas.KEY_NUM6);
		assertTrue(game.ai.units[0].centerX() > 512);
		game.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(200);
		game.keyReleased(Canvas.KEY_NUM5);
		boolean returned = false;
		// After the serve no key is held, so the point should go to the phone; unit 0 being
		// allowed to fire at some point shows the phone returned the ball first.
		for(int i = 0; i < 100 && game.score[0] + game.score[1] == 0; i++)
		{
			returned |= game.ai.units[0].canFire;
			Thread.sleep(50);
		}
		assertTrue(returned);
		assertEquals(1, game.score[1]);
	}

	@Test
	public void bouncesGiveThePointToTheRightSide() throws Exception
	{
		GameCanvas game = pausedMatch();
		// out over the far baseline, in the hitter's own half, a second bounce in the far half
		assertEquals(1, rally(game, 0, 824, -600));
		assertEquals(1, rally(game, 0, 824, 0));
		assertEquals(0, rally(game, 0, 824, -213));
		assertEquals(0, rally(game, 1, 200, 600));
		assertEquals(1, rally(game, 1, 200, 213));
		assertEquals(1, game.selectedUnit);
	}

	@Test
	public void fifthPointAddsToTheRightGrid() throws Exception
	{
		int[] side = {0, 1};
		for(int i = 0; i < 2; i++)
		{
			GameCanvas game = pausedMatch();
			int wonBefore = GameCanvas.won[GameCanvas.difficulty][GameCanvas.opponent];
			int lostBefore = GameCanvas.lost[GameCanvas.difficulty][GameCanvas.opponent];
			// One more point makes five, so point() records the match: a side 0 win adds to won, a
			// side 1 win to lost, and the menu returns.
			game.score[side[i]] = 4;
			assertEquals(side[i], rally(game, side[i], side[i] == 0 ? 824 : 200, side[i] == 0 ? -213 : 213));
			assertEquals(0, game.screen);
			assertEquals(wonBefore + 1 - i, GameCanvas.won[GameCanvas.difficulty][GameCanvas.opponent]);
			assertEquals(lostBefore + i, GameCanvas.lost[GameCanvas.difficulty][GameCanvas.opponent]);
		}
	}

	@Test
	public void phoneTakesItsPlaceAfterItsReturn() throws Exception
	{
		GameCanvas game = pausedMatch();
		Unit unit = game.ai.units[1];
		game.missiles.missiles[game.missiles.head].posX = 800 << 8;
		unit.mode = 4;
		for(int i = 0; i < 60 && unit.mode != 5; i++) game.ai.applyInput((short)0);
		assertEquals(5, unit.mode);
		assertEquals(600, unit.centerX(), unit.speed);
	}

	@Test
	public void ballLosesBounceSpeedAtEachBounce() throws Exception
	{
		Missile ball = new Missile(pausedMatch());
		ball.launch(0, 0, 40, 0, 0, 20, 20);
		int bounces = 0;
		for(int i = 0; i < 40 && bounces < 2; i++)
		{
			ball.advance();
			if(ball.altitude == 0)
			{
				bounces++;
				// Both speeds are 8.8 fixed point and lose 3 whole units per bounce: 20 becomes
				// 17, then 14.
				assertEquals(20 - 3 * bounces, ball.bounceSpeed >> 8);
				assertEquals(20 - 3 * bounces, ball.verticalSpeed >> 8);
			}
		}
		assertEquals(2, bounces);
	}

	@Test
	public void ringFindsTheRightSlots() throws Exception
	{
		MissilePool pool = pausedMatch().missiles;
		pool.head = 74;
		pool.fire(512, 824, 40, 0, -213, 40, 40);
		// With head at 74 the shot's slots wrap past 74 to 0, and the lookup for a y just short of
		// 824 must find slot 0.
		assertSame(pool.missiles[0], pool.findMissileAt(823));
		Missile stop = pool.findMissileAt(-1000);
		assertEquals(1, stop.bounces);
		assertEquals(2, pool.missiles[(pool.activeIndices[1] + 75) % 75].bounces);
		pool.head = 0;
		pool.fire(512, 824, 40, 0, -213, 40, 40);
		Missile apex = pool.findTarget();
		for(int i = pool.activeIndices[0]; i < pool.activeIndices[1]; i++) assertTrue(pool.missiles[i].altitude <= apex.altitude);
		assertTrue(apex.altitude > 0);
		// the same shot with its second bounce past the ring's end
		int altitude = apex.altitude;
		pool.head = 74 - pool.activeIndices[0];
		pool.fire(512, 824, 40, 0, -213, 40, 40);
		assertEquals(altitude, pool.findTarget().altitude);
		// each step that an advance adds counts on from the newest one's bounces
		for(int i = 0; i < 30; i++) pool.advance();
		for(int i = 1; i < 75; i++) assertTrue(pool.missiles[(pool.head + i) % 75].bounces >= pool.missiles[(pool.head + i - 1) % 75].bounces);
	}
}
