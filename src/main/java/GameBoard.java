/*
 * Keeps the whole state of a two-sided game on a 9x9 grid, together with the rules that change it.
 * Each cell is described by five parallel byte arrays (side, unit count, special kind, terrain
 * marker, extra), alongside per-side reserves, held special kinds, scores and millisecond timers.
 * beginLevel clears everything and builds a board from the level resource, the tutorial or one of
 * four scenarios, queuing victory triggers; moves then go through moveUnits, or through rollBattle
 * followed by resolveBattle, which share the rollResults array. advanceTime counts down the
 * timers, and checkPendingTriggers decides the winner from eliminations or from the queued
 * triggers.
 */
import java.io.InputStream;

/**
 * Instance fields are indexed by side 0 or 1; the grid, timers, triggers and several counters are
 * static, so every GameBoard instance reads and writes the same copies.
 */
public final class GameBoard {
  /**
   * These coordinate pairs are set to -1 by resetGame and clearPending, meaning no cell is chosen
   * for that side.
   */
  public int[] chosenX = new int[2];
  public int[] chosenY = new int[2];
  public int[] selectedX = new int[2];
  public int[] selectedY = new int[2];
  /**
   * Cleared for both sides by clearPending.
   */
  public boolean[] flagged = new boolean[2];
  /**
   * Zeroed for both sides by resetGame.
   */
  public byte[] countdown = new byte[2];
  public byte resetCount = 0; 
  /**
   * Set when a side's unitTimer runs out in advanceTime, and for the opponent in switchTurn;
   * cleared by resetGame.
   */
  public boolean[] defeated = new boolean[2];
  public boolean[] locked = new boolean[2];
  /**
   * collectFrom caps it at 50, deployFrom and bombardUntilEmpty spend it, and captureCell hands it
   * to the capturer's scoreA when the side's state-2 cell falls.
   */
  public byte[] reserve = new byte[2]; // units held in reserve for each side
  /**
   * A slot value of 0 means free; collectFrom fills the first free slot with a special above 4,
   * and deployFrom moves the first nonzero one onto a deployed cell.
   */
  public byte[][] pending = new byte[2][5]; // special unit kinds held in reserve for each side
  public int[] prevRow = new int[2];
  public int[] prevCol = new int[2];
  public int[] prevDestRow = new int[2];
  public int[] prevDestCol = new int[2];
  /**
   * scoreA gains units destroyed in battle and reserves taken by capture; scoreB gains one per
   * captured special cell plus the summed pending kinds of a drained side. All four stat arrays
   * are zeroed by resetStats.
   */
  public int[] scoreA = new int[2];
  public int[] scoreB = new int[2];
  /**
   * Incremented for the side that takes an enemy cell, in moveUnits and resolveBattle.
   */
  public int[] kills = new int[2];
  public int[] losses = new int[2];
  /**
   * While true, checkWinner never reports an eliminated side; levels 10 and 14 set it.
   */
  public boolean skipTurn = false;
  public int turnCounter = 0;
  public int startX;
  public int startY;
  public boolean altTurn = false;
  public int spareCount = 0;
  public boolean spareFlag = false;
  /**
   * The action coordinates are reset to -1 by resetGame.
   */
  public int[] actionFromX = new int[2];
  public int[] actionFromY = new int[2];
  public int[] actionToX = new int[2];
  public int[] actionToY = new int[2];
  public int[] actionAmount = new int[2];
  
  /**
   * Ten trigger slots, filled in order by queueTrigger at index pendingCount; beginLevel sets
   * every slot's kind to -1, which checkPendingTriggers ignores.
   */
  public static byte[] triggerTypes = new byte[10];
  public static int[] triggerKinds = new int[10];
  public static byte[] triggerArgs = new byte[10];
  public static byte[] triggerRows = new byte[10];
  public static byte[] triggerCols = new byte[10];
  
  /**
   * Per-side milliseconds, decreased by advanceTime and clamped at 0.
   */
  public static int[] delay = new int[2];
  public static int[] unitTimer = new int[2];
  public static int[] thinkDelay = new int[2];
  public static boolean gameOver = false;
  /**
   * The grid, indexed [first][second] with both in 0..8; cellType holds side 0 or 1, or 2 for an
   * empty cell.
   */
  public static byte[][] cellType = new byte[9][9];
  /**
   * Units in a cell; the move and merge methods keep it at 9 or less.
   */
  public static byte[][] cellCount = new byte[9][9];
  /**
   * Special unit kind in a cell, 0 for none; it selects attack and defence bonuses and decides
   * what a capture yields.
   */
  public static byte[][] cellState = new byte[9][9];
  /**
   * Terrain marker: 1 and 2 block a cell in isBlocked, while other values serve as trigger
   * targets.
   */
  public static byte[][] cellOwner = new byte[9][9];
  public static byte[][] cellExtra = new byte[9][9];
  /**
   * Index 0 counts attacker losses and index 1 defender losses from the last rollBattle, which
   * resolveBattle then applies; the remaining entries are touched only through the accessors.
   */
  public static byte[] rollResults = new byte[9];
  /**
   * Stays -1 until checkPendingTriggers picks a winning side.
   */
  public int winner = -1;
  public int scenarioId = -1;
  /**
   * Incremented by switchTurn and reset by resetGame.
   */
  public static int turnCount;
  /**
   * Bounds in seconds for rollDelay.
   */
  public static int minRoll = 1;
  public static int maxRoll = 1;
  public int lastAction = -1;
  public int lastFromX = -1;
  public int lastFromY = -1;
  public int lastToX = -1;
  public int lastToY = -1;
  /**
   * Set by each constructor call, so all boards use the game passed last.
   */
  public static StarWars_BFTR game;
  /**
   * Base coordinates of side 0 (the A pair) and of any other side (the B pair), written by
   * setCoords and read by getBaseX and getBaseY; -1 means unset.
   */
  public int coordAX = -1;
  public int coordAY = -1;
  public int coordBX = -1;
  public int coordBY = -1;
  /**
   * Next free trigger slot; beginLevel resets it to 0 and queueTrigger advances it, so a level may
   * queue at most ten triggers.
   */
  public static int pendingCount;
  /**
   * Side whose view the triggers take: the arguments in checkPendingTriggers are relative to it.
   */
  public int currentPlayer = -1;
  public static boolean hasMoved = false;
  /**
   * Stores the game in a static field that all instances share.
   */
  public GameBoard(StarWars_BFTR starWars){
    game = starWars;
  }
  /**
   * The cell accessors do no bounds check, so an index outside 0..8 throws
   * ArrayIndexOutOfBoundsException; callers that may step off the board test first, as deployFrom
   * does with isBlocked.
   */
  public final byte getCellType(int row, int col) {
    return cellType[row][col];
  }
  public final void setCellType(int row, int col, byte type){
    cellType[row][col] = type;
  }
  public final byte getCellCount(int row, int col) {
    return cellCount[row][col];
  }
  public final void setCellCount(int row, int col, byte count){
    cellCount[row][col] = count;
  }
  public final byte getCellState(int row, int col) {
    return cellState[row][col];
  }
  public final void setCellState(int row, int col, byte state){
    cellState[row][col] = state;
  }
  public final byte getCellOwner(int row, int col) {
    return cellOwner[row][col];
  }
  public final void setCellOwner(int row, int col, byte owner){
    cellOwner[row][col] = owner;
  }
  public final byte getCellExtra(int row, int col) {
    return cellExtra[row][col];
  }
  public final void setCellExtra(int row, int col, byte extra){
    cellExtra[row][col] = extra;
  }
  public final int getDelay(int side) {
    return delay[side];
  }
  public final void setDelay(int side, int value){
    delay[side] = value;
  }
  public final int getUnitTimer(int side) {
    return unitTimer[side];
  }
  public final void setUnitTimer(int side, int value){
    unitTimer[side] = value;
  }
  public final int getThinkDelay(int side) {
    return thinkDelay[side];
  }
  /**
   * The result is in milliseconds; advanceTime starts counting it down only once the side's delay
   * is zero.
   */
  public final void rollDelay(int player){
    // random wait between minRoll and maxRoll seconds
    thinkDelay[player] = (minRoll + game.nextRandom(maxRoll - minRoll + 1)) * 1000;
  }
  /**
   * Sets the bounds used by rollDelay; max must be at least min so the size passed to nextRandom
   * is at least 1.
   */
  public final void setRollRange(int min, int max){
    minRoll = min;
    maxRoll = max;
  }
  public final byte getRollResult(int index){
    return rollResults[index];
  }
  public final void setRollResult(int index, byte value){
    rollResults[index] = value;
  }
  public final int getTurnCount() {
    return turnCount;
  }
  public final boolean isLocked(int side){
    return locked[side];
  }
  public final void setLocked(int side, boolean value){
    locked[side] = value;
  }
  
