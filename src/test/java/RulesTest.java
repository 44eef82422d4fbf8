/*
 * Tests GameBoard's rules and the computer player's choices on the board of a started game,
 * building each position square by square with setCell. clear() runs before each test and wipes
 * the board and the turn state, and winner() runs the end-of-turn check afresh each time. In
 * setCell(x, y, type, count, state, last), the tests use type 0 and 1 for the two sides and 2 for
 * open ground, count for the troops, and state for what stands there. As the messages read them,
 * state 4 is a walker, 2 a transport, 8 a hero and 1 a fortress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the orders rest on, on a board set up by hand: moves, battles, the transport's orders, the end of a battle, the computer's choice. */
public class RulesTest extends GameHarness {
    private static GameBoard b;
    private static Player2 me;
    private static Player2 ai;

    @BeforeClass
    public static void start() throws Exception {
        startGame("");
        b = StarWars_BFTR.board;
        StarWars_BFTR.selectedIndex = 101;
        game.startRound(0, 0, false);
        me = game.player;
        ai = game.computerPlayer;
    }

    /** An empty board, no triggers, no reserves; the player is side 0, the computer side 1. */
    @Before
    public void clear() {
        game.gameMode = 0;
        b.beginLevel(-1, 1);
        // Countdowns are zeroed because the transport test sets side 0's to 7; without the reset
        // that value would carry into the next test.
        b.countdown[0] = b.countdown[1] = 0;
        b.skipTurn = false;
        b.setGameOver(false);
        b.winner = -1;
    }

    private static int count(int x, int y) {
        return b.getCellCount(x, y);
    }

    private static int type(int x, int y) {
        return b.getCellType(x, y);
    }

    /** Runs the end-of-turn check; the winner, or -1 while the battle goes on. */
    private static int winner() {
        // Game over and winner are cleared first so that a result from an earlier call cannot
        // stand. The assert ties isGameOver to a winner being set.
        b.setGameOver(false);
        b.winner = -1;
        b.checkPendingTriggers();
        assertEquals(b.winner != -1, b.isGameOver());
        return b.winner;
    }

    @Test
    public void troopsStepOneSquareStraightOrDiagonally() {
        b.setCell(4, 4, 0, 5, 0, 0);
        b.setCell(3, 3, 1, 5, 0, 0);
        // Every square next door, straight or diagonal, is a legal step, and so is an attack on an
        // adjacent enemy. Anything two squares off, such as (4,6) or the knight's move (5,6), is
        // not.
        assertTrue(me.canMove(4, 4, 4, 3, 2));
        assertTrue(me.canMove(4, 4, 5, 5, 2));
        assertTrue("onto an enemy next door: an attack", me.canMove(4, 4, 3, 3, 2));
        assertFalse(me.canMove(4, 4, 4, 6, 2));
        assertFalse(me.canMove(4, 4, 6, 6, 2));
        assertFalse(me.canMove(4, 4, 5, 6, 2));
        assertFalse(me.canMove(4, 4, 4, 4, 2));
        b.setCell(5, 4, 2, 0, 0, 1);
        assertFalse("impassable ground", me.canMove(4, 4, 5, 4, 2));
        assertFalse("off the board", me.canMove(0, 0, -1, 0, 2));
    }

    @Test
    public void walkersJumpTwoSquaresOverFreeOrFriendlyGroundButNotPastAnEnemy() {
        b.setCell(4, 4, 0, 3, 4, 0);
        // With the walker, two squares straight or diagonal, such as (4,2) or (6,6), are legal,
        // and so is one square. A knight's move such as (5,6) is still refused.
        assertTrue(me.canMove(4, 4, 4, 2, 1));
        assertTrue(me.canMove(4, 4, 6, 6, 1));
        assertTrue(me.canMove(4, 4, 5, 3, 1));
        assertFalse("troops without the walker step one square", me.canMove(4, 4, 4, 2, 2));
        assertFalse(me.canMove(4, 4, 5, 6, 1));
        b.setCell(4, 3, 0, 2, 0, 0);
        assertTrue("over a friendly square", me.canMove(4, 4, 4, 2, 1));
        b.setCell(4, 3, 1, 2, 0, 0);
        assertFalse("not past an enemy", me.canMove(4, 4, 4, 2, 1));
        b.setCell(5, 5, 1, 2, 0, 0);
        assertFalse(me.canMove(4, 4, 6, 6, 1));
        b.setCell(3, 4, 2, 0, 0, 2);
        assertFalse("not over impassable ground", me.canMove(4, 4, 2, 4, 1));
        b.setCell(4, 6, 1, 2, 0, 0);
        assertFalse("it attacks only next door", me.canMove(4, 4, 4, 6, 1));
    }

