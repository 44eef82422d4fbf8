/*
 * Plays one side of a 9x9 board game: draws the board, minimap and battle scenes, runs a computer
 * opponent, and carries moves to and from a multiplayer lobby. Almost all state is static, so
 * every instance shares the board references, sprite arrays, zoom sizes and cursor, and only a
 * role-0 instance allocates the arrays and sets the sizes. A turn starts in chooseAction or in the
 * player's key handling (interact). Either path leaves the source, destination and amount in the
 * board's action fields and the action kind in board.countdown[side]. executeAction then applies
 * the action through the board, or sends it to the lobby, and endTurn switches the turn and clears
 * the selections. update(delta) is called each frame: it advances the zoom and battle sprites and,
 * once the side's delay reaches zero, runs the recorded countdown action.
 */
import java.util.Random;

public final class Player2
{
	/**
	 * Side index, 0 or 1; opponent() derives the other side from it, and side 1 draws as the
	 * right-hand group.
	 */
	public int side = 0;
	/**
	 * Role chosen at construction: 0 allocates the shared arrays and runs the full frame logic in
	 * update, 1 returns from update at once, and 2 only repaints when dirty is set.
	 */
	public int role;
	/**
	 * The shared references below are static, so the most recently constructed instance sets them
	 * for all instances.
	 */
	public static GameScreen sound;
	public static Painter canvas;
	public static ResourceBundle resources;
	public static StarWars_BFTR game;
	public static GameBoard board;
	/**
	 * Pending reinforcement event written by setPending and read by checkAutoPlay: action code,
	 * owning side, turn period, how many placements, and units per placement.
	 */
	public static byte pendingAction;
	public static byte pendingOwner;
	public static int pendingTurns;
	public static int pendingCount;
	public static byte pendingUnits;
	/**
	 * When true the pending event fires once; when false isPending stays set and it repeats every
	 * period.
	 */
	public static boolean pendingOnce;
	public static boolean isPending = false;
	/**
	 * Action kind picked by chooseAction: 0 when nothing was chosen, 1 to 8 for a scored kind, and
	 * 3 when the turn is skipped.
	 */
	public static byte action;
	/**
	 * Stage of the action 7, 8, 6 sequence: a valid action 7 sets it to 1, which lets kind 8 score
	 * 1000; action 8 sets 2, which lets kind 6 score 1000; action 6 resets it to 0.
	 */
	public static int stage;
	/**
	 * Cost per cell, indexed [x][y], built by fillSafety and addDistances and read by
	 * pickSafeCell; lower is better and 99 marks a cell that is never picked.
	 */
	public static int[][] distanceMap = new int[9][9];
	/**
	 * Set to 1 to 4 while kind 7 is scored, so that after kind 7 wins, chooseAction can build the
	 * matching cost map and action 8 can pick its next stage.
	 */
	public static int threatMode = 0;
	/**
	 * Best score and its cell for each action kind 1 to 8; index 0 is never used.
	 */
	public static int[] bestScore = new int[9];
	public static int[] bestX = new int[9];
	public static int[] bestY = new int[9];
	/**
	 * The ten most recently used cells for kind 4, newest at index 0; reset fills them with -1,
	 * and every other action pushes -1.
	 */
	public static int[] recentX = new int[10];
	public static int[] recentY = new int[10];
	/**
	 * Per-step direction in 16.16 fixed point, written by setStep and trySteer and read by
	 * moveStep.
	 */
	public static int stepX = 0;
	public static int stepY = 0;
	/**
	 * Cell reached by the last moveStep call; it equals the start cell when no step was possible.
	 */
	public static int nextX = 0;
	public static int nextY = 0;
	/**
	 * Enemy cell picked by the last bestAttack call.
	 */
	public static int attackX;
	public static int attackY;
	/**
	 * Destination written by pickDestination and its helpers; when a helper finds nothing, the
	 * previous value is kept.
	 */
	public static int targetX;
	public static int targetY;
	/**
	 * Output of findNearest, valid only when it returned true.
	 */
	public static int nearestX;
	public static int nearestY;
	/**
	 * Scenario progress used by triggerEvent and pickDestination; scenario 10 uses it as bit flags
	 * 2, 4 and 8.
	 */
	public static int phase;
	/**
	 * Cell size in pixels when zoomed out, chosen from the screen tier.
	 */
	public static int size;
	/**
	 * Pixel width and height of one minimap cell.
	 */
	public static int scoreWidth;
	public static int scoreHeight;
	/**
	 * Cell size the board is zooming toward; previousSize is the size when the zoom began, and
	 * paintBoard blends the two by boardPath progress.
	 */
	public static int zoomSize;
	public static int previousSize;
	/**
	 * True while a zoom into the battle is due; update flips it after each zoom finishes.
	 */
	public static boolean zoomingIn = true;
	public static int cursorX = 0;
	public static int cursorY = 0;
	/**
	 * Minimap size in pixels: nine cells, each its size plus one pixel of gap, plus one border
	 * pixel, e.g. tier 0 gives (2+1)*9+1 = 28 by (1+1)*9+1 = 19.
	 */
	public static int scoreAreaWidth;
	public static int scoreAreaHeight;
	/**
	 * Troop sprites still to be launched for each side; spawnParticles takes up to three per wave.
	 */
	public static int rightCount = 0;
	public static int leftCount = 0;
	/**
	 * Current wave; a sprite's slot is waveIndex*3 + lane, so the nine-slot arrays hold three
	 * waves.
	 */
	public static int waveIndex = 0;
	/**
	 * Milliseconds until the next wave is launched during the battle scene.
	 */
	public static int timer = 0;
	public static int selectedCount = 0;
	/**
	 * Movement mode for the selected unit: 1 when the cell is captured and has a legal mode-1
	 * move, otherwise 2; canMove keeps the unit's state only in mode 1.
	 */
	public static int moveMode = 0;
	/**
	 * Sound event flag; -1 means none, and update plays one track and clears it.
	 */
	public static int lastEvent = -1;
	/**
	 * Attacker and defender counts, unit kinds and cells copied just before executeAction changes
	 * the board, so the zoom and battle scene show the units as they were before the fight.
	 */
	public static byte srcCount = 0;
	public static byte dstCount = 0;
	public static byte srcKind = 0;
	public static byte dstKind = 0;
	public static byte srcX = 0;
	public static byte srcY = 0;
	public static byte dstX = 0;
	public static byte dstY = 0;
	/**
	 * Number of troop sprites still to be marked as bonus sprites (slot 11 = 1), taken from the
	 * board's roll results; firstBonus goes to this side's group, secondBonus to the other.
	 */
	public static byte firstBonus = 0;
	public static byte secondBonus = 0;
	// sprite path arrays: 0-1 position, 2-3 target, 4-5 step, 6 time left, 7 duration, 8 dirty, 9-10 size, 11 flag, 12 active
	public static int[] terrainPath = null;
	/**
	 * Scroll offsets of the background tiles and of the board, animated like sprites; their size
	 * slots hold 20000 (0x4e20) so invalidating them covers the whole view.
	 */
	public static int[] boardPath = null;
	/**
	 * Nine sprite slots per side for the troops and for the two shot layers of the battle scene.
	 */
	public static int[][] leftTroops = new int[9][];
	public static int[][] rightTroops = new int[9][];
	public static int[][] leftShots = new int[9][];
	public static int[][] rightShots = new int[9][];
	public static int[][] leftSecondShots = new int[9][];
	public static int[][] rightSecondShots = new int[9][];
	/**
	 * Two vehicle sprites, or nulls when image 12 is missing; drawAll tests only slot 0 before
	 * drawing both.
	 */
	public static int[][] vehicles = new int[2][];
	/**
	 * Shared generator; drawTerrain reseeds it on every redraw, so the values that follow a redraw
	 * repeat.
	 */
	public static Random rng = new Random();
	/**
	 * Lobby that receives sendResult replies; detach clears it.
	 */
	public static MultiplayerLobby listener;
	/**
	 * Set after a remote action has been applied; a role-2 update repaints the whole view and
	 * clears it.
	 */
	public static boolean dirty = false;

	/**
	 * Stores the shared references for every role; only role 0 also builds the sprite arrays and
	 * picks the cell and minimap sizes.
	 */
	public Player2(MultiplayerLobby multiplayerLobby, int roleIndex, int sideIndex, GameScreen gameScreen, Painter gameCanvas, ResourceBundle resourceBundle, GameBoard gameBoard, StarWars_BFTR gameMidlet)
	{
		side = sideIndex;
		role = roleIndex;
		sound = gameScreen;
		canvas = gameCanvas;
		resources = resourceBundle;
		board = gameBoard;
		game = gameMidlet;
		listener = multiplayerLobby;
		if(role == 0)
		{
			// Both scroll paths start active with oversized bounds so their first invalidation
			// repaints everything.
			terrainPath = new int[13];
			terrainPath[9] = 0x4e20;
			terrainPath[10] = 0x4e20;
			terrainPath[12] = 1;
			boardPath = new int[13];
			boardPath[9] = 0x4e20;
			boardPath[10] = 0x4e20;
			boardPath[12] = 1;
			for(int i = 0; i < 9; i++)
			{
				leftTroops[i] = new int[13];
				rightTroops[i] = new int[13];
				leftShots[i] = new int[13];
				rightShots[i] = new int[13];
				leftSecondShots[i] = new int[13];
				rightSecondShots[i] = new int[13];
			}

			// Vehicle sprites exist only when their image loaded; the drawing and update code test
			// for the null slots.
			if(resources.getImage(12) != null)
			{
				for(int j = 0; j < 2; j++)
					vehicles[j] = new int[13];

			} else
			{
				for(int k = 0; k < 2; k++)
					vehicles[k] = null;

			}
			// Tiers 4 down to 0 use cells of 66, 45, 34, 26 and 22 pixels with matching minimap
			// cell sizes.
			if(game.screenTier == 4)
			{
				size = 66;
				scoreWidth = 3;
				scoreHeight = 3;
			} else
			if(game.screenTier == 3)
			{
				size = 45;
				scoreWidth = 3;
				scoreHeight = 3;
			} else
			if(game.screenTier == 2)
			{
				size = 34;
				scoreWidth = 2;
				scoreHeight = 2;
			} else
			if(game.screenTier == 1)
			{
				size = 26;
				scoreWidth = 2;
				scoreHeight = 2;
			} else
			{
				size = 22;
				scoreWidth = 2;
				scoreHeight = 1;
			}
			scoreAreaWidth = (scoreWidth + 1) * 9 + 1;
			scoreAreaHeight = (scoreHeight + 1) * 9 + 1;
			// No zoom is in progress at start, so both sizes equal the resting size.
			zoomSize = size;
			previousSize = size;
		}
	}

	/**
	 * Rebinds this player to another lobby and side without touching the shared arrays.
	 */
	public final void attach(MultiplayerLobby multiplayerLobby, int sideIndex)
	{
		side = sideIndex;
		listener = multiplayerLobby;
	}

	/**
	 * Precedence makes this (side + 1) & 1, so side 0 gives 1 and side 1 gives 0.
	 */
	public final int opponent()
	{
		return side + 1 & 1;
	}

	/**
	 * Tells whether a unit at (j,k) may move to (l,i1). Mode j1 must be 1 for the unit's state to
	 * count; in any other mode it moves as a plain unit. Distances are Manhattan: one orthogonal
	 * step always passes, and a diagonal step (Manhattan 2 with both axes changing) passes for any
	 * state. State-4 units may also go two cells straight or two cells diagonally when the middle
	 * cell is open and not the opponent's, and the target isn't the opponent's. E.g. (3,3) to
	 * (3,5) needs state 4 and an open (3,4).
	 */
	public final boolean canMove(int j, int k, int l, int i1, int j1)
	{
		boolean flag = !board.isBlocked(l, i1);
		int k1 = Math.abs(l - j) + Math.abs(i1 - k);
		byte byte0 = board.getCellState(j, k);
		// While this side runs action 7, any open cell of type 2, which is neither side's value,
		// is reachable regardless of distance.
		if(board.countdown[side] == 7)
		{
			if(flag && board.getCellType(l, i1) == 2)
				return true;
			else
				return false;
		}
		if(j1 != 1)
			byte0 = 0;
		int l1 = board.chebyshevDistance(j, k, l, i1);
		// A state-4 unit jumping two cells onto a cell that holds a unit may only land there when
		// that cell is type 2.
		if(byte0 == 4 && l1 == 2 && board.getCellState(l, i1) != 0)
			flag = flag && board.getCellType(l, i1) == 2;
		if(flag)
		{
			switch(k1)
			{
			default:
				return false;

			case 1:
				break;

			case 2:
				// For a two-cell straight move the middle cell is found from the signs of the
				// deltas, e.g. (3,3) to (3,5) gives a unit step of (0,1) and checks (3,4).
				if(byte0 == 4)
				{
					int i2 = l - j;
					int j2 = i1 - k;
					flag = false;
					if(i2 != 0)
						i2 /= Math.abs(i2);
					if(j2 != 0)
						j2 /= Math.abs(j2);
					if(j == l || k == i1)
					{
						if(!board.isBlocked(j + i2, k + j2) && board.getCellType(j + i2, k + j2) != opponent())
							flag = board.getCellType(l, i1) != opponent();
					} else
					{
						flag = true;
					}
				} else
				{
					// Non-state-4 units reach Manhattan 2 only diagonally, so (3,3) to (4,4)
					// passes and (3,3) to (3,5) fails.
					flag = j != l && k != i1;
				}
				break;

			case 4:
				if(byte0 == 4)
				{
					int k2 = l - j;
					int l2 = i1 - k;
					flag = false;
					if(k2 != 0)
						k2 /= Math.abs(k2);
					if(l2 != 0)
						l2 /= Math.abs(l2);
					// Manhattan 4 with a column change of 2 means a two-cell diagonal, e.g. (2,2)
					// to (4,4) through (3,3).
					if(!board.isBlocked(j + k2, k + l2) && board.getCellType(j + k2, k + l2) != opponent() && Math.abs(j - l) == 2 && board.getCellType(l, i1) != opponent())
						flag = true;
				} else
				{
					flag = false;
				}
				break;
			}
		}
		return flag;
	}