  /**
   * States of 2 and above count as captured.
   */
  public final boolean isCellCaptured(int row, int col){
    return getCellState(row,col) >= 2;
  }
  
  /**
   * Checks special states, not sides, so it finds the kind on either side's cells or in either
   * side's pending slots; trigger kind 0 fires when this returns false.
   */
  public final boolean hasKind(byte kindToCheck){
    // true if the unit kind is still on the board or held in reserve
    for (int i = 0; i < 9; i++) {
      for (int j = 0; j < 9; j++) {
        if(getCellState(i, j) == kindToCheck)
          return true;
      }
    }
    for (int side = 0; side < 2; side++) {
      for (int i = 0; i < 5; i++) {
        if(pending[side][i]== kindToCheck)
          return true;
      }
    }
    return false;
  }
  
  /**
   * side is matched against cellType and type against cellOwner, so this answers whether that side
   * currently occupies a cell carrying that terrain marker; trigger kind 2 relies on it.
   */
  public final boolean hasOwnerAt(int side, int type){
    //returns true if the side has a cell with the selected owner value
    for (int row = 0; row < 9; row++) {
      for (int col = 0; col < 9; col++) {
        if(getCellOwner(row, col) == type)
          if(getCellType(row, col) == side)
            return true;
      }
    }
    return false;
  }
  /**
   * Each side's delay and unitTimer drop by elapsedMs and stop at 0; a unitTimer that reaches 0
   * this way sets defeated for that side. Example: a delay of 8000 with elapsedMs 50 leaves 7950,
   * while elapsedMs 9000 clamps it to 0.
   */
  public final void advanceTime(int elapsedMs){
    for (int side = 0; side < 2; side++) {
      if(getDelay(side) > 0){
        setDelay(side, getDelay(side) - elapsedMs);
        if(getDelay(side) <=0){
          setDelay(side, 0);
        }
      }
      if(getUnitTimer(side) > 0){
        setUnitTimer(side, getUnitTimer(side) - elapsedMs);
        if(getUnitTimer(side) <= 0){
          setUnitTimer(side, 0);
          defeated[side] = true;
        }
      }
    }
    // Runs after the first loop, so a delay that reaches 0 in this call already lets the think
    // delay count down in the same call.
    for (int side = 0; side < 2; side++) {
      if(getDelay(side)==0 && getThinkDelay(side)> 0){
        thinkDelay[side] = thinkDelay[side] - elapsedMs;
        if(getThinkDelay(side)<= 0){ 
          thinkDelay[side] = 0;
        }
      }
    }
  }

  /**
   * Moves amount units between two cells without rolling dice. An enemy target first loses its
   * special through captureCell and the mover's side earns a kill; the target then takes the
   * source's side. keepCounts leaves both counts unchanged, and withState carries the special
   * across. The source must hold side 0 or 1, because kills is indexed by it.
   */
  public final synchronized void moveUnits(int amount, boolean withState, int fromX, int fromY, int toX, int toY, boolean keepCounts) {
    byte fromType = getCellType(fromX, fromY);
    byte toType = getCellType(toX, toY);
    byte fromState = getCellState(fromX, fromY);
    byte toState = getCellState(toX, toY);
    if (getCellType(toX, toY) != 2 && getCellType(toX, toY) != getCellType(fromX, fromY)) {
      captureCell(fromX, fromY, toX, toY);
    }
    if (toType != fromType && toType != 2) {
      kills[fromType]++;
    }
    // Done after the capture check and the kill count, both of which read the target's old side.
    setCellType(toX, toY, getCellType(fromX, fromY));
    if (!keepCounts) {
      // a cell holds at most 9 units
      if (getCellCount(toX, toY) + amount > 9) {
        // Example: a target holding 7 with amount 4 overflows by 7+4-9 = 2, so amount becomes 2,
        // the target ends at 9 and the source gives up only 2.
        amount -= getCellCount(toX, toY) + amount - 9;
      }
      setCellCount(toX, toY, (byte) (getCellCount(toX, toY) + amount));
      setCellCount(fromX, fromY, (byte) (getCellCount(fromX, fromY) - amount));
    }
    // The source's state is copied unless both cells are on the same side and both already hold a
    // special; in every other case the target takes the source's state, even 0, and the source's
    // state is cleared.
    if (withState && (fromType != toType || fromState <= 0 || toState <= 0)) {
      setCellState(toX, toY, getCellState(fromX, fromY));
      setCellState(fromX, fromY, (byte) 0);
    }
    // A source left with no units and no special reverts to empty (type 2).
    if (getCellCount(fromX, fromY) == 0 && getCellState(fromX, fromY) == 0) {
      setCellType(fromX, fromY, (byte) 2);
    }
  }