    @Test
    public void flyingTransportLandsOnAnyEmptyOpenSquare() {
        b.setCell(4, 4, 0, 0, 2, 0);
        b.setCell(8, 0, 1, 3, 0, 0);
        b.setCell(0, 0, 0, 3, 0, 0);
        b.setCell(8, 8, 2, 0, 0, 1);
        b.countdown[0] = 7;
        assertTrue(me.canMove(4, 4, 0, 8, 1));
        assertTrue(me.canMove(4, 4, 7, 0, 2));
        assertFalse("not onto an enemy", me.canMove(4, 4, 8, 0, 1));
        assertFalse("not onto its own troops", me.canMove(4, 4, 0, 0, 1));
        assertFalse("not onto impassable ground", me.canMove(4, 4, 8, 8, 1));
    }

    @Test
    public void movingTroopsFillTheTargetUpToNineAndTakeEmptyEnemySquares() {
        b.setCell(2, 2, 0, 7, 0, 0);
        b.setCell(3, 2, 0, 5, 0, 0);
        // The target holds 5 and takes at most 9, so only 4 of the 7 move: (3,2) ends at 9 and
        // (2,2) keeps 3.
        b.moveUnits(7, false, 2, 2, 3, 2, false);
        assertEquals(9, count(3, 2));
        assertEquals("the rest stay", 3, count(2, 2));
        b.moveUnits(3, false, 2, 2, 2, 3, false);
        assertEquals(3, count(2, 3));
        assertEquals(0, type(2, 3));
        assertEquals("the square left behind is open ground", 2, type(2, 2));
        b.setCell(5, 5, 0, 4, 4, 0);
        b.setCell(5, 6, 1, 0, 1, 0);
        // State 1 on the target marks the fortress of the message. Taking it empty scores one kill
        // and one point in scoreB for side 0.
        b.moveUnits(4, true, 5, 5, 5, 6, false);
        assertEquals("the walker moves with its troops", 4, b.getCellState(5, 6));
        assertEquals(0, type(5, 6));
        assertEquals(2, type(5, 5));
        assertEquals("an empty enemy fortress is taken", 1, b.kills[0]);
        assertEquals(1, b.scoreB[0]);
    }