	/**
	 * The order matters: the turn switches first, onResume then clears both sides' selections, and
	 * the board's pending triggers run last, on the new turn.
	 */
	public final void endTurn(boolean flag)
	{
		board.switchTurn(side, flag);
		onResume();
		board.checkPendingTriggers();
	}

	/**
	 * Used when a lobby send fails: returns to state 5 and clears the countdown and unit timer so
	 * the player can pick an action again.
	 */
	private void cancelAction()
	{
		((MidletBase) (game)).setTop(5);
		board.countdown[side] = 0;
		board.setUnitTimer(side, 0);
	}

	/**
	 * Applies action kind i for this side from the board's action fields. Without a lobby it
	 * changes the board at once, ends the countdown (7 and 8 instead set 8 and 9) and ends the
	 * turn; with a lobby it enters state 16 and sends the action, and a failed send calls
	 * cancelAction. For kinds 1 and 2 played locally it returns the board's moveKind result, where
	 * 1 means a plain move and 2 a battle; otherwise it returns i, or 0 for an unknown kind.
	 */
	public final int executeAction(int i, boolean flag, MultiplayerLobby multiplayerLobby)
	{
		int result = i;
		// Cleared first so conflict checks see only the action applied by this call.
		board.lastAction = 0;
		switch(i)
		{
		default:
			return 0;

		case 1:
		case 2:
			if(multiplayerLobby == null)
			{
				// A negative source means no move was recorded, so the turn ends without any board
				// change.
				if(board.actionFromX[side] >= 0)
				{
					result = board.moveKind(board.actionFromX[side], board.actionFromY[side], board.actionToX[side], board.actionToY[side]);
					switch(result)
					{
					case 1:
						board.moveUnits(board.actionAmount[side], flag, board.actionFromX[side], board.actionFromY[side], board.actionToX[side], board.actionToY[side], false);
						break;

					case 2:
						board.rollBattle(board.actionAmount[side], flag, board.actionFromX[side], board.actionFromY[side], board.actionToX[side], board.actionToY[side]);
						board.resolveBattle(board.actionAmount[side], flag, board.actionFromX[side], board.actionFromY[side], board.actionToX[side], board.actionToY[side]);
						// Non-view roles announce the outcome with 1-based coordinates: text
						// 43+side when this side now holds the target, else 45+side, e.g. target
						// (2,4) shows "(3,5)".
						if(role != 0)
						{
							if(board.getCellType(board.actionToX[side], board.actionToY[side]) == side)
							{
								game.showMessage((new StringBuffer()).append(resources.getText(43 + side)).append(" (").append(board.actionToX[side] + 1).append(",").append(board.actionToY[side] + 1).append(")").toString(), true, false);
								break;
							}
							game.showMessage((new StringBuffer()).append(resources.getText(45 + side)).append(" (").append(board.actionToX[side] + 1).append(",").append(board.actionToY[side] + 1).append(")").toString(), true, false);
						}
						break;

					default:
						break;
					}
				}
				// The whole view is repainted because a move or battle can change any cell along
				// the way.
				canvas.addDirtyRect(0, 0, canvas.viewWidth, canvas.viewHeight);
				board.countdown[side] = 0;
				endTurn(false);
			} else
			{
				((MidletBase) (game)).setTop(16);
				if(!multiplayerLobby.sendMove(1, board.actionAmount[side], flag, board.actionFromX[side], board.actionFromY[side], board.actionToX[side], board.actionToY[side]))
					cancelAction();
			}
			break;

		case 3:
			if(multiplayerLobby == null)
			{
				board.countdown[side] = 0;
				endTurn(true);
			} else
			{
				((MidletBase) (game)).setTop(16);
				if(!multiplayerLobby.sendSkip())
					cancelAction();
			}
			break;

		case 4:
			if(multiplayerLobby == null)
			{
				board.spreadCounts(side, board.actionFromX[side], board.actionFromY[side]);
				board.countdown[side] = 0;
				canvas.addDirtyRect(0, 0, canvas.viewWidth, canvas.viewHeight);
				endTurn(true);
			} else
			{
				((MidletBase) (game)).setTop(16);
				if(!multiplayerLobby.sendPlacement(board.actionFromX[side], board.actionFromY[side]))
					cancelAction();
			}
			break;

		case 5:
			if(multiplayerLobby == null)
			{
				board.collectFrom(side, board.actionFromX[side], board.actionFromY[side]);
				board.countdown[side] = 0;
				canvas.addDirtyRect(0, 0, canvas.viewWidth, canvas.viewHeight);
				endTurn(true);
			} else
			{
				((MidletBase) (game)).setTop(16);
				if(!multiplayerLobby.sendRetreat(board.actionFromX[side], board.actionFromY[side]))
					cancelAction();
			}
			break;

		case 6:
			if(multiplayerLobby == null)
			{
				board.bombardUntilEmpty(side, board.actionFromX[side], board.actionFromY[side]);
				board.countdown[side] = 0;
				canvas.addDirtyRect(0, 0, canvas.viewWidth, canvas.viewHeight);
				endTurn(true);
			} else
			{
				((MidletBase) (game)).setTop(16);
				if(!multiplayerLobby.sendSupply(board.actionFromX[side], board.actionFromY[side]))
					cancelAction();
			}
			break;

		case 7:
			if(multiplayerLobby == null)
			{
				// Action 7 moves with the last argument true and then sets countdown 8, so the
				// follow-up action 8 runs on the next ready frame; over the lobby it is sent as
				// kind 8.
				board.moveUnits(0, true, board.actionFromX[side], board.actionFromY[side], board.actionToX[side], board.actionToY[side], true);
				board.countdown[side] = 8;
				canvas.addDirtyRect(0, 0, canvas.viewWidth, canvas.viewHeight);
				endTurn(false);
			} else
			{
				((MidletBase) (game)).setTop(16);
				if(!multiplayerLobby.sendMove(8, 0, true, board.actionFromX[side], board.actionFromY[side], board.actionToX[side], board.actionToY[side]))
					cancelAction();
			}
			break;

		case 8:
			if(multiplayerLobby == null)
			{
				board.countdown[side] = 9;
				endTurn(false);
			} else
			{
				((MidletBase) (game)).setTop(16);
				if(!multiplayerLobby.sendSkip())
					cancelAction();
			}
			break;

		case 9:
			// Kind 9 only waits: the countdown clears once the unit timer has run out, and the
			// turn isn't ended here.
			if(board.getUnitTimer(side) <= 0)
				board.countdown[side] = 0;
			break;
		}
		return result;
	}

	/**
	 * Arms a timed event that checkAutoPlay fires after each computer action.
	 */
	public final void setPending(byte byte0, byte byte1, int i, int j, byte byte2, boolean flag)
	{
		isPending = true;
		pendingAction = byte0;
		pendingOwner = byte1;
		pendingTurns = i;
		pendingCount = j;
		pendingUnits = byte2;
		pendingOnce = flag;
	}

	// shifts the remembered cells by one and stores the new one first
	public final void rememberCell(int x, int y)
	{
		// Counting down from index 8 copies each entry one slot later before it is overwritten, so
		// index 9, the oldest, drops off.
		for(int i = 8; i >= 0; i--)
		{
			recentX[i + 1] = recentX[i];
			recentY[i + 1] = recentY[i];
		}

		recentX[0] = x;
		recentY[0] = y;
	}

	/**
	 * Sums the strength of owner l's cells in a square of radius i+1 around (j,k), clipped to the
	 * board. Cells strictly inside the outer ring add their unit count, plus the owner's reserve
	 * when their state is 2; ring cells add only state-4 units, and only when flag1 is set. flag
	 * includes the centre cell and flag1 allows cells whose state isn't 0. E.g. i=1 at (4,4)
	 * counts cells within Chebyshev distance 1 and state-4 units at distance 2, matching the
	 * two-cell reach of state 4.
	 */
	public final int scoreArea(int i, int j, int k, int l, boolean flag, boolean flag1)
	{
		int i1 = 0;
		for(int j1 = j - (i + 1); j1 <= j + (i + 1); j1++)
		{
			if(j1 < 0 || j1 >= 9)
				continue;
			for(int k1 = k - (i + 1); k1 <= k + (i + 1); k1++)
			{
				if(!flag && j1 == j && k1 == k)
					continue;
				if(k1 < 0 || k1 >= 9 || board.getCellType(j1, k1) != l || !flag1 && board.getCellState(j1, k1) != 0)
					continue;
				if(j1 != j - (i + 1) && j1 != j + (i + 1) && k1 != k - (i + 1) && k1 != k + (i + 1))
				{
					i1 += board.getCellCount(j1, k1);
					if(board.getCellState(j1, k1) == 2)
						i1 += board.reserve[l];
				} else
				if(flag1 && board.getCellState(j1, k1) == 4)
					i1 += board.getCellCount(j1, k1);
			}

		}

		return i1;
	}

	// 16.16 fixed-point step toward the target cell
	public final void setStep(int k, int i1, int l, int i2)
	{
		int j2 = l - k;
		int j1 = i2 - i1;
		int k1;
		if((k1 = Math.max(Math.abs(j2), Math.abs(j1))) > 0)
		{
			stepX = (j2 << 16) / k1;
			stepY = (j1 << 16) / k1;
			return;
		}
		stepX = 0;
		stepY = 0;
	}

