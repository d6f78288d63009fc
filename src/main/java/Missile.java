/*
 * Holds one ball's state in fixed point, where values are whole units shifted left by 8. launch
 * sets the initial motion. advance steps one frame: gravity sub-steps with damped bounces, then
 * horizontal drift that slows over time. draw renders a shadow at ground position with the ball
 * raised by its altitude. copyFrom copies every field except bounces, which the pool sets.
 */
import javax.microedition.lcdui.Graphics;

public final class Missile
{
	private GameCanvas game;
	public int posX;
	public int posY;
	public int altitude;
	public int bounces;
	public int verticalSpeed;
	public int bounceSpeed;
	public int dirX;
	public int dirY;
	public int groundSpeed;
	public boolean active;
	public int phase;
	public int timer;
	public Missile(GameCanvas game)
	{
		this.game = game;
		bounces = 0;
		posX = 0;
		posY = 0;
		altitude = 0;
		bounceSpeed = 0;
		verticalSpeed = 0;
		dirX = 0;
		dirY = 0;
		groundSpeed = 0;
		phase = 0;
		timer = 0;
		active = false;
	}
	
	public final void copyFrom(Missile other)
	{
		posX = other.posX;
		posY = other.posY;
		altitude = other.altitude;
		verticalSpeed = other.verticalSpeed;
		dirX = other.dirX;
		dirY = other.dirY;
		bounceSpeed = other.bounceSpeed;
		groundSpeed = other.groundSpeed;
		active = other.active;
		phase = other.phase;
		timer = other.timer;
	}
	
	public final void advance()
	{
		// Each call adds 66 and runs one 64-unit sub-step, keeping the remainder. The remainder
		// grows by 2 per call, so roughly every 32nd call runs two sub-steps.
		phase += 66;
		while(phase >= 64)
		{
			verticalSpeed -= game.missiles.gravity;
			phase -= 64;
			altitude += verticalSpeed;
			// On touching the ground, the bounce speed drops by 3 whole units and stops at 0. The
			// new upward speed keeps only the whole part, and altitude is reset. Phase 63 makes
			// the next call run two sub-steps. Ground speed loses 30 whole units (7680) if it is
			// above 5.
			if(altitude >> 8 <= 0)
			{
				bounceSpeed -= 768;
				if(bounceSpeed >> 8 < 0) bounceSpeed = 0;
				verticalSpeed = (bounceSpeed >> 8) << 8;
				altitude = 0;
				phase = 63;
				if(groundSpeed >> 8 > 5) groundSpeed -= 7680;
			}
		}

		// Drift only happens while whole ground speed exceeds 5. Each 125 timer units, about every
		// two calls, it loses 64, a quarter of a whole unit.
		if(groundSpeed >> 8 > 5)
		{
			timer += 66;
			if(timer >= 125)
			{
				groundSpeed -= 64;
				timer -= 125;
			}
			// Horizontal drift scales with whole ground speed: 20 and dir 1 moves 34 fixed-point
			// units.
			posX += dirX * (groundSpeed >> 8) * 170 / 100;
			posY += dirY * (groundSpeed >> 8) * 170 / 100;
		}
	}
	
	public final void draw(Graphics g)
	{
		if(active)
		{
			// The clip is reset to the full screen so that clipping left by earlier drawing cannot
			// cut the ball off.
			g.setClip(0, 0, game.getWidth(), game.getHeight());
			int screenX = game.screenX(posX >> 8, posY >> 8);
			int screenY2 = game.screenY(posY >> 8);
			// The ball is drawn above its shadow by five sixths of its altitude.
			int screenY1 = game.screenY((posY >> 8) - (altitude >> 8) * 5 / 6);
			GameCanvas.drawSprite(g, game.spriteShadow, screenX, screenY2, 0);
			GameCanvas.drawSprite(g, game.spriteBall, screenX, screenY1, 0);
		}
	}
	public final void launch(int startX, int startY, int groundSpeed, int dirX, int dirY, int verticalSpeed, int bounceSpeed)
	{
		// Whole-unit arguments are turned into fixed point here; dirX and dirY stay plain
		// multipliers.
		posX = startX << 8;
		posY = startY << 8;
		this.groundSpeed = groundSpeed << 8;
		this.dirX = dirX;
		this.dirY = dirY;
		this.bounceSpeed = bounceSpeed << 8;
		phase = 0;
		timer = 0;
		this.verticalSpeed = verticalSpeed << 8;
		// altitude is only set when both speeds are equal; otherwise it keeps its earlier value.
		if(verticalSpeed == bounceSpeed) altitude = (this.verticalSpeed >> 8) << 8;
		active = true;
	}
}