    @Test
    public void battleEndsAsTheRolledLossesSay() {
        b.setCell(2, 2, 0, 6, 4, 0);
        b.setCell(3, 2, 1, 2, 0, 0);
        // Roll result 0 is the attacker's loss and 1 the defender's, here 1 and 2. Both defenders
        // fall, so 6 - 1 = 5 attackers take the square along with the walker. scoreA[0] counts the
        // 2 that side 0 destroyed and scoreA[1] the 1 it lost.
        b.setRollResult(0, (byte) 1);
        b.setRollResult(1, (byte) 2);
        b.resolveBattle(6, true, 2, 2, 3, 2);
        assertEquals("the attacker takes the square", 0, type(3, 2));
        assertEquals(5, count(3, 2));
        assertEquals(4, b.getCellState(3, 2));
        assertEquals(2, type(2, 2));
        assertEquals(2, b.scoreA[0]);
        assertEquals(1, b.scoreA[1]);
        assertEquals(1, b.kills[0]);

        b.setCell(6, 6, 1, 4, 0, 0);
        b.setCell(7, 6, 0, 3, 0, 0);
        // Side 1 attacks from (6,6) with 4 and loses 2, while the 3 defenders lose 1, so both
        // squares keep 2 and keep their owners.
        b.setRollResult(0, (byte) 2);
        b.setRollResult(1, (byte) 1);
        b.resolveBattle(4, false, 6, 6, 7, 6);
        assertEquals("the attack is repelled", 1, type(6, 6));
        assertEquals(2, count(6, 6));
        assertEquals(0, type(7, 6));
        assertEquals(2, count(7, 6));

        b.setCell(5, 5, 0, 3, 1, 13);
        b.setCell(5, 4, 1, 1, 0, 0);
        b.setRollResult(0, (byte) 0);
        b.setRollResult(1, (byte) 1);
        b.resolveBattle(3, false, 5, 5, 5, 4);
        assertEquals("a fortress whose troops all attack and win stays its side's", 0, type(5, 5));
        assertEquals(1, b.getCellState(5, 5));

        // The transport at (6,6) sends both its troops and both fall, so the 20 troops aboard are
        // lost with it.
        b.setCell(6, 6, 1, 2, 2, 0);
        b.reserve[1] = 20;
        b.setRollResult(0, (byte) 2);
        b.setRollResult(1, (byte) 0);
        b.resolveBattle(2, false, 6, 6, 7, 6);
        assertEquals("a transport whose troops all fall is lost with its reserve", 2, type(6, 6));
        assertEquals(0, b.getCellState(6, 6));
        assertEquals(0, b.reserve[1]);
    }

    @Test
    public void rolledLossesStayWithinBothSquadsAndLeaveTheBoardAlone() {
        for (int n = 0; n < 243; ++n) {
            // n covers 9 × 9 × 3 cases: a and d run from 1 to 9, and kind is 0, 4 or 8. For
            // example, n = 100 gives a = 2, d = 3 and kind 4. The defender is a fortress only
            // against plain troops.
            int a = 1 + n % 9, d = 1 + n / 9 % 9, kind = n / 81 * 4;
            b.setCell(2, 2, 0, a, kind, 0);
            b.setCell(3, 2, 1, d, kind == 0 ? 1 : 0, 0);
            b.rollBattle(a, true, 2, 2, 3, 2);
            int lostA = b.getRollResult(0), lostD = b.getRollResult(1);
            String battle = a + " against " + d + ": lost " + lostA + " and " + lostD;
            assertTrue(battle, lostA >= 0 && lostA <= Math.min(a, d) && lostD >= 0 && lostD <= Math.min(a, d));
            assertTrue(battle, lostA + lostD <= Math.max(a, d));
            assertEquals(a, count(2, 2));
            assertEquals(d, count(3, 2));
        }
    }

    @Test
    public void gatherPullsTheNeighbouringTroopsInUpToNine() {
        b.setCell(4, 4, 0, 2, 0, 0);
        b.setCell(3, 3, 0, 5, 0, 0);
        b.setCell(5, 5, 0, 4, 0, 0);
        b.setCell(4, 3, 0, 3, 4, 0);
        b.setCell(5, 4, 1, 3, 0, 0);
        b.setCell(6, 6, 0, 4, 0, 0);
        // (4,4) starts at 2. All 5 from (3,3) arrive first, making 7, then 2 of the 4 at (5,5), so
        // the scan reaches (3,3) before (5,5). The walker's square, the enemy and (6,6), two
        // squares off, are untouched.
        b.spreadCounts(0, 4, 4);
        assertEquals(9, count(4, 4));
        assertEquals(2, type(3, 3));
        assertEquals(2, count(5, 5));
        assertEquals("a walker keeps its troops", 3, count(4, 3));
        assertEquals(3, count(5, 4));
        assertEquals("only neighbours", 4, count(6, 6));
    }