	/**
	 * Finds a detour when the direct step from the fixed-point position (k,i1) is blocked. A
	 * diagonal step first tries moving on y alone, then on x alone; a straight step tries adding
	 * one cell either way on the other axis. The first legal option is written into stepX or stepY
	 * and true is returned; if none passes, the steps stay as they were and false is returned.
	 */
	private boolean trySteer(int k, int i1)
	{
		// A fractional component counts as nonzero here, so any step not exactly along an axis is
		// treated as diagonal.
		if(stepX != 0 && stepY != 0)
		{
			if(canMove(k >> 16, i1 >> 16, k >> 16, i1 + stepY >> 16, 1))
			{
				stepX = 0;
				return true;
			}
			if(canMove(k >> 16, i1 >> 16, k + stepX >> 16, i1 >> 16, 1))
			{
				stepY = 0;
				return true;
			}
		} else
		{
			// One cell and minus one cell in 16.16 fixed point.
			int l = 0x10000;
			int j1 = 0xffff0000;
			if(stepX == 0)
			{
				if(canMove(k >> 16, i1 >> 16, k + l >> 16, i1 + stepY >> 16, 1))
				{
					stepX = l;
					return true;
				}
				if(canMove(k >> 16, i1 >> 16, k + j1 >> 16, i1 + stepY >> 16, 1))
				{
					stepX = j1;
					return true;
				}
			} else
			{
				if(canMove(k >> 16, i1 >> 16, k + stepX >> 16, i1 + l >> 16, 1))
				{
					stepY = l;
					return true;
				}
				if(canMove(k >> 16, i1 >> 16, k + stepX >> 16, i1 + j1 >> 16, 1))
				{
					stepY = j1;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Moves one step from (i,j) toward (k,l) using stepX and stepY and leaves the cell reached in
	 * nextX and nextY. A state-4 unit (flag) first tries a double step, unless one step already
	 * lands on the target; then a single step, then a trySteer detour. When all three fail, next
	 * equals the start, which chooseAction scores as 0.
	 */
	public final void moveStep(int i, int j, int k, int l, boolean flag)
	{
		int i1 = i << 16;
		int j1 = j << 16;
		boolean flag1;
		if((flag1 = flag && (i1 + stepX >> 16 != k || j1 + stepY >> 16 != l)) && canMove(i1 >> 16, j1 >> 16, i1 + (stepX << 1) >> 16, j1 + (stepY << 1) >> 16, 1))
		{
			i1 += stepX << 1;
			j1 += stepY << 1;
		} else
		if(canMove(i1 >> 16, j1 >> 16, i1 + stepX >> 16, j1 + stepY >> 16, 1))
		{
			i1 += stepX;
			j1 += stepY;
		} else
		if(trySteer(i1, j1))
		{
			i1 += stepX;
			j1 += stepY;
		}
		nextX = i1 >> 16;
		nextY = j1 >> 16;
	}

	/**
	 * Finds the cell of owner nearest to (x,y) by Chebyshev distance within a square of the given
	 * range, excluding (x,y) itself. This side's cells count only when their state is 0, while the
	 * opponent's cells count in any state. Because the test is strict, ties keep the first cell in
	 * column-major scan order. Returns false and leaves nearestX and nearestY untouched when
	 * nothing matches.
	 */
	private boolean findNearest(int range, int x, int y, int owner)
	{
		int foundX = -1;
		int foundY = -1;
		// 99 is above any on-board distance (at most 8), so the first match always replaces it.
		int bestDistance = 99;
		for(int i = x - range; i <= x + range; i++)
		{
			if(i < 0 || i >= 9)
				continue;
			for(int j = y - range; j <= y + range; j++)
			{
				int distance;
				if((i != x || j != y) && j >= 0 && j < 9 && board.getCellType(i, j) == owner && (board.getCellState(i, j) == 0 || owner == opponent()) && (distance = board.chebyshevDistance(i, j, x, y)) < bestDistance)
				{
					bestDistance = distance;
					foundX = i;
					foundY = j;
				}
			}

		}

		if(foundX != -1)
		{
			nearestX = foundX;
			nearestY = foundY;
			return true;
		}
		return false;
	}

	/**
	 * Turns the board's best direction 1 to 4 into a corner target: 1 is (8,0), 2 is (0,0), 3 is
	 * (0,8) and 4 is (8,8); any other value leaves the target unchanged. The score is always 10.
	 */
	private int pickTarget(int x, int y)
	{
		switch(board.bestDirection(side, x, y, false))
		{
		case 1:
			targetX = 8;
			targetY = 0;
			break;

		case 2:
			targetX = 0;
			targetY = 0;
			break;

		case 3:
			targetX = 0;
			targetY = 8;
			break;

		case 4:
			targetX = 8;
			targetY = 8;
			break;

		default:
			break;
		}
		return 10;
	}

	/**
	 * Row-major scan for the first cell of any owner whose state equals kind, stored as the
	 * target.
	 */
	public final boolean findUnit(byte kind)
	{
		for(int y = 0; y < 9; y++)
		{
			for(int x = 0; x < 9; x++)
				if(board.getCellState(x, y) == kind)
				{
					targetX = x;
					targetY = y;
					return true;
				}

		}

		return false;
	}

	/**
	 * Default destination rule. A state-4 unit (flag) standing on its own base attacks the nearest
	 * enemy within 2 (score 10), and one elsewhere with fewer than 6 units joins the nearest plain
	 * own cell within 3 (score 20). Otherwise the target is the enemy base when this side is
	 * stronger than the opponent within radius 2 of its own base, and its own base when not, with
	 * score 0.
	 */
	private int chooseUnit(int x, int y, boolean flag)
	{
		if(flag)
		{
			// The distance test "< 1" holds only when the unit stands exactly on its base.
			if(Math.abs(x - board.getBaseX(side)) < 1 && Math.abs(y - board.getBaseY(side)) < 1)
			{
				if(findNearest(2, x, y, opponent()))
				{
					targetX = nearestX;
					targetY = nearestY;
					return 10;
				}
			} else
			if(board.getCellCount(x, y) < 6 && findNearest(3, x, y, side))
			{
				targetX = nearestX;
				targetY = nearestY;
				return 20;
			}
		}
		if(scoreArea(2, board.getBaseX(side), board.getBaseY(side), side, true, true) - scoreArea(2, board.getBaseX(side), board.getBaseY(side), opponent(), true, true) > 0)
		{
			targetX = board.getBaseX(opponent());
			targetY = board.getBaseY(opponent());
		} else
		{
			targetX = board.getBaseX(side);
			targetY = board.getBaseY(side);
		}
		return 0;
	}

	/**
	 * A state-4 unit with fewer than 6 units heads for the nearest plain own cell within 3; every
	 * other unit heads for the nearest enemy within 5. If nothing is found the previous target
	 * stays. The score is 10 for state-4 units and 0 otherwise.
	 */
	private int chooseNearest(int x, int y, boolean flag)
	{
		if(flag && board.getCellCount(x, y) < 6)
		{
			if(findNearest(3, x, y, side))
			{
				targetX = nearestX;
				targetY = nearestY;
			}
		} else
		if(findNearest(5, x, y, opponent()))
		{
			targetX = nearestX;
			targetY = nearestY;
		}
		if(flag)
			return 10;
		return 0;
	}

	/**
	 * Sets targetX and targetY for the unit at (x,y) and returns its base score. Outside game mode
	 * 2 the default chooseUnit rule applies; in mode 2 each scenario id selects its own rule.
	 * Scenario 5, and scenario 7 when no state-7 unit exists, fall past the switch, where state-33
	 * units aim at a corner for 20 and the rest chase the nearest cell.
	 */
	private int pickDestination(int x, int y)
	{
		boolean flag = board.getCellState(x, y) == 4;
		if(game.gameMode == 2)
		{
			switch(board.scenarioId)
			{
			case 4:
				return chooseNearest(x, y, flag);

			case 5:
				break;

			case 6:
				// From phase 1 of scenario 6 the unit chases the first state-12 unit, then the
				// first state-2 unit, each for 20, before using the default rule.
				if(phase >= 1)
				{
					if(findUnit((byte)12))
						return 20;
					if(findUnit((byte)2))
						return 20;
					return chooseUnit(x, y, flag);
				}
				return chooseUnit(x, y, flag);

			case 7:
				if(findUnit((byte)7))
					return 20;
				break;

			case 9:
				if(board.getCellState(x, y) == 12)
				{
					if(board.getCellCount(x, y) <= 5)
						return chooseUnit(x, y, true);
					return pickTarget(x, y);
				}
				return chooseNearest(x, y, flag);

			case 14:
				if(board.getCellState(x, y) == 1)
					return chooseUnit(x, y, flag);
				return chooseNearest(x, y, flag);

			case 16:
				return chooseNearest(x, y, flag || board.getCellState(x, y) == 13);

			default:
				return chooseUnit(x, y, flag);
			}
			if(board.getCellState(x, y) == 33)
				return pickTarget(x, y) + 10;
			return chooseNearest(x, y, flag);
		}
		return chooseUnit(x, y, flag);
	}

	/**
	 * Extra score for the step already in nextX and nextY. Entering a type-2 cell gives (distance
	 * + 3 for state 4) * 2, e.g. distance 4 with state 4 gives 14. Joining an own cell gives twice
	 * the combined count when the source has units, the total stays at most 9, and at least one of
	 * the two is plain, e.g. 3 + 4 gives 14. Any other step gives 0.
	 */
	private int moveBonus(int x, int y, int distance, boolean flag)
	{
		int bonus = 0;
		if(board.getCellType(nextX, nextY) == 2)
			bonus = 0 + (distance + (flag ? 3 : 0) << 1);
		else
		if(board.getCellType(nextX, nextY) == side && board.getCellCount(x, y) > 0 && board.getCellCount(x, y) + board.getCellCount(nextX, nextY) <= 9 && (board.getCellState(x, y) == 0 || board.getCellState(nextX, nextY) == 0))
			bonus = 0 + (board.getCellCount(x, y) + board.getCellCount(nextX, nextY) << 1);
		return bonus;
	}

	/**
	 * Scores the best adjacent enemy for the unit at (x,y) and leaves its cell in attackX and
	 * attackY; a unit on its own base never attacks from here and gets 0. Each score is the gap in
	 * attack+defense power plus the gap in unit counts, multiplied by 16 for the enemy base and
	 * again by 16 for a state-2 enemy. E.g. power 5 against 3 and counts 6 against 4 give 4,
	 * returned as 16, or 256 against the base.
	 */
	private int bestAttack(int x, int y)
	{
		int best = -99;
		int foundX = -1;
		int foundY = -1;
		if(x != board.getBaseX(side) || y != board.getBaseY(side))
		{
			for(int i = x - 1; i <= x + 1; i++)
			{
				if(i < 0 || i >= 9)
					continue;
				for(int j = y - 1; j <= y + 1; j++)
				{
					if(j < 0 || j >= 9 || i == x && j == y || board.getCellType(i, j) != opponent())
						continue;
					int enemyPower = board.getAttackPower(board.getCellState(i, j)) + board.getDefensePower(board.getCellState(i, j));
					int ownPower = board.getAttackPower(board.getCellState(x, y)) + board.getDefensePower(board.getCellState(x, y));
					int score = ownPower - enemyPower + (board.getCellCount(x, y) - board.getCellCount(i, j));
					if(i == board.getBaseX(opponent()) && j == board.getBaseY(opponent()))
						score <<= 4;
					if(board.getCellState(i, j) == 2)
						score <<= 4;
					// Scenario 7 gives every adjacent enemy the same score of 100, so the first
					// one in scan order is kept.
					switch(board.scenarioId)
					{
					case 7:
						score = 100;
						break;

					default:
						break;
					}
					// Negative scores become 1, so any adjacent enemy can still be picked.
					if(score < 0)
						score = 1;
					if(score > best)
					{
						best = score;
						foundX = i;
						foundY = j;
					}
				}

			}

			if(foundX != -1)
			{
				attackX = foundX;
				attackY = foundY;
				return best << 2;
			}
		}
		return 0;
	}

	/**
	 * Adds each cell's Chebyshev distance to (x,y) to the cost map, which pulls pickSafeCell
	 * toward that point.
	 */
	public final void addDistances(int x, int y)
	{
		for(int j = 0; j < 9; j++)
		{
			for(int i = 0; i < 9; i++)
				distanceMap[i][j] += board.chebyshevDistance(i, j, x, y);

		}

	}

	/**
	 * Picks the lowest-cost open cell below 99, keeping the first in row-major order on ties, and
	 * stores it as this side's action-7 destination. Returns false when every cell is 99 or
	 * blocked.
	 */
	private boolean pickSafeCell()
	{
		int best = 99;
		int foundX = -1;
		int foundY = -1;
		for(int j = 0; j < 9; j++)
		{
			for(int i = 0; i < 9; i++)
				if(distanceMap[i][j] < best && !board.isBlocked(i, j))
				{
					best = distanceMap[i][j];
					foundX = i;
					foundY = j;
				}

		}

		if(foundX != -1)
		{
			board.prevDestRow[side] = foundX;
			board.prevDestCol[side] = foundY;
			return true;
		}
		return false;
	}

	/**
	 * Resets the cost map: type-2 cells with no opponent strength within radius 2 become
	 * candidates and every other cell gets 99. With flag, a candidate costs minus this side's
	 * strength within radius 1, so cells next to own units win; without it the cost is 0 and the
	 * caller adds distances.
	 */
	private void fillSafety(boolean flag)
	{
		for(int j = 0; j < 9; j++)
		{
			for(int i = 0; i < 9; i++)
			{
				if(board.getCellType(i, j) == 2)
				{
					if(scoreArea(2, i, j, opponent(), false, true) == 0)
						distanceMap[i][j] = flag ? -scoreArea(1, i, j, side, false, true) : 0;
					else
						distanceMap[i][j] = 99;
				} else
				{
					distanceMap[i][j] = 99;
				}
			}

		}

	}

	/**
	 * Picks this side's next action. Every own cell is scored for each kind 1 to 8. The kind with
	 * the highest best score wins, with ties going to the lower kind, and a best of 0 means skip.
	 * Then the winner's source and destination are recomputed and written into the board's action
	 * fields and countdown. A forced value of 1, which triggerEvent returns in scenario 0, skips
	 * at once.
	 */
	private void chooseAction(byte forced)
	{
		int best = -1;
		if(forced == 1)
		{
			action = 3;
			return;
		}
		action = 0;
		for(int i = 1; i <= 8; i++)
		{
			bestScore[i] = -1;
			bestX[i] = -1;
			bestY[i] = -1;
		}

		for(int y = 0; y < 9; y++)
		{
			for(int x = 0; x < 9; x++)
			{
				if(board.getCellType(x, y) != side)
					continue;
				for(int kind = 1; kind <= 8; kind++)
				{
					int score = 0;
					switch(kind)
					{
					case 1:
					{
						boolean flag = board.getCellState(x, y) == 4;
						score = pickDestination(x, y);
						int distance = board.chebyshevDistance(x, y, targetX, targetY);
						setStep(x, y, targetX, targetY);
						moveStep(x, y, targetX, targetY, flag);
						// A unit that can't leave its cell gets no move score, so it isn't picked
						// to move.
						if(x == nextX && y == nextY)
						{
							score = 0;
							break;
						}
						// A unit on its own base keeps only its destination score, with no step
						// bonus.
						if(x == board.getBaseX(side) && y == board.getBaseY(side))
							break;
						if(game.gameMode == 2)
						{
							switch(board.scenarioId)
							{
							case 6:
							case 7:
								// Scenarios 6 and 7 reward reaching a type-2 cell by (9 -
								// distance) * 4, e.g. 24 at distance 3.
								if(board.getCellType(nextX, nextY) == 2)
									score += 9 - distance << 2;
								break;

							default:
								score += moveBonus(x, y, distance, flag);
								break;
							}
							break;
						}
						score += moveBonus(x, y, distance, flag);
						break;
					}

					case 2:
						score = bestAttack(x, y);
						break;

					case 4:
					{
						boolean recent = false;
						// Cells used for kind 4 within the last ten actions score 0, so one cell
						// isn't picked over and over.
						for(int n = 0; n < 10; n++)
							if(x == recentX[n] && y == recentY[n])
								recent = true;

						if(!recent)
						{
							int space = 9 - board.getCellCount(x, y);
							int neighbours = scoreArea(1, x, y, side, false, false);
							int value;
							if(space >= 1 && neighbours >= 1)
							{
								// Peaks when free space (9 minus count) matches the plain own
								// units within radius 1, e.g. 5 free and 7 near gives (26 - 2) >>
								// 1 = 12; marker cells (6 and up) add 20 and cells with a state
								// add 5.
								value = 26 - Math.abs(space - neighbours) >> 1;
								if(board.getCellOwner(x, y) >= 6)
									value += 20;
								if(board.getCellState(x, y) > 0)
									value += 5;
							} else
							{
								value = 0;
							}
							score = value;
						}
						break;
					}

					case 6:
						// Kinds 6 and 8 score 1000 only at the matching stage, so they always win
						// that turn and finish the action-7 sequence.
						if(board.getCellState(x, y) == 2 && stage == 2)
							score = 1000;
						break;

					case 7:
						if(board.getCellState(x, y) == 2 && board.reserve[side] > 0)
						{
							// Kind 7 needs a state-2 cell with reserve left; an enemy next to it
							// gives threat mode 1 with 500, and an opponent without reserve gives
							// mode 2 with 250.
							if(scoreArea(1, x, y, opponent(), false, true) > 0)
							{
								threatMode = 1;
								score = 500;
								break;
							}
							if(board.reserve[opponent()] == 0)
							{
								threatMode = 2;
								score = 250;
								break;
							}
							// E.g. enemy 10 against own 4 around this side's base gives 12, and
							// enemy 9 around its own base gives (15 - 9) * 2 = 12; the tie isn't
							// greater, so mode 4 wins with 12.
							int attackGain = scoreArea(1, board.getBaseX(side), board.getBaseY(side), opponent(), true, true) - scoreArea(1, board.getBaseX(side), board.getBaseY(side), side, true, true) << 1;
							int defenseGain = 15 - scoreArea(1, board.getBaseX(opponent()), board.getBaseY(opponent()), opponent(), true, true) << 1;
							if(attackGain > defenseGain)
							{
								threatMode = 3;
								score = attackGain;
								break;
							}
							threatMode = 4;
							score = defenseGain;
						}
						break;

					case 8:
						if(board.getCellState(x, y) == 2 && stage == 1)
							score = 1000;
						break;

					// Kinds 3 and 5 score -1 and never beat the -1 start, so skip comes only from
					// a best of 0 or from the action-7 fallback.
					default:
						score = -1;
						break;
					}
					if(score > bestScore[kind])
					{
						bestScore[kind] = score;
						bestX[kind] = x;
						bestY[kind] = y;
					}
				}

				System.out.println("");
			}

		}

		for(int i = 1; i <= 8; i++)
			if(bestScore[i] > best)
			{
				best = bestScore[i];
				action = (byte)i;
			}

		if(best == 0)
			action = 3;
		// For a skip chosen because the best was 0, bestX[3] is still -1, so this block is passed
		// over and executeAction handles kind 3 directly.
		if(action > 0 && bestX[action] > -1)
		{
			int destX = -1;
			int destY = -1;
			switch(action)
			{
			case 1:
				// Scoring later cells overwrote targetX and targetY, so the winner's destination
				// is computed again.
				pickDestination(bestX[action], bestY[action]);
				destX = targetX;
				destY = targetY;
				break;

			case 2:
				bestAttack(bestX[action], bestY[action]);
				destX = attackX;
				destY = attackY;
				break;

			case 4:
				// Only kind 4 records its cell; every other action pushes -1, so the memory ages
				// with every action.
				rememberCell(bestX[action], bestY[action]);
				break;

			case 6:
				stage = 0;
				break;

			case 7:
			{
				boolean valid = true;
				// Each threat mode builds a different cost map: mode 1 favours cells beside own
				// units, mode 2 pulls toward an enemy state-2 cell, mode 3 toward this side's base
				// and mode 4 toward the enemy base.
				switch(threatMode)
				{
				case 1:
					fillSafety(true);
					break;

				case 2:
				{
					int enemyX = -1;
					int enemyY = -1;
					for(int j = 0; j < 9; j++)
					{
						for(int i = 0; i < 9; i++)
							if(board.getCellType(i, j) == opponent() && board.getCellState(i, j) == 2)
							{
								enemyX = i;
								enemyY = j;
								break;
							}

					}

					if(enemyX != -1)
					{
						fillSafety(false);
						addDistances(enemyX, enemyY);
						break;
					}
					valid = false;
					break;
				}

				case 3:
					fillSafety(false);
					addDistances(board.getBaseX(side), board.getBaseY(side));
					break;

				case 4:
					fillSafety(false);
					addDistances(board.getBaseX(opponent()), board.getBaseY(opponent()));
					break;

				default:
					break;
				}
				// pickSafeCell runs first and stores its cell even when the mode was invalid;
				// either failure turns the action into a skip.
				if(pickSafeCell() && valid)
				{
					stage = 1;
					break;
				}
				action = 3;
				break;
			}

			case 8:
				// After a threat-1 move the sequence ends at once, otherwise action 6 follows
				// next.
				stage = threatMode == 1 ? 0 : 2;
				break;

			default:
				break;
			}
			if(action != 4)
				rememberCell(-1, -1);
			board.countdown[side] = action;
			switch(action)
			{
			case 1:
			case 2:
				// A move steps from the winning cell toward its destination; an attack goes
				// straight to the adjacent enemy.
				if(action == 1)
				{
					boolean flag = board.getCellState(bestX[action], bestY[action]) == 4;
					setStep(bestX[action], bestY[action], destX, destY);
					moveStep(bestX[action], bestY[action], destX, destY, flag);
				} else
				{
					nextX = destX;
					nextY = destY;
				}
				if(nextX >= 0 && nextY >= 0)
				{
					// The whole unit count moves, and the lock flag follows whether the source
					// cell is captured.
					board.actionAmount[side] = board.getCellCount(bestX[action], bestY[action]);
					board.setLocked(side, board.isCellCaptured(bestX[action], bestY[action]));
					board.actionFromX[side] = bestX[action];
					board.actionFromY[side] = bestY[action];
					board.actionToX[side] = nextX;
					board.actionToY[side] = nextY;
					return;
				}
				break;

			case 4:
			case 5:
			case 6:
				board.actionFromX[side] = bestX[action];
				board.actionFromY[side] = bestY[action];
				return;

			case 7:
				// Action 7 keeps its source and destination both in the prev fields, which the
				// drawing code reads while the countdown is 7 or above, and in the action fields
				// that executeAction reads.
				board.prevRow[side] = bestX[action];
				board.prevCol[side] = bestY[action];
				board.actionFromX[side] = bestX[action];
				board.actionFromY[side] = bestY[action];
				board.actionToX[side] = board.prevDestRow[side];
				board.actionToY[side] = board.prevDestCol[side];
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Puts one pending reinforcement on a random empty type-2 cell. It counts such cells first and
	 * returns when there are none, since the random search below would otherwise never end. Cells
	 * are drawn at random until one is empty, then given the pending owner and unit count and
	 * repainted.
	 */
	public final void placeReinforcement()
	{
		int free = 0;
		for(int l = 0; l < 81; l++)
			if(board.getCellType(l % 9, l / 9) == 2 && board.getCellCount(l % 9, l / 9) == 0)
				free++;
		if(free == 0)
			return;
		int i = ((MidletBase) (game)).nextRandom(9);
		int j = ((MidletBase) (game)).nextRandom(9);
		for(; board.getCellType(i, j) != 2 || board.getCellCount(i, j) != 0; j = ((MidletBase) (game)).nextRandom(9))
			i = ((MidletBase) (game)).nextRandom(9);

		board.setCellType(i, j, pendingOwner);
		board.setCellCount(i, j, pendingUnits);
		drawBoardCell(i, j);
	}

	/**
	 * Fires the pending event when the half-turn count modulo the period equals period - 1, e.g.
	 * with period 3 a turn count of 4 or 5 gives 2 and fires. pendingTurns must be positive while
	 * pending, since zero would divide by zero.
	 */
	private void checkAutoPlay()
	{
		if(isPending && (board.getTurnCount() >> 1) % pendingTurns == pendingTurns - 1)
		{
			switch(pendingAction)
			{
			case 0:
				for(int i = 0; i < pendingCount; i++)
					placeReinforcement();

				break;

			default:
				break;
			}
			isPending = !pendingOnce;
			game.showMessage(resources.getText(41 + pendingOwner), true, false);
		}
	}

	/**
	 * Looks for cells whose marker value equals i. With i1 = -1 it is true when such a cell
	 * belongs to the opponent; otherwise it is true when such a cell's state equals i1.
	 */
	private boolean hasPieceAt(int i, int i1)
	{
		for(int l = 0; l < 9; l++)
		{
			for(int k = 0; k < 9; k++)
				if(board.getCellOwner(k, l) == i)
				{
					if(i1 == -1)
					{
						if(board.getCellType(k, l) == opponent())
							return true;
					} else
					if(board.getCellState(k, l) == i1)
						return true;
				}

		}

		return false;
	}

	/**
	 * Writes a cell through the board and marks it for repaint.
	 */
	public final void applyMove(int i, int j, int k, int l, int i1, int j1)
	{
		board.setCell(i, j, k, l, i1, j1);
		drawBoardCell(i, j);
	}

	/**
	 * Runs the scripted events of the current scenario in game mode 2 and returns 1 only for
	 * scenario 0, which makes the computer skip. Most scripts check phase so that they fire once,
	 * then advance it; the fixed turn counts (34 in scenario 6, 20 in scenario 11) start a stage.
	 */
	private byte triggerEvent()
	{
		if(game.gameMode == 2)
		{
			switch(board.scenarioId)
			{
			case 0:
				if(hasPieceAt(3, -1))
					game.advanceTutorial(4);
				else
				if(hasPieceAt(4, -1))
					game.advanceTutorial(7);
				return 1;

			case 3:
				if(board.countOwned(side) <= 20 && phase == 0)
				{
					game.showMessage(resources.getText(175), true, true);
					applyMove(0, 0, 0, 9, 2, 0);
					board.reserve[side] = 9;
					board.pending[side][0] = 17;
					phase = 1;
				}
				break;

			case 6:
				// In phase 1 of scenario 6 a weak side gets a fresh placement on every call while
				// it holds 3 cells or fewer.
				if(phase == 1 && board.countOwned(side) <= 3)
					applyMove(0, 0, 0, 9, 4, 0);
				if(board.getTurnCount() >= 34 && phase == 0)
				{
					game.showMessage(resources.getText(176), true, true);
					applyMove(1, 7, 1, 9, 12, 15);
					board.queueTrigger(12, 0, 1, -1, -1);
					phase = 1;
					break;
				}
				if(hasPieceAt(3, 12) && phase == 1)
				{
					applyMove(7, 5, 1, 7, 2, 0);
					board.startX = 8;
					board.startY = 8;
					phase = 2;
					break;
				}
				if(hasPieceAt(4, 2) && phase == 2)
				{
					board.setGameOver(true);
					board.winner = opponent();
				}
				break;

			case 7:
				if(hasPieceAt(3, -1) && phase == 0)
				{
					board.setGameOver(true);
					board.winner = opponent();
				}
				break;

			case 10:
			{
				// Once flag holds, all three placements fire together and phase becomes 14, which
				// makes flag false from then on; otherwise each marker fires once, guarded by its
				// own bit.
				boolean flag = phase < 7 && (board.countdown[opponent()] == 8 || board.reserve[opponent()] == 0);
				if(flag || hasPieceAt(3, -1) && (phase & 2) == 0)
				{
					applyMove(3, 4, 1, 9, 2, 0);
					board.reserve[side] = 50;
					phase |= 2;
					board.skipTurn = false;
				}
				if(flag || hasPieceAt(4, -1) && (phase & 4) == 0)
				{
					applyMove(6, 4, 1, 6, 4, 0);
					phase |= 4;
					board.skipTurn = false;
				}
				if(flag || hasPieceAt(5, -1) && (phase & 8) == 0)
				{
					applyMove(6, 6, 1, 9, 0, 0);
					phase |= 8;
					board.skipTurn = false;
				}
				break;
			}

			case 11:
				if(board.getTurnCount() >= 20 && phase == 0)
				{
					game.showMessage(resources.getText(177), true, true);
					applyMove(0, 3, 0, 8, 4, 0);
					applyMove(1, 4, 0, 9, 0, 0);
					applyMove(3, 0, 0, 8, 0, 0);
					applyMove(5, 0, 0, 5, 0, 0);
					phase = 1;
				}
				break;

			case 14:
				if(board.hasOwnerAt(opponent(), 9) && phase == 0)
				{
					applyMove(0, 0, 1, 9, 0, 0);
					applyMove(0, 1, 1, 9, 0, 0);
					applyMove(7, 0, 1, 6, 4, 0);
					applyMove(8, 1, 1, 8, 0, 0);
					applyMove(3, 1, 0, 9, 8, 0);
					applyMove(5, 1, 0, 9, 23, 0);
					board.skipTurn = false;
					phase = 1;
				}
				break;

			default:
				break;
			}
		}
		return 0;
	}

	/**
	 * Thinks only when the side's think delay has run out; the choice is left in action for
	 * onSelect.
	 */
	private boolean tryPlay(int i)
	{
		if(board.getThinkDelay(i) == 0)
		{
			chooseAction(triggerEvent());
			return true;
		} else
		{
			return false;
		}
	}

	public final void onSelect(int i)
	{
		// Game over is checked again after thinking because the scenario scripts in triggerEvent
		// can end the game.
		if(board.getDelay(i) == 0 && !board.isGameOver() && tryPlay(i) && !board.isGameOver())
		{
			// The computer always applies locally (null lobby), with the lock flag chosen by
			// chooseAction.
			executeAction(action, board.isLocked(side), null);
			checkAutoPlay();
		}
	}

	/**
	 * Clears the scenario and computer memory before a new game; pendingOnce keeps its value.
	 */
	public final void reset()
	{
		isPending = false;
		pendingAction = 0;
		pendingOwner = 0;
		pendingTurns = -1;
		pendingCount = -1;
		pendingUnits = 0;
		stage = 0;
		phase = 0;
		for(int i = 0; i < 10; i++)
		{
			recentX[i] = -1;
			recentY[i] = -1;
		}

	}

	public final void detach()
	{
		listener = null;
	}

	public final int getCursorX()
	{
		return cursorX;
	}

	public final int getCursorY()
	{
		return cursorY;
	}

	public final void setCursor(int i, int j)
	{
		cursorX = i;
		cursorY = j;
	}

	/**
	 * Key codes follow a 3x3 keypad layout, 1 being up-left and 9 down-right, with 15 to 18 as
	 * extra up, down, left and right; moves that would leave the board are ignored. The view then
	 * recenters, and a cursor on a unit starts a 1000 ms wait before its label appears.
	 */
	public final void moveCursor(int i)
	{
		switch(i)
		{
		case 1:
			if(board.inBounds(cursorX - 1, cursorY - 1))
			{
				cursorX--;
				cursorY--;
			}
			break;

		case 2:
		case 15:
			if(board.inBounds(cursorX, cursorY - 1))
				cursorY--;
			break;

		case 3:
			if(board.inBounds(cursorX + 1, cursorY - 1))
			{
				cursorX++;
				cursorY--;
			}
			break;

		case 4:
		case 17:
			if(board.inBounds(cursorX - 1, cursorY))
				cursorX--;
			break;

		case 6:
		case 18:
			if(board.inBounds(cursorX + 1, cursorY))
				cursorX++;
			break;

		case 7:
			if(board.inBounds(cursorX - 1, cursorY + 1))
			{
				cursorX--;
				cursorY++;
			}
			break;

		case 8:
		case 16:
			if(board.inBounds(cursorX, cursorY + 1))
				cursorY++;
			break;

		case 9:
			if(board.inBounds(cursorX + 1, cursorY + 1))
			{
				cursorX++;
				cursorY++;
			}
			break;

		default:
			break;
		}
		centerView(false);
		canvas.addDirtyRect(0, 0, canvas.viewWidth, canvas.viewHeight);
		if(board.getCellState(getCursorX(), getCursorY()) >= 1)
			board.spareCount = 1000;
		else
			board.spareCount = 0;
		board.spareFlag = false;
	}

	/**
	 * Scrolls so that the chosen cell's centre sits in the middle of the view: with flag it is
	 * this side's action destination over 1000 ms, otherwise the cursor over 250 ms. The offset is
	 * clamped so no space shows beyond the board, and the vertical limit keeps the minimap height
	 * clear at the bottom. E.g. cell 26, view 176: cursor column 8 gives -133, clamped to 176 -
	 * 234 = -58.
	 */
	public final void centerView(boolean flag)
	{
		int i = unitX(boardPath);
		int j = unitY(boardPath);
		int k = flag ? 1000 : 250;
		int l;
		int i1;
		if(flag)
		{
			l = unitColumn(side);
			i1 = unitRow(side);
		} else
		{
			l = cursorX;
			i1 = cursorY;
		}
		int j1 = -(l * zoomSize + (zoomSize >> 1)) + (canvas.viewWidth >> 1);
		int k1 = -(i1 * zoomSize + (zoomSize >> 1)) + (canvas.viewHeight >> 1);
		if(j1 > 0)
			j1 = 0;
		else
		if(j1 < canvas.viewWidth - 9 * zoomSize)
			j1 = canvas.viewWidth - 9 * zoomSize;
		if(k1 > 0)
			k1 = 0;
		else
		if(k1 < canvas.viewHeight - 9 * zoomSize - scoreAreaHeight)
			k1 = canvas.viewHeight - 9 * zoomSize - scoreAreaHeight;
		// The background scrolls only with the cursor, not during a zoom.
		if(!flag)
			setPath(terrainPath, i, j, j1, k1, k);
		setPath(boardPath, i, j, j1, k1, k);
	}

	/**
	 * Returns a value in 0..i-1 from the shared generator.
	 */
	public static final int randomInt(int i)
	{
		return Math.abs(rng.nextInt()) % i;
	}

	public final void paintBoard()
	{
		drawTerrain();
		// The cell size blends from previousSize to zoomSize by boardPath progress, e.g. 26 toward
		// 176 at 50 % gives 101.
		drawBoard(previousSize + ((zoomSize - previousSize) * progressOf(boardPath)) / 100);
	}

	/**
	 * Fills a grid of 9 columns by 10 rows at the zoomed-out cell size with random half-width
	 * slices of the tile image, or paints black when the image is missing.
	 */
	private void drawTerrain()
	{
		if(resources.getImage(5) == null)
		{
			canvas.setRgb(0, 0, 0);
			canvas.fillRect(0, 0, canvas.viewWidth, canvas.viewHeight);
			return;
		}
		int k = unitX(terrainPath);
		int i1 = unitY(terrainPath);
		int j1 = resources.getImage(5).tileWidth >> 1;
		// fixed seed so the background tiles look the same on every redraw
		rng.setSeed(69L);
		for(int k1 = 0; k1 < 9; k1++)
		{
			for(int i = 0; i < 10; i++)
				canvas.drawClipped(resources.getImage(5), k1 * size + k, i * size + i1, j1, resources.getImage(5).tileHeight, randomInt(j1), 0);

		}

	}

	/**
	 * Draws a unit-count badge: mode 0 anchors it at the bottom-right corner (x,y), mode 1 at the
	 * top-left.
	 */
	private void drawSide(int mode, int kind, int x, int y)
	{
		if(mode == 0)
		{
			canvas.drawImage(resources.getImage(9), x - resources.getImage(9).tileWidth, y - resources.getImage(9).imageHeight, 0, 0);
			canvas.drawNumber(resources.getImage(4), kind, 1, x - 6, y - 9, 0);
			return;
		}
		if(mode == 1)
		{
			canvas.drawImage(resources.getImage(9), x + 1, y + 1, 1, 0);
			canvas.drawNumber(resources.getImage(4), kind, 1, x + 5, y + 3, 0);
		}
	}

	/**
	 * Draws the marker icon for value k at (i,j): 0 and 3 draw nothing, 1 and 2 are two frames of
	 * image 7, and from 6 up the frames of image 18 are read row by row, e.g. 4 columns and k = 11
	 * give column 1, row 1.
	 */
	public final void drawIcon(int i, int j, int k)
	{
		switch(k)
		{
		case 0:
			return;

		case 1:
			canvas.drawImage(resources.getImage(7), i, j, 0, 0);
			return;

		case 2:
			canvas.drawImage(resources.getImage(7), i, j, 1, 0);
			return;

		case 3:
			return;

		default:
			canvas.drawImage(resources.getImage(18), i, j, (k - 6) % resources.getImage(18).columns, (k - 6) / resources.getImage(18).columns);
			return;
		}
	}

	/**
	 * Draws unit kind i1 for owner j1 at (i,j). Kinds 2 and 4 use rows 0 and 1 of image 13 with
	 * one frame per owner. Kind 2 on this side also shows a reserve bar when byte0 is 0, full at
	 * reserve 50. Higher kinds come from sheet 16, 8 per row, and columns 4 to 7 use sheet 17 when
	 * it exists, e.g. kind 12 gives sheet 17 column 3, row 0.
	 */
	public final void drawUnit(int i, int j, int i1, int j1, byte byte0)
	{
		switch(i1)
		{
		case 0:
			return;

		case 1:
			canvas.drawImage(resources.getImage(10), i, j);
			return;

		case 2:
			canvas.drawImage(resources.getImage(13), i, j, j1, 0);
			if(byte0 == 0 && j1 == side)
			{
				canvas.setColor(board.getCellOwnerColor(j1, false, true));
				canvas.fillRect(i, j - 6, ((size >> 1) * board.reserve[j1]) / 50, 5);
				canvas.setColor(0xffffff);
				canvas.drawRect(i, j - 6, size >> 1, 5);
				return;
			}
			break;

		case 4:
			canvas.drawImage(resources.getImage(13), i, j, j1, 1);
			return;

		default:
			if(resources.getImage(16) != null)
			{
				int l = (i1 - 5) % 8;
				int k = (i1 - 5) / 8;
				if(resources.getImage(17) != null && l >= 4)
				{
					canvas.drawImage(resources.getImage(17), i, j, l - 4, k);
					break;
				}
				canvas.drawImage(resources.getImage(16), i, j, l, k);
				return;
			}
			break;
		}
	}

	/**
	 * Marks one board cell for repaint at the current zoom size and scroll offset.
	 */
	public final void drawBoardCell(int i, int j)
	{
		canvas.addDirtyRect(zoomSize * i + unitX(boardPath), zoomSize * j + unitY(boardPath), zoomSize, zoomSize);
	}

	/**
	 * Height of a unit kind's frame, 0 for kind 0 or when the sheet for higher kinds is missing.
	 */
	public static final int unitHeight(byte kind)
	{
		switch(kind)
		{
		case 0:
			return 0;

		case 1:
			return resources.getImage(10).tileHeight;

		case 2:
		case 4:
			return resources.getImage(13).tileHeight;

		default:
			if(resources.getImage(16) != null)
				return resources.getImage(16).tileHeight;
			return 0;
		}
	}

	/**
	 * Width counterpart of unitHeight with the same fallbacks.
	 */
	public static final int unitWidth(byte kind)
	{
		switch(kind)
		{
		case 0:
			return 0;

		case 1:
			return resources.getImage(10).tileWidth;

		case 2:
		case 4:
			return resources.getImage(13).tileWidth;

		default:
			if(resources.getImage(16) != null)
				return resources.getImage(16).tileWidth;
			return 0;
		}
	}

	/**
	 * Destination column shown for side i: the column chosen by the local player while their pick
	 * is flagged, else the recorded action-7 or action destination.
	 */
	private int unitColumn(int i)
	{
		boolean isPlayer = side == i && board.flagged[i];
		if(board.countdown[i] >= 7)
		{
			if(isPlayer)
				return board.chosenX[i];
			else
				return board.prevDestRow[i];
		}
		if(isPlayer)
			return board.chosenX[i];
		else
			return board.actionToX[i];
	}

	/**
	 * Row counterpart of unitColumn.
	 */
	private int unitRow(int i)
	{
		boolean isPlayer = side == i && board.flagged[i];
		if(board.countdown[i] >= 7)
		{
			if(isPlayer)
				return board.chosenY[i];
			else
				return board.prevDestCol[i];
		}
		if(isPlayer)
			return board.chosenY[i];
		else
			return board.actionToY[i];
	}

	/**
	 * Source column shown for side i, from the same three places as unitColumn: the player's
	 * selection, the action-7 source or the action source.
	 */
	private int unitTargetColumn(int i)
	{
		boolean isPlayer = side == i && board.flagged[i];
		if(board.countdown[i] >= 7)
		{
			if(isPlayer)
				return board.selectedX[i];
			else
				return board.prevRow[i];
		}
		if(isPlayer)
			return board.selectedX[i];
		else
			return board.actionFromX[i];
	}

	/**
	 * Row counterpart of unitTargetColumn.
	 */
	private int unitTargetRow(int i)
	{
		boolean isPlayer = side == i && board.flagged[i];
		if(board.countdown[i] >= 7)
		{
			if(isPlayer)
				return board.selectedY[i];
			else
				return board.prevCol[i];
		}
		if(isPlayer)
			return board.selectedY[i];
		else
			return board.actionFromY[i];
	}

	/**
	 * Picks the owner colour for the edge between two cells: 2 when they belong to the two
	 * different sides or both are type 2, otherwise the one that isn't 2. E.g. 0 and 1 give 2, 0
	 * and 2 give 0, and 1 and 1 give 1.
	 */
	public final int pickTerrain(int previousTerrain, int x, int y, int otherX, int otherY)
	{
		byte terrain;
		if(board.getCellType(otherX, otherY) != board.getCellType(x, y) && board.getCellType(otherX, otherY) + board.getCellType(x, y) < 2 || board.getCellType(otherX, otherY) == 2 && board.getCellType(x, y) == 2)
			terrain = 2;
		else
		if(board.getCellType(otherX, otherY) != 2)
			terrain = board.getCellType(otherX, otherY);
		else
			terrain = board.getCellType(x, y);
		return terrain;
	}

	/**
	 * Paints the board at cell size i, then the minimap, side panel, unit info and delay
	 * indicator. Only visible columns and rows are drawn, e.g. offset -52 with size 26 starts at
	 * column 2. Each cell gets a move highlight in state 7, the cursor box, top and left edges
	 * coloured by pickTerrain, its marker icon, its unit and a count badge.
	 */
	public final void drawBoard(int i)
	{
		int j = unitX(boardPath);
		int k = unitY(boardPath);
		int l = canvas.viewWidth / i + 2;
		int i1 = canvas.viewHeight / i + 2;
		int j1 = Math.max(-(j / i), 0);
		int k1 = Math.max(-(k / i), 0);
		int l1 = Math.min(l + j1, 9);
		int i2 = Math.min(i1 + k1, 9);
		for(int i4 = j1; i4 < l1; i4++)
		{
			for(int k4 = k1; k4 < i2; k4++)
			{
				int l2 = board.getCellType(i4, k4);
				int j3 = board.getCellType(i4, k4);
				if(i4 > 0)
					l2 = pickTerrain(l2, i4, k4, i4 - 1, k4);
				if(k4 > 0)
					j3 = pickTerrain(j3, i4, k4, i4, k4 - 1);
				if(((MidletBase) (game)).peek(0) == 7 && canMove(board.selectedX[side], board.selectedY[side], i4, k4, moveMode))
				{
					canvas.setColor(Painter.rgb(80, 80, 80));
					canvas.fillRect(i4 * i + 1 + j, k4 * i + 1 + k, i - 1, i - 1);
				}
				if(i4 == getCursorX() && k4 == getCursorY())
				{
					canvas.setColor(0xffff00);
					canvas.drawRect(getCursorX() * i + 1 + j, getCursorY() * i + 1 + k, i - 1, i - 1);
				}
				canvas.setColor(board.getCellOwnerColor(j3, false, false));
				canvas.drawHLine(k4 * i + k, i4 * i + j, i + 1);
				if(k4 == 8)
				{
					canvas.setColor(board.getCellOwnerColor(2, false, false));
					canvas.drawHLine((k4 + 1) * i + k, i4 * i + j, i + 1);
				}
				canvas.setColor(board.getCellOwnerColor(l2, false, false));
				canvas.drawVLine(i4 * i + j, k4 * i + k, i + 1);
				drawIcon(i4 * i - (board.getCellOwner(i4, k4) >= 6 ? resources.getImage(18).tileWidth - 1 - i : 0) + j, k4 * i + 2 + k, board.getCellOwner(i4, k4));
				int owner = board.getCellType(i4, k4);
				byte byte2 = board.getCellState(i4, k4);
				byte byte3 = board.getCellCount(i4, k4);
				// While zooming into a battle, the attacker and defender cells show the copied
				// pre-battle units, since the board already holds the result.
				if(((MidletBase) (game)).peek(0) == 9 && zoomingIn)
				{
					if(i4 == dstX && k4 == dstY)
					{
						owner = opponent();
						byte2 = dstKind;
						byte3 = dstCount;
					} else
					if(i4 == srcX && k4 == srcY)
					{
						owner = side;
						byte2 = srcKind;
						byte3 = srcCount;
					}
				}
				drawUnit(i4 * i + 2 + j, (k4 + 1) * i - unitHeight(byte2) - 1 + k, byte2, owner, (byte)0);
				if(owner == 0)
					drawSide(0, byte3, (i4 + 1) * i + j, (k4 + 1) * i + k);
				else
				if(owner == 1)
					drawSide(1, byte3, i4 * i + j, k4 * i + k);
			}

		}

		// The start marker pulses on a 2000 ms counter: for size 26 the side is 21 - (elapsed * 42
		// / 1000) % 21, which shrinks from 21 twice per cycle.
		if(board.startX != -1)
		{
			int l3 = i * board.startX + j + (i >> 1);
			int k5 = i * board.startY + k + (i >> 1);
			int j6 = i - 5;
			canvas.setColor(0xff00ff);
			int l6 = j6 * 1000 * 4 / 2000;
			int i7 = j6 - ((2000 - board.turnCounter) * l6) / 1000 % j6;
			canvas.drawRect(l3 - (i7 >> 1), k5 - (i7 >> 1), i7, i7);
			canvas.drawRect(l3 - (i7 >> 1) + 3, k5 - (i7 >> 1) + 3, i7 - 6, i7 - 6);
		}
		// In state 5 each side with a running unit timer shows its action: a pulsing square on the
		// destination for countdowns 7 and up, green for 9 and red otherwise, else an arrow
		// sliding from the source toward the destination.
		if(((MidletBase) (game)).peek(0) == 5)
		{
			for(int i3 = 0; i3 < 2; i3++)
				if(board.getUnitTimer(i3) > 0)
				{
					int i5 = unitColumn(i3);
					int l5 = unitRow(i3);
					int k6 = unitTargetColumn(i3);
					int i7 = unitTargetRow(i3);
					if(board.countdown[i3] >= 7)
					{
						int k7 = i * i5 + j + (i >> 1);
						int j8 = i * l5 + k + (i >> 1);
						int i9 = i - 5;
						int l9;
						if(board.countdown[i3] == 9)
							l9 = 65280;
						else
							l9 = 0xff0000;
						canvas.setColor(l9);
						int j9 = i9 * 1000 * 4 / 2000;
						int j10 = i9 - ((2000 - board.getUnitTimer(i3)) * j9) / 1000 % i9;
						canvas.drawRect(k7 - (j10 >> 1), j8 - (j10 >> 1), j10, j10);
					} else
					{
						int l7 = i * k6 + j;
						int k8 = i * i7 + k;
						int j9 = i5 - k6;
						int k9 = l5 - i7;
						int k10 = side == i3 ? side : opponent();
						int l10;
						// Arrow frames run clockwise from 0 (up) to 7 (up-left); e.g. dx > 0, dy >
						// 0 gives 3, down-right.
						if(j9 == 0)
						{
							if(k9 > 0)
								l10 = 4;
							else
								l10 = 0;
						} else
						if(j9 > 0)
						{
							if(k9 == 0)
								l10 = 2;
							else
							if(k9 > 0)
								l10 = 3;
							else
								l10 = 1;
						} else
						if(k9 == 0)
							l10 = 6;
						else
						if(k9 > 0)
							l10 = 5;
						else
							l10 = 7;
						int i11 = l7 + (i - resources.getImage(8).tileWidth >> 1);
						int j11 = k8 + (i - resources.getImage(8).tileHeight >> 1);
						int k11 = i * 1000 * 4 / 2000;
						int l11 = ((2000 - board.getUnitTimer(i3)) * k11) / 1000 % i;
						int i12 = l10 % resources.getImage(8).columns;
						// Two frame rows per side, so the opponent's arrows come from the lower
						// rows.
						int j12 = l10 / resources.getImage(8).columns + (k10 << 1);
						canvas.drawImage(resources.getImage(8), i11 + l11 * j9, j11 + l11 * k9, i12, j12);
					}
				}

		}
		canvas.setRgb(168, 168, 168);
		canvas.fillRect(0, canvas.viewHeight - scoreAreaHeight, scoreAreaWidth, scoreAreaHeight);
		// Minimap: the cursor cell gets a yellow frame and marker cells a green one, then each
		// cell is filled black when blocked or else by owner colour, depending on whether it holds
		// units.
		for(int j4 = 0; j4 < 9; j4++)
		{
			for(int l4 = 0; l4 < 9; l4++)
			{
				if(j4 == getCursorX() && l4 == getCursorY())
				{
					canvas.setColor(0xffff00);
					canvas.fillRect(j4 * (scoreWidth + 1), l4 * (scoreHeight + 1) + (canvas.viewHeight - scoreAreaHeight), scoreWidth + 2, scoreHeight + 2);
				} else
				if(board.getCellOwner(j4, l4) >= 6)
				{
					canvas.setColor(65280);
					canvas.fillRect(j4 * (scoreWidth + 1), l4 * (scoreHeight + 1) + (canvas.viewHeight - scoreAreaHeight), scoreWidth + 2, scoreHeight + 2);
				}
				int j5;
				if(board.isBlocked(j4, l4))
					j5 = Painter.rgb(0, 0, 0);
				else
					j5 = board.getCellOwnerColor(board.getCellType(j4, l4), true, board.getCellCount(j4, l4) > 0);
				canvas.setColor(j5);
				canvas.fillRect(j4 * (scoreWidth + 1) + 1, l4 * (scoreHeight + 1) + (canvas.viewHeight - (scoreAreaHeight - 1)), scoreWidth, scoreHeight);
			}

		}

		for(int j2 = 0; j2 < 2; j2++)
			if(board.getUnitTimer(j2) > 0)
			{
				int k5 = unitColumn(j2);
				int i6 = unitRow(j2);
				int i8 = unitTargetColumn(j2);
				int k8 = unitTargetRow(j2);
				// Elapsed time is doubled, so the source and destination swap colours every 250
				// ms; e.g. 300 ms elapsed gives 600, past 500.
				int l8 = (2000 - board.getUnitTimer(j2)) * 2000 / 1000;
				boolean flag = l8 % 1000 > 500;
				int l3 = board.getCellOwnerColor(flag ? j2 : 2, true, false);
				canvas.setColor(l3);
				canvas.fillRect(i8 * (scoreWidth + 1) + 1, k8 * (scoreHeight + 1) + (canvas.viewHeight - (scoreAreaHeight - 1)), scoreWidth, scoreHeight);
				l3 = board.getCellOwnerColor(flag ? 2 : j2, true, false);
				canvas.setColor(l3);
				canvas.fillRect(k5 * (scoreWidth + 1) + 1, i6 * (scoreHeight + 1) + (canvas.viewHeight - (scoreAreaHeight - 1)), scoreWidth, scoreHeight);
			}

		if(board.startX != -1)
		{
			int i6 = (2000 - board.turnCounter) * 2000 / 1000;
			boolean flag1 = i6 % 1000 > 500;
			int i4 = flag1 ? 0xff00ff : board.getCellOwnerColor(board.getCellType(board.startX, board.startY), true, false);
			canvas.setColor(i4);
			canvas.fillRect(board.startX * (scoreWidth + 1) + 1, board.startY * (scoreHeight + 1) + (canvas.viewHeight - (scoreAreaHeight - 1)), scoreWidth, scoreHeight);
		}
		TileImage tileimage;
		if(resources.getImage(20) == null)
		{
			tileimage = resources.getImage(19);
			if(side == 1)
				canvas.setRgb(151, 33, 24);
			else
				canvas.setRgb(60, 99, 167);
			canvas.fillRect(scoreAreaWidth, canvas.viewHeight - tileimage.tileHeight, canvas.viewWidth - scoreAreaWidth, tileimage.tileHeight);
		} else
		{
			tileimage = resources.getImage(side != 0 ? 20 : 19);
		}
		// The source offset lines the image's right edge up with the view's right edge.
		canvas.drawClipped(tileimage, scoreAreaWidth, canvas.viewHeight - tileimage.tileHeight, canvas.viewWidth - scoreAreaWidth, tileimage.tileHeight, tileimage.tileWidth - canvas.viewWidth + scoreAreaWidth, 0);
		canvas.setRgb(0xff, 209, 17);
		if(resources.getImage(20) != null)
			canvas.drawVLine(scoreAreaWidth, canvas.viewHeight - tileimage.tileHeight, tileimage.tileHeight);
		byte byte4;
		// Attack and defense values of the unit under the cursor, with spacing chosen by screen
		// tier.
		if((byte4 = board.getCellState(getCursorX(), getCursorY())) != 0)
		{
			int j7;
			int j6;
			int k6;
			if(game.screenTier == 0)
			{
				j7 = 55;
				j6 = 23;
				k6 = 10;
			} else
			{
				j7 = 70;
				j6 = 30;
				k6 = 13;
			}
			canvas.setRgb(255, 255, 255);
			canvas.drawVLine((canvas.viewWidth - j7) + 2, (canvas.viewHeight - k6) + 1, 5);
			canvas.drawHLine((canvas.viewHeight - k6) + 2 + 1, canvas.viewWidth - j7, 5);
			canvas.drawNumber(resources.getImage(4), board.getAttackPower(byte4), 1, (canvas.viewWidth - j7) + 5 + 2, canvas.viewHeight - k6, 2);
			canvas.drawVLine((canvas.viewWidth - j7) + 2 + j6, (canvas.viewHeight - k6) + 1, 5);
			canvas.drawHLine((canvas.viewHeight - k6) + 2 + 1, (canvas.viewWidth - j7) + j6, 5);
			canvas.drawNumber(resources.getImage(4), board.getDefensePower(byte4), 1, (canvas.viewWidth - j7) + 5 + 2 + j6, canvas.viewHeight - k6, 2);
		}
		// Green when the side may act, red with seconds left rounded to nearest, e.g. 2600 ms
		// shows 3.
		canvas.setColor(board.getDelay(side) == 0 ? Painter.rgb(41, 155, 22) : Painter.rgb(155, 22, 22));
		if(game.screenTier == 0)
		{
			canvas.fillRect(canvas.viewWidth - 18, canvas.viewHeight - 12, 16, 10);
			if(board.getDelay(side) > 0)
				canvas.drawNumber(resources.getImage(4), (board.getDelay(side) + 500) / 1000, 1, canvas.viewWidth - 12, canvas.viewHeight - 10, 2);
		} else
		{
			canvas.fillRect(canvas.viewWidth - 23, canvas.viewHeight - 16, 18, 13);
			if(board.getDelay(side) > 0)
				canvas.drawNumber(resources.getImage(4), (board.getDelay(side) + 500) / 1000, 1, canvas.viewWidth - 16, canvas.viewHeight - 13, 2);
		}
		// Shows the name label of the cursor's unit once the wait has passed; below the cell, or
		// above it on the last row except on tier 0.
		if(board.spareFlag && byte4 >= 1 && (((MidletBase) (game)).peek(0) == 5 || ((MidletBase) (game)).peek(0) == 7))
		{
			int k1a = getCursorX() * i + j + (i >> 1);
			int i3 = (getCursorY() + 1) * i + k + StarWars_BFTR.margin * 3;
			boolean flag2 = false;
			if(game.screenTier == 0)
				flag2 = true;
			else
			if(getCursorY() >= 8)
				i3 -= i + game.font.lineHeight() + StarWars_BFTR.margin * 5;
			int l4 = -1;
			switch(byte4)
			{
			case 0:
				break;

			case 1:
				l4 = 104;
				break;

			case 2:
				l4 = 105;
				break;

			case 4:
				l4 = 106;
				break;

			default:
				l4 = 143 + byte4 - 5;
				break;
			}
			if(l4 != -1)
				game.drawLabel(l4, k1a, i3, false, flag2);
		}
	}

	/**
	 * Handles key i at input step j: on step 0 the select key returns 1 when the cursor is on an
	 * own cell that can act and the side isn't waiting on action 8; on step 1 it records a legal
	 * destination and returns to state 5. Other keys move the cursor, and every other path returns
	 * 0.
	 */
	public final int interact(int i, int j)
	{
		switch(j)
		{
		case 0:
			if(game.isSelectKey(i))
			{
				if(board.getCellType(getCursorX(), getCursorY()) == side && (board.getCellState(getCursorX(), getCursorY()) != 1 || board.getCellCount(getCursorX(), getCursorY()) > 0) && board.countdown[side] != 8)
					return 1;
				break;
			}
			moveCursor(i);
			break;

		case 1:
			if(game.isSelectKey(i))
			{
				if(canMove(board.selectedX[side], board.selectedY[side], getCursorX(), getCursorY(), moveMode))
				{
					game.advanceTutorial(3);
					game.advanceTutorial(13);
					board.chosenX[side] = getCursorX();
					board.chosenY[side] = getCursorY();
					board.flagged[side] = true;
					((MidletBase) (game)).setTop(5);
				}
				break;
			}
			moveCursor(i);
			break;

		default:
			break;
		}
		return 0;
	}

	/**
	 * Side 1's unit picture goes at the top left, beside its count badge; side 0's goes at the
	 * bottom right.
	 */
	private void drawUnitIcon(int i, int j)
	{
		if(j == 1)
		{
			drawUnit(resources.getImage(9).tileWidth, 0, i, j, (byte)1);
			return;
		}
		drawUnit(canvas.viewWidth - resources.getImage(9).tileWidth - unitWidth((byte)i), canvas.viewHeight - unitHeight((byte)i), i, j, (byte)1);
	}

	/**
	 * Draws a troop sprite growing as it flies: full size at 80 % of its time, e.g. 40 % draws at
	 * 50. Bonus sprites (slot 11 = 1) stop after 40 % and play five explosion frames from 35 % to
	 * 55 %, e.g. 47 % shows frame 2. Left-side troops play the growth in reverse.
	 */
	public final void drawTroop(int ai[], boolean flag)
	{
		int i = progressOf(ai);
		int j = i;
		if(progressOf(ai) < 100)
		{
			if(ai[11] == 0 || j <= 40)
			{
				if(flag)
					j = 100 - j;
				int k;
				if(j > 80)
					k = 100;
				else
					k = (j * 100) / 80;
				if(flag)
					drawPie(k, ai, resources.getImage(14), true);
				else
					drawPie(k, ai, resources.getImage(15), false);
			}
			if(ai[11] == 1 && i >= 35 && i <= 55)
			{
				int k1 = (i - 35) / 5;
				canvas.addDirtyRect(unitX(ai), unitY(ai), resources.getImage(6).tileWidth, resources.getImage(6).tileHeight);
				canvas.drawImage(resources.getImage(6), unitX(ai), unitY(ai), k1, 0);
			}
		}
	}

	/**
	 * Paints the battle scene: background, the target cell's marker icon, both unit pictures,
	 * vehicles, shots, troops and the two count badges. The attacker's picture appears only in
	 * mode 1, and vehicles use frame row 0 for kind 2 and row 1 otherwise.
	 */
	public final void drawAll()
	{
		canvas.setRgb(0, 0, 0);
		canvas.drawRect(0, 0, canvas.viewWidth, canvas.viewHeight);
		drawTerrain();
		drawIcon(canvas.viewWidth - resources.getImage(18).tileWidth >> 1, sound.getTextBarY() - resources.getImage(18).tileHeight >> 1, board.getCellOwner(board.actionToX[side], board.actionToY[side]));
		if(moveMode == 1)
			drawUnitIcon(srcKind, side);
		drawUnitIcon(dstKind, side + 1 & 1);
		byte byte0 = 0;
		byte byte1 = 0;
		if(side == 0)
		{
			if(moveMode == 1)
				byte0 = srcKind;
			byte1 = dstKind;
		} else
		{
			if(moveMode == 1)
				byte1 = srcKind;
			byte0 = dstKind;
		}
		if(vehicles[0] != null)
		{
			if(vehicles[0][12] == 1)
				canvas.drawImage(resources.getImage(12), unitX(vehicles[0]), unitY(vehicles[0]), 0, byte0 != 2 ? 1 : 0);
			if(vehicles[1][12] == 1)
				canvas.drawImage(resources.getImage(12), unitX(vehicles[1]), unitY(vehicles[1]), 1, byte1 != 2 ? 1 : 0);
		}
		if(resources.getImage(11) != null)
		{
			for(int i = 0; i < 9; i++)
			{
				if(leftShots[i][12] == 1)
					canvas.drawImage(resources.getImage(11), unitX(leftShots[i]), unitY(leftShots[i]), 0, 0);
				if(rightShots[i][12] == 1)
					canvas.drawImage(resources.getImage(11), unitX(rightShots[i]), unitY(rightShots[i]), 1, 0);
				if(leftSecondShots[i][12] == 1)
					canvas.drawImage(resources.getImage(11), unitX(leftSecondShots[i]), unitY(leftSecondShots[i]), 0, 0);
				if(rightSecondShots[i][12] == 1)
					canvas.drawImage(resources.getImage(11), unitX(rightSecondShots[i]), unitY(rightSecondShots[i]), 1, 0);
				if(leftTroops[i][12] == 1)
					drawTroop(leftTroops[i], true);
				if(rightTroops[i][12] == 1)
					drawTroop(rightTroops[i], false);
			}

		}
		drawSide(1, side == 1 ? srcCount : dstCount, 0, 0);
		drawSide(0, side == 0 ? srcCount : dstCount, canvas.viewWidth, canvas.viewHeight);
	}

	/**
	 * Draws a square image in four quadrants around its centre, scaled separately: top-left and
	 * bottom-right by j = 100 - (100 - i) / 2, the other two by i, and flag swaps the two. E.g. i
	 * = 50 gives j = 75, so a 20-pixel image has 7- and 8-pixel quadrants on one diagonal and
	 * 5-pixel ones on the other.
	 */
	public static final void drawPie(int i, int aint[], TileImage tileimage, boolean flag)
	{
		int j = 100 - ((100 - i) >> 1);
		if(flag)
		{
			int k = i;
			i = j;
			j = k;
		}
		int l = tileimage.imageWidth >> 1;
		int i1;
		int j1 = (i1 = tileimage.imageWidth * j / 100) >> 1;
		int k1 = i1 - j1;
		int l1 = (l - j1) >> 1;
		int i2 = (l - k1) >> 1;
		canvas.drawClipped(tileimage, unitX(aint) + l - j1, unitY(aint) + l - j1, j1, j1, l1, l1);
		canvas.drawClipped(tileimage, unitX(aint) + l, unitY(aint) + l, k1, k1, l + i2, l + i2);
		int j2;
		int k2 = (j2 = tileimage.imageWidth * i / 100) >> 1;
		int l2 = j2 - k2;
		int i3 = (l - k2) >> 1;
		int j3 = (l - l2) >> 1;
		canvas.drawClipped(tileimage, unitX(aint) + l, unitY(aint) + l - k2, l2, k2, l + j3, i3);
		canvas.drawClipped(tileimage, unitX(aint) + l - k2, unitY(aint) + l, k2, l2, i3, l + j3);
	}

	/**
	 * Starts the sprite of this lane in the current wave across the battle view. Left-side sprites
	 * fly from the bottom left to the top right, right-side ones the other way. Lanes shift the
	 * start or end by one spacing, odd waves by a quarter and the second shot layer by a half. The
	 * slot waveIndex*3 + lane must stay below 9.
	 */
	public static final void launchSprite(int lane, int ai[][], int duration, int spacing, int spriteSize, boolean leftSide, boolean offset)
	{
		int index = waveIndex * 3 + lane;
		int step = spacing;
		int half = spacing >> 1;
		int shiftX = 0;
		int shiftY = 0;
		int startX;
		int startY;
		int endX;
		int endY;
		if(leftSide)
		{
			startX = -spacing;
			startY = canvas.viewWidth;
			endX = canvas.viewWidth + half;
			endY = -spacing - half;
			shiftX = step;
			if((waveIndex & 1) == 1)
			{
				startX += half >> 1;
				startY += half >> 1;
			}
			if(offset)
			{
				startX += spacing >> 1;
				startY += spacing >> 1;
			}
		} else
		{
			startX = canvas.viewWidth + half;
			startY = -spacing - half;
			endX = -spacing;
			endY = canvas.viewWidth;
			shiftY = step;
			if((waveIndex & 1) == 1)
			{
				endX += half >> 1;
				endY += half >> 1;
			}
			if(offset)
			{
				endX += spacing >> 1;
				endY += spacing >> 1;
			}
		}
		ai[index][9] = spriteSize;
		ai[index][10] = spriteSize;
		ai[index][11] = 0;
		ai[index][12] = 1;
		switch(lane)
		{
		case 0:
			setPath(ai[index], startX, startY, endX, endY, duration);
			return;

		case 1:
			setPath(ai[index], startX + shiftX, startY, endX, endY + shiftY, duration);
			return;

		case 2:
			setPath(ai[index], startX, startY - shiftX, endX - shiftY, endY, duration);
			break;

		default:
			break;
		}
	}

	/**
	 * Zooming in makes one cell as tall as the view; zooming out restores the resting size,
	 * centred on the acting unit's destination.
	 */
	public final void zoom()
	{
		previousSize = zoomSize;
		zoomSize = zoomingIn ? canvas.viewHeight : size;
		centerView(true);
	}

	/**
	 * Launches one wave for each side: three lanes, or whatever is left when fewer than three
	 * remain, e.g. 7 troops give waves of 3, 3 and 1. Each lane gets a troop and two shot sprites,
	 * the shots at half the troop's 3000 ms. Bonus flags then go to active troops of this wave
	 * while bonuses remain.
	 */
	private void spawnParticles()
	{
		int rightWaves = rightCount / 3;
		int leftWaves = leftCount / 3;
		int leftLanes = 3;
		int rightLanes = 3;
		int spacing = resources.getImage(14).imageWidth;
		int flashSize = resources.getImage(11) != null ? resources.getImage(11).tileWidth : 0;
		if(leftWaves < 1)
			leftLanes = leftCount;
		if(rightWaves < 1)
			rightLanes = rightCount;
		for(int i = 0; i < leftLanes; i++)
		{
			launchSprite(i, leftTroops, 3000, spacing, spacing, true, false);
			launchSprite(i, leftShots, 1500, spacing, flashSize, true, false);
			launchSprite(i, leftSecondShots, 1500, spacing, flashSize, true, true);
		}

		for(int i = 0; i < rightLanes; i++)
		{
			launchSprite(i, rightTroops, 3000, spacing, spacing, false, false);
			launchSprite(i, rightShots, 1500, spacing, flashSize, false, false);
			launchSprite(i, rightSecondShots, 1500, spacing, flashSize, false, true);
		}

		for(int i = waveIndex * 3; i < waveIndex * 3 + 3; i++)
		{
			if(ownGroup()[i][12] == 1 && firstBonus > 0)
			{
				ownGroup()[i][11] = 1;
				firstBonus--;
			}
			if(enemyGroup()[i][12] == 1 && secondBonus > 0)
			{
				enemyGroup()[i][11] = 1;
				secondBonus--;
			}
		}

		rightCount -= rightLanes;
		leftCount -= leftLanes;
		waveIndex++;
	}

	/**
	 * Side 1 owns the right-hand group, side 0 the left.
	 */
	private int[][] ownGroup()
	{
		if(side == 1)
			return rightTroops;
		return leftTroops;
	}

	private int[][] enemyGroup()
	{
		if(side == 1)
			return leftTroops;
		return rightTroops;
	}

	/**
	 * Resets every sprite, then loads the troop counts and bonuses from the copied cells and the
	 * board's rolls and launches the first wave with a 500 ms wait before the next. A vehicle
	 * appears for a side whose unit kind is 2 or 4, crossing its corner over 2000 ms.
	 */
	public final void startBattle()
	{
		byte byte0 = 0;
		byte byte1 = 0;
		for(int i = 0; i < 9; i++)
		{
			rightTroops[i][12] = 0;
			leftTroops[i][12] = 0;
			rightShots[i][12] = 0;
			leftShots[i][12] = 0;
			rightSecondShots[i][12] = 0;
			leftSecondShots[i][12] = 0;
		}

		// The attacker's count belongs to the group of the local side, the defender's to the other
		// group.
		leftCount = side == 0 ? srcCount : dstCount;
		rightCount = side == 1 ? srcCount : dstCount;
		firstBonus = board.getRollResult(0);
		secondBonus = board.getRollResult(1);
		waveIndex = 0;
		timer = 500;
		spawnParticles();
		if(side == 0)
		{
			if(moveMode == 1)
				byte0 = srcKind;
			byte1 = dstKind;
		} else
		{
			if(moveMode == 1)
				byte1 = srcKind;
			byte0 = dstKind;
		}
		if(vehicles[0] != null && (byte0 == 2 || byte0 == 4))
		{
			vehicles[0][12] = 1;
			vehicles[0][9] = resources.getImage(12).tileWidth;
			vehicles[0][10] = resources.getImage(12).tileHeight;
			setPath(vehicles[0], canvas.viewWidth - (resources.getImage(12).tileWidth << 1), canvas.viewHeight, canvas.viewWidth, canvas.viewHeight - (resources.getImage(12).tileHeight << 1), 2000);
		}
		if(vehicles[1] != null && (byte1 == 2 || byte1 == 4))
		{
			vehicles[1][12] = 1;
			vehicles[1][9] = resources.getImage(12).tileWidth;
			vehicles[1][10] = resources.getImage(12).tileHeight;
			setPath(vehicles[1], resources.getImage(12).tileWidth, -resources.getImage(12).tileHeight, -resources.getImage(12).tileWidth, resources.getImage(12).tileHeight, 2000);
		}
	}

	public final void setLastEvent(int i)
	{
		lastEvent = i;
	}

	/**
	 * Readies the selected cell for moving: copies its unit count as the action amount and picks
	 * mode 1 only when the cell is captured and at least one board cell passes canMove in mode 1,
	 * otherwise mode 2.
	 */
	public final void prepareMove()
	{
		selectedCount = board.getCellCount(board.selectedX[side], board.selectedY[side]);
		board.actionAmount[side] = selectedCount;
		moveMode = board.isCellCaptured(board.selectedX[side], board.selectedY[side]) ? 1 : 0;
		if(moveMode == 1)
		{
			boolean found = false;
			for(int x = 0; x < 9; x++)
			{
				for(int y = 0; y < 9; y++)
					if(canMove(board.selectedX[side], board.selectedY[side], x, y, moveMode))
					{
						found = true;
						break;
					}

			}

			if(!found)
			{
				moveMode = 2;
				return;
			}
		} else
		{
			moveMode = 2;
		}
	}

	/**
	 * Whole-pixel x from a 16.16 sprite position.
	 */
	public static final int unitX(int ai[])
	{
		return ai[0] >> 16;
	}

	/**
	 * Whole-pixel y from a 16.16 sprite position.
	 */
	public static final int unitY(int ai[])
	{
		return ai[1] >> 16;
	}

	/**
	 * Starts a straight path of l1 ms from (i,j) to (k,l), stored in 16.16 with a per-millisecond
	 * velocity, e.g. 0 to 100 over 250 ms moves 26214 per ms. The dirty flag makes the first
	 * advance repaint.
	 */
	public static final void setPath(int ai[], int i, int j, int k, int l, int l1)
	{
		ai[7] = l1;
		ai[0] = i << 16;
		ai[1] = j << 16;
		ai[2] = k << 16;
		ai[3] = l << 16;
		if(ai[7] != 0)
		{
			ai[4] = (ai[2] - ai[0]) / ai[7];
			ai[5] = (ai[3] - ai[1]) / ai[7];
		} else
		{
			ai[4] = 0;
			ai[5] = 0;
		}
		ai[6] = ai[7];
		ai[8] = 1;
	}

	/**
	 * Marks the sprite's box, shifted by (i,j), for repaint.
	 */
	public static final void invalidateSprite(int ai[], int i, int j)
	{
		canvas.addDirtyRect(unitX(ai) + i, unitY(ai) + j, ai[9], ai[10]);
	}

	/**
	 * Moves the sprite by i milliseconds, repainting its old and new box. An overshoot snaps it to
	 * the target and ends the path; a finished sprite repaints once more if still dirty, then
	 * stays still.
	 */
	public static final void advanceSprite(int ai[], int i, int j, int k)
	{
		if(ai[6] == 0)
		{
			if(ai[8] != 0)
			{
				invalidateSprite(ai, j, k);
				ai[8] = 0;
			}
			return;
		}
		invalidateSprite(ai, j, k);
		if(i >= ai[6])
		{
			ai[0] = ai[2];
			ai[1] = ai[3];
			ai[6] = 0;
		} else
		{
			ai[0] += ai[4] * i;
			ai[1] += ai[5] * i;
			ai[6] -= i;
		}
		invalidateSprite(ai, j, k);
		ai[8] = 0;
	}

	/**
	 * Percent of the path time used, e.g. 1200 ms left of 3000 gives 60; the duration must be
	 * nonzero.
	 */
	public static final int progressOf(int ai[])
	{
		return 100 - (ai[6] * 100) / ai[7];
	}

	/**
	 * True for an own cell holding at least count units; with flag the cell must also be captured.
	 */
	private boolean canSelect(int count, boolean flag, int x, int y)
	{
		boolean selectable;
		if((selectable = board.getCellType(x, y) == side && board.getCellCount(x, y) >= count) && flag)
			selectable = board.isCellCaptured(x, y);
		return selectable;
	}

	/**
	 * Only while waiting on the lobby (state 16): a move clashes when either endpoint matches
	 * either endpoint of the last move, or when the last action was kind 6.
	 */
	public static final boolean isLocked(int fromX, int fromY, int toX, int toY)
	{
		if(((MidletBase) (game)).peek(0) == 16)
		{
			boolean free = (board.lastFromX != fromX || board.lastFromY != fromY) && (board.lastFromX != toX || board.lastFromY != toY) && (board.lastToX != fromX || board.lastToY != fromY) && (board.lastToX != toX || board.lastToY != toY) && board.lastAction != 6;
			return !free;
		}
		return false;
	}

	/**
	 * Applies a move received over the lobby and replies with the resulting cells. A clashing move
	 * is rejected only on alternate clashes, since altTurn flips each time and rejects when it was
	 * set. Valid moves run locally and reply with both cells' type, count and state; invalid ones
	 * get a failure reply.
	 */
	public final void tryMove(int actionType, int count, boolean flag, int fromX, int fromY, int toX, int toY)
	{
		boolean locked;
		if(locked = isLocked(fromX, fromY, toX, toY))
		{
			if(!board.altTurn)
				locked = false;
			board.altTurn = !board.altTurn;
		}
		if(locked)
		{
			listener.sendResult(false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			return;
		}
		if(canSelect(count, flag, fromX, fromY))
		{
			board.actionAmount[side] = count;
			board.actionFromX[side] = fromX;
			board.actionFromY[side] = fromY;
			board.actionToX[side] = toX;
			board.actionToY[side] = toY;
			board.setLocked(side, flag);
			int result = executeAction(actionType, flag, null);
			byte fromType = board.getCellType(fromX, fromY);
			byte fromCount = board.getCellCount(fromX, fromY);
			byte fromState = board.getCellState(fromX, fromY);
			byte toType = board.getCellType(toX, toY);
			byte toCount = board.getCellCount(toX, toY);
			byte toState = board.getCellState(toX, toY);
			listener.sendResult(true, result, fromX, fromY, fromType, fromCount, fromState, toX, toY, toType, toCount, toState);
			dirty = true;
			return;
		}
		listener.sendResult(false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * Applies a received kind-4 action locally and replies with the cell's new type.
	 */
	public final void submitPlacement(int x, int y)
	{
		board.actionFromX[side] = x;
		board.actionFromY[side] = y;
		executeAction(4, false, null);
		byte type = board.getCellType(x, y);
		listener.sendResult(true, 4, x, y, type, 0, 0, 0, 0, 0, 0, 0);
		dirty = true;
	}

	/**
	 * Applies a received kind-5 action locally and replies with the cell's new type.
	 */
	public final void submitRetreat(int x, int y)
	{
		board.actionFromX[side] = x;
		board.actionFromY[side] = y;
		executeAction(5, false, null);
		byte type = board.getCellType(x, y);
		listener.sendResult(true, 5, x, y, type, 0, 0, 0, 0, 0, 0, 0);
		dirty = true;
	}

	/**
	 * Applies a received kind-6 action; while waiting after a kind 6 or 1, it is rejected on
	 * alternate clashes as in tryMove.
	 */
	public final void submitSupply(int x, int y)
	{
		boolean locked;
		if(locked = ((MidletBase) (game)).peek(0) == 16 && (board.lastAction == 6 || board.lastAction == 1))
		{
			if(!board.altTurn)
				locked = false;
			board.altTurn = !board.altTurn;
		}
		if(locked)
		{
			listener.sendResult(false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			return;
		}
		board.actionFromX[side] = x;
		board.actionFromY[side] = y;
		executeAction(6, false, null);
		byte type = board.getCellType(x, y);
		listener.sendResult(true, 6, x, y, type, 0, 0, 0, 0, 0, 0, 0);
		dirty = true;
	}

	/**
	 * Ends the turn only when the side may act, but always replies with success, carrying the side
	 * in the reply.
	 */
	public final void submitSkip()
	{
		if(board.getDelay(side) == 0)
			endTurn(true);
		listener.sendResult(true, 3, 0, 0, 0, 0, 0, 0, 0, side, 0, 0);
	}

	/**
	 * Per-frame step for the elapsed milliseconds. In role 0 it drives the battle and zoom
	 * animations and, once the side may act, runs the recorded countdown action. It also handles
	 * label timing, repaints the acting units' cells and plays any queued sound. Role 2 only
	 * repaints after a remote action.
	 */
	public final void update(int delta)
	{
		switch(role)
		{
		case 0:
			if(((MidletBase) (game)).peek(0) == 10)
			{
				// The battle is finished once no active troop is still in flight; then the view
				// zooms back out (state 9).
				boolean finished = true;
				for(int i2 = 0; i2 < 2; i2++)
					if(vehicles[i2] != null && vehicles[i2][12] == 1)
						advanceSprite(vehicles[i2], delta, 0, 0);

				for(int k1 = 0; k1 < 9; k1++)
				{
					if(rightTroops[k1][12] == 1)
						advanceSprite(rightTroops[k1], delta, 0, 0);
					if(leftTroops[k1][12] == 1)
						advanceSprite(leftTroops[k1], delta, 0, 0);
					if(rightShots[k1][12] == 1)
						advanceSprite(rightShots[k1], delta, 0, 0);
					if(leftShots[k1][12] == 1)
						advanceSprite(leftShots[k1], delta, 0, 0);
					if(rightSecondShots[k1][12] == 1)
						advanceSprite(rightSecondShots[k1], delta, 0, 0);
					if(leftSecondShots[k1][12] == 1)
						advanceSprite(leftSecondShots[k1], delta, 0, 0);
				}

				timer -= delta;
				if(timer <= 0 && rightCount + leftCount > 0)
				{
					timer = 500;
					spawnParticles();
				}
				for(int l1 = 0; l1 < 9; l1++)
				{
					if(rightTroops[l1][12] == 1 && progressOf(rightTroops[l1]) < 100)
					{
						finished = false;
						break;
					}
					if(leftTroops[l1][12] == 1 && progressOf(leftTroops[l1]) < 100)
					{
						finished = false;
						break;
					}
				}

				if(finished)
					((MidletBase) (game)).setTop(9);
			} else
			{
				if(((MidletBase) (game)).peek(0) == 9)
				{
					// A finished zoom-in starts the battle (state 10); a finished zoom-out returns
					// to the board (state 5) at resting size, centred on the cursor.
					if(zoomingIn && progressOf(boardPath) == 100)
					{
						((MidletBase) (game)).setTop(10);
						zoomingIn = false;
					} else
					if(!zoomingIn && progressOf(boardPath) == 100)
					{
						((MidletBase) (game)).setTop(5);
						zoomingIn = true;
						previousSize = size;
						centerView(false);
						game.advanceTutorial(9);
					}
				}
				advanceSprite(terrainPath, delta, 0, 0);
				advanceSprite(boardPath, delta, 0, 0);
			}
			if(board.getDelay(side) == 0)
				switch(board.countdown[side])
				{
				case 1:
					if(board.flagged[side])
					{
						// The picked destination is checked again because the board may have
						// changed since it was picked; a failed check drops the pick.
						if(canMove(board.selectedX[side], board.selectedY[side], board.chosenX[side], board.chosenY[side], moveMode))
						{
							board.actionFromX[side] = board.selectedX[side];
							board.actionFromY[side] = board.selectedY[side];
							board.actionToX[side] = board.chosenX[side];
							board.actionToY[side] = board.chosenY[side];
							// The cells are copied before executeAction, which overwrites them
							// with the outcome.
							srcCount = (byte)board.actionAmount[side];
							dstCount = board.getCellCount(board.chosenX[side], board.chosenY[side]);
							srcKind = board.getCellState(board.selectedX[side], board.selectedY[side]);
							dstKind = board.getCellState(board.chosenX[side], board.chosenY[side]);
							srcX = (byte)board.selectedX[side];
							srcY = (byte)board.selectedY[side];
							dstX = (byte)board.chosenX[side];
							dstY = (byte)board.chosenY[side];
							game.advanceTutorial(8);
							int result = executeAction(board.countdown[side], moveMode == 1, listener);
							// Outside game mode 1 a plain move returns to the board and a battle
							// starts the zoom-in.
							if(game.gameMode != 1)
							{
								if(result == 1)
								{
									((MidletBase) (game)).setTop(5);
									break;
								}
								if(result == 2)
									((MidletBase) (game)).setTop(9);
							}
							break;
						}
						board.clearPending();
					}
					break;

				case 3:
				case 4:
				case 5:
				case 6:
					if(board.flagged[side])
					{
						board.actionFromX[side] = board.selectedX[side];
						board.actionFromY[side] = board.selectedY[side];
						executeAction(board.countdown[side], false, listener);
					}
					break;

				case 7:
					if(board.flagged[side])
					{
						board.prevRow[side] = board.selectedX[side];
						board.prevCol[side] = board.selectedY[side];
						board.prevDestRow[side] = board.chosenX[side];
						board.prevDestCol[side] = board.chosenY[side];
						int i = board.prevRow[side];
						int j = board.prevCol[side];
						int k = board.prevDestRow[side];
						int i1 = board.prevDestCol[side];
						// A destination held by the opponent is replaced by the first open cell
						// around it that the opponent doesn't hold, scanning columns left to
						// right.
						if(board.getCellType(k, i1) == opponent())
						{
							// the first neighbour that is open and not the opponent's becomes the destination
							search:
							for(int i2 = k - 1; i2 <= k + 1; i2++)
							{
								for(int k1 = i1 - 1; k1 <= i1 + 1; k1++)
								{
									if(board.isBlocked(i2, k1) || board.getCellType(i2, k1) == opponent())
										continue;
									k = i2;
									i1 = k1;
									break search;
								}

							}

						}
						board.actionFromX[side] = i;
						board.actionFromY[side] = j;
						board.actionToX[side] = k;
						board.actionToY[side] = i1;
						executeAction(board.countdown[side], false, listener);
					}
					break;

				case 8:
				case 9:
					executeAction(board.countdown[side], false, listener);
					break;

				default:
					break;
				}
			// Label timing: the countdown from moveCursor ends by showing the label for 3000 ms,
			// and the next expiry hides it.
			if((((MidletBase) (game)).peek(0) == 5 || ((MidletBase) (game)).peek(0) == 7) && board.spareCount > 0)
			{
				board.spareCount -= delta;
				if(board.spareCount <= 0)
					if(board.spareFlag)
					{
						board.spareFlag = false;
						canvas.addDirtyRect(0, 0, canvas.viewWidth, canvas.viewHeight);
					} else
					{
						board.spareFlag = true;
						board.spareCount = 3000;
						canvas.addDirtyRect(0, 0, canvas.viewWidth, canvas.viewHeight);
					}
			}
			for(int j1 = 0; j1 < 2; j1++)
			{
				// A fresh pick starts a 2000 ms unit timer and counts the restart, which onResume
				// uses.
				boolean flag1 = side == j1 && board.chosenX[side] != -1;
				if(flag1 && board.getUnitTimer(j1) <= 0)
				{
					board.setUnitTimer(j1, 2000);
					board.resetCount++;
				}
				if(board.getUnitTimer(j1) > 0 || board.defeated[j1] || board.startX != -1)
				{
					int k2 = unitColumn(j1);
					int l2 = unitRow(j1);
					int j3 = unitTargetColumn(j1);
					int i4 = unitTargetRow(j1);
					// Repaints the destination cell for actions 7 and up, otherwise every cell in
					// the rectangle between source and destination, so the sliding arrow leaves no
					// trails.
					if(board.countdown[j1] >= 7)
					{
						drawBoardCell(k2, l2);
					} else
					{
						int l3 = Math.min(j3, k2);
						int j4 = Math.max(j3, k2);
						int k4 = Math.min(i4, l2);
						int l4 = Math.max(i4, l2);
						for(int i5 = l3; i5 <= j4; i5++)
						{
							for(int j5 = k4; j5 <= l4; j5++)
								drawBoardCell(i5, j5);

						}

					}
					canvas.addDirtyRect(0, canvas.viewHeight - scoreAreaHeight, scoreAreaWidth, scoreAreaHeight);
					board.defeated[j1] = false;
				}
			}

			// The 19-pixel strip of the side panel is repainted every frame.
			canvas.addDirtyRect(scoreAreaWidth + 1, canvas.viewHeight - 19, canvas.viewWidth - (scoreAreaWidth + 1), 19);
			// The start marker's counter cycles every 2000 ms, and its cell is repainted each
			// frame.
			if(board.startX != -1)
			{
				board.turnCounter -= delta;
				if(board.turnCounter <= 0)
					board.turnCounter += 2000;
				drawBoardCell(board.startX, board.startY);
			}
			if(lastEvent != -1)
			{
				if(game.effectsOn)
					sound.playTrack(resources.getSoundId(1));
				lastEvent = -1;
				return;
			}
			break;

		case 1:
			return;

		case 2:
			if(dirty)
			{
				canvas.addDirtyRect(0, 0, canvas.viewWidth, canvas.viewHeight);
				dirty = false;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Runs after a turn switch. Role 0 stops the local timer after two or more restarts, marks it
	 * for one last repaint, and clears both sides' picks. Roles 1 and 2 drop this side's pending
	 * action and return to state 5 when its destination is the cell the opponent selected; role 1
	 * does the same in state 8 when the destination is under the local cursor.
	 */
	public final void onResume()
	{
		switch(role)
		{
		case 0:
			if(board.resetCount > 1)
			{
				board.setUnitTimer(side, 0);
				board.defeated[side] = true;
				board.resetCount = 0;
			}
			for(int i = 0; i < 2; i++)
			{
				board.selectedX[i] = -1;
				board.selectedY[i] = -1;
				board.chosenX[i] = -1;
				board.chosenY[i] = -1;
				board.flagged[i] = false;
			}

			break;

		case 1:
			if(board.actionToX[side] == board.selectedX[opponent()] && board.actionToY[side] == board.selectedY[opponent()])
			{
				if(board.actionToX[side] != -1)
				{
					board.clearPending();
					((MidletBase) (game)).setTop(5);
					return;
				}
				break;
			}
			if(((MidletBase) (game)).peek(0) == 8 && board.actionToX[side] == game.player.getCursorX() && board.actionToY[side] == game.player.getCursorY())
			{
				board.clearPending();
				((MidletBase) (game)).setTop(5);
				return;
			}
			break;

		case 2:
			if(board.actionToX[side] == board.selectedX[opponent()] && board.actionToY[side] == board.selectedY[opponent()])
			{
				board.clearPending();
				((MidletBase) (game)).setTop(5);
			}
			break;

		default:
			break;
		}
	}
}