  /**
   * Simulates a fight and stores the casualties in rollResults without touching the board;
   * resolveBattle applies them. Each round compares nextRandom(20) plus the attacker's bonus (only
   * when withState is set) against nextRandom(20) plus the defender's bonus from the target's
   * special. A higher attack removes a defender, a higher defence removes an attacker, and a tie
   * removes neither.
   */
  public final synchronized void rollBattle(int amount, boolean withState, int fromX, int fromY, int toX, int toY) {
    byte defenders = getCellCount(toX, toY);
    byte attackerState = getCellState(fromX, fromY);
    byte defenderState = getCellState(toX, toY);
    int attackBonus = 0;
    int attackersLeft = amount;
    int defendersLeft = defenders;
    // Example: 3 attackers against 5 defenders allow up to 5 rounds, but defender losses count
    // only in rounds 0 to 2, while attacker losses count in rounds 0 to 4.
    int rounds = Math.max(amount, defenders);
    // The fight uses only indexes 0 and 1, so only those are cleared.
    for (int i = 0; i < 2; i++) {
      rollResults[i] = 0;
    }
    if (withState) {
      attackBonus = getAttackPower(attackerState);
    }
    int defenseBonus = getDefensePower(defenderState);
    for (int i = 0; i < rounds; i++) {
      int attackRoll = game.nextRandom(20) + attackBonus;
      int defenseRoll = game.nextRandom(20) + defenseBonus;
      if (attackRoll > defenseRoll) {
        if (defendersLeft > 0 && i < amount) {
          rollResults[1]++;
          defendersLeft--;
        }
      } else if (attackRoll < defenseRoll && attackersLeft > 0 && i < defenders) {
        rollResults[0]++;
        attackersLeft--;
      }
      // the tutorial forces the outcome
      if (game.gameMode == 2 && scenarioId == 0) {
        // At tutorial step 9 every round resets the totals to one defender lost and no attacker
        // lost; otherwise the local player's attack loses nothing and the other side's attack
        // kills nothing. These overwrite rollResults after each round, while the left-over
        // counters still follow the dice.
        if (game.tutorialStep == 9) {
          rollResults[0] = 0;
          rollResults[1] = 1;
        } else if (game.player.side == getCellType(fromX, fromY)) {
          rollResults[0] = 0;
        } else {
          rollResults[1] = 0;
        }
      }
      // The fight ends as soon as either side has no one left; both exits leave rollResults as
      // they stand.
      if (defendersLeft < 1) {
        break;
      }
      if (attackersLeft < 1) {
        return;
      }
    }
  }

  /**
   * Acts only when the target holds a special (state above 0), in which case the capturing side,
   * read from the source cell's type, earns one scoreB point. A state of 2 also drains the
   * target's side: its reserve goes into the capturer's scoreA and the sum of its pending kinds
   * into scoreB, and both are zeroed. The special is then removed.
   */
  private void captureCell(int fromX, int fromY, int toX, int toY) {
    if (getCellState(toX, toY) > 0) {
      scoreB[getCellType(fromX, fromY)]++;
      if (getCellState(toX, toY) == 2) {
        // the captured side loses its reserve
        scoreA[getCellType(fromX, fromY)] += reserve[getCellType(toX, toY)];
        reserve[getCellType(toX, toY)] = 0;
        for (int i = 0; i < 5; i++) {
          scoreB[getCellType(fromX, fromY)] += pending[getCellType(toX, toY)][i];
          pending[getCellType(toX, toY)][i] = 0;
        }
      }
      setCellState(toX, toY, (byte) 0);
    }
  }

  /**
   * Applies the casualties in rollResults from a prior rollBattle with the same arguments. Each
   * side's scoreA first gains the units it destroyed: the defender's side gains rollResults[0] and
   * the attacker's side gains rollResults[1].
   */
  public final synchronized void resolveBattle(int amount, boolean withState, int fromX, int fromY, int toX, int toY) {
    byte defenders = getCellCount(toX, toY);
    int attackersLeft = amount - rollResults[0];
    scoreA[getCellType(toX, toY)] += rollResults[0];
    int defendersLeft = defenders - rollResults[1];
    scoreA[getCellType(fromX, fromY)] += rollResults[1];
    // Example: 4 attackers against 3 defenders with rollResults {1, 3} leave 3 attackers and no
    // defenders. The target is captured and holds 3, the source loses all 4 it sent, and the
    // special and extra follow the survivors.
    if (defendersLeft == 0 && attackersLeft > 0) {
      captureCell(fromX, fromY, toX, toY);
      setCellCount(fromX, fromY, (byte) (getCellCount(fromX, fromY) - amount));
      setCellType(toX, toY, getCellType(fromX, fromY));
      setCellCount(toX, toY, (byte) attackersLeft);
      if (withState) {
        setCellState(toX, toY, getCellState(fromX, fromY));
        setCellState(fromX, fromY, (byte) 0);
      }
      if (getCellExtra(fromX, fromY) > 0) {
        setCellExtra(toX, toY, getCellExtra(fromX, fromY));
        setCellExtra(fromX, fromY, (byte) 0);
      }
      if (getCellCount(fromX, fromY) == 0 && getCellState(fromX, fromY) == 0) {
        setCellType(fromX, fromY, (byte) 2);
      }
      // The target now carries the attacker's side, so the kill goes to the attacker.
      kills[getCellType(toX, toY)]++;
      return;
    }
    // Otherwise the surviving attackers stay home: with 4 sent and 2 lost the source drops by 2,
    // and the target keeps its surviving defenders.
    setCellCount(fromX, fromY, (byte) (getCellCount(fromX, fromY) - amount + attackersLeft));
    setCellCount(toX, toY, (byte) defendersLeft);
    // An emptied source lets the defender capture its special, with the roles in captureCell
    // swapped, and the cell becomes empty.
    if (getCellCount(fromX, fromY) == 0) {
      captureCell(toX, toY, fromX, fromY);
      setCellType(fromX, fromY, (byte) 2);
    }
  }

  // 0: invalid coordinates, 1: plain move, 2: attack
  public final int moveKind(int fromX, int fromY, int toX, int toY) {
    // Any negative coordinate, such as the -1 used for no selection, gives 0. An attack needs a
    // target of the other side with a nonzero count, so an enemy cell with no units counts as a
    // plain move.
    if (fromX >= 0 && fromY >= 0 && toX >= 0 && toY >= 0) {
      if (getCellType(toX, toY) != 2 && getCellType(toX, toY) != getCellType(fromX, fromY) && getCellCount(toX, toY) != 0) {
        return 2;
      }
      return 1;
    }
    return 0;
  }

  public final boolean inBounds(int x, int y) {
    return x >= 0 && x < 9 && y >= 0 && y < 9;
  }

