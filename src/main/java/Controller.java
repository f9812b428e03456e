/**
 * One party member. The game state holds exactly four of them in GameState.units.
 */
public final class Controller {
    /** Character class; 0 to 5, plus 6 after the class change. */
    public short classId;
    public int hp;
    public int maxHp;
    /** Status bits: 1 fallen, 2 the worse state, 4 poison. */
    public int status;
    /** Slot of the member's field sprite in GameBase.sprites (4 to 7). */
    public int spriteIndex;
    /** Slot of the member's second sprite in GameBase.sprites (0 to 3). */
    public int linkIndex;
    /** Spell charges per spell level, and their caps. */
    public int[] values = new int[8];
    public int[] maxValues = new int[8];
    /** Learned spells: 8 levels of 3 slots, 0 marks a free slot. */
    public byte[][] spells = new byte[8][3];
    /** Experience level; 0 marks the first member of an empty save slot. */
    public int level;
    /** Equipped item ids: [0] the weapon, [1] to [4] the armour of slots 1 to 4; 0 for none. */
    public int[] equipment = new int[5];

    /**
     * The bit of this member's class in the class masks of the item and spell tables: bits 0 to 5
     * for classes 0 to 5, bits 8 to 13 for the promoted classes 6 to 11.
     */
    public int classMask() {
        return classId < 6 ? 1 << classId : 256 << (classId - 6);
    }
}
