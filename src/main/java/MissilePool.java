/*
 * Precomputes a ball trajectory in a ring of 75 Missile slots, with one frame per slot. fire
 * launches at head and fills the next 74 slots by copying and advancing each previous slot. It
 * also records in activeIndices the first two slots where the ball bounces. advance moves head one
 * slot per frame and computes a new newest slot, so the ring keeps holding 75 frames ahead.
 * findTarget and findMissileAt search ahead of head for the AI.
 */
import javax.microedition.lcdui.Graphics;

public final class MissilePool
{
	public GameCanvas game;
	public Missile[] missiles;
	public int head;
	public int count;
	public int[] activeIndices;
	public int activeCount;
	public int widthFixed;
	public int width;
	public int heightFixed;
	public int height;
	public int gravity;

	public MissilePool(GameCanvas game)
	{
		this.game = game;
		activeIndices = new int[2];
		// activeCount -1 means no bounce slot has been recorded yet, and unused entries in
		// activeIndices stay -1.
		activeCount = -1;
		for(int i = 0; i < 2; i++) activeIndices[i] = -1;

		count = 75;
		missiles = new Missile[count];
		initPool();
		// In whole units, width is 60, height is 100 and gravity is 9 per sub-step.
		widthFixed = 15360;
		gravity = 2304;
		heightFixed = 25600;
		width = widthFixed >> 8;
		height = heightFixed >> 8;
	}
	
	public final void initPool()
	{
		for(int i = 0; i < count; i++) missiles[i] = new Missile(game);
		head = 0;
	}
	
	public final void draw(Graphics g)
	{
		missiles[head].draw(g);
	}
	
	/**
	 * Walks forward from head, stopping before any slot on its second bounce or at the first slot
	 * whose Y is at or below stopY. It returns the last slot examined, which is head itself if the
	 * next slot is already on its second bounce.
	 */
	public final Missile findMissileAt(int stopY)
	{
		int i = head;
		Missile close = missiles[i];
		for(int tmp = 0; tmp < count - 1; tmp++)
		{
			i = (i + 1) % count;
			if(missiles[i].bounces == 2) break;
			close = missiles[i];
			if(close.posY >> 8 <= stopY) break;
		}
		return close;
	}
	
	public final void advance()
	{
		// The slot after the newest one is the current head, which is leaving the ring; it is
		// overwritten with the trajectory's next frame before head moves on.
		int newest = (head + count - 1) % count;
		stepMissile(newest, missiles[newest].bounces);
		head = (head + 1) % count;
		// The bounce is counted as the head reaches a ground-contact slot, unless game.bounceCount
		// is -1.
		if(missiles[head].altitude >> 8 == 0 && missiles[head].bounceSpeed >> 8 > 0 && game.bounceCount != -1)
		{
			game.bounceCount++;
			game.bouncePending = true;
		}
	}
	
	public final void fire(int startX, int startY, int groundSpeed, int dirX, int dirY, int verticalSpeed, int bounceSpeed)
	{
		activeCount = -1;
		for(int tmp = 0; tmp < 2; tmp++) activeIndices[tmp] = -1;

		missiles[head].launch(startX, startY, groundSpeed, dirX, dirY, verticalSpeed, bounceSpeed);
        int i = head;
        int bounce = 0;
		for(int j = 0; j < count - 1; j++)
		{
			// The running bounce count is passed on, so each slot's bounces field holds the number
			// of ground contacts up to and including that slot.
			if(stepMissile(i, bounce)) bounce++;
			i = (i + 1) % count;
		}
		game.fireReady = true;
		game.bounceCount = 0;
		// Each unit that is not active is set to mode 5 so the AI can choose a new target.
		for(int n = 0; n < 2; n++)
			if(game.ai.units[n] != null && !game.ai.unitActive[n])
			{
				game.ai.units[n].mode = 5;
				if(game.ai.units[n].mode <= 3) game.ai.units[n].mode = 0;
			}
	}
	
	private boolean stepMissile(int prev, int bounce)
	{
		boolean bounced = false;
		int i = (prev + 1) % count;
		missiles[i].copyFrom(missiles[prev]);
		missiles[i].advance();
		if(missiles[i].altitude >> 8 == 0 && missiles[i].bounceSpeed >> 8 > 0)
		{
			bounced = true;
			bounce++;
		}
		missiles[i].bounces = bounce;
		// Only the first two ground contacts are recorded, giving findTarget the span between
		// them.
		if(activeCount + 1 < 2 && missiles[i].altitude >> 8 == 0 && missiles[i].bounceSpeed >> 8 > 0)
		{
			activeCount++;
			activeIndices[activeCount] = i;
		}
		return bounced;
	}
	
	public final Missile findTarget()
	{
		int bestIndex = activeIndices[0];
		int x = missiles[bestIndex].posX >> 8;
		int y = missiles[bestIndex].posY >> 8;
		// Returns null when the first bounce lies more than 10 units outside the view's left,
		// right or top edge, or below half the view height.
		if(x < game.viewLeft - 10 || x > game.viewRight + 10 || y < game.viewTop - 10 || y > game.viewHeight / 2 + 10) return null;
		// Searches the slots between the first and second bounce, on past the ring's end, for the
		// highest point.
		int last = activeIndices[1] < bestIndex ? activeIndices[1] + count : activeIndices[1];
		// For example, with the bounces at slots 70 and 5, last is 80, so slots 71..79 are scanned
		// as i % 75, that is 71..74 then 0..4.
		for(int i = bestIndex + 1; i < last; i++)
			if(missiles[i % count].altitude >> 8 > missiles[bestIndex].altitude >> 8) bestIndex = i % count;
		return missiles[bestIndex];
	}
}