  public final boolean isGameOver() {
    return gameOver;
  }

  public final void setGameOver(boolean value) {
    gameOver = value;
  }

  // cells outside the board count as blocked
  public final boolean isBlocked(int x, int y) {
    // Only markers 1 and 2 block; other values placed by the levels, such as 3, 4 or 12, leave a
    // cell open.
    if (x >= 0 && y >= 0 && x < 9 && y < 9) {
      return getCellOwner(x, y) == 1 || getCellOwner(x, y) == 2;
    }
    return true;
  }

  public final int countOwned(int side){
    // count all units owned by the selected side
    int total = reserve[side];
    int i, j;
    for (i = 0; i < 9; i++) {
      for (j = 0; j < 9; j++) {
        if(getCellType(j, i) == side)
          total += getCellCount(j, i);
      }
    }
    return total;
  }
  /**
   * Side 0 is checked first, so when both sides have nothing left the result is 1; while skipTurn
   * is set the result is always -1.
   */
  public final int checkWinner(){
    if(!skipTurn)
      for (int side = 0; side < 2; side++) {
        if(countOwned(side) == 0)
          return (side + 1) % 2;
      }
    return -1;
  }
  /**
   * Hands the turn to newSide. The new side gets an 8000 ms delay and a unit timer of 2000 ms (0
   * when first is true), while the opponent's timer and delay are cleared and defeated is set for
   * it. Once advanceTime runs out a 2000 ms unit timer, defeated is set for newSide as well. A new
   * think delay is rolled for newSide.
   */
  public final void switchTurn(int newSide, boolean first){
    int opponent;
    turnCount++;
    setUnitTimer(newSide, first ? 0 : 2000);
    opponent = (newSide + 1) % 2;
    setUnitTimer(opponent, 0);
    defeated[opponent] = true;
    setDelay(newSide, 8000);
    setDelay(opponent,0);
    rollDelay(newSide);
  }
  /**
   * cellExtra keeps whatever value it had.
   */
  public final void setCell(int row, int col, int type, int count, int state, int owner) {
    setCellType(row,col,(byte) type);
    setCellCount(row,col,(byte) count);
    setCellState(row,col,(byte) state);
    setCellOwner(row,col,(byte) owner);
  }
  /**
   * Clears selections, timers and flags, but leaves the board, reserves, pending kinds and scores
   * untouched.
   */
  public final void resetGame(int firstPlayer) {
    // set default variables for a new game
    gameOver = false;
    turnCount = 0;
    for (int i = 0; i < 2; i++) {
      unitTimer[i] = 0;
      defeated[i] = false;
      actionFromX[i] = -1;
      actionFromY[i] = -1;
      actionToX[i] = -1;
      actionToY[i] = -1;
      chosenX[i] = -1;
      chosenY[i] = -1;
      selectedX[i] = -1;
      selectedY[i] = -1;
      prevRow[i] = -1;
      prevCol[i] = -1;
      prevDestRow[i] = -1;
      prevDestCol[i] = -1;
    }
    // Only the first player starts with the 8000 ms delay; both sides get a fresh think delay.
    setDelay(firstPlayer, 8000);
    setDelay((firstPlayer + 1) % 2, 0);
    rollDelay(0);
    rollDelay(1);
    clearPending();
    countdown[0] = 0;
    countdown[1] = 0;
    winner = -1;
  }
  /**
   * Drops both sides' chosen and selected cells and their flags.
   */
  public final void clearPending(){
    int player;
    for (player = 0; player < 2; player++) {
      chosenX[player] = -1;
      chosenY[player] = -1;
      selectedX[player] = -1;
      selectedY[player] = -1;
      flagged[player] = false;
    }
    resetCount = 0;
  }
  /**
   * Zeroes both sides' scores, kills and losses; beginLevel calls it last.
   */
  public final void resetStats(){
    for (int i = 0; i < 2; i++) {
          scoreA[i] = 0;
          scoreB[i] = 0;
          kills[i] = 0;
          losses[i] = 0;
        }
  }
  /**
   * Makes every cell empty (type 2), with no units, special, marker or extra.
   */
  public final void initBoard(){
    // default game gameboard
    int row, col;
    for (row = 0; row < 9; row++) {
      for (col = 0; col < 9; col++) {
        setCellType(row,col,(byte) (2));
        setCellCount(row,col,(byte) 0);
        setCellState(row,col,(byte) 0);
        setCellOwner(row,col,(byte) 0);
        setCellExtra(row,col,(byte) 0);
      }
    }
  }
  /**
   * Although named col and row, the parameters index the grid's first and second dimensions. Up to
   * eight neighbours on the given side with no special pour units into the centre until it holds
   * 9, and a neighbour left with 0 becomes empty. Example: with a centre of 6 and a first
   * neighbour of 5, 3 units move, the centre reaches 9, the neighbour keeps 2, and later
   * neighbours move 0.
   */
  public final void spreadCounts(int side, int col, int row) {
    // merge surrounding units
    if(getCellCount(col,row) < 9) {   
      for (int i = col - 1; i <= col + 1; i++) {
        if(i < 0 || i >= 9) continue;
        for (int j = row - 1; j <= row + 1; j++) {
          if(j < 0 || j >= 9) continue;
          if(i != col || j != row)
            if(getCellType(i,j) == side && getCellState(i,j) == 0) {
              
              int transferCount = getCellCount(i, j);
              
              if(transferCount + getCellCount(col,row) > 9) {
                transferCount = 9 - getCellCount(col,row);
              }
              
              setCellCount(col,row,(byte) (getCellCount(col,row) + transferCount));
              setCellCount(i,j,(byte) (getCellCount(i,j) - transferCount));
              if(getCellCount(i,j) == 0) {
                setCellType(i,j,(byte) 2);
              } 
            }
        }
      }
    }
  }
  /**
   * Moves units from the centre and its neighbours of the given side into the reserve, capped at
   * 50. Neighbours qualify only with no special or a special above 4, while the centre qualifies
   * whatever its special. Example: with a reserve of 47, a neighbour holding 6 gives 3 and keeps 3
   * and its side.
   */
  public final void collectFrom(int side, int col, int row){
    // pull surrounding units into the reserve
    for (int i = col - 1; i <= col + 1; i++) {
      if(i < 0 || i >= 9) continue;

      for (int j = row - 1; j <= row + 1; j++) {
        int state;
        if(j < 0 || j >= 9) continue;
        if(getCellType(i,j) == side) {
          
          state = getCellState(i,j);
          
          if(state == 0 || state > 4 || (i == col && j == row)) {
            
            int transferCount = getCellCount(i,j);
            
            if(transferCount + reserve[side] > 50) {
              transferCount = 50 - reserve[side];
            }
            
            reserve[side] += transferCount;

            setCellCount(i,j,(byte)(getCellCount(i,j) - transferCount));
            
            // Only neighbours that actually gave units are emptied or stripped; the centre is
            // never turned empty, and its special never enters pending.
            if(transferCount > 0
                && (i != col || j != row)) {
              if(getCellCount(i,j) == 0) {
                setCellType(i,j,(byte) 2); // 2 marks an empty cell
              }
              // A special above 4 goes to the first free pending slot and leaves the cell; with
              // all five slots full it stays on the cell.
              if(state > 4) {
                for (int x = 0; x < 5; x++) {
                  if(pending[side][x] == 0) {
                    pending[side][x] = (byte) state;
                    setCellState(i,j,(byte) 0);
                    break;
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  /**
   * Quadrant 1 spans the second index from row down to 0 and the first from col up to 8; quadrant
   * 2 has both decreasing, quadrant 3 the second increasing and the first decreasing, and quadrant
   * 4 both increasing. The quadrants share their starting lines. Each enemy cell adds (9 -
   * distance) times its units, plus the enemy reserve when its special is 2. Example: 5 enemy
   * units at distance 2 add 35.
   */
  public final int bestDirection(int side, int col, int row, boolean highest){
    // scores each quadrant around the cell by the enemy strength in it
    int score;
    int opponent = (side + 1) % 2;
    int startCol = col;
    int startRow = row;
    int result = 0;
    // With highest, a quadrant must score above 0 to be picked, so a board with no enemy units in
    // any quadrant yields 0; otherwise a score must fall below 1000. Ties keep the earlier
    // quadrant.
    int bestScore = highest ? 0 : 0x3E8;
    int i, j;
    
    // 1
    score = 0;
    for (i = startRow; i >= 0; i--) {
      for (j = startCol; j < 9; j++) {
        if(getCellType(j, i) == opponent) {
          score += (9 - chebyshevDistance(i, j, startRow, startCol)) * getCellCount(j, i);
          if(getCellState(j, i) == 2) {
            score += reserve[opponent];
          }
        }
      }
    }
    if(highest) {
      if(score > bestScore) {
        bestScore = score;
        result = 1;
      }
    } else {
      if(score < bestScore) {
        bestScore = score;
        result = 1;
      }
    }
    
    // 2
    score = 0;
    for (i = startRow; i >= 0; i--) {
      for (j = startCol; j >= 0; j--) {
        if(getCellType(j, i) == opponent) {
          score += (9 - chebyshevDistance(i, j, startRow, startCol)) * getCellCount(j, i);
          if(getCellState(j, i) == 2) {
            score += reserve[opponent];
          }
        }
      }
    }
    if(highest) {
      if(score > bestScore) {
        bestScore = score;
        result = 2;
      }
    } else {
      if(score < bestScore) {
        bestScore = score;
        result = 2;
      }
    }    
    
    // 3
    score = 0;
    for (i = startRow; i < 9; i++) {
      for (j = startCol; j >= 0; j--) {
        if(getCellType(j, i) == opponent) {
          score += (9 - chebyshevDistance(i, j, startRow, startCol)) * getCellCount(j, i);
          if(getCellState(j, i) == 2) {
            score += reserve[opponent];
          }
        }
      }
    }
    if(highest) {
      if(score > bestScore) {
        bestScore = score;
        result = 3;
      }
    } else {
      if(score < bestScore) {
        bestScore = score;
        result = 3;
      }
    }    
    
    // 4
    score = 0;
    for (i = startRow; i < 9; i++) {
      for (j = startCol; j < 9; j++) {
        if(getCellType(j, i) == opponent) {
          score += (9 - chebyshevDistance(i, j, startRow, startCol)) * getCellCount(j, i);
          if(getCellState(j, i) == 2) {
            score += reserve[opponent];
          }
        }
      }
    }
    // bestScore is not updated here because no quadrant is compared afterwards.
    if(highest) {
      if(score > bestScore) {
        result = 4;
      }
    } else {
      if(score < bestScore) {
        result = 4;
      }
    }   

    return result;    
  }
  
  /**
   * Skips off-board and blocked cells as well as cells of the other side; isBlocked handles the
   * off-board test before any array access. The cell is topped up to 9 from the reserve and takes
   * the side, and if it has no special it takes the first nonzero pending kind. Example: a cell
   * holding 4 with a reserve of 3 gets all 3 and reaches 7.
   */
  public final void deployFrom(int side, int col, int row){
    if(isBlocked(col, row) || getCellType(col, row) == (side + 1) % 2) {
      return;
    }
    
    int transferCount = 9 - getCellCount(col, row);
    if(transferCount > reserve[side]) {
      transferCount = reserve[side];
    }
    if(transferCount > 0) {
      setCellCount(col, row, (byte) (transferCount + getCellCount(col, row)));
      setCellType(col, row, (byte) side);
      reserve[side] -= transferCount;
      for (int i = 0; i < 5; i++) {
        if(pending[side][i] != 0 && getCellState(col, row) == 0) {
          setCellState(col, row, pending[side][i]);
          pending[side][i] = 0;
          break;
        }
      }      
    }
  }
  
  /**
   * Deploys toward the quadrant with the strongest enemy presence: first the corner at distance
   * range in that direction, then the two straight cells toward it, then the two flanking corners,
   * and finally the cell itself. When bestDirection returns 0, only the cell itself is filled.
   */
  public final void bombardArea(int side, int col, int row, int range) {
    switch (bestDirection(side,col,row,true)) {
    case 1:
      deployFrom(side, col + range, row - range);
      deployFrom(side, col, row - range);
      deployFrom(side, col + range, row);
      deployFrom(side, col - range, row - range);
      deployFrom(side, col + range, row + range);
      break;
    case 2:
      deployFrom(side, col - range, row - range);
      deployFrom(side, col, row - range);
      deployFrom(side, col - range, row);
      deployFrom(side, col + range, row - range);
      deployFrom(side, col - range, row + range);
      break;
    case 3:
      deployFrom(side, col - range, row + range);
      deployFrom(side, col, row + range);
      deployFrom(side, col - range, row);
      deployFrom(side, col + range, row + range);
      deployFrom(side, col - range, row - range);
      break;
    case 4:
      deployFrom(side, col + range, row + range);
      deployFrom(side, col, row + range);
      deployFrom(side, col + range, row);
      deployFrom(side, col - range, row + range);
      deployFrom(side, col + range, row - range);
      break;
    default:
      break;
    }    
    deployFrom(side, col, row);
  }  
  
  /**
   * Widens the ring one step at a time from range 1 up to 9 and stops once the reserve is empty;
   * each step also tops up the centre cell again.
   */
  public final void bombardUntilEmpty(int side, int col, int row) {
    int range = 0;
    while (reserve[side] > 0 && range < 9) {
      range++;
      bombardArea(side, col, row, range);
    }
  } 
  
  /**
   * Takes the larger of the two axis differences, so a diagonal step counts as 1; for example,
   * (0,0) to (3,1) is 3.
   */
  public final int chebyshevDistance(int x1, int y1, int x2, int y2) {
    return Math.max(Math.abs(x1 - x2),Math.abs(y1 - y2));
  }  
  
  /**
   * Side 1 draws red and side 0 blue, in a bright or dim shade; any other value draws green when
   * selectedCell is set and grey otherwise.
   */
  public final int getCellOwnerColor(int player, boolean bright, boolean selectedCell) {
    if(bright) {
      if(player == 1) return Painter.rgb(255,0,0);
      if(player == 0) return Painter.rgb(0,0,255);
      if(selectedCell) {
        return Painter.rgb(0,255,0);
      }
      return Painter.rgb(127,127,127);
    }
    if(player == 1) return Painter.rgb(180,0,0);
    if(player == 0) return Painter.rgb(0,128,255);
    if(selectedCell) {
      return Painter.rgb(48,169,0);
    }
    return Painter.rgb(127,127,127);
  }  
  
  /**
   * Elimination wins take priority over triggers; after that, the slots are scanned in order and
   * the first one that fires ends the game.
   */
  public final void checkPendingTriggers(){
    int i;
    boolean triggered = false;
    int w = checkWinner();
    if (w != -1) { setGameOver(true); winner = w; return; }
    for (i = 0; i < 10; i++) {
      switch(triggerKinds[i]) {
        // Fires once the kind is nowhere on the board and in no pending slot.
        case 0: triggered = !hasKind(triggerTypes[i]); break;
        case 1: {
          // Scans the computer player's cells that carry the trigger's special, and only the last
          // match in scan order decides: the trigger fires if that match sits at triggerRows and
          // triggerCols. Without a computer player it fires at once.
          int tx, ty; triggered = false;
          if (game.computerPlayer == null) { triggered = true; break; }
          for (tx = 0; tx < 9; tx++) for (ty = 0; ty < 9; ty++)
            if (getCellType(ty, tx) == game.computerPlayer.side && getCellState(ty, tx) == triggerTypes[i])
              triggered = (ty == triggerRows[i] && tx == triggerCols[i]);
          break;
        }
        case 2: {
          // An argument of 1 checks the current player, and any other value checks the opponent.
          int side = triggerArgs[i] == 1 ? currentPlayer : (currentPlayer + 1) % 2;
          triggered = hasOwnerAt(side, triggerTypes[i]);
          break;
        }
        default: break;
      }
      // An argument of 0 gives the win to the opponent, and any other value to the current player.
      // Example: scenario A queues (13, 2, 0) for current player 0, so side 1 holding the cell
      // marked 13 makes side 1 the winner.
      if (triggered) { setGameOver(true); winner = triggerArgs[i] == 0 ? (currentPlayer + 1) % 2 : currentPlayer; return; }
    }
  }  
  /**
   * Appends to slot pendingCount; kind is narrowed to a byte before it is stored.
   */
  public final void queueTrigger(int type, int kind, int value, int row, int col)
  {
    triggerTypes[pendingCount] = (byte) type;
    triggerKinds[pendingCount] = (byte) kind;
    triggerArgs[pendingCount] = (byte) value;
    triggerRows[pendingCount] = (byte) row;
    triggerCols[pendingCount] = (byte) col;
    pendingCount++;
  }
  
  /**
   * Reads two bytes big-endian. At end of stream both reads return -1, which yields -1, while a
   * thrown exception, including one from a null stream, yields 0.
   */
  public final short readShort(InputStream is)
  {
    try
    {
      return (short) ((is.read() << 8) | is.read());
    }
    catch (Exception e) {}
    return 0;
  }
  
  /**
   * The resource is a sequence of 16-bit values: two that are skipped, a third that must be 0,
   * then level blocks that each start with the level id. Each record opens with a tag and is
   * followed by -999 if another record comes. Any exception, including a missing resource, is
   * swallowed, and the board stays as far as it was loaded.
   */
  public final void loadLevel(int levelId)
  {
    // level data - all stored in a single resource file
    InputStream is = this.getClass().getResourceAsStream("/leveldata.dat");
    try
    {
      short tag;
      
      // skip file header
      readShort(is);
      readShort(is);
      tag = readShort(is);
      if (tag != 0) return;
      short level = readShort(is);
      
      // each level is closed by -999 followed by 0, then the next level id
      while (level != levelId)
      {
        // && short-circuits, so the second value is read only after a -999.
        if (readShort(is) == -999 && readShort(is) == 0)
        {
          level = readShort(is);
        }
      }
      
      readShort(is); // skip level size
      boolean end = false;
      tag = -999;
      // Another record is read only while the value after the previous one is -999; anything else
      // ends loading.
      while (!end && tag == -999) 
      {
        switch (readShort(is))
        {
        case 0:	// end of level
          end = true;
          break;
        case 1:	// coordinates
          // Java evaluates arguments left to right, so the values are read in parameter order:
          // player, x, y.
          setCoords(readShort(is), readShort(is), readShort(is));
          break;
        case 2:	// add cell
          // The values are read in the order row, col, type, count, state, owner.
          setCell(readShort(is), readShort(is), readShort(is), readShort(is), readShort(is), readShort(is));
          break;
        case 3:	// add trigger
          // The values are read in the order type, kind, value, row, col.
          queueTrigger(readShort(is), readShort(is), readShort(is), readShort(is), readShort(is));
          break;
        case 4:	// set cursor
          game.player.setCursor(readShort(is), readShort(is));
          break;
        default:
          break;
        }
        tag = readShort(is);
      }
      
      // The stream is closed only on this normal path.
      is.close();
    }
    catch (Exception e)
    {
    }
  }
  
  
  /**
   * Applies level-specific extras after the file has been read: reserves, pending kinds, a start
   * position and skipTurn. Every file level gets a 3 to 6 second roll range, and level 13 needs
   * game.computerPlayer to be set because it calls into it.
   */
  public final void setupLevel(int levelId)
  {
    loadLevel(levelId);
    setRollRange(3,6);
    switch (levelId)
    {
      case 3: reserve[1] = 18; break;
      case 5: reserve[1] = 36; pending[1][0] = 7; break;
      case 7: startX = 8; startY = 0; break;
      case 10: reserve[0] = 45; skipTurn = true; break;
      case 12: reserve[1] = 25; reserve[0] = 25; break;
      case 13: 
        reserve[0] = 50;
        pending[0][0] = 14;
        game.computerPlayer.setPending((byte)0, (byte)1, 10, 2, (byte)5, false);
        break;
      case 14: skipTurn = true; break;
      default: break;
    }
  }
  
  /**
   * currentPlayer is set first because the scenarios read it. Triggers are cleared and the board
   * emptied before setup, so the level's own cells and triggers survive, and resetStats runs last.
   * Levels 1 to 16 come from the resource file, 0 is the tutorial and 101 to 104 are the
   * scenarios; any other id leaves an empty board.
   */
  public final void beginLevel(int levelId, int currentPlayer) {
    this.currentPlayer = currentPlayer;
    pendingCount = 0;
    for (int i = 0; i < 10; i++) { triggerKinds[i] = -1; }
    this.scenarioId = levelId;
    initBoard();
    
    for (int i = 0; i < 2; i++) {
      reserve[i] = 0;
      setCoords(i, -1, -1);
      for (int j = 0; j < 5; j++)
        pending[i][j] = 0;
    }
    
    if (levelId >= 1 && levelId <= 16)
      setupLevel(levelId); // levels loaded from the resource file
    else
      switch (levelId)
      {
        case 0: // tutorial setup
          // Builds a fixed tutorial board with both bases at (5,5), a 1 second roll range and
          // tutorial step 0; scenarioId 0 also lets rollBattle force its outcome when the game
          // mode is 2.
          game.tutorialStep = 0;
          setCoords(0,5,5);
          setCoords(1,5,5);
          
          setCell(4,3,1,1,0,0);
          
          setCell(8,8,1,6,0x0,7);
          setCell(8,7,1,3,0x0,0);
          setCell(7,8,1,4,0x0,0);
          
          setCell(1,0,0,2,0,0);
          setCell(0,3,0,3,0,0);
          setCell(2,3,0,4,0,0);
          setCell(0,7,0,7,0,0);
          setCell(0,8,0,8,0,0);
          setCell(1,8,0,9,0,0);
          
          setCell(1,7,0,5,0x2,0);
          setCell(1,3,2,0,0,3);
          
          for (int x = 0; x < 3; x++) {
            setCell(3,2+x,2,0,0,4);
            setCell(5,2+x,2,0,0,4);
          }
          setCell(4,2,2,0,0,4);
          setCell(4,4,2,0,0,4);
          
          // set cursor position
          game.player.setCursor(1,0);
          setRollRange(1,1);
          game.advanceTutorial(0);
          break;
        case 101: // scenario A
          setupScenarioA(this.currentPlayer == 1);
          // A speed choice of 0 gives a 3 to 6 second think delay, and any other value fixes it at
          // 1 second.
          setRollRange(game.speedChoice==0 ? 3 : 1,game.speedChoice==0 ? 6 : 1);
          break;
        case 102: // scenario B
          setupScenarioB(this.currentPlayer == 1);
          setRollRange(game.speedChoice==0 ? 3 : 1,game.speedChoice==0 ? 6 : 1);
          break;
        case 103: // scenario C
          setupScenarioC(this.currentPlayer == 1);
          setRollRange(game.speedChoice==0 ? 3 : 1,game.speedChoice==0 ? 6 : 1);
          break;
        case 104: // scenario D
          setupScenarioD(this.currentPlayer == 1);
          setRollRange(game.speedChoice==0 ? 3 : 1,game.speedChoice==0 ? 6 : 1);
          break;
        default:
          break;
      }
    
    resetStats();
  }
  
  /**
   * Player 0 writes the A pair, and any other value writes the B pair.
   */
  public final void setCoords(int player, int x, int y)
  {
    if (player == 0) { coordAX = x; coordAY = y; }
    else { coordBX = x; coordBY = y; }
  }
  
  public final int getBaseX(int player)
  {
    if (player == 0)
      return coordAX;
    else
      return coordBX;
  }
  
  public final int getBaseY(int player)
  {
    if (player == 0)
      return coordAY;
    else
      return coordBY;
  }
  
  /**
   * Both sides start with 24 in reserve. Each base cell has special 1, which has defence 5, and
   * the state-2 cells hand over their side's reserve when captured. A reversed board (local player
   * 1) swaps the trigger arguments, so relative to currentPlayer side 1 still wins by holding the
   * cell marked 13 and side 0 by holding the cell marked 12.
   */
  public final void setupScenarioA(boolean reversed)
  {
    setCoords(0,6,6);
    setCoords(1,1,1);
    // side 1 units
    setCell(0,0,1,8,0x0,0);
    setCell(0,1,1,3,0x4,0);
    setCell(0,2,1,3,0x2,0);
    setCell(1,2,1,9,0x0,0);
    setCell(2,1,1,4,0x0,0);
    setCell(3,1,1,6,0x0,0);
    setCell(6,0,1,7,0x0,0);
    // Side 1's base, marked 12, is the cell side 0 must take.
    setCell(1,1,1,4,0x1,12);
    reserve[1] = 24;
    // side 0 units
    setCell(2,7,0,6,0x0,0);
    setCell(4,6,0,6,0x0,0);
    setCell(5,6,0,5,0x0,0);
    setCell(6,5,0,7,0x0,0);
    setCell(7,6,0,3,0x4,0);
    setCell(8,6,0,3,0x2,0);
    setCell(7,7,0,9,0x0,0);
    // Side 0's base, marked 13, is the cell side 1 must take.
    setCell(6,6,0,3,0x1,13);
    reserve[0] = 24;
    // place the cursor on the local player's start
    game.player.setCursor(getBaseX(reversed?0:1),getBaseY(reversed?0:1));
    // victory triggers
    if (reversed)
    {
      queueTrigger(13,2,1,-1,-1);
      queueTrigger(12,2,0,-1,-1);
    }
    else
    {
      queueTrigger(13,2,0,-1,-1);
      queueTrigger(12,2,1,-1,-1);
    }
  }
  
  /**
   * Follows the same pattern as scenario A, with 45 in reserve for each side and cells marked 1 or
   * 2 that block movement; side 1 wins by holding the cell marked 13 and side 0 by holding the
   * cell marked 8.
   */
  public final void setupScenarioB(boolean reversed)
  {
    setCoords(0,1,6);
    setCoords(1,7,2);
    // side 1 units
    setCell(5,0,1,5,0x0,0);
    setCell(8,1,1,9,0x0,0);
    setCell(5,2,1,6,0x0,0);
    setCell(6,2,1,3,0x0,0);
    setCell(7,3,1,4,0x0,0);
    setCell(6,0,1,3,0x2,0);
    setCell(5,3,1,5,0x4,0);
    setCell(7,2,1,5,0x1,8);
    reserve[1] = 45;
    // side 0 units
    setCell(1,4,0,9,0x0,0);
    setCell(0,5,0,5,0x0,0);
    setCell(1,5,0,2,0x0,0);
    setCell(3,5,0,7,0x0,0);
    setCell(1,8,0,4,0x0,0);
    setCell(2,6,0,5,0x4,0);
    setCell(0,8,0,3,0x2,0);
    setCell(1,6,0,5,0x1,13);
    reserve[0] = 45;
    // blocked cells
    setCell(5,1,2,0,0x0,1);
    setCell(8,2,2,0,0x0,2);
    setCell(1,3,2,0,0x0,1);
    setCell(2,3,2,0,0x0,2);
    setCell(0,6,2,0,0x0,1);
    setCell(5,6,2,0,0x0,2);
    setCell(6,6,2,0,0x0,1);
    setCell(8,6,2,0,0x0,2);
    setCell(6,8,2,0,0x0,1);
    // place the cursor on the local player's start
    game.player.setCursor(getBaseX(reversed?0:1),getBaseY(reversed?0:1));
    // victory triggers
    if (reversed)
    {
      queueTrigger(13,2,1,-1,-1);
      queueTrigger(8,2,0,-1,-1);
    }
    else
    {
      queueTrigger(13,2,0,-1,-1);
      queueTrigger(8,2,1,-1,-1);
    }
  }
  
  /**
   * Follows the same pattern, with bases marked 16 for side 1 and 7 for side 0; side 1 wins by
   * holding the cell marked 7 and side 0 by holding the cell marked 16.
   */
  public final void setupScenarioC(boolean reversed)
  {
    setCoords(0,1,2);
    setCoords(1,7,6);
    // side 1 units
    setCell(7,4,1,8,0x4,0);
    setCell(6,5,1,7,0x0,0);
    setCell(3,6,1,9,0x0,0);
    setCell(4,6,1,6,0x0,0);
    setCell(4,7,1,3,0x0,0);
    setCell(7,7,1,2,0x0,0);
    setCell(7,6,1,9,0x1,16);
    setCell(8,7,1,6,0x2,0);
    reserve[1] = 45;
    // side 0 units
    setCell(1,0,0,2,0x2,0);
    setCell(2,1,0,6,0x0,0);
    setCell(4,1,0,6,0x0,0);
    setCell(5,1,0,3,0x0,0);
    setCell(4,2,0,9,0x0,0);
    setCell(2,3,0,7,0x0,0);
    setCell(1,2,0,9,0x1,7);
    setCell(2,4,0,8,0x4,0);
    reserve[0] = 45;
    // blocked cells
    setCell(0,0,2,0,0x0,1);
    setCell(7,1,2,0,0x0,2);
    setCell(6,2,2,0,0x0,1);
    setCell(3,3,2,0,0x0,2);
    setCell(4,4,2,0,0x0,1);
    setCell(4,5,2,0,0x0,2);
    setCell(2,6,2,0,0x0,1);
    setCell(5,6,2,0,0x0,1);
    setCell(1,7,2,0,0x0,1);
    setCell(8,8,2,0,0x0,1);
    // place the cursor on the local player's start
    game.player.setCursor(getBaseX(reversed?0:1),getBaseY(reversed?0:1));
    // victory triggers
    if (reversed)
    {
      queueTrigger(7,2,1,-1,-1);
      queueTrigger(16,2,0,-1,-1);
    }
    else
    {
      queueTrigger(7,2,0,-1,-1);
      queueTrigger(16,2,1,-1,-1);
    }
  }
  
  /**
   * Follows the same pattern, with bases marked 11 for side 1 and 14 for side 0; side 1 wins by
   * holding the cell marked 14 and side 0 by holding the cell marked 11.
   */
  public final void setupScenarioD(boolean reversed)
  {
    setCoords(0,1,1);
    setCoords(1,7,1);
    // side 1 units
    setCell(7,0,1,9,0x0,0);
    setCell(6,1,1,8,0x0,0);
    setCell(7,1,1,6,0x1,11);
    setCell(8,1,1,4,0x2,0);
    setCell(6,4,1,6,0x0,0);
    setCell(7,4,1,7,0x0,0);
    setCell(8,4,1,9,0x0,0);
    setCell(7,5,1,2,0x0,0);
    setCell(7,6,1,3,0x4,0);
    reserve[1] = 45;
    // side 0 units
    setCell(1,0,0,9,0x2,0);
    setCell(0,1,0,6,0x0,0);
    setCell(1,1,0,4,0x1,14);
    setCell(2,1,0,8,0x0,0);
    setCell(1,4,0,9,0x0,0);
    setCell(2,4,0,7,0x0,0);
    setCell(1,5,0,6,0x0,0);
    setCell(0,6,0,3,0x0,0);
    setCell(2,7,0,2,0x4,0);
    reserve[0] = 45;
    // blocked cells
    setCell(0,0,2,0,0x0,1);
    setCell(3,0,2,0,0x0,2);
    setCell(5,0,2,0,0x0,1);
    setCell(8,0,2,0,0x0,2);
    setCell(4,1,2,0,0x0,2);
    setCell(4,2,2,0,0x0,1);
    setCell(2,3,2,0,0x0,2);
    setCell(3,3,2,0,0x0,1);
    setCell(5,3,2,0,0x0,2);
    setCell(6,3,2,0,0x0,1);
    // place the cursor on the local player's start
    game.player.setCursor(getBaseX(reversed?0:1),getBaseY(reversed?0:1));
    // victory triggers
    if (reversed)
    {
      queueTrigger(14,2,1,-1,-1);
      queueTrigger(11,2,0,-1,-1);
    }
    else
    {
      queueTrigger(14,2,0,-1,-1);
      queueTrigger(11,2,1,-1,-1);
    }
  }
  
  // unit stats
  public final int getAttackPower(int type) {
    switch (type) {
      case    4: case    6: case   12: case   13:
        return 4;
      case    5: case   10: case   15: case   16:
      case   25: case   26: case   28: case   31: case   35:
        return 2;
      case    7: case   14: case   17: case   24:
      case   27: case   30: case   33:
        return 3;
      case    8: case    9: case   11: case   18:
      case   19: case   20: case   21: case   22:
      case   23: case   32: case   34: case   36:
        return 1;
      case   29:
        return 5;
    }
    return 0;
  }
  
  /**
   * Returns the defence bonus keyed by the target's special; kind 1, used for the scenario bases,
   * gives 5, and kinds not listed give 0.
   */
  public final int getDefensePower(int type) {
    switch (type) {
      case    1: 
        return 5;
      case    4: case    6: case    7: case   12:
      case   14: case   26:
        return 3;
      case    5: case    8: case   15: case   16:
      case   24: case   25: case   27: case   28:
      case   31: case   33: case   35:
        return 2;
      case   10: case   18: case   19: case   20:
      case   21: case   22: case   23: case   36:
        return 1;
      case   13: case   17: case   29: case   30:
        return 4;
    }
    return 0;
  }
}