    @Test
    public void embarkLoadsTheTroopsAroundAndTheHeroesUpToFifty() {
        b.setCell(4, 4, 0, 3, 2, 0);
        b.setCell(3, 4, 0, 5, 0, 0);
        b.setCell(5, 4, 0, 2, 8, 0);
        b.setCell(4, 5, 0, 3, 4, 0);
        b.setCell(3, 3, 1, 4, 0, 0);
        // The transport's 3, the 5 from (3,4) and the 2 with the hero at (5,4) make 10 aboard. The
        // hero moves into pending slot 0 and leaves an open square behind.
        b.collectFrom(0, 4, 4);
        assertEquals(10, b.reserve[0]);
        assertEquals(0, count(4, 4));
        assertEquals("the transport stays", 2, b.getCellState(4, 4));
        assertEquals(2, type(3, 4));
        assertEquals(2, type(5, 4));
        assertEquals(0, b.getCellState(5, 4));
        assertEquals("the hero waits aboard", 8, b.pending[0][0]);
        assertEquals("a walker stays", 3, count(4, 5));
        assertEquals(4, count(3, 3));
        b.setCell(3, 4, 0, 9, 0, 0);
        // With 48 aboard, only 2 of the 9 fit under the cap of 50, so 7 stay.
        b.reserve[0] = 48;
        b.collectFrom(0, 4, 4);
        assertEquals(50, b.reserve[0]);
        assertEquals(7, count(3, 4));
    }

    @Test
    public void deployFillsOpenOrOwnSquaresToNineHeroesFirst() {
        b.reserve[0] = 12;
        b.pending[0][1] = 8;
        b.deployFrom(0, 2, 2);
        assertEquals(9, count(2, 2));
        assertEquals(0, type(2, 2));
        assertEquals(8, b.getCellState(2, 2));
        assertEquals(0, b.pending[0][1]);
        assertEquals(3, b.reserve[0]);
        b.setCell(3, 3, 1, 1, 0, 0);
        b.setCell(4, 4, 2, 0, 0, 2);
        b.setCell(5, 5, 0, 7, 0, 0);
        b.deployFrom(0, 3, 3);
        b.deployFrom(0, 4, 4);
        assertEquals("not onto the enemy or impassable ground", 3, b.reserve[0]);
        b.deployFrom(0, 5, 5);
        assertEquals(9, count(5, 5));
        assertEquals(1, b.reserve[0]);
    }

    @Test
    public void deployFromATransportUnloadsTheWholeReserveTowardsTheEnemy() {
        b.setCell(4, 4, 0, 0, 2, 0);
        b.setCell(8, 0, 1, 5, 0, 0);
        b.reserve[0] = 30;
        // The enemy at (8,0) lies up and right, so (5,3), (4,3) and (5,4) fill to 9 first and the
        // last 3 land on (3,3). That makes 27 + 3 = 30, all owned by side 0, since the transport
        // itself holds none.
        b.bombardUntilEmpty(0, 4, 4);
        assertEquals(0, b.reserve[0]);
        assertEquals(30, b.countOwned(0));
        assertEquals(9, count(5, 3));
        assertEquals(9, count(4, 3));
        assertEquals(9, count(5, 4));
        assertEquals(3, count(3, 3));
        assertEquals("nothing lands away from the enemy", 2, type(3, 5));
    }

    @Test
    public void sideWithNoTroopsOnTheBoardOrAboardLoses() {
        b.setCell(1, 1, 0, 3, 0, 0);
        // Side 1 has nothing on the board, so only its reserve, and then skipTurn, keep the battle
        // going.
        b.reserve[1] = 4;
        assertEquals("troops aboard keep a side in the battle", -1, winner());
        b.reserve[1] = 0;
        b.skipTurn = true;
        assertEquals("levels with skipTurn wait for their script", -1, winner());
        b.skipTurn = false;
        assertEquals(0, winner());
    }

