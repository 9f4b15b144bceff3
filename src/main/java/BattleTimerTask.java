import java.util.TimerTask;

class BattleTimerTask extends TimerTask
{
	// flag is set from the moment FightBack makes the task until its run ends.
	public BattleTimerTask(){
		flag = true;
	}

	public void run(){
		Rings.bc.RuleBattle();
		flag = false;
	}

	static boolean flag;
}
