/*
 * Connects the game to an online lobby service through one GameClient session. It logs the player
 * in or creates an account, fetches and submits scores, picks and joins a room, and finds or
 * answers a challenge. During a match it relays actions to the opponent as colon-separated text
 * messages. Most state lives in static fields shared by all methods: the room and user lists, the
 * opponent's name, the last decoded cell values and the timers that tick counts down. Screen
 * numbers on the MidletBase stack steer control: handleMenuAction sets up a screen given the one
 * before it, handleSelection handles keys, tick handles timeouts and drawMenu paints. The send
 * methods build outgoing messages, and the other phone decodes them in handleMessage, which writes
 * results into GameBoard and hands turns to the Player2 objects.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MultiplayerLobby {
   /**
    * Login form with three items, all set up in layoutScreen: id 1 is the name field, id 2 the
    * masked password field and id 3 the confirm button.
    */
   public static Menu layout = new Menu();
   public static GameBoard board;
   public static StarWars_BFTR game;
   public static Painter graphics;
   public static GameScreen messageBox;
   public static ResourceBundle textTable;
   public static Player2 opponent;
   public static Player2 player;
   public static String gameName = "sw_battle_republic";
   public static String lobbyName = "League";
   /**
    * Created in the constructor; every lobby and match request goes through it, and closeSession
    * or hangUp disconnect it.
    */
   public static GameClient session = null;
   public static boolean connected = false;
   public static int roomCount = 0;
   /**
    * Parallel arrays filled by loadRoomList and indexed from 0 to roomCount - 1; user counts stay
    * text until chooseRoom parses them.
    */
   public static String[] roomNames;
   public static String[] roomUrls;
   public static String[] roomUserCounts;
   /**
    * Last room name built by findRoomSlot, for example L1_GB_2.
    */
   public static String roomKey = "";
   /**
    * Set by chooseRoom and joined by joinRoom, so chooseRoom has to succeed first.
    */
   public static String selectedUrl = "";
   /**
    * Set by joinRoom; loadUserList leaves any entry equal to it, ignoring case, out of userNames.
    */
   public static String userName;
   /**
    * Opponent name: onChallenge, onWithdrawn and onChallengeReply set it, and each send method
    * addresses its message to it.
    */
   public static String targetName = "";
   /**
    * Id returned by session.challenge, kept so the challenge can be cancelled from screen 14.
    */
   public static long challengeId = 0L;
   public static int userCount = 0;
   public static String[] userNames;
   /**
    * Picked at random by tick on screen 13; screen 14 challenges this user and draws the name.
    */
   public static String challengeTarget = "";
   /**
    * Countdowns that tick reduces by elapsed: searchTimer on screen 13, pauseTimer on 44 and
    * idleTimer on 14 to 16; animTimer is the blink period.
    */
   public static int searchTimer;
   public static int pauseTimer;
   public static int idleTimer;
   public static int animTimer = 500;
   public static int blinkFrame = 0;
   public int rating;
   /**
    * -1 after a refused or cancelled login, 0 after success, -2 after an error, and 1 when the
    * wait for a match start runs out.
    */
   public int loginState = -1;
   public int returnScreen;
   /**
    * State that screen 55 hands to game.nextState when it is dismissed.
    */
   public int errorNextState = 18;
   /**
    * 1 after createAccount succeeds, which makes tick retry the login on screen 12; -1 after a
    * failed creation; 0 otherwise.
    */
   public int accountStatus = 0;
   public boolean waitingForStart = false;
   public Object lock = new Object();
   /**
    * Cell values decoded from the last type 5 message: source and destination row and column, then
    * the kind, count and state written back to each cell.
    */
   public static int srcRow;
   public static int srcCol;
   public static int srcKind;
   public static int srcValue;
   public static int srcExtra;
   public static int dstRow;
   public static int dstCol;
   public static int dstKind;
   public static int dstValue;
   public static int dstExtra;
   public static int[] highScores = new int[10];
   public static String[] highScoreNames = new String[10];

   /**
    * connected copies session.available once, here; while it is false, loginStatus returns -3
    * without a login request.
    */
   public MultiplayerLobby(GameScreen screenIn, Painter painterIn, ResourceBundle bundleIn, GameBoard boardIn, StarWars_BFTR gameIn) {
      messageBox = screenIn;
      graphics = painterIn;
      textTable = bundleIn;
      board = boardIn;
      game = gameIn;
      session = new GameClient(game, false);
      if (session.available) {
         connected = true;
      } else {
         connected = false;
      }

      this.layoutScreen();
   }

   /**
    * player is the local side that gets endTurn after a remote result arrives; opponent is the
    * remote side that replays incoming moves.
    */
   public final void setPlayers(Player2 local, Player2 remote) {
      player = local;
      opponent = remote;
   }

   /**
    * Stacks the name field, the password field and the button in a column, then centers the whole
    * group in the view.
    */
   public final void layoutScreen() {
      layout.init(3, game.font, graphics, messageBox);
      layout.addItem(1, 10, true);
      layout.addItem(2, 10, true);
      layout.addItem(3, textTable.getText(8).length(), false);
      int left = StarWars_BFTR.margin;
      left += layout.getPadding();
      // Leaves two line heights plus two margins above the name field.
      int nameY = left + (StarWars_BFTR.margin << 1) + (game.font.lineHeight() << 1);
      layout.findItem(1).setText(game.playerName);
      layout.findItem(1).setRange(4, 10);
      layout.findItem(1).setPosition(left, nameY);
      // The gap under the name field is three paddings plus one line height, which drawMenu uses
      // to print the password label above its field.
      int passwordY = nameY + (layout.findItem(1).height + (layout.getPadding() << 1) + layout.getPadding() + game.font.lineHeight());
      layout.findItem(2).setRange(1, 10);
      layout.findItem(2).setPosition(left, passwordY);
      layout.findItem(2).masked = true;
      int buttonY = passwordY + (layout.findItem(2).height + (layout.getPadding() << 1));
      layout.findItem(3).setText(textTable.getText(8));
      layout.findItem(3).setPosition(left, buttonY);
      layout.findItem(3).charMode = false;
      // Group width is the widest of the items and of the four texts drawMenu prints, so every
      // label fits inside the box.
      int maxWidth = layout.getMaxWidth();
      int buttonWidth = game.font.textWidth(textTable.getText(8));
      int nameLabelWidth = game.font.textWidth(textTable.getText(48));
      int passwordLabelWidth = game.font.textWidth(textTable.getText(216));
      int titleWidth = game.font.textWidth(textTable.getText(65));
      maxWidth = Math.max(maxWidth, buttonWidth);
      maxWidth = Math.max(maxWidth, nameLabelWidth);
      maxWidth = Math.max(maxWidth, passwordLabelWidth);
      maxWidth = Math.max(maxWidth, titleWidth);
      int totalWidth = layout.getLeft() + maxWidth;
      int totalHeight = layout.getTop() + layout.getTotalHeight();
      // Shift binds looser than minus, so each offset is half of the free space: a view 176 wide
      // with a group 120 wide moves the items right by 28.
      layout.shiftItems(graphics.viewWidth - totalWidth >> 1, graphics.viewHeight - totalHeight >> 1);
      layout.darkColor = Painter.rgb(123, 225, 255);
      layout.lightColor = Painter.rgb(255, 255, 255);
      layout.textColor = Painter.rgb(32, 32, 32);
   }

   public final boolean isConnected() {
      return connected;
   }

   /**
    * Sends session callbacks to a RecordStoreProxy wrapping this object; handleMenuAction calls it
    * on screen 49 once loginState is 0.
    */
   public final void listenForEvents() {
      session.setListener(new RecordStoreProxy(this));
   }

   /**
    * Turns the login outcome into a code: 0 accepted, -1 refused, -2 DelimitedException, -3 not
    * connected. Callers send -1 to account screen 38 and the other nonzero codes to error screen
    * 55.
    */
   public final int loginStatus() {
      if (connected) {
         try {
            return session.login(game.playerName, game.password) ? 0 : -1;
         } catch (DelimitedException ex) {
            System.out.println(ex.toString());
            return -2;
         }
      } else {
         return -3;
      }
   }

   /**
    * Fills all ten rows with dashes and zero first, so rows the reply doesn't reach still draw as
    * placeholders.
    */
   public final void loadHighScores(String[] names, int[] scores) {
      for (int slot = 0; slot < 10; slot++) {
         names[slot] = "-----";
         scores[slot] = 0;
      }

      try {
         // The reply is a Vector of strings read strictly in order.
         Vector entries = session.scoreRequest(true, gameName, game.playerName, game.playerName, "#", 0, 10, true, 2, "h", -1);
         Enumeration items = entries.elements();
         int row = 0;
         // the first entry is skipped, the second one holds the player's own rating
         items.nextElement();
         this.rating = Integer.parseInt((String)items.nextElement());

         while (items.hasMoreElements()) {
            String entry = (String)items.nextElement();
            // Each later entry is name:score, split at its first colon; rows fill from 0 in the
            // order of the reply.
            names[row] = entry.substring(0, entry.indexOf(':'));
            scores[row] = Integer.parseInt(entry.substring(entry.indexOf(':') + 1));
            row++;
         }

         ((MidletBase)game).setTop(46);
      } catch (DelimitedException ex) {
         // On failure the error screen is pushed, and dismissing it leads to state 18.
         this.errorNextState = 18;
         ((MidletBase)game).push(55);
      }

   }

   /**
    * Sends # followed by game.roundScore; a failed request is dropped and not retried.
    */
   public final void submitScore() {
      try {
         session.scoreRequest(false, gameName, game.playerName, game.playerName, "#" + game.roundScore, 0, 5, true, 2, "h", -1);
      } catch (DelimitedException ex) {
      }

   }

   /**
    * The reply maps count to the number of rooms, and name<i>, url<i> and numusers<i> to each room
    * with i from 0; for example room 1's address is under url1.
    */
   public static final boolean loadRoomList() {
      try {
         Hashtable rooms = session.listRooms(lobbyName, gameName);
         roomCount = Integer.parseInt((String)rooms.get("count"));
         // With zero or fewer rooms the old arrays stay in place, but indexOfRoom scans nothing
         // because it stops at roomCount.
         if (roomCount <= 0) {
            return false;
         } else {
            roomNames = new String[roomCount];
            roomUrls = new String[roomCount];
            roomUserCounts = new String[roomCount];

            for (int room = 0; room < roomNames.length; room++) {
               roomNames[room] = (String)rooms.get(new StringBuffer().append("name").append(room).toString());
               roomUrls[room] = (String)rooms.get(new StringBuffer().append("url").append(room).toString());
               roomUserCounts[room] = (String)rooms.get(new StringBuffer().append("numusers").append(room).toString());
            }

            return true;
         }
      } catch (DelimitedException ex) {
         return false;
      }
   }

   /**
    * Exact, case-sensitive search of the first roomCount names; -1 when none matches.
    */
   public static final int indexOfRoom(String name) {
      for (int room = 0; room < roomCount; room++) {
         if (name.equals(roomNames[room])) {
            return room;
         }
      }

      return -1;
   }

   /**
    * Builds prefix_slot, for example L3_GB with slot 2 gives L3_GB_2, keeps it in roomKey and
    * returns that room's index or -1.
    */
   public static final int findRoomSlot(String prefix, int slot) {
      roomKey = prefix;
      roomKey = new StringBuffer().append(roomKey).append("_").append(slot).toString();
      return indexOfRoom(roomKey);
   }

   public static final boolean chooseRoom() {
      String prefix = "";
      int slot = 1;
      // The prefix follows battlefieldChoice 0 to 3; any other value leaves it empty, so the
      // search looks for _1 and _2.
      switch(game.battlefieldChoice) {
      case 0:
         prefix = "L1_GB";
         break;
      case 1:
         prefix = "L2_GB";
         break;
      case 2:
         prefix = "L3_GB";
         break;
      case 3:
         prefix = "L4_GB";
      }

      // rooms with 30 or more users are full; only the first two rooms are tried
      int room = findRoomSlot(prefix, 1);
      // Example: L1_GB_1 reporting 30 users is passed over and L1_GB_2 with 12 users is chosen; if
      // the second room is also full, the loop ends with -1.
      while (room != -1 && Integer.parseInt(roomUserCounts[room]) >= 30) {
         if (slot + 1 <= 2) {
            slot++;
            room = findRoomSlot(prefix, slot);
         } else {
            room = -1;
         }
      }

      if (room != -1) {
         selectedUrl = roomUrls[room];
         return true;
      } else {
         return false;
      }
   }

   /**
    * Keeps only the part of each entry before its first colon. userCount is one less than the
    * reply size, matching the single entry dropped because it equals userName; joinRoom must have
    * set userName first.
    */
   public static final boolean loadUserList() {
      try {
         Vector users = session.listUsers(1, 5, "");
         userCount = users.size() - 1;
         // An empty reply keeps the old userNames array while userCount becomes -1, which tick
         // treats as no users.
         if (users.size() > 0) {
            userNames = new String[userCount];
         }

         int index = 0;
         Enumeration items = users.elements();

         while (items.hasMoreElements()) {
            String entry = (String)items.nextElement();
            String name = entry.substring(0, entry.indexOf(':'));
            if (name.toLowerCase().compareTo(userName.toLowerCase()) != 0) {
               userNames[index++] = name;
            }
         }

         return true;
      } catch (DelimitedException ex) {
         return false;
      }
   }

   /**
    * Returns 0 after joining selectedUrl and -1 on failure; userName is set only after a
    * successful join.
    */
   public static final int joinRoom() {
      try {
         session.joinRoom(selectedUrl, game.playerName, game.password);
         userName = game.playerName;
         return 0;
      } catch (DelimitedException ex) {
         return -1;
      }
   }

   /**
    * Success sets accountStatus to 1 so the next tick on screen 12 logs in with the same name and
    * password.
    */
   public final boolean createAccount() {
      try {
         session.createAccount(game.playerName, game.password, null);
         this.accountStatus = 1;
         return true;
      } catch (DelimitedException ex) {
         this.accountStatus = -1;
         return false;
      }
   }

   /**
    * A challenge is offered on screen 15 only while screen 13 is on top; otherwise it is declined
    * at once, and a failed decline shows the error screen leading to state 19.
    */
   public final void onChallenge(String name, String message) {
      if (((MidletBase)game).peek(0) == 13) {
         targetName = name;
         ((MidletBase)game).setTop(15);
      } else {
         try {
            session.answerChallenge(name, false);
         } catch (DelimitedException ex) {
            this.errorNextState = 19;
            ((MidletBase)game).push(55);
         }
      }

   }

   /**
    * Wraps the text as msg:<text> in a gamemsg message whose to key names the recipient;
    * handleMessage strips the prefix on arrival. Holding lock lets one thread build and send at a
    * time. Returns false on DelimitedException, which sendMove through sendResult answer with
    * returnToLobby.
    */
   public final boolean sendToPlayer(String recipient, String message) {
      try {
         synchronized(this.lock) {
            String body = new StringBuffer().append("msg:").append(message).toString();
            String type = "gamemsg";
            Hashtable params = new Hashtable();
            params.put("to", recipient);
            params.put("msg", body);
            session.sendMessage(type, params);
            return true;
         }
      } catch (DelimitedException ex) {
         return false;
      }
   }

   /**
    * Returns the field at a zero-based index by cutting one field off the front per pass. Every
    * field up to the index needs a colon after it, and the builders here end each message with
    * one. Example: 5:2:3: with index 1 cuts off 5, then returns 2.
    */
   public static final String getField(String text, int index) {
      String field = "";

      for (int part = 0; part <= index; part++) {
         int separator = text.indexOf(":");
         field = text.substring(0, separator);
         text = text.substring(separator + 1);
      }

      return field;
   }

   /**
    * Moves the other side's reserve into scoreA[side] and its five pending slots into
    * scoreB[side], zeroing each source so it is not counted twice. Example: reserve 3 and pending
    * 1,0,2,0,0 add 3 to scoreA and 3 to scoreB.
    */
   public final void accumulateStats(int side, int other) {
      board.scoreA[side] += board.reserve[other];
      board.reserve[other] = 0;

      for (int slot = 0; slot < 5; slot++) {
         board.scoreB[side] += board.pending[other][slot];
         board.pending[other][slot] = 0;
      }

   }

   // Messages have the form "<type>:<field1>:<field2>:..."
   public final void handleMessage(String sender, Hashtable params) {
      // params holds the msg key written by the sender's sendToPlayer.
      String message = (String)params.get("msg");
      if (message.startsWith("msg:")) {
         message = message.substring(message.indexOf(':') + 1);
      }

      // After the prefix is removed, the first field is the message type and later fields are read
      // by index.
      int type = Integer.parseInt(getField(message, 0));
      switch(type) {
      // Type 0 starts a match with fields side, first turn, battlefield and speed, as built in
      // onChallengeReply. The sender wrote its own side flipped, so sideChoice 0 there starts this
      // phone as side 1, and altTurn false here pairs with true on the challenger.
      case 0:
         game.battlefieldChoice = Integer.parseInt(getField(message, 3));
         game.speedChoice = Integer.parseInt(getField(message, 4));
         game.startRound(Integer.parseInt(getField(message, 1)), Integer.parseInt(getField(message, 2)), true);
         board.altTurn = false;
         ((MidletBase)game).setTop(50);
         break;
      case 1:
         // Types 1 and 8 carry sendMove's unit, flag and two coordinate pairs; the opponent
         // replays them with tryMove kind 1 or 7.
         opponent.tryMove(1, Integer.parseInt(getField(message, 1)), getField(message, 2).equals("true"), Integer.parseInt(getField(message, 3)), Integer.parseInt(getField(message, 4)), Integer.parseInt(getField(message, 5)), Integer.parseInt(getField(message, 6)));
         break;
      // Types 2, 3 and 4 each carry a row and a column.
      case 2:
         opponent.submitPlacement(Integer.parseInt(getField(message, 1)), Integer.parseInt(getField(message, 2)));
         break;
      case 3:
         opponent.submitRetreat(Integer.parseInt(getField(message, 1)), Integer.parseInt(getField(message, 2)));
         break;
      case 4:
         opponent.submitSupply(Integer.parseInt(getField(message, 1)), Integer.parseInt(getField(message, 2)));
         break;
      // Type 5 is a result from sendResult: an action code, then the source and destination cell
      // values that are stored in the static src and dst fields.
      case 5: {
         int action = Integer.parseInt(getField(message, 1));
         srcRow = Integer.parseInt(getField(message, 2));
         srcCol = Integer.parseInt(getField(message, 3));
         srcKind = Integer.parseInt(getField(message, 4));
         srcValue = Integer.parseInt(getField(message, 5));
         srcExtra = Integer.parseInt(getField(message, 6));
         dstRow = Integer.parseInt(getField(message, 7));
         dstCol = Integer.parseInt(getField(message, 8));
         dstKind = Integer.parseInt(getField(message, 9));
         dstValue = Integer.parseInt(getField(message, 10));
         dstExtra = Integer.parseInt(getField(message, 11));
         // Type, state and count are read before the cells are overwritten, so the scoring below
         // can compare the old values with the new ones.
         byte srcType = board.getCellType(srcRow, srcCol);
         byte dstType = board.getCellType(dstRow, dstCol);
         byte srcState = board.getCellState(srcRow, srcCol);
         byte dstState = board.getCellState(dstRow, dstCol);
         byte srcCount = board.getCellCount(srcRow, srcCol);
         byte dstCount = board.getCellCount(dstRow, dstCol);
         switch(action) {
         case 1:
         case 7:
            // For actions 1 and 7, a kill goes to the source's type when the destination held a
            // different type other than 2. A nonzero destination state also adds to scoreB, and
            // state 2 moves the loser's totals over through accumulateStats.
            if (dstType != srcType && dstType != 2) {
               ++board.kills[srcType];
               if (dstState > 0) {
                  ++board.scoreB[srcType];
                  if (dstState == 2) {
                     this.accumulateStats(srcType, dstType);
                  }
               }
            }

            board.setCellType(srcRow, srcCol, (byte)srcKind);
            board.setCellCount(srcRow, srcCol, (byte)srcValue);
            board.setCellState(srcRow, srcCol, (byte)srcExtra);
            board.setCellType(dstRow, dstCol, (byte)dstKind);
            board.setCellCount(dstRow, dstCol, (byte)dstValue);
            board.setCellState(dstRow, dstCol, (byte)dstExtra);
            // A countdown of 7 for the new destination kind moves to 8 and forces a full redraw.
            if (board.countdown[dstKind] == 7) {
               board.countdown[dstKind] = 8;
               graphics.addDirtyRect(0, 0, graphics.viewWidth, graphics.viewHeight);
            }

            // Action 7 ends the local turn with true and action 1 with false.
            player.endTurn(action == 7);
            ((MidletBase)game).setTop(5);
            break;
         case 2: {
            int srcLoss;
            int dstLoss;
            // If the destination kept its type, both cells survived and each loss is old count
            // minus new count: 5 to 3 and 4 to 1 gives 2 and 3. Otherwise the attacker took the
            // cell; its loss is its old count minus the destination's new count, and the defender
            // lost all of its count.
            if (dstType == dstKind) {
               srcLoss = srcCount - srcValue;
               dstLoss = dstCount - dstValue;
            } else {
               srcLoss = srcCount - dstValue;
               dstLoss = dstCount;
            }

            // Types are read again before the writes below, so each side's losses are credited to
            // the scoreA of the other cell's type.
            board.scoreA[board.getCellType(dstRow, dstCol)] += srcLoss;
            board.scoreA[board.getCellType(srcRow, srcCol)] += dstLoss;
            // srcType equal to the new destination kind means the attacker took the cell.
            // Otherwise, if the source becomes kind 2 and had a nonzero state, the defender gets
            // the credit with the roles swapped.
            if (srcType == dstKind) {
               ++board.kills[srcType];
               if (dstState > 0) {
                  ++board.scoreB[srcType];
                  if (dstState == 2) {
                     this.accumulateStats(srcType, dstType);
                  }
               }
            } else if (srcKind == 2 && srcState > 0) {
               ++board.scoreB[dstType];
               if (srcState == 2) {
                  this.accumulateStats(dstType, srcType);
               }
            }

            // Slot 0 holds the attacker's loss and slot 1 the defender's.
            board.setRollResult(0, (byte)srcLoss);
            board.setRollResult(1, (byte)dstLoss);
            board.setCellType(srcRow, srcCol, (byte)srcKind);
            board.setCellCount(srcRow, srcCol, (byte)srcValue);
            board.setCellState(srcRow, srcCol, (byte)srcExtra);
            board.setCellType(dstRow, dstCol, (byte)dstKind);
            board.setCellCount(dstRow, dstCol, (byte)dstValue);
            board.setCellState(dstRow, dstCol, (byte)dstExtra);
            player.endTurn(false);
            ((MidletBase)game).setTop(9);
            break;
         }
         case 3:
            // Action 3 reads the destination kind again from field 9: a countdown at 8 moves to 9
            // and the turn ends with false; any other value resets it to 0 and the turn ends with
            // true.
            dstKind = Integer.parseInt(getField(message, 9));
            if (board.countdown[dstKind] == 8) {
               board.countdown[dstKind] = 9;
               player.endTurn(false);
            } else {
               board.countdown[dstKind] = 0;
               player.endTurn(true);
            }

            ((MidletBase)game).setTop(5);
            GameBoard.hasMoved = true;
            break;
         case 4:
            // Actions 4, 5 and 6 apply a board effect from the source cell, reset that kind's
            // countdown, redraw everything and end the turn with true; hasMoved asks the next tick
            // for one more full redraw.
            board.spreadCounts(srcKind, srcRow, srcCol);
            board.countdown[srcKind] = 0;
            graphics.addDirtyRect(0, 0, graphics.viewWidth, graphics.viewHeight);
            player.endTurn(true);
            ((MidletBase)game).setTop(5);
            GameBoard.hasMoved = true;
            break;
         case 5:
            board.collectFrom(srcKind, srcRow, srcCol);
            board.countdown[srcKind] = 0;
            graphics.addDirtyRect(0, 0, graphics.viewWidth, graphics.viewHeight);
            player.endTurn(true);
            ((MidletBase)game).setTop(5);
            GameBoard.hasMoved = true;
            break;
         case 6:
            board.bombardUntilEmpty(srcKind, srcRow, srcCol);
            board.countdown[srcKind] = 0;
            graphics.addDirtyRect(0, 0, graphics.viewWidth, graphics.viewHeight);
            player.endTurn(true);
            ((MidletBase)game).setTop(5);
            GameBoard.hasMoved = true;
            break;
         // Unknown action codes only return to screen 5.
         default:
            ((MidletBase)game).setTop(5);
         }
         break;
      }
      // Type 6 comes from sendResult with full false: it shows a notice, records event 1 for the
      // local player and clears the board's pending values.
      case 6:
         game.showMessage(textTable.getText(215), true, false);
         player.setLastEvent(1);
         board.clearPending();
         ((MidletBase)game).setTop(5);
         break;
      // Type 7 comes from sendSkip.
      case 7:
         opponent.submitSkip();
         break;
      case 8:
         opponent.tryMove(7, Integer.parseInt(getField(message, 1)), getField(message, 2).equals("true"), Integer.parseInt(getField(message, 3)), Integer.parseInt(getField(message, 4)), Integer.parseInt(getField(message, 5)), Integer.parseInt(getField(message, 6)));
      }

   }

   /**
    * When the opponent leaves during screens 5, 7 to 10 or 50, the match ends through
    * returnToLobby unless the board is over. On any other screen the name is kept and screen 44 is
    * shown; tick leaves 44 for 13 when pauseTimer runs out.
    */
   public final void onWithdrawn(String name) {
      switch(((MidletBase)game).peek(0)) {
      case 5:
      case 7:
      case 8:
      case 9:
      case 10:
      case 50:
         // after the last move the other phone hangs up at its battle report: not a dropped match
         if (!board.isGameOver()) {
            this.returnToLobby();
         }
         break;
      default:
         targetName = name;
         ((MidletBase)game).setTop(44);
      }

   }

   /**
    * Acts only while screen 14, where the challenge was sent, is on top; a refusal shows screen
    * 47.
    */
   public final void onChallengeReply(long id, String name, boolean accepted, String reply) {
      if (((MidletBase)game).peek(0) == 14) {
         challengeId = id;
         targetName = name;
         if (accepted) {
            try {
               // The challenger picks who moves first with nextRandom(2) and sends it in a type 0
               // message: sideChoice 0, first turn 1, battlefield 2 and speed 1 give 0:1:1:2:1:.
               int firstTurn = ((MidletBase)game).nextRandom(2);
               String start = new StringBuffer().append("0:").append((game.sideChoice + 1) % 2).append(":").append(firstTurn).append(":").append(game.battlefieldChoice).append(":").append(game.speedChoice).append(":").toString();
               // The lobby is left before the start message goes out; if the send fails, state 21
               // is scheduled through screen 3 and no round starts.
               session.leaveLobby();
               if (this.sendToPlayer(targetName, start)) {
                  game.startRound(game.sideChoice, firstTurn, true);
                  board.altTurn = true;
                  ((MidletBase)game).setTop(50);
               } else {
                  game.nextState = 21;
                  ((MidletBase)game).setTop(3);
               }
            } catch (DelimitedException ex) {
               this.errorNextState = 19;
               ((MidletBase)game).push(55);
            }
         } else {
            ((MidletBase)game).setTop(47);
         }
      }

   }

   /**
    * Declines the challenge that timed out, and returns to screen 13 only if the decline went
    * through.
    */
   public final void onTimeout(long id, int reason) {
      if (this.answerChallenge(false)) {
         ((MidletBase)game).setTop(13);
      }

   }

   /**
    * Answers targetName. On failure the error screen leading to state 19 is pushed and false is
    * returned, so callers don't change screens themselves.
    */
   public final boolean answerChallenge(boolean accept) {
      try {
         session.answerChallenge(targetName, accept);
         return true;
      } catch (DelimitedException ex) {
         this.errorNextState = 19;
         ((MidletBase)game).push(55);
         return false;
      }
   }

   /**
    * Stores the move in the board's last-move fields with lastAction 1, then sends
    * type:unit:flag:fromX:fromY:toX:toY:, which handleMessage reads as type 1 or 8.
    */
   public final boolean sendMove(int type, int unit, boolean flag, int fromX, int fromY, int toX, int toY) {
      board.lastAction = 1;
      board.lastFromX = fromX;
      board.lastFromY = fromY;
      board.lastToX = toX;
      board.lastToY = toY;
      String move = new StringBuffer().append(type).append(":").append(unit).append(":").append(String.valueOf(flag)).append(":").append(fromX).append(":").append(fromY).append(":").append(toX).append(":").append(toY).append(":").toString();
      if (this.sendToPlayer(targetName, move)) {
         return true;
      }
      this.returnToLobby();
      return false;
   }

   /**
    * Sends 2:row:col:, which the other phone passes to submitPlacement; like every send method
    * here, a failed send ends the match.
    */
   public final boolean sendPlacement(int row, int col) {
      String move = new StringBuffer().append("2:").append(row).append(":").append(col).append(":").toString();
      if (this.sendToPlayer(targetName, move)) {
         return true;
      }
      this.returnToLobby();
      return false;
   }

   /**
    * Sends 3:row:col:, passed on the other phone to submitRetreat.
    */
   public final boolean sendRetreat(int row, int col) {
      String move = new StringBuffer().append("3:").append(row).append(":").append(col).append(":").toString();
      if (this.sendToPlayer(targetName, move)) {
         return true;
      }
      this.returnToLobby();
      return false;
   }

   /**
    * Sets lastAction 6, then sends 4:row:col:, passed on the other phone to submitSupply.
    */
   public final boolean sendSupply(int row, int col) {
      board.lastAction = 6;
      String move = new StringBuffer().append("4:").append(row).append(":").append(col).append(":").toString();
      if (this.sendToPlayer(targetName, move)) {
         return true;
      }
      this.returnToLobby();
      return false;
   }

   /**
    * A bare 7: makes the other phone call submitSkip.
    */
   public final boolean sendSkip() {
      if (this.sendToPlayer(targetName, "7:")) {
         return true;
      }
      this.returnToLobby();
      return false;
   }

   /**
    * With full true, sends type 5 with the action and then each cell's row, column, kind, count
    * and state, in the order handleMessage reads them. With full false, sends 6: and the other
    * arguments are not sent.
    */
   public final boolean sendResult(boolean full, int action, int fromRow, int fromCol, int fromKind, int fromValue, int fromExtra, int toRow, int toCol, int toKind, int toValue, int toExtra) {
      String move;
      if (full) {
         move = new StringBuffer().append("5:").append(action).append(":").append(fromRow).append(":").append(fromCol).append(":").append(fromKind).append(":").append(fromValue).append(":").append(fromExtra).append(":").append(toRow).append(":").append(toCol).append(":").append(toKind).append(":").append(toValue).append(":").append(toExtra).append(":").toString();
      } else {
         move = "6:";
      }

      if (this.sendToPlayer(targetName, move)) {
         return true;
      }
      this.returnToLobby();
      return false;
   }

   /**
    * Disconnect errors are swallowed, so callers go on as if the session were closed.
    */
   public final void closeSession() {
      try {
         session.disconnect();
      } catch (DelimitedException ex) {
      }

   }

   /**
    * Key 14 is matched against the top screen before any other key is; the method returns false
    * when this class does not handle the top screen.
    */
   public final boolean handleSelection(int key) {
      boolean handled = true;
      if (key == 14) {
         switch(((MidletBase)game).peek(0)) {
         case 12:
            this.handleLoginKey(key);
            break;
         // Leaving screen 13 disconnects whether or not leaveLobby succeeded, then schedules state
         // 21 through screen 3.
         case 13:
            try {
               session.leaveLobby();
            } catch (DelimitedException ex) {
               this.errorNextState = 19;
               ((MidletBase)game).push(55);
            }

            this.closeSession();
            game.nextState = 21;
            ((MidletBase)game).setTop(3);
            break;
         // Cancels the outgoing challenge by its stored id and returns to screen 13.
         case 14:
            try {
               session.cancelChallenge(challengeId);
               ((MidletBase)game).setTop(13);
            } catch (DelimitedException ex) {
               System.out.println(ex.toString());
               this.errorNextState = 19;
               ((MidletBase)game).push(55);
            }
            break;
         case 15:
            if (this.answerChallenge(false)) {
               ((MidletBase)game).setTop(13);
            }
            break;
         case 16:
         case 45:
            break;
         case 44:
         case 47:
            ((MidletBase)game).setTop(13);
            break;
         case 46:
            game.nextState = 18;
            ((MidletBase)game).setTop(3);
            break;
         case 48:
            game.nextState = 21;
            ((MidletBase)game).setTop(3);
            break;
         // Dismissing the error screen pops it and schedules the state held in errorNextState.
         case 55:
            ((MidletBase)game).pop();
            game.nextState = this.errorNextState;
            ((MidletBase)game).setTop(3);
            break;
         default:
            handled = false;
         }
         return handled;
      }

      switch(((MidletBase)game).peek(0)) {
      // On the login form the layout gets the key first, and a login is attempted only once
      // handleLoginKey accepts both fields. A result of -1 pushes account screen 38, 0 pops the
      // form, and anything else shows the error screen leading to state 18.
      case 12:
         if (this.handleLoginKey(key)) {
            switch(this.loginStatus()) {
            case -1:
               this.loginState = -1;
               ((MidletBase)game).push(38);
               break;
            case 0:
               this.loginState = 0;
               ((MidletBase)game).pop();
               break;
            default:
               this.loginState = -2;
               ((MidletBase)game).pop();
               this.errorNextState = 18;
               ((MidletBase)game).push(55);
            }
         }
         break;
      case 13:
      case 48:
         if (game.isSelectKey(key)) {
            game.nextState = 21;
            ((MidletBase)game).setTop(3);
         }
         break;
      case 14:
         if (game.isSelectKey(key)) {
            try {
               session.cancelChallenge(challengeId);
               ((MidletBase)game).setTop(13);
            } catch (DelimitedException ex) {
               System.out.println(ex.toString());
               this.errorNextState = 19;
               ((MidletBase)game).push(55);
            }
         }
         break;
      case 15:
         // Accepting arms a 30000 wait for the match start; if it runs out, tick shows the error
         // screen.
         if (game.isSelectKey(key)) {
            this.waitingForStart = true;
            idleTimer = 30000;
            this.answerChallenge(true);
         }
         break;
      case 44:
      case 47:
         if (game.isSelectKey(key)) {
            ((MidletBase)game).setTop(13);
         }
         break;
      case 46:
         // Any key that maps to a choice leaves for state 18 once roundIndex reaches tableRows * 2
         // - 1 (19 for 10 rows); otherwise it sets roundTimer to 1.
         if (game.keyToChoice(key) != -1) {
            if (game.roundIndex == (game.tableRows << 1) - 1) {
               game.nextState = 18;
               ((MidletBase)game).setTop(3);
            } else {
               game.roundTimer = 1;
            }
         }
         break;
      case 55:
         ((MidletBase)game).pop();
         game.nextState = this.errorNextState;
         ((MidletBase)game).setTop(3);
         break;
      default:
         handled = false;
      }

      return handled;
   }

   /**
    * Sets up a screen given the previous top screen; returns false for screens it does not handle.
    */
   public final boolean handleMenuAction(int screen, int previous) {
      boolean handled = true;
      switch(screen) {
      // Chains the room list, room choice and join: success goes to screen 13, no usable room goes
      // to screen 48, and other failures schedule state 21.
      case 11:
         if (loadRoomList()) {
            if (chooseRoom()) {
               if (joinRoom() == 0) {
                  ((MidletBase)game).setTop(13);
               } else {
                  game.nextState = 21;
                  ((MidletBase)game).setTop(3);
               }
            } else {
               ((MidletBase)game).setTop(48);
            }
         } else {
            game.nextState = 21;
            ((MidletBase)game).setTop(3);
         }
         break;
      case 12:
         // Returning from prompt 38 with confirmChoice 36 moves to account creation screen 39.
         if (previous == 38 && game.confirmChoice == 36) {
            ((MidletBase)game).setTop(39);
         } else {
            messageBox.setTexts(textTable.getText(118), textTable.getText(120));
         }
         break;
      case 13:
         try {
            // Entering 13 from 13 skips enterLobby, so only the search delay restarts and the user
            // list reloads.
            if (previous != 13) {
               session.enterLobby();
            }

            searchTimer = 5000 + ((MidletBase)game).nextRandom(3000);
            messageBox.setTexts(textTable.getText(125), textTable.getText(120));
            loadUserList();
         } catch (DelimitedException ex) {
            System.out.println(ex.toString());
            this.errorNextState = 19;
            ((MidletBase)game).push(55);
         }
         break;
      case 14:
         messageBox.setTexts(textTable.getText(207), textTable.getText(120));

         try {
            Hashtable params = new Hashtable();
            params.put("challengemsg", "I challenge you!");
            // The challenge has a 30000 limit and a fixed message; its id is kept for cancelling.
            challengeId = session.challenge(challengeTarget, 30000, params);
         } catch (DelimitedException ex) {
            System.out.println(ex.toString());
            this.errorNextState = 19;
            ((MidletBase)game).push(55);
         }
         break;
      case 15:
         // Clears waitingForStart until the player accepts, and leaves the lobby as the prompt
         // opens.
         this.waitingForStart = false;
         messageBox.setTexts(textTable.getText(198), textTable.getText(199));

         try {
            session.leaveLobby();
         } catch (DelimitedException ex) {
            this.errorNextState = 19;
            ((MidletBase)game).push(55);
         }
         break;
      case 16:
         idleTimer = 30000;
         break;
      case 38:
         game.buildConfirmMenu();
         // The menu is as wide as text 200 in glyph widths, then centered.
         game.menu.width = game.font.glyphWidth() * textTable.getText(200).length();
         game.menu.center();
         messageBox.setTexts(textTable.getText(118), textTable.getText(120));
         break;
      case 39:
         // accountStatus is cleared first so that only a fresh success sets it to 1; screen 39 is
         // popped either way, and a failure also pushes message screen 43.
         this.accountStatus = 0;
         if (this.createAccount()) {
            ((MidletBase)game).pop();
         } else {
            ((MidletBase)game).pop();
            game.resultText = textTable.getText(208);
            ((MidletBase)game).push(43);
         }
         break;
      case 44:
         pauseTimer = 2000;
         messageBox.setTexts(textTable.getText(119), textTable.getText(120));
         break;
      case 45:
         // Screens 45 and 49 need a login. If the previous screen is not the form, they record
         // where a cancel returns and push form 12. After the form closes they act on loginState:
         // 45 loads scores, 49 installs the listener.
         if (previous == 12) {
            if (this.loginState == 0) {
               loadHighScores(highScoreNames, highScores);
            } else if (this.loginState == -1) {
               game.nextState = 18;
               ((MidletBase)game).setTop(3);
            }
         } else {
            this.returnScreen = 45;
            ((MidletBase)game).push(12);
         }
         break;
      case 46:
         // Resets score table paging to 10 rows, index 0 and a timer of 500.
         game.roundTimer = 500;
         game.roundIndex = 0;
         game.tableRows = 10;
         messageBox.setTexts(textTable.getText(119), textTable.getText(120));
         break;
      case 47:
         messageBox.setTexts(textTable.getText(119), textTable.getText(120));
         break;
      case 49:
         if (previous == 12) {
            if (this.loginState == 0) {
               this.listenForEvents();
               game.nextState = 21;
               ((MidletBase)game).setTop(3);
            } else if (this.loginState == -1) {
               ((MidletBase)game).setTop(19);
            }
         } else {
            this.returnScreen = 19;
            ((MidletBase)game).push(12);
         }
         break;
      case 55:
         messageBox.setTexts(textTable.getText(119), textTable.getText(120));
         // The session is closed on the error screen only if a login had succeeded.
         if (this.loginState == 0) {
            this.closeSession();
         }
         break;
      default:
         handled = false;
      }

      return handled;
   }

   /**
    * Ends the online match: disconnects, shows text 203 and calls game.replaceRemotePlayer.
    */
   public final void returnToLobby() {
      this.closeSession();
      game.showMessage(textTable.getText(203), true, false);
      game.replaceRemotePlayer();
   }

   /**
    * Returns true only when the button is chosen with both fields filled; the name and password
    * are saved to settings before that.
    */
   public final boolean handleLoginKey(int key) {
      switch(((MidletBase)game).peek(0)) {
      case 12:
         switch(layout.handleKey(key)) {
         case -1:
            this.loginState = -1;
            ((MidletBase)game).setTop(this.returnScreen);
            return false;
         // findFreeSlot returning -1 lets the entries be stored. Any other value focuses that item
         // and pushes message screen 43, with text 217 for item 1 and 49 otherwise.
         case 3: {
            int emptySlot = layout.findFreeSlot();
            if (emptySlot == -1) {
               game.playerName = layout.findItem(1).getText();
               game.password = layout.findItem(2).getText();
               game.selectedName = game.playerName;
               MidletBase.saveSettings(game.saveData());
               return true;
            }

            layout.select(emptySlot);
            game.resultText = textTable.getText(emptySlot == 1 ? 217 : 49);
            ((MidletBase)game).push(43);
            return false;
         }
         default:
            // The soft key texts differ while a field is active.
            if (!layout.findItem(1).active && !layout.findItem(2).active) {
               messageBox.setTexts(textTable.getText(118), textTable.getText(120));
            } else {
               messageBox.setTexts(textTable.getText(118), textTable.getText(121));
            }
            return false;
         }
      default:
         return false;
      }
   }

   /**
    * Advances the top screen's timers by elapsed; GameBoard.hasMoved asks for one full redraw and
    * is cleared here.
    */
   public final void tick(int elapsed) {
      if (GameBoard.hasMoved) {
         graphics.addDirtyRect(0, 0, graphics.viewWidth, graphics.viewHeight);
         GameBoard.hasMoved = false;
      }

      switch(((MidletBase)game).peek(0)) {
      case 12:
         // accountStatus 1 means an account was just made, so the login is retried once with the
         // same outcomes as in handleSelection and the flag is cleared; otherwise the form items
         // get the time.
         if (this.accountStatus == 1) {
            switch(this.loginStatus()) {
            case -1:
               this.loginState = -1;
               ((MidletBase)game).push(38);
               break;
            case 0:
               this.loginState = 0;
               ((MidletBase)game).pop();
               break;
            default:
               this.loginState = -2;
               ((MidletBase)game).pop();
               this.errorNextState = 18;
               ((MidletBase)game).push(55);
            }

            this.accountStatus = 0;
         } else {
            layout.notifyItems(elapsed);
         }
         break;
      case 13:
         // When the delay runs out, a random other user becomes challengeTarget and screen 14
         // sends the challenge. With no users the delay restarts at 5000 plus nextRandom(3000) and
         // screen 13 is set again.
         if (searchTimer > 0) {
            searchTimer -= elapsed;
            if (searchTimer <= 0) {
               int pick = 0;
               if (userCount > 0) {
                  pick = ((MidletBase)game).nextRandom(userCount);
               }

               if (userCount > 0 && userNames[pick].length() > 0) {
                  if (userNames[pick].toLowerCase().compareTo(game.playerName.toLowerCase()) != 0) {
                     challengeTarget = userNames[pick];
                     ((MidletBase)game).setTop(14);
                  }
               } else {
                  searchTimer = 5000 + ((MidletBase)game).nextRandom(3000);
                  ((MidletBase)game).setTop(13);
               }
            }
         }
         break;
      case 14:
      case 15:
      case 16:
         // Flips blinkFrame between 0 and 1 every 500 and redraws only image 21's strip at the
         // bottom center; adding 500 to the overshoot keeps the period steady, so -20 becomes 480.
         if (animTimer > 0) {
            animTimer -= elapsed;
            if (animTimer <= 0) {
               blinkFrame = (blinkFrame + 1) % 2;
               animTimer += 500;
               graphics.addDirtyRect(graphics.viewWidth - textTable.getImage(21).tileWidth >> 1, graphics.viewHeight - textTable.getImage(21).tileHeight, textTable.getImage(21).tileWidth, textTable.getImage(21).tileHeight);
            }
         }

         // On screen 16 an expired idleTimer abandons the match. On 14 and 15 it counts only after
         // accepting, and expiry shows the error screen leading to state 19 with loginState 1.
         if (((MidletBase)game).peek(0) == 16) {
            if (idleTimer > 0) {
               idleTimer -= elapsed;
               if (idleTimer <= 0) {
                  this.waitingForStart = false;
                  board.clearPending();
                  ((MidletBase)game).setTop(5);
                  this.returnToLobby();
               }
            }
         } else if (this.waitingForStart && idleTimer > 0) {
            idleTimer -= elapsed;
            if (idleTimer <= 0) {
               this.waitingForStart = false;
               ((MidletBase)game).pop();
               this.loginState = 1;
               this.errorNextState = 19;
               ((MidletBase)game).push(55);
            }
         }
         break;
      case 44:
         // Screen 44 returns to the lobby screen 13 once its 2000 pause is used up.
         if (pauseTimer > 0) {
            pauseTimer -= elapsed;
            if (pauseTimer <= 0) {
               ((MidletBase)game).setTop(13);
            }
         }
      }

   }

   /**
    * Does the same as closeSession.
    */
   public final void hangUp() {
      try {
         session.disconnect();
      } catch (DelimitedException ex) {
      }

   }

   /**
    * Paints a screen; returns false for screens not drawn here.
    */
   public final boolean drawMenu(int screen) {
      boolean handled = true;
      switch(screen) {
      case 11:
         game.drawBackground();
         break;
      case 12: {
         // labelOffset, one line plus a margin, is the space each label takes above its field; the
         // box grows by it at the top and by a margin on every side.
         int labelOffset = game.font.lineHeight() + StarWars_BFTR.margin;
         int maxWidth = Math.max(layout.getMaxWidth(), game.font.textWidth(textTable.getText(8)));
         int nameLabelWidth = game.font.textWidth(textTable.getText(48));
         int passwordLabelWidth = game.font.textWidth(textTable.getText(216));
         int titleWidth = game.font.textWidth(textTable.getText(65));
         maxWidth = Math.max(maxWidth, nameLabelWidth);
         maxWidth = Math.max(maxWidth, passwordLabelWidth);
         maxWidth = Math.max(maxWidth, titleWidth);
         game.drawBackground();
         game.drawBox(layout.getLeft() - StarWars_BFTR.margin, layout.getTop() - labelOffset - StarWars_BFTR.margin, maxWidth + (StarWars_BFTR.margin << 1), layout.getTotalHeight() + labelOffset + (StarWars_BFTR.margin << 1), 65, null, null, -1, -1, true);
         MultiTapEditor nameField = layout.findItem(1);
         game.font.draw(graphics, new StringBuffer().append(textTable.getText(48)).append(":").toString(), nameField.x, nameField.y - layout.getPadding() - labelOffset, 0);
         // Each field gets a bevel one pixel outside its bounds.
         graphics.drawBevelBox(nameField.x - 1, nameField.y - 1, nameField.width + 2, nameField.height + 2, Painter.rgb(50, 50, 50), true);
         MultiTapEditor passwordField = layout.findItem(2);
         game.font.draw(graphics, new StringBuffer().append(textTable.getText(216)).append(":").toString(), passwordField.x, passwordField.y - layout.getPadding() - labelOffset, 0);
         graphics.drawBevelBox(passwordField.x - 1, passwordField.y - 1, passwordField.width + 2, passwordField.height + 2, Painter.rgb(50, 50, 50), true);
         MultiTapEditor button = layout.findItem(3);
         graphics.drawBevelBox(button.x - 1, button.y - 1, button.width + 2, button.height + 2, Painter.rgb(50, 50, 50), false);
         layout.paintItems();
         break;
      }
      case 13:
         game.drawLabel(204, -1, -1, true, true);
         break;
      case 14: {
         String title = textTable.getText(210);
         // Box centered and as wide as the longer of the name and the title, with the name in the
         // middle and image 21 blinking at the bottom using blinkFrame.
         int boxWidth = Math.max(game.font.textWidth(challengeTarget), game.font.textWidth(title));
         game.drawBackground();
         game.drawBox((graphics.viewWidth >> 1) - (boxWidth >> 1) - StarWars_BFTR.margin, (graphics.viewHeight >> 1) - game.font.lineHeight() - StarWars_BFTR.margin, boxWidth + (StarWars_BFTR.margin << 1), game.font.lineHeight() + (StarWars_BFTR.margin << 1), -1, title, null, -1, -1, true);
         game.font.draw(graphics, challengeTarget, graphics.viewWidth >> 1, (graphics.viewHeight >> 1) - game.font.lineHeight(), 2);
         graphics.drawImage(textTable.getImage(21), graphics.viewWidth - textTable.getImage(21).tileWidth >> 1, graphics.viewHeight - textTable.getImage(21).tileHeight, blinkFrame, 0);
         break;
      }
      case 15: {
         String title = textTable.getText(211);
         // Same layout as screen 14, showing the challenger's name from targetName.
         int boxWidth = Math.max(game.font.textWidth(targetName), game.font.textWidth(title));
         game.drawBackground();
         game.drawBox((graphics.viewWidth >> 1) - (boxWidth >> 1) - StarWars_BFTR.margin, (graphics.viewHeight >> 1) - game.font.lineHeight() - StarWars_BFTR.margin, boxWidth + (StarWars_BFTR.margin << 1), game.font.lineHeight() + (StarWars_BFTR.margin << 1), -1, title, null, -1, -1, true);
         game.font.draw(graphics, targetName, graphics.viewWidth >> 1, (graphics.viewHeight >> 1) - game.font.lineHeight(), 2);
         graphics.drawImage(textTable.getImage(21), graphics.viewWidth - textTable.getImage(21).tileWidth >> 1, graphics.viewHeight - textTable.getImage(21).tileHeight, blinkFrame, 0);
         break;
      }
      case 16:
         // Screen 16 paints the board under the blinking image.
         player.paintBoard();
         graphics.drawImage(textTable.getImage(21), graphics.viewWidth - textTable.getImage(21).tileWidth >> 1, graphics.viewHeight - textTable.getImage(21).tileHeight, blinkFrame, 0);
         break;
      case 38:
         game.drawBackground();
         game.drawBox(game.menu.x, game.menu.y, game.menu.width, game.menu.height, -1, textTable.getText(200), null, -1, -1, true);
         game.menu.paint();
         break;
      case 44:
         game.drawLabel(206, -1, -1, true, true);
         break;
      case 46:
         // Uses the arrays that loadHighScores filled.
         game.drawScoreTable(highScoreNames, highScores);
         break;
      case 47:
         game.drawLabel(202, -1, -1, true, true);
         break;
      case 48:
         game.drawLabel(205, -1, -1, true, true);
         break;
      case 55:
         game.drawLabel(218, -1, -1, true, true);
         break;
      default:
         handled = false;
      }

      return handled;
   }
}
