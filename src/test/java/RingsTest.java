/*
 * The tests run the MIDlet in a headless MicroEmulator and take its screens from Rings' static
 * fields. Keys are sent through the emulator, so each one reaches the current screen as it would
 * on a phone. The tests wait for the event queue and for the battle timer task to finish. Before
 * each test, the map is restored and the hero, seed and delay are reset, so the rolls and outcomes
 * stay repeatable.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts Rings in MicroEmulator as a phone does and drives its own screens.
public class RingsTest
{
	static int[][] map;
	static MapCanvas mc;
	static BattleCanvas bc;

	@Rule
	public Timeout timeout = Timeout.seconds(10);

	@BeforeClass
	public static void start() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		// The MIDlet is loaded by the system class loader, so the static fields the test reads are
		// the ones the game uses.
		Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Rings"});
		// This polls for up to 5 seconds (500 times 10 ms) until startApp has set a screen.
		for (int i = 0; i < 500 && (Rings.display == null || Rings.display.getCurrent() == null); i++) Thread.sleep(10);
		mc = Rings.mc;
		bc = Rings.bc;
		assertSame(mc, Rings.display.getCurrent());
		// Each row is cloned, because cloning only the outer array would share rows that tests
		// rewrite.
		map = new int[MapCanvas.map.length][];
		for (int r = 0; r < map.length; r++) map[r] = (int[])MapCanvas.map[r].clone();
	}

	@Before
	public void reset() throws Exception
	{
		for (int r = 0; r < map.length; r++) MapCanvas.map[r] = (int[])map[r].clone();
		mc.heroExp = 0;
		mc.bloodStones = 0;
		mc.heroGold = 0;
		mc.heroHP = mc.GetHeroMaxHP();
		mc.showMessage = 0;
		// Every test draws from seed 42. delay is raised only where a test must watch a round
		// midway.
		BattleCanvas.seed = 42;
		bc.delay = 0;
		Rings.display.setCurrent(mc);
		sync();
	}

	// Waits until the phone's event queue has run what was put in it.
	static void sync() throws Exception
	{
		final boolean[] done = {false};
		// callSerially runs after the events already queued, so the flag shows that they ran. The
		// array lets the anonymous class set it.
		Rings.display.callSerially(new Runnable(){ public void run(){ done[0] = true; } });
		while (!done[0]) Thread.sleep(2);
	}

	// A key press as the phone sends it to the current screen.
	static void key(Canvas c, int action) throws Exception
	{
		// The game action becomes a key code, and the screen maps it back with getGameAction.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(c.getKeyCode(action));
		sync();
	}

	// Puts the hero left of (r, c), with no message up, and walks right into that cell.
	static void meet(int r, int c) throws Exception
	{
		mc.showMessage = 0;
		mc.heroRow = r;
		// Standing left of the cell, RIGHT steps into it, and any monster there starts a battle.
		mc.heroCol = c - 1;
		key(mc, Canvas.RIGHT);
	}

	// FIRE on entry 0, then waits for the timer task's round to end.
	static void fire() throws Exception
	{
		// Entry 0 is the attack, as the text "Heroe ataca" in fireRunsAWholeRound shows.
		bc.menu = 0;
		key(bc, Canvas.FIRE);
		while (BattleTimerTask.running) Thread.sleep(5);
		// The sync lets any screen change queued by the round take effect.
		sync();
	}

	static int pixel(Image img, int x, int y)
	{
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		// The mask drops alpha, so colours compare as 0xRRGGBB.
		return p[0] & 0xFFFFFF;
	}

	@Test
	public void mapShowsGroundMonstersAndHero()
	{
		Image img = Image.createImage(mc.getWidth(), mc.getHeight());
		mc.heroRow = 0;
		mc.heroCol = 0;
		mc.paint(img.getGraphics());
		// (10,10) is the centre of the hero's cell (0,0); (21,1) lies outside the 4-pixel monster
		// inset of cell (0,1).
		assertEquals(0x0000FF, pixel(img, 10, 10));
		assertEquals(0x800080, pixel(img, 2 * 20 + 10, 10));
		assertEquals(0x00A000, pixel(img, 20 + 1, 1));
		assertEquals(0x000000, pixel(img, 3 * 20 + 10, 6 * 20 + 10));
	}

	@Test
	public void walkingMovesWithinTheMapAndMeetsMonsters() throws Exception
	{
		mc.heroRow = 0;
		mc.heroCol = 0;
		// UP from row 0 leaves the map, so the hero stays.
		key(mc, Canvas.UP);
		key(mc, Canvas.RIGHT);
		assertEquals(0, mc.heroRow);
		assertEquals(1, mc.heroCol);
		// Cell (0,2) holds 10001, so the hero stays in column 1 and faces monster index 0.
		key(mc, Canvas.RIGHT);
		assertEquals(1, mc.heroCol);
		assertSame(bc, Rings.display.getCurrent());
		assertEquals("Murcielago", bc.mo.name);
		assertEquals(12, bc.hpMonster);
		assertEquals(2, bc.monsCol);
		assertEquals(mc.GetHeroATT(), bc.heroATT);
		assertEquals(mc.GetHeroMaxHP(), bc.heroHpMax);
	}

	@Test
	public void battleScreenDrawsBarsAndWrapsText() throws Exception
	{
		meet(2, 6);
		// At half HP, the bar that starts at x 36 is green up to its middle and red after it.
		mc.heroHP = bc.heroHpMax / 2;
		bc.text = "Heroe  esta preparado para actuar con una frase muy larga que ocupa varias filas";
		Image img = Image.createImage(bc.getWidth(), bc.getHeight());
		bc.paint(img.getGraphics());
		assertEquals(0x008000, pixel(img, 36 + bc.barW / 2 - 1, 40));
		assertEquals(0xFF0000, pixel(img, 36 + bc.barW / 2, 40));
		assertEquals(0x008000, pixel(img, bc.screenW - 37, 4));
	}

	@Test
	public void selectorWalksAndWrapsTheMenu() throws Exception
	{
		meet(0, 2);
		bc.menu = 1;
		// Observed wrapping: 1 UP gives 3, 3 RIGHT gives 0, 2 DOWN gives 0 and 0 LEFT gives 3.
		key(bc, Canvas.UP);
		assertEquals(3, bc.menu);
		key(bc, Canvas.RIGHT);
		assertEquals(0, bc.menu);
		bc.menu = 2;
		key(bc, Canvas.DOWN);
		assertEquals(0, bc.menu);
		key(bc, Canvas.LEFT);
		assertEquals(3, bc.menu);
		// FIRE on entry 3 does no damage: the monster keeps 12 HP.
		key(bc, Canvas.FIRE);
		assertEquals(12, bc.hpMonster);
	}

	@Test
	public void fireRunsAWholeRound() throws Exception
	{
		meet(2, 6);
		// A 300 ms delay keeps the round running long enough to read the hero's hit, and later the
		// monster's.
		bc.delay = 300;
		bc.menu = 0;
		key(bc, Canvas.FIRE);
		assertEquals("Heroe ataca : 1 pt. de vida", bc.text);
		assertEquals(29, bc.hpMonster);
		assertTrue(BattleTimerTask.running);
		// The selector stays put while the round runs.
		key(bc, Canvas.RIGHT);
		assertEquals(0, bc.menu);
		while (bc.turn == 0) Thread.sleep(5);
		Thread.sleep(50);
		assertTrue(bc.text.startsWith("Lobo ataca"));
		while (BattleTimerTask.running) Thread.sleep(5);
		assertEquals(0, bc.turn);
		assertEquals("Heroe  esta preparado para actuar", bc.text);
		assertTrue(mc.heroHP < mc.GetHeroMaxHP());
		sync();
		assertSame(bc, Rings.display.getCurrent());
	}

	@Test
	public void winningRewritesTheTileAndRewards() throws Exception
	{
		meet(1, 4);
		// At 1 HP, any hit wins.
		bc.hpMonster = 1;
		fire();
		assertSame(mc, Rings.display.getCurrent());
		// 20038 becomes 13, and that ground cell is redrawn ochre.
		assertEquals(13, MapCanvas.map[1][4]);
		assertEquals(0xA08000, pixel(mc.ground, 4 * 20, 20));
		assertEquals(1, mc.bloodStones);
		assertEquals(100, mc.heroExp);
		assertEquals(100, mc.heroGold);
		assertEquals(1, mc.showMessage);
		assertEquals("Babosa es derrotado. Exp: +100 ,Monedas: +100 ,Piedra de Sangre: STR +4", mc.message);
		// This key only clears the message; the hero stays in row 1.
		key(mc, Canvas.DOWN);
		assertEquals(0, mc.showMessage);
		assertEquals(1, mc.heroRow);

		meet(2, 1);
		bc.hpMonster = 1;
		fire();
		// 31001 loses only its monster part, leaving 1001.
		assertEquals(1001, MapCanvas.map[2][1]);

		meet(5, 3);
		bc.hpMonster = 1;
		fire();
		// 71108 becomes just tile 8, and its marker 11 goes too.
		assertEquals(8, MapCanvas.map[5][3]);
		assertEquals(0x808080, pixel(mc.ground, 3 * 20, 5 * 20));
	}

	@Test
	public void losingCostsTwoHundredNotBelowZero() throws Exception
	{
		// At 250, two losses take 200 and then stop at 0.
		mc._fld0117 = 250;
		for (int i = 0; i < 2; i++)
		{
			meet(6, 3);
			// At 1 HP, the monster's hit ends the battle.
			mc.heroHP = 1;
			fire();
			assertSame(mc, Rings.display.getCurrent());
			assertEquals(0, mc.heroHP);
		}
		assertEquals(0, mc._fld0117);
		// A loss leaves the monster in place.
		assertEquals(150008, MapCanvas.map[6][3]);
	}

	@Test
	public void beatingTheDarkKingShowsKingLionelsText() throws Exception
	{
		meet(6, 3);
		bc.hpMonster = 1;
		fire();
		assertEquals(8, MapCanvas.map[6][3]);
		// 994408 splits into 99, 44 and tile 08.
		assertEquals(994408, MapCanvas.map[6][4]);
		Alert a = (Alert)Rings.display.getCurrent();
		assertEquals("King Lionel", a.getTitle());
		assertTrue(a.getString().startsWith("Has derrotado al Rey Oscuro."));
		// Dismissing the alert the way the emulator does returns to the map.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, a);
		sync();
		assertSame(mc, Rings.display.getCurrent());
	}

	@Test
	public void damageRulesFromSeed42()
	{
		// Each rule below resets the seed to 42, so it gets this same first draw.
		assertEquals(37, BattleCanvas.RandomInt());
		assertEquals(52439, BattleCanvas.seed);

		bc.StartBattle(0, 0, 0, 2);
		// ATT 18 against monster index 0 deals 7, so HP goes from 12 to 5.
		bc.heroATT = 18;
		BattleCanvas.seed = 42;
		bc.HeroAttack();
		assertEquals("Heroe ataca : 7 pt. de vida", bc.text);
		assertEquals(5, bc.hpMonster);

		// With deadlyLevel 4, the text changes and the hit is 22; HP stops at 0 instead of -17.
		mc.deadlyLevel = 4;
		BattleCanvas.seed = 42;
		bc.HeroAttack();
		assertEquals("Heroe deadly ataca : 22 pt. de vida", bc.text);
		assertEquals(0, bc.hpMonster);
		bc.LeaveBattle();

		// With DEF 0, the first hit takes 5 (7 to 2); the next, from the advanced seed, stops HP
		// at 0.
		bc.heroDEF = 0;
		mc.heroHP = 7;
		BattleCanvas.seed = 42;
		bc.MonsterAttack();
		assertEquals("Murcielago ataca : 5 pt. de vida", bc.text);
		assertEquals(2, mc.heroHP);
		bc.MonsterAttack();
		assertEquals(0, mc.heroHP);

		// A combo adds to the hero's damage in state 4 and takes from the monster's in state 3.
		bc.combo = 10;
		mc.comboMode = 4;
		BattleCanvas.seed = 42;
		bc.HeroAttack();
		assertEquals("Heroe ataca : 11 pt. de vida", bc.text);
		mc.comboMode = 3;
		BattleCanvas.seed = 42;
		bc.MonsterAttack();
		assertEquals("Murcielago ataca : 4 pt. de vida", bc.text);
	}

	@Test
	public void getTokenXGivesWordsThenEmpty()
	{
		// Two spaces count as one separator, and a trailing space adds no fourth word.
		assertEquals("Heroe", MapCanvas.GetTokenX("Heroe  esta listo", 1, ' '));
		assertEquals("esta", MapCanvas.GetTokenX("Heroe  esta listo", 2, ' '));
		assertEquals("listo", MapCanvas.GetTokenX("Heroe  esta listo", 3, ' '));
		assertEquals("", MapCanvas.GetTokenX("Heroe  esta listo ", 4, ' '));
	}
}