    @Test
    public void triggersOfEachKindEndTheBattleForTheirSide() {
        b.setCell(0, 0, 0, 3, 0, 0);
        b.setCell(8, 8, 1, 3, 0, 0);
        // These calls read as queueTrigger(unit state, kind, winning side, x, y). The first one
        // watches side 1's hero, state 8.
        b.queueTrigger(8, 0, 0, -1, -1);
        b.setCell(4, 4, 1, 2, 8, 0);
        assertEquals(-1, winner());
        b.setCell(4, 4, 2, 0, 0, 0);
        b.pending[1][2] = 8;
        assertEquals("a hero aboard is still in the battle", -1, winner());
        b.pending[1][2] = 0;
        assertEquals("kind 0: unit gone, the player wins", 0, winner());

        // Clearing the first trigger's kind stops it from firing again now that the hero it
        // watches is gone, so the next part tests kind 1 alone.
        GameBoard.triggerKinds[0] = -1;

        b.queueTrigger(7, 1, 1, 3, 4);
        b.setCell(2, 2, 1, 2, 7, 0);
        assertEquals(-1, winner());
        b.setCell(2, 2, 2, 0, 0, 0);
        b.setCell(3, 4, 0, 2, 7, 0);
        assertEquals("the player's unit of that kind does not count", -1, winner());
        b.setCell(3, 4, 1, 2, 7, 0);
        assertEquals("kind 1: the computer's unit reached its square", 1, winner());

        clear();
        b.queueTrigger(12, 2, 0, -1, -1);
        b.queueTrigger(13, 2, 1, -1, -1);
        b.setCell(1, 1, 1, 3, 1, 12);
        b.setCell(6, 6, 0, 3, 1, 13);
        assertEquals(-1, winner());
        // Side 1 taking (6,6), which carries landmark 13, wins for the computer.
        b.setCell(6, 6, 1, 1, 0, 13);
        assertEquals("kind 2: the computer holds the player's landmark", 1, winner());
        b.setCell(6, 6, 0, 3, 1, 13);
        b.setCell(1, 1, 0, 1, 0, 12);
        assertEquals("kind 2: the player holds the computer's landmark", 0, winner());
    }

    @Test(timeout = 10000)
    public void computerReinforcementsDueWhenThePlayerHoldsEverySquareAreSkipped() {
        // All 81 squares of the 9 by 9 board hold one of the player's troops, so a reinforcement
        // due for the computer has nowhere to land. The timeout fails the test if onSelect never
        // returns.
        for (int n = 0; n < 81; ++n) {
            b.setCell(n % 9, n / 9, 0, 1, 0, 0);
        }
        GameBoard.delay[1] = 0;
        GameBoard.thinkDelay[1] = 0;
        ai.setPending((byte) 0, (byte) 1, 1, 2, (byte) 5, true);
        ai.onSelect(1);
        assertFalse("the placement has had its turn", Player2.isPending);
    }

    @Test
    public void computerAttacksAWeakEnemyOnTheEnemyBase() {
        // The player's base at (4,3) holds a single troop, the computer's base is at (8,8), and
        // the computer's 9 troops at (3,3) stand next to the player's base.
        b.setCoords(0, 4, 3);
        b.setCoords(1, 8, 8);
        b.setCell(4, 3, 0, 1, 1, 0);
        b.setCell(3, 3, 1, 9, 0, 0);
        b.setCell(8, 8, 1, 3, 1, 0);
        GameBoard.delay[1] = 0;
        GameBoard.thinkDelay[1] = 0;
        ai.onSelect(1);
        assertEquals(2, Player2.action);
        assertEquals(3, b.actionFromX[1]);
        assertEquals(3, b.actionFromY[1]);
        assertEquals(4, b.actionToX[1]);
        assertEquals(3, b.actionToY[1]);
        assertEquals("the order has run", 0, b.countdown[1]);
        // As in the battle test, scoreA[1] is what side 1 destroyed, which is the defender's
        // rolled loss.
        assertEquals("the battle's losses are scored", b.getRollResult(1), b.scoreA[1]);
        assertEquals(b.getRollResult(0), b.scoreA[0]);
        assertEquals("the computer waits for its next turn", 8000, GameBoard.delay[1]);
    }
}
