/*
 * Runs a turn-based battle as a phase machine that update advances once per frame. start reads the
 * foe types and their hp from an enemy group; every update first counts down wait, so each message
 * stays on screen for some frames before the next step. INTRO and STRIKE both pass the turn to
 * nextMember, which either gives the next standing member a CHOOSE phase or, after the last
 * member, starts FOES; foesStrike lets one foe strike per call and hands back to nextMember after
 * the last foe. WON and LOST wait for a key, then update returns 1 or 2. Party hp and fallen bits
 * change in place in the game state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The battle screen: MapScreen starts it with the terrain and the enemy group and runs it until
 * update() reports the end of the battle. The members still standing take their turns in order
 * (the arrows pick the foe, FIRE strikes), then every foe strikes a member; beating the foes pays
 * their money.
 */
public final class Chooser {
    /** 21 for the last battle, 15 otherwise. */
    public static int sceneId;
    /** Background colours by terrain: plains, forest, river, river region, hills, desert, sea. */
    private static final int[] TERRAIN = {0x305828, 0x1c4020, 0x204878, 0x183860, 0x585838, 0x806830, 0x102858};
    private static final int INTRO = 0, CHOOSE = 1, STRIKE = 2, FOES = 3, WON = 4, LOST = 5;

    private int terrain;
    /**
     * Enemy type ids and their remaining hp, by position; a foe at 0 hp counts as beaten and is
     * skipped everywhere.
     */
    private int[] foe;
    private int[] foeHp;
    private int phase;
    private int wait;
    /**
     * The member whose turn it is, -1 before the first of a round; nextMember counts up from it.
     */
    private int actor;
    private int target;
    private int foeTurn;
    private int reward;
    private String message = "";

    public void start(int terrain, int group) {
        // A terrain out of range falls back to 0 and a group out of range to group 1.
        this.terrain = terrain >= 0 && terrain < TERRAIN.length ? terrain : 0;
        short[] members = GameBase.enemyGroups[group >= 0 && group < GameBase.enemyGroups.length ? group : 1];
        // members[0] is the count and the types follow, so a group {2, 5, 9} gives foes of types 5
        // and 9.
        foe = new int[members[0]];
        foeHp = new int[foe.length];
        for (int i = 0; i < foe.length; i++) {
            foe[i] = members[1 + i];
            foeHp[i] = GameBase.enemies[foe[i]][1];
        }
        phase = INTRO;
        wait = 20;
        actor = -1;
        message = GameBase.getText(104);
    }

    public boolean isReady() {
        return foe != null;
    }

    /** 1 once the foes are beaten, 2 once every member has fallen, 0 while it runs. */
    public int update() {
        // While wait runs no keys are read and no phase changes.
        if (wait > 0) {
            wait--;
            return 0;
        }
        switch (phase) {
            case INTRO:
            case STRIKE:
                nextMember();
                break;
            case CHOOSE:
                // By the key bits of Display: 32784 is digit 4 and LEFT, 131076 digit 2 and UP,
                // 65600 digit 6 and RIGHT, 262400 digit 8 and DOWN, 16416 digit 5 and FIRE.
                if (Display.isKeyPressed(32784L | 131076L)) {
                    target = nextFoe(target, -1);
                } else if (Display.isKeyPressed(65600L | 262400L)) {
                    target = nextFoe(target, 1);
                } else if (Display.isKeyPressed(16416L)) {
                    Controller m = GameBase.gameState.units[actor];
                    // The member's weapon attack against the target's defence column.
                    int damage = hit(GameBase.currentStat(actor), GameBase.enemies[foe[target]][3]);
                    foeHp[target] -= damage;
                    say(105, GameBase.getText(26 + m.classId), GameBase.getText(GameBase.enemies[foe[target]][0]), damage);
                    // Clamped to 0 so that nextFoe, draw and win all see the foe as beaten.
                    if (foeHp[target] <= 0) {
                        foeHp[target] = 0;
                        message += " " + GameBase.getText(GameBase.enemies[foe[target]][0]) + " " + GameBase.getText(106);
                    }
                    // After 12 frames STRIKE passes to nextMember, which moves on to the next
                    // member.
                    phase = STRIKE;
                    wait = 12;
                }
                break;
            case FOES:
                foesStrike();
                break;
            default:
                // WON and LOST end on FIRE, digit 5 or the left soft key (4096, bit 12).
                if (Display.isKeyPressed(16416L | 4096L)) {
                    return phase == WON ? 1 : 2;
                }
        }
        return 0;
    }

