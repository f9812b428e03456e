/**
 * Everything a save holds: the party, the story flags, where the party and its vehicles are, and
 * the script variables. GameBase.gameState is the game being played.
 */
public final class GameState {
    /** The cell of the world map where a new game starts, and where the boat and airship wait. */
    static final int START_X = 20, START_Y = 20;
    static final int BOAT_X = 28, BOAT_Y = 23;
    static final int AIRSHIP_X = 9, AIRSHIP_Y = 26;
    /** The gear the members start with: a weapon each, and body armour (slot 3). */
    static final int[] START_WEAPONS = {9, 8, 10, 10};
    static final int[] START_ARMOUR = {50, 49, 49, 49};

    public Controller[] units = new Controller[4];
    public boolean[] flags = new boolean[256];
    /** The current map; 0 is the world map. */
    public short mapId;
    /** Travel mode: 0 on foot, 1 canoe, 2 boat, 3 airship. */
    public short vehicle;
    /** The floor shown on two-floor maps (0 or 1). */
    public short stairState;
    /** The tile under the party after the last step. */
    public short tileType;
    /** [x, y, facing] of the party on the world map, of the boat, of the airship, and on other maps. */
    public int[] savedPosition = new int[3];
    public int[] shipPos = new int[3];
    public int[] airshipPos = new int[3];
    public int[] spawnCursor = new int[3];
    public int stepCount;
    public int money;
    /** Carried items: [slot][0] the item id, [slot][1] the count. */
    public int[][] inventory = new int[32][2];
    /** Maps left, as map, x, y, floor records, for the return spell. */
    public short[] history = new short[36];
    public int historyTop = -1;
    /** One flag per chest of the chest table. */
    public boolean[] itemTaken = new boolean[256];
    /** Script variables, by the selectors of the push and store ops. */
    public short[][] valueGrid = new short[16][16];
    public short[] shortValues = new short[256];
    public byte byteValue;
    public int firstCounter, secondCounter, thirdCounter;
    public int[] counterList = new int[256];
    public int[] intValues = new int[256];
    public int[] extraValues = new int[256];
    public int[] storedValues = new int[256];
    public boolean[] extraFlags = new boolean[256];

    public GameState() {
        for (int i = 0; i < units.length; i++) {
            units[i] = new Controller();
        }
    }

    /** A new game: four members of classes 0 to 3 at level 1, on the world map at its start cell. */
    public static GameState newGame() {
        GameState s = new GameState();
        for (int i = 0; i < 4; i++) {
            Controller c = s.units[i];
            c.classId = (short) i;
            c.level = 1;
            c.hp = c.maxHp = 30 + 5 * (3 - i);
            c.spriteIndex = 4 + i;
            c.equipment[0] = START_WEAPONS[i];
            c.equipment[3] = START_ARMOUR[i];
            c.linkIndex = i;
            for (int l = 0; l < 8; l++) {
                c.maxValues[l] = l < 2 && i >= 2 ? 2 : 0;
                c.values[l] = c.maxValues[l];
            }
        }
        s.money = 400;
        s.savedPosition[0] = START_X;
        s.savedPosition[1] = START_Y;
        s.shipPos[0] = BOAT_X;
        s.shipPos[1] = BOAT_Y;
        s.airshipPos[0] = AIRSHIP_X;
        s.airshipPos[1] = AIRSHIP_Y;
        return s;
    }
}
