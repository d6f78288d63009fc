/**
 * One side's player. Its position is its centre in field units; the input codes move it by its
 * speed, and fire serves or starts a swing.
 */
public final class Unit
{
	public GameCanvas game;
	public int side;
	public int typeId;
	public int kind;
	public int rank;
	public int speed;
	public int hitChance;
	public int reach;
	public int x;
	public int y;
	public int homeX;
	public int homeY;
	public int minY;
	public int maxY;
	public int targetX;
	public int targetY;
	public int deltaX;
	public int deltaY;
	public int jitterX;
	public int jitterY;
	public int mode;
	public boolean arrivedX;
	public boolean arrivedY;
	public boolean done;
	public boolean busy;
	public boolean canFire;

	/**
	 * Side 1 against the phone is the chosen opponent; over a link both phones take type 1, as
	 * neither knows the other's choice.
	 */
	public Unit(GameCanvas game, int side)
	{
		this.game = game;
		this.side = side;
		// Opponent 6 gives type 7 at row 108: kind 3, speed 8.
		typeId = side == 1 && !game.connected ? GameCanvas.opponent + 1 : 1;
		rank = game.difficulty() + 1;
		int row = (typeId - 1) * 18;
		kind = GameCanvas.unitTable[row];
		speed = GameCanvas.unitTable[row + 1];
		// Rank 1..4 follows difficulty 0..3, so type 1 at rank 4 gets 20 + 30 = 50.
		hitChance = GameCanvas.unitTable[row + 2] + game.levelTable[2][rank - 1];
		reach = GameCanvas.unitTable[row + 3];
		int half = game.viewHeight / 2;
		// Each side keeps 32 units clear of the net line, within its own half.
		minY = side == 0 ? half + 32 : game.viewTop;
		maxY = side == 0 ? game.viewTop + game.viewHeight : half - 32;
		homeX = 512;
		homeY = side == 0 ? game.viewHeight - 200 : 200;
		x = homeX;
		y = homeY;
	}

	public final int centerX() {return x; }

	public final int centerY() {return y; }

	public final void applyInput(short input)
	{
		if((input & 0x84) != 0) x -= speed;
		if((input & 0x208) != 0) x += speed;
		if((input & 0x2001) != 0) y -= speed;
		if((input & 0x402) != 0) y += speed;
		// x stays on the court, and y stays within the side's own band.
		x = Math.max(0, Math.min(1024, x));
		y = Math.max(minY, Math.min(maxY, y));
		// Fire does nothing while a swing is already armed.
		if((input & 0x110) == 0 || busy) return;
		if(game.selectedUnit == side)
		{
			// This is cleared so the serve goes off only once.
			game.selectedUnit = -1;
			shoot(40, 2);
		}
		else
			if(canFire) busy = true;
	}

	public final void update()
	{
		// Being within one step counts as arrived, since a move of speed could otherwise step past
		// the target.
		if(Math.abs(targetX - x) <= speed) arrivedX = true;
		if(Math.abs(targetY - y) <= speed) arrivedY = true;
	}

	/** A swing hits the live ball back once it is within reach. */
	final void swing()
	{
		Missile ball = game.missiles.missiles[game.missiles.head];
		// Reach is a square around the unit, not a circle.
		if(busy && Math.abs((ball.posX >> 8) - x) <= reach && Math.abs((ball.posY >> 8) - y) <= reach) shoot(36, 4);
	}

	/**
	 * Aims at the middle of the other half, away from where it stands, offset by its jitter
	 * (jitterY in hundredths). Ground speed 40 moves the ball dir * 68 / 256 a tick and it first
	 * lands about 10 ticks later, so dir is the distance * 256 / 680. A serve starts as high as it
	 * rises; a return keeps the ball's altitude.
	 */
	private void shoot(int rise, int nextMode)
	{
		// From x 800 this aims at 512 - 144 = 368.
		int aimX = 512 + (512 - x) / 2 + jitterX;
		int aimY = game.viewTop + (side == 0 ? game.viewHeight / 4 : game.viewHeight * 3 / 4) + jitterY / 100;
		// From (512, 824) to the far middle at 256, dirY is (256 - 824) * 256 / 680 = -213.
		game.missiles.fire(x, y, 40, (aimX - x) * 256 / 680, (aimY - y) * 256 / 680, rise, 40);
		jitterX = 0;
		jitterY = 0;
		busy = false;
		canFire = false;
		// The other side now has to return the ball.
		game.ai.units[1 - side].canFire = true;
		if(!game.ai.unitActive[side]) mode = nextMode;
	}
}
