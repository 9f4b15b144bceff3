/*
 * The map screen keeps a grid of packed cell values in the static map, along with the hero's
 * stats, which the battle screen reads and changes. The ground colours are drawn once into an
 * offscreen image, and only single cells are redrawn afterwards. paint draws that image, then the
 * monsters, the hero and any wrapped message. keyPressed first dismisses a shown message;
 * otherwise it moves the hero. Stepping into a monster's cell hands control to Rings.bc and
 * switches the display to it. Level, strength, attack, defence and the maximum HP and MP all come
 * from heroExp and bloodStones.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MapCanvas extends Canvas
{
	/**
	 * The ground of every cell is drawn once into an offscreen image. The hero's HP and MP
	 * start at their maxima.
	 */
	public MapCanvas(){
		// The size comes from row 0, so every row must be as long as the first: 8 columns by 7
		// rows gives 160 by 140 pixels.
		ground = Image.createImage(map[0].length * TILE, map.length * TILE);
		for (int r = 0; r < map.length; r++)
			for (int c = 0; c < map[r].length; c++)
				UpdateTilePatch(0, r, c, map[r][c]);
		heroHP = GetHeroMaxHP();
		heroMP = GetHeroMaxMP();
	}

	/**
	 * The level rises every 150 exp: 0 gives 1, 299 gives 2 and 300 gives 3.
	 */
	public int GetHeroLevel(){ return heroExp / 150 + 1; }
	/**
	 * At level 1 with one blood stone, STR is 8 and ATT is 32.
	 */
	public int GetHeroSTR(){ return GetHeroLevel() * 4 + bloodStones * 4; }
	public int GetHeroATT(){ return GetHeroSTR() * 4; }
	public int GetHeroDEF(){ return GetHeroLevel() * 8; }
	/**
	 * At level 1, the maximum HP is 60 and the maximum MP is 20.
	 */
	public int GetHeroMaxHP(){ return 40 + GetHeroLevel() * 20; }
	public int GetHeroMaxMP(){ return 10 + GetHeroLevel() * 10; }

	// The n-th (from 1) piece of s between sep characters, a run of sep counting as one; "" when
	// there is none.
	public static String GetTokenX(String s, int n, char sep)
	{
		// Trace for "Heroe  esta", n 2: the first piece ends at j 5 and n becomes 1. The spaces
		// are skipped to i 7 and "esta" is returned. An n of 0 or less never reaches 0 and so
		// gives "".
		int i = 0;
		while (true)
		{
			while (i < s.length() && s.charAt(i) == sep) i++;
			if (i >= s.length()) return "";
			int j = s.indexOf(sep, i);
			if (j < 0) j = s.length();
			if (--n == 0) return s.substring(i, j);
			i = j;
		}
	}

	// Redraws one cell of the ground image with the ground tile (value % 100) of value.
	public void UpdateTilePatch(int layer, int row, int col, int value)
	{
		// 71108 gives tile 8 (grey) and 20038 gives 38 (red); unlisted tiles are green.
		int t = value % 100;
		Graphics g = ground.getGraphics();
		g.setColor(t == 38 ? 0x00C00000 : t == 13 ? 0x00A08000 : t == 8 ? 0x00808080 : 0x0000A000);
		g.fillRect(col * TILE, row * TILE, TILE, TILE);
	}

	public void paint(Graphics g)
	{
		g.setColor(0x00000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(ground, 0, 0, Graphics.TOP | Graphics.LEFT);

		for (int r = 0; r < map.length; r++)
			for (int c = 0; c < map[r].length; c++)
			{
				// 31001 gives 3 and 150008 gives 15, drawn black; 994408 gives 99, which draws
				// nothing.
				int m = map[r][c] / 10000;
				if (m >= 1 && m <= 15)
				{
					g.setColor(m == 15 ? 0x00000000 : 0x00800080);
					g.fillRect(c * TILE + 4, r * TILE + 4, TILE - 8, TILE - 8);
				}
			}

		g.setColor(0x000000FF);
		g.fillArc(heroCol * TILE + 3, heroRow * TILE + 3, TILE - 6, TILE - 6, 0, 360);

		if (showMessage == 1)
		{
			// The message is wrapped word by word into a box at the bottom of the screen.
			Font f = g.getFont();
			Vector lines = new Vector();
			// Each word joins the line while it fits in the width less 12; otherwise the line is
			// stored and the word starts a new one. The empty token after the last word stores the
			// final line.
			String line = GetTokenX(message, 1, ' ');
			for (int i = 2; ; i++)
			{
				String w = GetTokenX(message, i, ' ');
				if (w.equals("") || f.stringWidth(line + " " + w) > getWidth() - 12)
				{
					lines.addElement(line);
					if (w.equals("")) break;
					line = w;
				}
				else line += " " + w;
			}
			int h = f.getHeight();
			int y = getHeight() - lines.size() * h - 6;
			g.setColor(0x00FFFFFF);
			g.fillRect(2, y - 2, getWidth() - 4, lines.size() * h + 4);
			g.setColor(0x00000000);
			// The width is one less than the fill's, because drawRect covers width + 1 pixels, so
			// both edges meet.
			g.drawRect(2, y - 2, getWidth() - 5, lines.size() * h + 4);
			for (int i = 0; i < lines.size(); i++)
				g.drawString((String)lines.elementAt(i), 6, y + h * i, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void keyPressed(int keyCode)
	{
		// A key first clears the message of the last battle.
		if (showMessage == 1)
		{
			showMessage = 0;
			repaint();
			return;
		}

		// Other game actions leave r and c unchanged, so the hero stays put.
		int r = heroRow, c = heroCol;
		switch (getGameAction(keyCode))
		{
			case UP: r--; break;
			case DOWN: r++; break;
			case LEFT: c--; break;
			case RIGHT: c++; break;
		}
		// r is checked before map[r] is read, so the row index is always valid there.
		if (r < 0 || c < 0 || r >= map.length || c >= map[r].length) return;

		// The hero does not step onto a monster's cell: he fights the monster there.
		int m = map[r][c] / 10000;
		if (m >= 1 && m <= 15)
		{
			// The zero-based monster index goes with the cell, so a won battle can rewrite that
			// cell.
			Rings.bc.StartBattle(m - 1, 0, r, c);
			Rings.display.setCurrent(Rings.bc);
		}
		else
		{
			heroRow = r;
			heroCol = c;
		}
		repaint();
	}

	static final int TILE = 20;

	// One int a cell: monster index + 1, then a marker, then the ground tile, two digits each.
	static int[][] map = {
		{1, 1, 10001, 1, 1, 1, 1, 1},
		{1, 1, 1, 1, 20038, 1, 1, 1},
		{1, 31001, 1, 1, 1, 1, 40001, 1},
		{1, 1, 1, 50001, 1, 1, 1, 1},
		{60001, 1, 1, 1, 1, 1, 1, 1},
		{8, 8, 8, 71108, 8, 8, 8, 8},
		{8, 8, 8, 150008, 8, 8, 8, 8},
	};

	Image ground;
	int heroRow;
	int heroCol;

	String heroName = "Heroe";
	int heroHP;
	int heroMP;
	int heroExp;
	int deadlyLevel;
	int heroGold;
	int bloodStones;
	int comboMode;
	int _fld0117;

	/**
	 * 1 means the message box is up and the next key only dismisses it.
	 */
	int showMessage;
	String message = "";
}
