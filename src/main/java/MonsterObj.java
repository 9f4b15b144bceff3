/**
 * Holds one monster's name and battle numbers; the two unnamed arguments are dropped.
 */
class MonsterObj
{
	// The fifth and sixth values are read by nothing, so no member keeps them.
	public MonsterObj(String name,int hp,int att,int def,int a,int b,int hitP,int exp,int gold){
		this.name = name;
		this.hp = hp;
		this.att = att;
		this.def = def;
		this.hitP = hitP;
		this.exp = exp;
		this.gold = gold;
	}

	String name;
	int hp;
	int att;
	int def;
	int hitP;
	int exp;
	int gold;
}
