/*
 * Drives the two units each frame from one input word. In online play, applyInput clears some
 * bits, sends the word to the peer as two characters, records it, and calls game.updateState. It
 * then applies the recorded inputs of both sides to the two units. Offline, each active unit gets
 * the input directly. A unit that is not active is steered by a state machine over Unit.mode:
 * modes 0 and 5 idle, 1 and 6 move to a target, 2 returns home, 3 and 7 chase a missile, and 4
 * repositions. Targets come from game.missiles, and steerUnit turns the remaining deltas into
 * direction bits.
 */
import java.util.Random;

public final class AiController
{
	public GameCanvas game;
	public Unit[] units;
	public boolean[] unitActive;
	public boolean finished;
	public AiController(GameCanvas game)
	{
		this.game = game;
		units = new Unit[2];
		units[0] = new Unit(this.game, 0);
		units[1] = new Unit(this.game, 1);
		unitActive = new boolean[2];
		unitActive[0] = true; //first player unit is active.
		if(!game.online) unitActive[1] = false; //second player is ai in game.
		else
		    unitActive[1] = true;
	}
	
	public final void applyInput(short input)
	{
		if(game.online)
		{
			int n, m;
			// m is this device's side (server 0, client 1) and n is the peer's side.
			if(game.server) m = 0;
			else
				m = 1;
			if(m == 0) n = 1;
			else
				n = 0;
			short secondInput = input;
			// Against a kind-3 opponent the vertical steering bits are stripped: -8194 is ~0x2001
			// and -1027 is ~0x402, the same bit pairs that steerUnit uses for negative and
			// positive deltaY.
			if(units[n].kind == 3)
			{
				if((input & 0x2001) != 0x0) secondInput = (short)(input & -8194);
				if((input & 0x402) != 0x0) secondInput = (short)(secondInput & -1027);
			}
			
			byte[] bytes = new byte[2];
			// Low byte first, then high byte, each widened to a char from 0 to 255, so the
			// channel's ISO-8859-1 encoding sends those same two bytes; for example 0x0110 becomes
			// the chars 0x10, 0x01.
			bytes[0] = (byte)(secondInput << 8 >> 8);
			bytes[1] = (byte)(secondInput >> 8);
			String message = new String(new char[] {(char)(bytes[0] & 0xff), (char)(bytes[1] & 0xff)});
			game.connections.session.send(message);
			game.recordInput(m, secondInput);
			// Both units are driven from the recorded tables at game.activeUnit, not from the raw
			// input, so the local unit uses the same stored value as the peer's unit.
			short firstInput = game.inputsFirst[game.activeUnit];
			secondInput = game.inputsSecond[game.activeUnit];
			game.updateState();
			units[0].applyInput(firstInput);
			units[1].applyInput(secondInput);
			// finished is true whenever at least one of the two recorded inputs is nonzero.
			if(firstInput == 0x0 && secondInput == 0x0) finished = false;
			else
				finished = true;
			return;
		}
		for(int i = 0; i < units.length; i++)
		{
			if(units[i] != null)
			{
				short actualInput = input;
				// Offline play applies the same bit stripping as online play, judged against the
				// other unit, except under autoPlay.
				if(!game.autoPlay)
				{
					int o;
					if(i == 0) o = 1;
					else
						o = 0;
					if(units[o].kind == 3)
					{
						if((input & 0x2001) != 0x0) actualInput = (short)(input & -8194);
						if((input & 0x402) != 0x0) actualInput = (short)(actualInput & -1027);
					}
				}
			
				if(unitActive[i]) units[i].applyInput(actualInput);
				else
					if(!game.autoPlay)
					{
						Unit currentUnit = units[i];
						// When neither unit is active and the game is not paused, the computer
						// unit presses 0x110 every frame.
						if(!unitActive[0] && !unitActive[1] && !game.paused) currentUnit.applyInput((short)0x110);
						if(game.selectedUnit == currentUnit.side && !game.paused)
						    if(!currentUnit.busy)
								{
									currentUnit.applyInput((short)0x110);
									int p, q;
									// Difficulty sets the jitter ranges: 0 gives 36/46, 1 gives
									// 34/44, and any other value gives 30/40.
									if((p = game.difficulty()) == 0)
									{
										p = 36;
										q = 46;
									}
									else
										if(p == 1)
										{
											p = 34;
											q = 44;
										}
										else
										{
											p = 30;
											q = 40;
										}
									Random rnd = new Random();
									// Java's % keeps the sign, so with p = 30 jitterX lies in
									// -29..29, and with q = 40 jitterY is one of 0, -100, ...,
									// -3900.
									currentUnit.jitterX = rnd.nextInt() % p;
									currentUnit.jitterY = Math.abs(rnd.nextInt() % q) * -100;
								}
						
						{
							int r;
							if(currentUnit.side == 0) r = 1;
							else
								r = 0;
							
							// A new target is only sought once per fire, while game.fireReady is
							// still true.
							if(currentUnit.canFire && game.fireReady && (units[r].kind != 3 || GameCanvas.unitTable[(units[r].typeId - 1) * 18 + 4] == game.levelTable[4][units[r].rank - 1]))
							{
								// Target selection only starts from the idle modes 0 or 5, and
								// only when no pending target or lock exists.
								if(currentUnit.kind != 3 && (currentUnit.mode == 0 || currentUnit.mode == 5) && game.pendingTarget == -1 && !game.targetLocked)
								{
									Missile targetMissile = null;
									// A NullPointerException during lookup leaves targetMissile
									// null, so no chase starts.
									try
									{
										// findTarget picks the highest point between the first two
										// bounces, while findMissileAt picks the trajectory slot
										// whose Y first reaches the unit's centre.
										if(units[r].kind != 3 && currentUnit.mode != 5) targetMissile = game.missiles.findTarget();
										else
										{
											targetMissile = game.missiles.findMissileAt(currentUnit.centerY());
											// altitude is fixed point with 8 fraction bits, so >>
											// 8 >= 300 means a whole altitude of 300 or more.
											if(currentUnit.mode == 5 && targetMissile.altitude >> 8 >= 300)
											{
												Random rndTest;
												// maxTest is 0..99, so a hitChance of 40 switches to
												// the highest-point target for 41 of the 100 values.
												int maxTest = Math.abs((rndTest = new Random()).nextInt() % 100);
												if(maxTest <= currentUnit.hitChance) targetMissile = game.missiles.findTarget();
											}
										}
									}
									catch(NullPointerException e)
									{}
									// Cleared even when no target was found, so a single fire
									// gives at most one selection attempt.
									game.fireReady = false;
									if(targetMissile != null)
									{
										if(currentUnit.mode == 5) currentUnit.mode = 7;
										else
											currentUnit.mode = 3;
										// Positions are whole units (fixed point >> 8); only Y is
										// clamped to the unit's [minY, maxY] range.
										currentUnit.targetX = targetMissile.posX >> 8;
										currentUnit.targetY = targetMissile.posY >> 8;
										if(currentUnit.targetY > currentUnit.maxY) currentUnit.targetY = currentUnit.maxY;
										else
											if(currentUnit.targetY < currentUnit.minY) currentUnit.targetY = currentUnit.minY;
										currentUnit.deltaX = currentUnit.targetX - currentUnit.centerX();
										currentUnit.deltaY = currentUnit.targetY - currentUnit.centerY();
										currentUnit.arrivedY = false;
										currentUnit.arrivedX = false;
										currentUnit.done = false;
									}
								}
							}
						}
						
						switch(currentUnit.mode)
						{
							// Idle units send zero input and skip the shared movement code below.
							case 0:
							case 5:
								currentUnit.applyInput((short)0x0);
								continue;
							// Modes 1 and 6 fall through to the shared move-and-arrive code after
							// the switch.
							case 1:
							case 6:
								break;
							// Mode 2 sets a return target at homeX and half of homeY, then hands
							// movement over to mode 1.
							case 2:
								currentUnit.arrivedY = false;
								currentUnit.arrivedX = false;
								currentUnit.targetX = currentUnit.homeX;
								currentUnit.targetY = currentUnit.homeY / 2;
								currentUnit.deltaX = currentUnit.homeX - currentUnit.centerX();
								currentUnit.deltaY = currentUnit.homeY / 2 - currentUnit.centerY();
								currentUnit.mode = 1;
								continue;
							// A chase ends when the Y axis arrives, whatever X has done: done is
							// set and 0x110 is pressed once, and from then on zero input is sent.
							case 3:
							case 7:
								currentUnit.update();
								if(!currentUnit.done)
									if(currentUnit.arrivedY)
									{
										currentUnit.done = true;
										currentUnit.arrivedX = false;
										currentUnit.arrivedY = false;
										currentUnit.applyInput((short)0x110);
									}
									else
										steerUnit(currentUnit);
								else
									currentUnit.applyInput((short)0x0);
								continue;
							case 4:
								currentUnit.arrivedY = false;
								currentUnit.arrivedX = false;
								currentUnit.targetX = currentUnit.homeX;
								int tmp;
								tmp = game.missiles.missiles[game.missiles.head].posX >> 8;
								// The target lies a quarter of the way from the head missile's X,
								// either toward 0 or toward 1024. For example, tmp 400 with homeX
								// 300 gives 300, and tmp 200 gives 200 + 824*25/100 = 406.
								if(tmp >= currentUnit.homeX) currentUnit.targetX = tmp - tmp * 25 / 100;
								else
									currentUnit.targetX = tmp + (1024 - tmp) * 25 / 100;
								// targetY is 2*homeY - 150; for example homeY 200 gives 250.
								currentUnit.targetY = currentUnit.homeY + currentUnit.homeY - 150;
								currentUnit.deltaX = currentUnit.targetX - currentUnit.centerX();
								currentUnit.deltaY = currentUnit.targetY - currentUnit.centerY();
								currentUnit.mode = 6;
								break;
							default:
								continue;
						}
						// When both axes arrive, the unit goes idle: mode 6 becomes 5, and any
						// other mode becomes 0. Until then, mode 6 drops back to 4 so the
						// reposition target is recomputed from the moving missile on the next
						// frame.
						currentUnit.update();
						if(currentUnit.arrivedX && currentUnit.arrivedY)
						{
							currentUnit.arrivedX = false;
							currentUnit.arrivedY = false;
                            if(currentUnit.mode != 6) currentUnit.mode = 0;
							else
								currentUnit.mode = 5;
						}
						else
						{
							steerUnit(currentUnit);
							if(currentUnit.mode == 6) currentUnit.mode = 4;
						}
					}
			}
		}
	}
	
	/**
	 * Adds one bit pair per axis that has not yet arrived: 520 (0x208) for positive deltaX, 132
	 * (0x84) for negative deltaX, 1026 (0x402) for positive deltaY and 8193 (0x2001) for negative
	 * deltaY. A delta of zero adds nothing.
	 */
	private static void steerUnit(Unit carrier)
	{
		short input = 0;
		if(!carrier.arrivedX)
			if(carrier.deltaX > 0) input += 520;
			else
                if(carrier.deltaX < 0) input += 132;
		if(!carrier.arrivedY)
			if(carrier.deltaY > 0) input += 1026;
			else
                if(carrier.deltaY < 0) input += 8193;
		carrier.applyInput(input);
	}
}
