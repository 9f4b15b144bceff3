/*
 * Runs one battle rule step on a timer thread; static running stays set until it returns.
 */
import java.util.TimerTask;

class BattleTimerTask extends TimerTask
{
	// running is set from the moment FightBack makes the task until its run ends.
	public BattleTimerTask(){
		running = true;
	}

	public void run(){
		Rings.bc.RuleBattle();
		running = false;
	}

	static boolean running;
}
