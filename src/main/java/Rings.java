/*
 * The MIDlet entry builds the map and battle screens once and loads the battle images. It then
 * shows the map. Its static fields let every other class reach the display and both screens.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Rings extends MIDlet
{
	public void startApp(){
		// startApp runs again on resume; the guard keeps the existing screens and game state.
		if (mc != null) return;
		display = Display.getDisplay(this);
		mc = new MapCanvas();
		bc = new BattleCanvas();
		try
		{
			bc.heroImage = Image.createImage("/hero.png");
			bc.menuImage = Image.createImage("/menu.png");
			for (int i = 0; i < 15; i++)
				bc.monsterImages[i] = Image.createImage("/monster" + i + ".png");
		}
		catch (Exception e){}
		display.setCurrent(mc);
	}

	public void pauseApp(){}

	public void destroyApp(boolean unconditional){}

	// Shows the text resource file under title until it is dismissed, then next.
	public static void TextFileInfo(Displayable next, String title, String file){
		StringBuffer sb = new StringBuffer();
		try
		{
			// A missing file gives a null stream, so read throws and the alert shows empty text.
			InputStream is = Rings.class.getResourceAsStream("/" + file);
			int ch;
			while ((ch = is.read()) != -1) sb.append((char)ch);
			is.close();
		}
		catch (Exception e){}
		Alert a = new Alert(title, sb.toString().trim(), null, AlertType.INFO);
		a.setTimeout(Alert.FOREVER);
		// The alert stays up until it is dismissed, and then next is shown.
		display.setCurrent(a, next);
	}

	static Display display;
	static MapCanvas mc;
	static BattleCanvas bc;
}
