import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Missile
{
	private GameCanvas game;
	public int posX;
	public int posY;
	public int velocityY;
	public int index;
	public int velocityX;
	public int bounceSpeed;
	public int dirX;
	public int dirY;
	public int height;
	public boolean active;
	public int phase;
	public int timer;
	public Missile(GameCanvas game)
	{
		this.game = game;
		index = 0;
		posX = 0;
		posY = 0;
		velocityY = 0;
		bounceSpeed = 0;
		velocityX = 0;
		dirX = 0;
		dirY = 0;
		height = 0;
		phase = 0;
		timer = 0;
		active = false;
	}
	
	public final void copyFrom(Missile other)
	{
		posX = other.posX;
		posY = other.posY;
		velocityY = other.velocityY;
		velocityX = other.velocityX;
		dirX = other.dirX;
		dirY = other.dirY;
		bounceSpeed = other.bounceSpeed;
		height = other.height;
		active = other.active;
		phase = other.phase;
		timer = other.timer;
	}
	
	/**
	 * Positions and speeds are fixed point with 8 fraction bits. Each call adds 66 to phase and
	 * runs one physics tick per full 64, so about 1.03 ticks per call.
	 */
	public final void advance()
	{
		phase += 66;
		while(phase >= 64)
		{
			velocityX += -game.missiles.speedFixed;
			phase -= 64;
			velocityY += velocityX;
			// On reaching the ground the bounce speed drops by 3 whole units and becomes the new
			// upward speed; phase 63 makes the next call tick at once.
			if(velocityY >> 8 <= 0)
			{
				bounceSpeed -= 768;
				if(bounceSpeed >> 8 < 0) bounceSpeed = 0;
				velocityX = (bounceSpeed >> 8) << 8;
				velocityY = 0;
				phase = 63;
				if(height >> 8 > 5) height -= 7680;
			}
		}

		if(height >> 8 > 5)
		{
			timer += 66;
			if(timer >= 125)
			{
				height -= 64;
				timer -= 125;
			}
			// Horizontal drift scales with whole height: height 20 and dir 1 moves 34 fixed-point
			// units.
			posX += dirX * (height >> 8) * 170 / 100;
			posY += dirY * (height >> 8) * 170 / 100;
		}
	}
	
	public final void draw(Graphics g)
	{
		if(active)
		{
			g.setClip(0, 0, ((Canvas)game).getWidth(), ((Canvas)game).getHeight());
			int screenX = game.screenX(posX >> 8, posY >> 8);
			int screenY2 = game.screenY(posY >> 8);
			// The head is drawn above the body by five sixths of the current vertical speed.
			int screenY1 = game.screenY((posY >> 8) - (velocityY >> 8) * 5 / 6);
			GameCanvas.drawSprite(g, game.spriteBody, screenX, screenY2, 0);
			GameCanvas.drawSprite(g, game.spriteHead, screenX, screenY1, 0);
		}
	}
	public final void launch(int startX, int startY, int height, int dirX, int dirY, int velocityX, int bounceSpeed)
	{
		posX = startX << 8;
		posY = startY << 8;
		this.height = height << 8;
		this.dirX = dirX;
		this.dirY = dirY;
		this.bounceSpeed = bounceSpeed << 8;
		phase = 0;
		timer = 0;
		this.velocityX = velocityX << 8;
		// velocityY is only set when both speeds are equal; otherwise it keeps its earlier value.
		if(velocityX == bounceSpeed) velocityY = (this.velocityX >> 8) << 8;
		active = true;
	}
}