    /** The next member still standing takes a turn; after the last, the foes strike. */
    private void nextMember() {
        // Scanning from -1 checks every foe from index 0; -1 means none stands, so the battle is
        // won before any member's turn.
        if (nextFoe(-1, 1) == -1) {
            win();
            return;
        }
        // Skips members with the fallen bit; since actor starts at -1, member 0 is checked first.
        do {
            actor++;
        } while (actor < 4 && (GameBase.gameState.units[actor].status & 1) != 0);
        if (actor < 4) {
            phase = CHOOSE;
            // The pointer starts on the first standing foe.
            target = nextFoe(-1, 1);
            message = GameBase.getText(26 + GameBase.gameState.units[actor].classId) + ": " + GameBase.getText(109);
        } else {
            phase = FOES;
            foeTurn = 0;
        }
    }

    private void foesStrike() {
        // Beaten foes take no turn.
        while (foeTurn < foe.length && foeHp[foeTurn] == 0) {
            foeTurn++;
        }
        if (foeTurn == foe.length) {
            // Every foe has struck: actor goes back to -1 so the next round starts again with
            // member 0.
            actor = -1;
            nextMember();
            return;
        }
        int[] standing = standing();
        // The unsigned shift clears the sign bit, so the modulo gives an index from 0 to
        // standing.length - 1.
        int struck = standing[(GameBase.random.nextInt() >>> 1) % standing.length];
        Controller m = GameBase.gameState.units[struck];
        // The foe's attack column against the member's total armour defence.
        int damage = hit(GameBase.enemies[foe[foeTurn]][2], GameBase.currentGearStat(struck));
        m.hp -= damage;
        say(105, GameBase.getText(GameBase.enemies[foe[foeTurn]][0]), GameBase.getText(26 + m.classId), damage);
        if (m.hp <= 0) {
            m.hp = 0;
            // Bit 1 marks the member fallen, and nextMember and standing skip it from now on.
            m.status |= 1;
            message += " " + GameBase.getText(26 + m.classId) + " " + GameBase.getText(106);
        }
        foeTurn++;
        wait = 12;
        // Checked after every strike; LOST replaces the strike message and holds for 20 frames.
        if (standing().length == 0) {
            phase = LOST;
            message = GameBase.getText(108);
            wait = 20;
        }
    }

