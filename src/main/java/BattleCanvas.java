/*
 * Runs a turn-based fight on an MIDP canvas between the hero held in Rings.mc and one of fifteen
 * monsters. StartBattle resets the menu and turn and copies the monster and hero stats. On the
 * hero's turn, FIRE on menu entry 0 calls HeroAttack, then FightBack schedules a BattleTimerTask
 * once after delay milliseconds. RuleBattle either settles a win by rewriting the monster's cell
 * in MapCanvas.map and paying rewards, or lets the monster hit back and checks for a loss. paint
 * reads turn, text, menu and hpMonster, so each step repaints after changing them.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BattleCanvas extends Canvas
{
	public BattleCanvas(){
		screenW = getWidth();
		// The bottom 10 pixels are left out of the drawn battle area.
		areaH = getHeight() - 10;
		// Status bars are as wide as the screen less a 20 pixel margin on each side, so a 176
		// pixel screen gives 136.
		barW = screenW - 20 * 2;

                //Murcielago
                monsters[0] = new MonsterObj("Murcielago",12,8,8,100,100,20,100,100);
                //Babosa
                monsters[1] = new MonsterObj("Babosa",16,12,12,80,120,20,100,100);
                //Escorpion
                monsters[2] = new MonsterObj("Escorpion",20,16,16,80,120,20,150,100);
                //Lobo
                monsters[3] = new MonsterObj("Lobo",30,20,20,100,100,20,150,100);
                //Esqueleto
                monsters[4] = new MonsterObj("Esqueleto",40,24,24,100,100,20,150,150);
                //Zorro de fuego
                monsters[5] = new MonsterObj("Zorro de fuego",50,28,28,120,80,40,200,200);
                //Orco
                monsters[6] = new MonsterObj("Orco",60,32,32,100,100,20,200,200);
                //Minotauro
                monsters[7] = new MonsterObj("Minotauro",70,36,36,100,100,20,300,300);
                //Gargola
                monsters[8] = new MonsterObj("Gargola",80,40,40,120,80,20,400,400);
                //Hydra
                monsters[9] = new MonsterObj("Hydra",90,44,44,80,120,40,500,500);
                //Dragon Verde
                monsters[10] = new MonsterObj("Dragon Verde",100,48,48,80,120,20,1000,1000);
                //Dragon de Fuego
                monsters[11] = new MonsterObj("Dragon de Fuego",120,56,48,120,80,20,2000,2000);
                //Dragon Terrestre
                monsters[12] = new MonsterObj("Dragon Terrestre",140,56,56,100,100,20,3000,3000);
                //Robot
                monsters[13] = new MonsterObj("Robot",160,56,56,80,80,40,5000,5000);
                //Rey Oscuro
                monsters[14] = new MonsterObj("Rey Oscuro",240,64,64,100,100,40,0,0);
	}

        /**
         * mi must be 0..14 because it indexes monsters and monsterImages. r and c name the map
         * cell that RuleBattle rewrites on a win. Hero stats are copied once here, but hero HP is
         * read live from Rings.mc.
         */
        public void StartBattle(int mi,int layer,int r,int c){
		menu = 0;
		turn = 0;
		text = Rings.mc.heroName + " esta preparado para actuar";
		combo = 0;

                mo =monsters[mi];
                monsIndex = mi;
                mapLayer = layer;
                monsRow = r;
                monsCol = c;
		hpMonster = mo.hp;

                heroHpMax = Rings.mc.GetHeroMaxHP();
                heroMpMax = Rings.mc.GetHeroMaxMP();
                heroSTR = Rings.mc.GetHeroSTR();
                heroATT = Rings.mc.GetHeroATT();
                heroDEF = Rings.mc.GetHeroDEF();
	}

        /**
         * Blocks the calling thread, and any InterruptedException is swallowed.
         */
        public void sleep(int m)
	{
            try{ Thread.sleep(m);}
            catch(Exception e){}
	}

	// 0--99 random integer
	public static int RandomInt(){
		// A linear congruential step. seed stays in 0..139967, so the result is 0..99. Starting
		// from 42: (3877*42+29573) % 139968 = 52439, and 100*52439/139968 = 37.
		seed = (IA*seed + IC) % IM;
		return (int)(100*seed/IM);
	}

	public void HeroAttack(){
		// The attack edge is floored at 1 so every hit does damage. Example: ATT 30 against 20
		// gives 10; a roll of 50 adds 10*50/99 = 5; 15 rounds up to 16; a non-deadly hit then
		// deals 8.
		int dif = heroATT-mo.att;
		if(dif<=0) dif = 1;
                if((Rings.mc.comboMode == 4 || Rings.mc.comboMode == 5) && combo > 0)
                    dif += Rings.mc.GetHeroLevel() * combo * RandomInt() / 99;
		// Multiplying before dividing keeps a small dif from truncating to 0 too early.
		int fal = dif * RandomInt() / 99;
		if(fal<=0) fal = 1;
		int damage = dif + fal;
		// Rounding up to an even number makes the halving of a normal hit exact.
		if(damage % 2 > 0) damage = damage + 1;
		boolean deadly = false;
                // The hit chance is a percentage against a roll of 0..99. Once deadlyLevel reaches 4
                // the chance is 100, so every hit is deadly.
                int hitChance = 20 * (Rings.mc.deadlyLevel + 1);
		if(RandomInt() < hitChance){
			deadly = true;
                        damage += Rings.mc.deadlyLevel * 2;
		}else damage = damage / 2;
		// The hero's result stays in text while turn is 0 until RuleBattle runs the monster's
		// reply.
		hpMonster -= damage;
		if (hpMonster<0)hpMonster = 0;
		turn = 0;
		text = Rings.mc.heroName;
		if(deadly)text += " deadly";
                text += " ataca : "+damage+" pt. de vida";
	}

	public void MonsterAttack(){
		// The combo reduction for modes 3 and 5 is applied before the floor, so monster damage
		// never drops below 1 before the random part.
		int dif = mo.def-heroDEF;
                    if((Rings.mc.comboMode == 3 || Rings.mc.comboMode == 5) && combo > 0)
                        dif -= Rings.mc.GetHeroLevel() * combo * RandomInt() / 99;
		if(dif<=0) dif = 1;
		int fal = dif * RandomInt() / 99;
		if(fal<=0) fal = 1;
		int damage = dif + fal;
		if(damage % 2 > 0) damage = damage + 1;
		boolean deadly = false;
		// mo.hitP is a percentage against the 0..99 roll; unlike the hero, a deadly monster hit
		// gets no bonus, only avoids halving.
		if(RandomInt() < mo.hitP){
			deadly = true;
		}else damage = damage / 2;
		Rings.mc.heroHP-=damage;
		if(Rings.mc.heroHP<0)Rings.mc.heroHP = 0;
		// turn 1 highlights the monster in paint and makes handleKey ignore input.
		turn = 1;
		text = mo.name;
		if(deadly)text += " deadly";
                text += " ataca : "+damage+" pt. de vida";
	}
	public boolean HeroCheckWin(){
		if(hpMonster<=0)
			return true;
		else
			return false;
	}
	public boolean HeroCheckLose(){
                if (Rings.mc.heroHP<=0)
			return true;
		else
			return false;
	}

	public void FightBack(){
		// A fresh Timer runs one BattleTimerTask once after delay milliseconds.
		Timer timer = new Timer(); //Instantiate actual timer for scheduling
		timer.schedule(new BattleTimerTask(), delay);
	}

	/**
	 * A win is checked first, so a monster at 0 HP gets no reply attack.
	 */
	public void RuleBattle(){
		if(HeroCheckWin()){
                    int newTileValue=0;
                    // Map values pack a tile number in the last two digits and a type code in the
                    // hundreds. For 51038, the tile 38 becomes 13 and the type is 1038/100 = 10,
                    // so the cell becomes 1038; for 1207 it becomes 7.
                    if (MapCanvas.map[monsRow][monsCol] % 100 == 38)
                        newTileValue = 13;
                    else
                        newTileValue = MapCanvas.map[monsRow][monsCol] % 100;
                    int tileTypeToCheck = MapCanvas.map[monsRow][monsCol] % 10000 / 100;

                    //Para matar al Rey Oscuro.
                    if (monsIndex == 14)
                    {
                        // Beating monster 14 rewrites two fixed cells instead of the monster's own
                        // cell.
                        MapCanvas.map[6][3] = 8;
                        MapCanvas.map[6][4] = 994408;

                    }
                    //Si el mapa estaba marcado para que desapareciera si el monstruo era derrotado
                    else if (tileTypeToCheck == 10)
                        MapCanvas.map[monsRow][monsCol] = MapCanvas.map[monsRow][monsCol] % 10000;
                    else
                        MapCanvas.map[monsRow][monsCol] = newTileValue;
                    
                    //Si el tile era puerta o el monstruo mato a todos en el mapa para que la puerta pueda abrirse
                    if(newTileValue == 13 || tileTypeToCheck == 11){
                        Rings.mc.UpdateTilePatch (mapLayer,monsRow, monsCol, newTileValue);
                    }
                    
                    //Si el heroe no derroto al Rey Oscuro
                    if (monsIndex != 14)
                    {
                        
                        Rings.mc.showMessage = 1;
                        Rings.mc.message = mo.name+" es derrotado. Exp: +"+mo.exp+" ,Monedas: +"+mo.gold;
                        Rings.mc.heroExp += mo.exp;
                        Rings.mc.heroGold += mo.gold;
                        
                        // A tile of 13 also adds a blood stone; this method only raises the
                        // counter.
                        if(newTileValue == 13){
                            Rings.mc.bloodStones++;
                            Rings.mc.message += " ,Piedra de Sangre: STR +4";
                        }
                        LeaveBattle();
                        Rings.display.setCurrent(Rings.mc);
                    }
                    else
                    {
            
                        LeaveBattle();
                        Rings.TextFileInfo(Rings.mc, "King Lionel", "king2.txt");
                    }
		}
		else{
			MonsterAttack();
                        // repaint and serviceRepaints force the monster's message onto the screen
                        // before sleep blocks for delay.
                        repaint();
                        serviceRepaints();
                        sleep(delay);
                        if(HeroCheckLose())
                        {
                                // A loss takes 200 from _fld0117, floored at 0.
                                Rings.mc._fld0117-=200;
                                if(Rings.mc._fld0117 < 0) Rings.mc._fld0117 = 0;
                                LeaveBattle();
                                Rings.display.setCurrent(Rings.mc);
                        }
                        else
                        {
                            // Handing the turn back re-enables the keys in handleKey.
                            turn = 0;
                            text = Rings.mc.heroName + "  esta preparado para actuar";
                            repaint();
                            serviceRepaints();
                        }
		}
	}
        
        public void LeaveBattle()
        {
            // The deadly level ends with the battle, so it never carries into the next fight.
            Rings.mc.deadlyLevel = 0;
        }

        /**
         * Draws a right-pointing red triangle, five columns shrinking from 10 to 2 pixels tall. It
         * is hidden on the monster's turn.
         */
        void drawSelector(Graphics g, int x, int y)
	{
		if (turn == 1) return;

		g.setColor(255, 0, 0);
		g.drawLine(x, y, x, y + 9);
		g.drawLine(x + 1, y + 1, x + 1, y + 8);
		g.drawLine(x + 2, y + 2, x + 2, y + 7);
		g.drawLine(x + 3, y + 3, x + 3, y + 6);
		g.drawLine(x + 4, y + 4, x + 4, y + 5);
	}

	void drawHeroStatus(Graphics g)
	{
		// heroHpMax must be nonzero, so StartBattle has to run before the first paint. With barW
		// 136 and 30 of 60 HP, the green part is 68 and the red part 68.
		int gw1 = barW * Rings.mc.heroHP/ heroHpMax;
		int gw2 = barW - gw1;

		g.setColor(0x00000000);
		// font is set in paint before this is called; the numbers sit one font height above the
		// bar.
		g.drawString(""+Rings.mc.heroHP+":"+Rings.mc.heroMP, 36, 38 - font.getHeight(), Graphics.TOP | Graphics.LEFT);

		// Green
		g.setColor(0x00008000);
		g.fillRect(36, 38, gw1, 6);

		// Red
		g.setColor(0x00FF0000);
		g.fillRect(36 + gw1, 38, gw2, 6);
	}

	void drawMonsterStatus(Graphics g)
	{
		// The bar ends at screenW-36. Green fills its right part and red its left, so lost HP
		// grows from the left.
		int gw1 = barW * hpMonster / mo.hp;
		int gw2 = barW - gw1;

		g.setColor(0x00000000);
		g.drawString(""+hpMonster,screenW - 36, 10, Graphics.TOP | Graphics.RIGHT);

		// Green
		g.setColor(0x00008000);
		g.fillRect(screenW - 36 - gw1, 2, gw1, 6);

		// Red
		g.setColor(0x00FF0000);
		g.fillRect(screenW - 36 - barW, 2, gw2, 6);
	}

	public void paint(Graphics g)
	{
		if (font == null)
		{
			// The font is cached on first paint because the status text and word wrapping measure
			// with it.
			font = g.getFont(); // キャラ領域決定のため
		}

		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, screenW, areaH);

		g.drawImage(heroImage, 2 , 12, Graphics.TOP | Graphics.LEFT);
		if (turn == 0)
		{
			g.setColor(0x000000FF);
			g.drawRect(2, 12,
				   32, 32);
		}

		drawHeroStatus(g);

		g.drawImage(monsterImages[monsIndex], screenW - 34, 2, Graphics.TOP | Graphics.LEFT);
		if (turn == 1)
		{
			g.setColor(0x00FF0000);
			g.drawRect(screenW - 34, 1,
				   32,
				   32);
		}

		drawMonsterStatus(g);

		switch (turn)
		{
			case 0: g.setColor(0x000000FF); break;
			case 1: g.setColor(0x00FF0000); break;
		}

		int tdh = areaH - 80;
		g.drawRect(1, 16+30, screenW-3, tdh);

		if (text.length() > 0)
		{
			int stw = screenW-8;
			// Holds up to ten wrapped lines of the message.
			String[] a = {"","","","","","","","","",""};
			// i0 counts words, row counts wrapped lines
			for (int i0 = 0, row = 0; ; i0++)
			{
				int cw;
				String ns, as;

				as = MapCanvas.GetTokenX(text,i0+1,' ');
				// An empty token means the words are used up, so the lines gathered so far are
				// drawn and the loop ends.
				if (as.equals(""))
				{
					for (int i = 0; i <= row; i++)
					{
						g.drawString(a[i], 5, (16+30+4) + font.getHeight()*i, Graphics.TOP | Graphics.LEFT);
					}
					break;
				}

				ns = a[row];
				if (ns.length() > 0)ns+=" ";
				ns+=as;
				cw = font.stringWidth(ns);
				// A word that would overflow starts a new line; a single word wider than the box
				// still gets a line of its own.
				if (cw > stw)
				{
					row++;
					a[row] = as;
				}
				else
				{
					a[row] = ns;
				}
			}
		}

		// Centers a 94 pixel menu image, clamped to the left edge on narrow screens.
		int mx = (screenW - 47*2)/2;
		if (mx < 0)mx = 0;
		int my = areaH - 32;
		g.drawImage(menuImage, mx, my, Graphics.TOP | Graphics.LEFT);

		// The menu is a 2x2 grid indexed row*2+column, with columns 51 pixels apart and rows 13
		// apart.
		switch (menu)
		{
			case 0: drawSelector(g, mx+5+0, my+2); break;
			case 1: drawSelector(g, mx+5+51, my+2); break;
			case 2: drawSelector(g, mx+5+0, my+2+13); break;
			case 3: drawSelector(g, mx+5+51, my+2+13); break;
		}
	}

	void handleKey(int keyCode)
	{
		// Keys are ignored while a scheduled attack task is pending.
		if (BattleTimerTask.running)
		{
                        return;
		}

		// 攻撃モーション処理中ではない
		if (turn == 1) return;

		keyCode = getGameAction(keyCode);

		if (keyCode == Canvas.UP)
		{
			// UP and DOWN move by a whole row of two entries, while LEFT and RIGHT step the linear
			// index, so LEFT from 2 lands on 1.
			menu -= 2;
		}
		else if (keyCode == Canvas.DOWN)
		{
			menu += 2;
		}
		else if (keyCode == Canvas.LEFT)
		{
			menu--;
		}
		else if (keyCode == Canvas.RIGHT)
		{
			menu++;
		}
		else if (keyCode == Canvas.FIRE && menu == 0)
		{
			// Only entry 0 acts on FIRE; the other entries just move the selector.
			HeroAttack();
			FightBack();
		}
		// Wraps the index, so UP from 1 gives -1 then 3, and RIGHT from 3 gives 4 then 0.
		if(menu<0)
		{
			menu += 4;
		}
		if(menu>3)menu %= 4;

		repaint();
		serviceRepaints();

	}

	public void keyPressed(int keyCode)
	{
		handleKey(keyCode);
	}

	public void keyRepeated(int keyCode)
	{
		// Held keys repeat the same handling as single presses.
		handleKey(keyCode);
	}

        int screenW;
	int areaH;
        Font font;
	MonsterObj[] monsters = new MonsterObj[15];
        Image[] monsterImages = new Image[15];
        Image heroImage; // 自キャラ顔グラ小
        Image menuImage;
	int menu;
	int barW;
	/**
	 * 0 is the hero's turn and 1 the monster's.
	 */
	int turn;
	String text = "";
	/**
	 * Milliseconds, used both for the scheduled task and for the pause after the monster's attack.
	 */
	int delay = 1000;
	int combo;
	MonsterObj mo;
        int monsIndex;
        int mapLayer;
        int monsRow;
        int monsCol;
	int hpMonster;
        int heroHpMax;
        int heroMpMax;
        int heroSTR;
        int heroATT;
        int heroDEF;

        /**
         * Modulus, multiplier and increment of the generator in RandomInt.
         */
        static int IM = 139968;
	static int IA = 3877;
	static int IC = 29573;
        /**
         * Static and seeded with 42, so every instance shares one sequence that repeats from each
         * program start.
         */
        static long seed; // 疑似乱数シード

	static { seed = 42; }

}