    /** The members still standing. */
    private static int[] standing() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            // & binds tighter than ^, so this adds (status & 1) ^ 1: 1 for a standing member, 0
            // for a fallen one.
            count += GameBase.gameState.units[i].status & 1 ^ 1;
        }
        int[] out = new int[count];
        for (int i = 0, k = 0; i < 4; i++) {
            if ((GameBase.gameState.units[i].status & 1) == 0) {
                out[k++] = i;
            }
        }
        return out;
    }

    private void win() {
        reward = 0;
        // The money of every foe in the group, beaten or not at the time; foes worth 3 and 5 pay
        // 8.
        for (int i = 0; i < foe.length; i++) {
            reward += GameBase.enemies[foe[i]][4];
        }
        GameBase.gameState.money = GameBase.gameState.money + reward > 999999 ? 999999 : GameBase.gameState.money + reward;
        // Parameter 2 carries the amount into text 107 through its %2.
        Display.setStringParam(2, "" + reward);
        message = GameBase.getText(107);
        phase = WON;
        wait = 10;
    }

    /** Attack less half the defence, give or take a little; at least 1. */
    private static int hit(int attack, int defence) {
        // The random part is 0 to 3; attack 10 against defence 7 gives 10 - 3 + 0..3, so 7 to 10,
        // and any result of 0 or less becomes 1.
        int damage = attack - defence / 2 + (GameBase.random.nextInt() >>> 1) % 4;
        return damage > 0 ? damage : 1;
    }

    private void say(int textId, String who, String whom, int amount) {
        Display.setStringParam(0, who);
        Display.setStringParam(1, whom);
        Display.setStringParam(2, "" + amount);
        message = GameBase.getText(textId);
    }

    /** The next foe still standing from the one at from, in the direction step, or -1 for none. */
    private int nextFoe(int from, int step) {
        for (int k = 1; k <= foe.length; k++) {
            // Adding foe.length before the second modulo keeps negative sums in range; from 0 with
            // step -1 and three foes, (-1 % 3 + 3) % 3 = 2. As k runs to foe.length, the start foe
            // itself is checked last.
            int i = ((from + step * k) % foe.length + foe.length) % foe.length;
            if (foeHp[i] > 0) {
                return i;
            }
        }
        return -1;
    }

    public boolean isIdle() {
        // True only while the battle waits for a member's choice.
        return phase == CHOOSE && wait == 0;
    }

    public void draw(Graphics g) {
        int w = Display.screenWidth, h = Display.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(TERRAIN[terrain]);
        g.fillRect(0, 0, w, h);
        // Before start only the terrain colour shows.
        if (foe == null) {
            return;
        }
        GameBase.drawPanel(g, 0, 0, w, 30);
        Display.drawTextBox(g, Display.encode(message), 3, 2, w - 6, 26, Graphics.LEFT | Graphics.VCENTER);
        // Foes are spread evenly: with width 176 and three foes the spacing is 44, and their
        // centres fall at 44, 88 and 132.
        int spacing = w / (foe.length + 1);
        for (int i = 0; i < foe.length; i++) {
            if (foeHp[i] == 0) {
                continue;
            }
            int[] e = GameBase.enemies[foe[i]];
            // The box grows with the foe's table hp: 40 hp gives 21 pixels, and every box stands
            // on y 86.
            int size = 16 + e[1] / 8;
            int x = spacing * (i + 1) - size / 2, y = 86 - size;
            // With scene 21 the first foe has its own colour; the others are shaded by type modulo
            // 4.
            g.setColor(sceneId == 21 && i == 0 ? 0x6a1a8a : 0x8a3a2a + 0x101010 * (foe[i] % 4));
            g.fillRect(x, y, size, size);
            g.setColor(0xffffff);
            GameBase.drawText(g, e[0], x + size / 2, y - 12, Graphics.HCENTER | Graphics.TOP);
            // The target frame blinks, shown on 4 of every 6 frames.
            if (phase == CHOOSE && i == target && Display.frameCount % 6 < 4) {
                g.setColor(0xffffff);
                g.drawRect(x - 2, y - 2, size + 3, size + 3);
            }
        }
        // The party panel sits right above the 14-pixel soft-key bar: four 12-pixel rows plus 6.
        GameBase.drawPanel(g, 0, h - 14 - 4 * 12 - 6, w, 4 * 12 + 6);
        for (int i = 0; i < 4; i++) {
            Controller m = GameBase.gameState.units[i];
            int y = h - 14 - 4 * 12 - 3 + i * 12;
            g.setColor((m.status & 1) != 0 ? 0x808080 : i == actor && phase == CHOOSE ? 0xffff60 : 0xffffff);
            GameBase.drawText(g, GameBase.getText(26 + m.classId), 8, y, Graphics.LEFT | Graphics.TOP);
            GameBase.drawText(g, m.hp + "/" + m.maxHp, w - 8, y, Graphics.RIGHT | Graphics.TOP);
        }
    }

    public void dispose() {
        foe = null;
    }

    public void onEnter() {
    }
}
