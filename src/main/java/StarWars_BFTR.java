/*
 * Runs a two-sided grid game as a set of numbered states. onStackChanged builds the menu, text
 * layout and soft-key labels for each new state. onKey routes input according to the current
 * state, onTick advances timers and the board, and onRender draws the screen. Resources arrive in
 * numbered load stages started through controller.startLoad, and onLoaded moves each finished
 * stage on to the next state; state 3 is a loading screen that lands on whatever nextState holds.
 * Settings, campaign progress and a five-entry high-score table live in static fields, written by
 * saveData and restored by loadSaveData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class StarWars_BFTR
  extends MidletBase
{
  /**
   * Texts, images and sounds are fetched from this bundle by numeric id. It is created in onInit
   * before settings are loaded, because resetSettings reads the default high-score names from it.
   */
  public static ResourceBundle bundle;
  public TextRenderer font;
  public TextRenderer menuFont;
  public ListMenu menu = new ListMenu();
  /**
   * Pixel spacing used around every box and text line. It is 2, except on screen tier 0, where it
   * drops to 1.
   */
  public static byte margin;
  public static GameBoard board;
  /**
   * Name-entry form shown in state 40: item 1 is the editable name field and item 2 the button
   * labelled with text 8.
   */
  public static Menu commands = new Menu();
  public Player2 player;
  public Player2 computerPlayer;
  public static Player2[] players = new Player2[2];
  public static MultiplayerLobby lobby = null;
  public static TextPaginator titleText = new TextPaginator();
  public static TextPaginator bodyText = new TextPaginator();
  public static TextPaginator promptText = new TextPaginator();
  public static TextPaginator infoText = new TextPaginator();
  /**
   * Screen class chosen from the view size in onInit, with 0 the smallest. Tier 0 also shortens
   * the name field and changes the name-entry title.
   */
  public int screenTier;
  /**
   * Millisecond counter for the splash and credit states. It counts down to 0 in states 1, 2 and
   * 51, and counts up from -3000 in state 54.
   */
  public static int pauseTimer;
  /**
   * Set from the menu in state 19: 2 for the campaign path (level list and briefings), 0 for a
   * local round scored into the high-score table, and 1 for a round run through lobby. It stays -1
   * until a choice is made.
   */
  public byte gameMode = -1;
  /**
   * Number of rows in the animated score table. It is set to 5 for the local high-score table; a
   * value of 10 switches drawScoreTable to its ranked layout.
   */
  public int tableRows;
  /**
   * Index of the chosen level: 0 for the opening briefing, 1 to 16 for campaign levels, or 101
   * plus battlefieldChoice for a single round. startRound passes it to board.beginLevel.
   */
  public static int selectedIndex;
  /**
   * Result of the last confirmation list: 36 for the first row, and 37 for the second row or for
   * back. onStackDiscard reads it when state 37 is removed.
   */
  public int confirmChoice = -1;
  /**
   * Larger weighted total of the last resolved round. It is also the full length of both score
   * bars.
   */
  public int roundScore = 0;
  /**
   * Index in highScores where the last winning score belongs, or -1 when the score does not
   * qualify or the round was not won.
   */
  public static int highScoreSlot = -1;
  /**
   * Status-line text. Texts of 160 characters or more are split between message and
   * messageOverflow, and the two parts are drawn side by side.
   */
  public static String message = "";
  public static String messageOverflow = "";
  /**
   * Milliseconds before the scrolling message starts or restarts; tickMessage describes the cycle.
   */
  public static int messageTimer = 2000;
  public static boolean messageScrolls = false;
  public static boolean messageSticky = false;
  /**
   * Top of the message band: margin when the band is at the top, otherwise just above the bottom
   * edge.
   */
  public static int messageY = 0;
  /**
   * roundTimer and roundIndex drive the score tally and the high-score table. roundIndex selects
   * the current step and roundTimer counts down the milliseconds left in it.
   */
  public int roundTimer;
  public int roundIndex;
  /**
   * Tally per side: totalScores holds the categories already counted, and partialScores holds the
   * share of the category being counted now.
   */
  public static int[] partialScores = new int[2];
  public static int[] totalScores = new int[2];
  public static boolean useDefaultLanguage = false;
  /**
   * State shown when load stage 3 finishes. It must be set before every setTop(3).
   */
  public int nextState = -1;
  /**
   * Index of the next tutorial hint, or -1 when hints are off. advanceTutorial only moves on when
   * it is called with exactly this value.
   */
  public int tutorialStep = -1;
  // 16.16 fixed-point horizontal offset of the scrolling message
  public int messageScroll;
  public String resultText;
  /**
   * Set when a pause arrives during play or while game assets are loading. onTick, onStackChanged
   * and onLoaded then redirect to the in-game menu, state 6.
   */
  public boolean interruptPending = false;
  public int menuWidth;
  /**
   * Set to 1000 ms on resume. When it runs out, onTick repaints the whole screen a second time.
   */
  public int popupTimer = 0;
  /**
   * First int of the save record. loadSaveData discards any record whose first int differs from
   * the constant set in resetSettings.
   */
  public static int saveSignature;
  /**
   * Language index chosen in the language list, or -1 when none has been saved.
   */
  public static int savedLanguage = -1;
  public static boolean musicOn = false;
  public boolean effectsOn = true;
  /**
   * Number of campaign levels cleared. The level list offers this many levels plus the next one,
   * capped at 16.
   */
  public static int campaignLevel = 0;
  public static int[] highScores = new int[5];
  public static String[] highScoreNames = new String[5];
  public String playerName = "";
  public String password = "";
  public String selectedName = "";
  public int sideChoice = 0;
  public int battlefieldChoice = 0;
  public int speedChoice = 0;
  
  public final void onInit()
  {
    bundle = new ResourceBundle(controller);
    bundle.persistent = true;
    
    font = controller.getFont(0);
    // Screens taller than 160 px use font 2 for menus.
    if (display.viewHeight > 160) {
      menuFont = controller.getFont(2);
    } else {
      menuFont = controller.getFont(0);
    }
    margin = 2;
    menuWidth = 116;
    // Tests run in this order: an exact 220x138 match first, then heights above 312, 208, 156
    // (only with width above 132), 110 and 83. For example, 176x208 fails the 208 test and lands
    // in tier 3, while 240x320 is tier 5.
    if ((display.viewHeight == 138) && (display.viewWidth == 220)) {
      screenTier = 6;
    } else if (display.viewHeight > 312) {
      screenTier = 5;
    } else if (display.viewHeight > 208) {
      screenTier = 4;
    } else if ((display.viewHeight > 156) && (display.viewWidth > 132)) {
      screenTier = 3;
    } else if (display.viewHeight > 110) {
      screenTier = 2;
    } else if (display.viewHeight > 83) {
      screenTier = 1;
    } else {
      screenTier = 0;
      margin = 1;
      menuWidth = 94;
    }
    // Settings are read before the first load so that savedLanguage can pick the language below.
    loadSaveData(loadSettings());
    // Load stage 0 runs in the background; onLoaded continues the chain when it finishes.
    controller.startLoad(bundle, 0);
    display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
    board = new GameBoard(this);
    if (savedLanguage != -1) {
      bundle.language = savedLanguage;
    }
    String locale;
    // The Force-Locale application property, when present, takes precedence over the platform
    // locale.
    if ((locale = getAppProperty("Force-Locale")) == null) {
      locale = System.getProperty("microedition.locale");
    }
    if (locale != null) {
      // With several languages, known locale prefixes map to indexes 0 to 4. Any other prefix
      // keeps the saved language (or 0) and sets useDefaultLanguage, so the language list is
      // offered.
      if (bundle.languageCount > 1)
      {
        useDefaultLanguage = false;
        if ((locale.startsWith("en")) || (locale.startsWith("ae"))) {
          bundle.language = 0;
        } else if ((locale.startsWith("fr")) || (locale.startsWith("cf"))) {
          bundle.language = 1;
        } else if (locale.startsWith("it")) {
          bundle.language = 2;
        } else if (locale.startsWith("de")) {
          bundle.language = 3;
        } else if ((locale.startsWith("es")) || (locale.startsWith("xl"))) {
          bundle.language = 4;
        } else {
          bundle.language = savedLanguage != -1 ? savedLanguage : 0;
          useDefaultLanguage = true;
        }
      }
      else
      {
        bundle.language = 0;
        useDefaultLanguage = false;
      }
    }
    else {
      // Without any locale the language list is offered as well.
      useDefaultLanguage = true;
    }
    menu.selectedColor = Painter.rgb(123, 225, 255);
    menu.normalColor = Painter.rgb(255, 255, 255);
    menu.focusColor = Painter.rgb(32, 32, 32);
    menu.backColor = menu.selectedColor;
    menu.borderColor = menu.normalColor;
    
    commands.init(2, font, display, controller);
    commands.addItem(1, screenTier == 0 ? 8 : 10, true);
    commands.addItem(2, bundle.getText(8).length(), false);
    // The form width is the larger of two values: the name field's character width plus padding
    // and margins, and the title text 63.
    int formWidth = Math.max(font.glyphWidth() * (screenTier == 0 ? 8 : 10) + (commands.getPadding() << 1) + (margin << 1), font.textWidth(bundle.getText(63)));
    
    int rowHeight = margin * 3 + font.lineHeight() + commands.getPadding();
    // Both items are centred horizontally in that width and placed one rowHeight apart below a
    // centred five-line block. In (viewWidth - formWidth >> 1) the subtraction binds before the
    // shift, so 176 and 100 give 38.
    commands.findItem(1).setPosition((display.viewWidth - formWidth >> 1) + margin + commands.getPadding(), (display.viewHeight - 5 * (font.lineHeight() + margin) >> 1) + rowHeight);
    
    // The same 8 or 10 used for the field width is passed as the upper value of setRange.
    commands.findItem(1).setRange(4, screenTier == 0 ? 8 : 10);
    commands.findItem(2).setText(bundle.getText(8));
    commands.findItem(2).charMode = false;
    commands.findItem(2).setPosition((display.viewWidth - formWidth >> 1) + margin + commands.getPadding(), (display.viewHeight - 5 * (font.lineHeight() + margin) >> 1) + (rowHeight + rowHeight));
    commands.darkColor = Painter.rgb(123, 225, 255);
    commands.lightColor = Painter.rgb(255, 255, 255);
    commands.textColor = Painter.rgb(32, 32, 32);
    
    titleText.style = menu.backColor;
    titleText.color = menu.borderColor;
    titleText.indent = 10;
    
    // bodyText fills the screen below a one-line title band and shows no scrollbar.
    bodyText.setBounds(margin, font.lineHeight() + margin * 3, display.viewWidth - (margin << 1) - 2, display.viewHeight - (font.lineHeight() + (margin << 2)));
    bodyText.scrollbarWidth = 0;
    
    lobby = new MultiplayerLobby(controller, display, bundle, board, this);
    player = null;
  }
  
  public final void onPause()
  {
    // Only gameplay states and the game-loading state 50 record the interruption; other states
    // need nothing.
    switch (peek(0))
    {
    case 5: 
    case 7: 
    case 8: 
    case 9: 
    case 10: 
    case 50: 
      interruptPending = true;
    }
  }
  
  public final void onResume()
  {
    display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
    // A full repaint happens now and again when popupTimer expires in onTick.
    popupTimer = 1000;
  }
  
  private void updateStatusText()
  {
    String str = "";
    // States 5, 7 and 8 keep whatever message is showing. State 21 shows a hint for the
    // highlighted row, and every other state clears the message unless a tutorial is running.
    switch (peek(0))
    {
    case 5: 
      break;
    case 7: 
      break;
    case 8: 
      break;
    case 21: 
      // Hint ids follow the row order starting at 75, and the last (back) row always uses 79. In a
      // networked game the list lacks the side row, so rows after the first shift by one and keep
      // the same hint; row 1 there gives 77, like the battlefield row elsewhere.
      if (menu.selected == menu.count - 1) {
        str = bundle.getText(79);
      } else if ((gameMode == 1) && (menu.selected > 0)) {
        str = bundle.getText(75 + menu.selected + 1);
      } else {
        str = bundle.getText(75 + menu.selected);
      }
      break;
    default: 
      if (tutorialStep == -1) {
        message = "";
      }
      break;
    }
    // Only a non-empty hint restarts the hold timer and is shown as a sticky message in the bottom
    // band.
    if (str.length() > 0)
    {
      messageTimer = 2000;
      
      showMessage(str, false, true);
      messageScrolls = (font.textWidth(str) > display.viewWidth);
    }
  }
  
  public final void showMessage(String text, boolean atTop, boolean sticky)
  {
    // The band is one text line plus two margins high, placed at the top or at the bottom of the
    // screen.
    messageY = (atTop ? margin : display.viewHeight - (margin << 1) - font.lineHeight());
    // Texts under 160 characters go entirely into message; longer ones are split at 160.
    if (text.length() < 160)
    {
      message = text;
      messageOverflow = "";
    }
    else
    {
      message = text.substring(0, 160);
      messageOverflow = text.substring(160, text.length());
      
      System.out.println(message);
      System.out.println(messageOverflow);
    }
    messageSticky = sticky;
    // An empty text leaves the timer and scroll values as they were; only the band is repainted.
    if (text.length() > 0)
    {
      messageTimer = 2000;
      messageScrolls = (font.textWidth(text) > display.viewWidth);
      messageScroll = 0;
    }
    display.addDirtyRect(0, messageY, display.viewWidth, (margin << 1) + font.lineHeight());
  }
  
  /**
   * Only messages wider than the screen move. They hold for 2000 ms, then scroll left at 25 pixels
   * per second until their end is visible, then start a 4000 ms timer. After the first 2000 ms of
   * that timer, a sticky message jumps back to its start and a non-sticky one is cleared; the
   * remaining 2000 ms act as the next hold.
   */
  public final void tickMessage(int elapsed)
  {
    if ((message.length() + messageOverflow.length() > 0) && (messageScrolls))
    {
      if (messageTimer > 0)
      {
        // Catches the moment the 4000 ms end-of-scroll timer crosses 2000. The initial 2000 set by
        // showMessage never passes the first test.
        if ((messageTimer > 2000) && (messageTimer - elapsed <= 2000))
        {
          if (messageSticky)
          {
            messageScroll = 0;
          }
          else
          {
            messageTimer = 0;
            message = "";
          }
          display.addDirtyRect(0, messageY, display.viewWidth, (margin << 1) + font.lineHeight());
        }
        messageTimer -= elapsed;
      }
      else
      {
        // Scrolling continues while the right end of both parts still lies past the screen edge.
        if ((messageScroll >> 16) + font.textWidth(message) + font.textWidth(messageOverflow) + margin > display.viewWidth) {
          // elapsed * 1638400 / 1000 is 25 pixels per second in 16.16 units, so a 40 ms tick moves
          // 65536, which is one pixel.
          messageScroll -= elapsed * 1638400 / 1000;
        } else {
          messageTimer = 4000;
        }
        display.addDirtyRect(0, messageY, display.viewWidth, (margin << 1) + font.lineHeight());
      }
    }
  }
  
  /**
   * Shows a hint only when step equals tutorialStep, so callers can fire several possible steps
   * and only the expected one advances. Hint ids start at 89. Step 8 shows an empty message, and
   * later steps move down one id, so step 7 uses 96 and step 9 uses 97.
   */
  public final void advanceTutorial(int step)
  {
    if (step == tutorialStep)
    {
      if (tutorialStep == 8) {
        showMessage("", true, true);
      } else {
        showMessage(bundle.getText(89 + tutorialStep - (tutorialStep > 8 ? 1 : 0)), true, true);
      }
      tutorialStep += 1;
    }
  }
  
  /**
   * Height for rows lines of menuFont with 2 px spacing, capped so the list fits below a title
   * band. For example, 5 rows of a 12 px font give 70 unless the screen is shorter.
   */
  public final int calcListHeight(int rows)
  {
    return Math.min((menuFont.lineHeight() + 2) * rows, display.viewHeight - (font.lineHeight() + (margin << 2) + 4));
  }
  
  /**
   * Sets up the state just placed on top by rebuilding its menu, text layout and soft-key labels.
   * Every call repaints the whole screen first and ends with updateStatusText, which picks the
   * status hint for the new state.
   */
  public final void onStackChanged(int state, int previous)
  {
    display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
    switch (state)
    {
    case 1: 
      controller.setTexts(bundle.getText(119), bundle.getText(122));
      // Splash states advance in onTick after 2000 ms, or earlier on any key.
      pauseTimer = 2000;
      if ((controller.isRepeatEnabled()) && (musicOn)) {
        controller.playTrack(bundle.getSoundId(2));
      }
      break;
    case 2: 
      pauseTimer = 2000;
      
      break;
    case 51: 
      pauseTimer = 2000;
      
      break;
    case 54: 
      bundle.unload(1);
      // Starting at -3000 gives a 4000 ms wait before onTick makes the first scroll step.
      pauseTimer = -3000;
      controller.setTexts(bundle.getText(119), bundle.getText(122));
      titleText.setBounds(margin, margin, display.viewWidth - 10 - (margin << 1) - 2, display.viewHeight - (margin << 1));
      titleText.layout(bundle.getText(107), font, display);
      titleText.rewind();
      break;
    case 40: 
      commands.select(0);
      
      commands.findItem(1).setText(selectedName);
      controller.setTexts(bundle.getText(118), bundle.getText(125));
      break;
    case 3: 
      // Loading screen: it unloads group 4 and loads stage 3, and onLoaded then shows nextState.
      controller.setTexts("", "");
      
      bundle.unload(4);
      controller.startLoad(bundle, 3);
      break;
    case 4: 
      // Only non-networked modes start their round here, with a random seed of 0 or 1.
      if (gameMode != 1) {
        startRound(sideChoice, nextRandom(2), false);
      }
      setTop(5);
      break;
    case 5: 
      // A pause that arrived while loading goes straight to the in-game menu.
      if (interruptPending) {
        setTop(6);
        break;
      }
      if (gameMode == 1) {
        controller.setTexts(bundle.getText(118), bundle.getText(124));
      } else {
        controller.setTexts(bundle.getText(118), bundle.getText(126));
      }
      break;
    case 6: 
      buildModeMenu();
      controller.setTexts(bundle.getText(118), bundle.getText(120));
      break;
    case 7: 
      controller.setTexts(bundle.getText(118), bundle.getText(120));
      break;
    case 8: 
    {
      // Row count is 4 fixed rows, plus one when the cursor is on one of the player's own cells in
      // cell state 2. Two more rows are added when that side's reserve is below 50 and when it is
      // above 0. For example, reserve 0 gives 5 rows and reserve 30 gives 7.
      boolean belowLimit = false;
      boolean hasReserve = false;
      int i = 4;
      boolean ownCell = board.getCellType(player.getCursorX(), player.getCursorY()) == player.side;
      boolean onBase = ownCell && (board.getCellState(player.getCursorX(), player.getCursorY()) == 2);
      if (onBase)
      {
        i++;
        belowLimit = board.reserve[player.side] < 50;
        hasReserve = board.reserve[player.side] > 0;
        if (belowLimit) {
          i++;
        }
        if (hasReserve) {
          i++;
        }
      }
      // The height cap removes a title band and the top message band from the screen height.
      menu.init(i, menuFont, 0, 0, -1, Math.min((menuFont.lineHeight() + 2) * i, display.viewHeight - (font.lineHeight() + (margin << 1)) - (font.lineHeight() + (margin << 3) + 4)), display);
      
      menu.addItem(bundle.getText(73), 73, null);
      menu.addItem(bundle.getText(69), 69, null);
      menu.addItem(bundle.getText(40), 40, null);
      if (onBase)
      {
        if (belowLimit) {
          menu.addItem(bundle.getText(71), 71, null);
        }
        menu.addItem(bundle.getText(72), 72, null);
        if (hasReserve) {
          menu.addItem(bundle.getText(70), 70, null);
        }
      }
      menu.addItem(bundle.getText(120), 120, null);
      menu.align = 0;
      
      fitMenuWidth(menu, 38 + player.side);
      menu.center();
      // The list is placed just below the top message band and its title.
      menu.y = ((font.lineHeight() << 1) + (margin << 3));
      
      controller.setTexts(bundle.getText(118), bundle.getText(120));
      
      break;
    }
    case 9: 
      controller.setTexts("", "");
      
      player.zoom();
      break;
    case 10: 
      controller.setTexts(bundle.getText(119), bundle.getText(120));
      if ((controller.isRepeatEnabled()) && (effectsOn)) {
        controller.playTrack(bundle.getSoundId(0));
      }
      player.startBattle();
      break;
    case 17: 
      controller.setTexts(bundle.getText(119), bundle.getText(120));
      message = "";
      advanceTutorial(15);
      // The score tally restarts: the first step lasts 500 ms and both sides' totals start from
      // zero.
      roundTimer = 500;
      roundIndex = 0;
      for (int j = 0; j < 2; j++)
      {
        partialScores[j] = 0;totalScores[j] = 0;
      }
      display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
      if (gameMode == 2)
      {
        // Only winning the next uncleared scenario (scenarioId equal to campaignLevel + 1) raises
        // campaignLevel; replaying an earlier one changes nothing. For example, with 3 cleared,
        // winning scenario 4 makes it 4, and the new value is saved at once.
        if ((board.winner == player.side) && (board.scenarioId == campaignLevel + 1))
        {
          campaignLevel += 1;
          if ((campaignLevel == 16) && (musicOn)) {
            controller.playTrack(bundle.getSoundId(2));
          }
          saveSettings(saveData());
        }
      }
      else {
        // Other modes compute the winner and roundScore now, before the tally animation needs
        // them.
        resolveRound();
      }
      if (gameMode == 1) {
        lobby.hangUp();
      }
      break;
    case 18: 
    {
      // The menu gets an extra row, 214, while the lobby is connected.
      int j = lobby.isConnected() ? 6 : 5;
      
      menu.init(j, menuFont, 0, 0, -1, calcListHeight(j), display);
      
      menu.addItem(bundle.getText(5), 5, null);
      menu.addItem(bundle.getText(6), 6, null);
      menu.addItem(bundle.getText(7), 7, null);
      menu.addItem(bundle.getText(17), 17, null);
      if (lobby.isConnected()) {
        menu.addItem(bundle.getText(214), 214, null);
      }
      menu.addItem(bundle.getText(122), 122, null);
      menu.align = 0;
      fitMenuWidth(menu, 4);
      
      menu.setPosition(display.viewWidth - menu.width - (margin << 1), display.viewHeight - menu.height - margin - 1);
      
      controller.setTexts(bundle.getText(118), bundle.getText(122));
      break;
    }
    case 19: 
    {
      int j = lobby.isConnected() ? 4 : 3;
      
      menu.init(j, menuFont, 0, 0, -1, calcListHeight(j), display);
      
      menu.addItem(bundle.getText(10), 10, null);
      menu.addItem(bundle.getText(11), 11, null);
      if (lobby.isConnected()) {
        menu.addItem(bundle.getText(213), 213, null);
      }
      menu.addItem(bundle.getText(120), 120, null);
      menu.align = 0;
      fitMenuWidth(menu, 5);
      
      menu.setPosition(display.viewWidth - menu.width - (margin << 1), display.viewHeight - menu.height - (margin << 1));
      
      controller.setTexts(bundle.getText(118), bundle.getText(120));
      break;
    }
    case 20: 
    {
      // Row 0 (id 0) plus one row per cleared level and the next one, with at most 16 levels. For
      // example, campaignLevel 0 gives 2 rows.
      int j = Math.min(campaignLevel + 2, 17);
      
      // The visible height is capped at five rows, so longer lists scroll.
      menu.init(j, menuFont, 0, 0, -1, calcListHeight(Math.min(j, 5)), display);
      
      menu.addItem(bundle.getText(9), 0, null);
      // Levels 1 to 8 are labelled S1 to S8 and levels 9 to 16 R1 to R8. Each item id equals its
      // level number, which chooseLevel receives.
      for (int i = 0; i < Math.min(j - 1, 16); i++) {
        if (i < 8) {
          menu.addItem("S" + (i + 1) + ":" + bundle.getText(127 + i), i + 1, null);
        } else {
          menu.addItem("R" + (i - 7) + ":" + bundle.getText(127 + i), i + 1, null);
        }
      }
      menu.align = 0;
      fitMenuWidth(menu, 10);
      
      menu.center();
      
      // Re-highlights the level chosen last time.
      menu.select(selectedIndex);
      
      controller.setTexts(bundle.getText(118), bundle.getText(120));
      break;
    }
    case 21: 
    {
      // A networked game leaves out the side and speed rows, keeping start, battlefield and back.
      int j = gameMode == 1 ? 3 : 5;
      
      menu.init(j, menuFont, 0, 0, -1, Math.min((menuFont.lineHeight() + 2) * j, display.viewHeight - ((font.lineHeight() << 1) + margin * 6 + 4)), display);
      
      menu.addItem(bundle.getText(88), 88, null);
      int i;
      if (gameMode != 1)
      {
        // Each option row shows, and returns, the text id of its current value; for example,
        // battlefieldChoice 2 gives id 59.
        i = 38 + sideChoice;
        menu.addItem(bundle.getText(i), i, null);
      }
      i = 57 + battlefieldChoice;
      menu.addItem(bundle.getText(i), i, null);
      if (gameMode != 1)
      {
        i = 61 + speedChoice;
        menu.addItem(bundle.getText(i), i, null);
      }
      menu.addItem(bundle.getText(120), 120, null);
      menu.align = 0;
      fitMenuWidth(menu, 83);
      
      menu.setPosition(display.viewWidth - menu.width - (margin << 1), display.viewHeight - menu.height - margin * 3 - 1 - font.lineHeight());
      controller.setTexts(bundle.getText(118), bundle.getText(120));
      break;
    }
    case 22: 
    case 23: 
    case 24: 
      // Each option list uses consecutive text ids, and onKey subtracts the first id to get the
      // choice.
      switch (state)
      {
      case 22: 
        menu.init(3, menuFont, 0, 0, -1, calcListHeight(3), display);
        
        menu.addItem(bundle.getText(38), 38, null);
        menu.addItem(bundle.getText(39), 39, null);
        fitMenuWidth(menu, 84);
        break;
      case 23: 
        menu.init(5, menuFont, 0, 0, -1, calcListHeight(5), display);
        for (int i = 0; i < 4; i++) {
          menu.addItem(bundle.getText(57 + i), 57 + i, null);
        }
        fitMenuWidth(menu, 85);
        break;
      case 24: 
        menu.init(3, menuFont, 0, 0, -1, calcListHeight(3), display);
        
        menu.addItem(bundle.getText(61), 61, null);
        menu.addItem(bundle.getText(62), 62, null);
        fitMenuWidth(menu, 86);
        break;
      }
      // All three lists end with the back row.
      menu.addItem(bundle.getText(120), 120, null);
      menu.align = 0;
      menu.setPosition(display.viewWidth - menu.width - (margin << 1), display.viewHeight - menu.height - (margin << 1));
      
      controller.setTexts(bundle.getText(118), bundle.getText(120));
      break;
    case 26: 
      menu.init(4, menuFont, 0, 0, -1, calcListHeight(4), display);
      
      menu.addItem(bundle.getText(20), 20, null);
      menu.addItem(bundle.getText(21), 21, null);
      menu.addItem(bundle.getText(22), 22, null);
      menu.addItem(bundle.getText(120), 120, null);
      menu.align = 0;
      fitMenuWidth(menu, 6);
      
      menu.setPosition(display.viewWidth - menu.width - (margin << 1), display.viewHeight - menu.height - (margin << 1));
      
      controller.setTexts(bundle.getText(118), bundle.getText(120));
      break;
    case 27: 
      setInfoPanel(27, null);
      
      updatePageKeys(promptText);
      break;
    case 28: 
      setInfoPanel(179, null);
      
      updatePageKeys(promptText);
      break;
    case 29: 
      menu.init(5, menuFont, 0, 0, -1, calcListHeight(5), display);
      
      menu.addItem(bundle.getText(23), 23, null);
      menu.addItem(bundle.getText(24), 24, null);
      menu.addItem(bundle.getText(25), 25, null);
      menu.addItem(bundle.getText(26), 26, null);
      menu.addItem(bundle.getText(120), 120, null);
      menu.align = 0;
      fitMenuWidth(menu, 22);
      
      menu.setPosition(display.viewWidth - menu.width - (margin << 1), display.viewHeight - menu.height - margin - 1);
      
      controller.setTexts(bundle.getText(118), bundle.getText(120));
      break;
    case 30: 
      setInfoPanel(28, bundle.getImage(13));
      
      updatePageKeys(promptText);
      break;
    case 31: 
      setInfoPanel(29, bundle.getImage(13));
      
      updatePageKeys(promptText);
      break;
    case 32: 
      setInfoPanel(30, bundle.getImage(10));
      
      updatePageKeys(promptText);
      break;
    case 33: 
      setInfoPanel(31, bundle.getImage(23));
      
      updatePageKeys(promptText);
      break;
    case 34: 
      buildMainMenu();
      controller.setTexts(bundle.getText(118), bundle.getText(120));
      break;
    case 35: 
      controller.setTexts(bundle.getText(123), bundle.getText(120));
      titleText.setBounds(margin, font.lineHeight() + margin * 3, display.viewWidth - 10 - (margin << 1) - 2, display.viewHeight - (font.lineHeight() + (margin << 2)));
      
      titleText.layout(bundle.getText(3), font, display);
      titleText.rewind();
      break;
    case 36: 
      // The opening briefing forces side 0. Campaign levels 1 to 8 use side 1 and levels 9 to 16
      // use side 0, with briefing ids starting at 180.
      if (selectedIndex == 0)
      {
        sideChoice = 0;
        bodyText.layout(bundle.getText(32), font, display);
      }
      else
      {
        sideChoice = selectedIndex <= 8 ? 1 : 0;
        bodyText.layout(bundle.getText(180 + selectedIndex - 1), font, display);
      }
      bodyText.pageIndex = 0;
      updatePageKeys(bodyText);
      break;
    case 37: 
      buildConfirmMenu();
      controller.setTexts(bundle.getText(118), bundle.getText(120));
      break;
    case 42: 
      // The language list is built only when the locale did not decide the language.
      if ((useDefaultLanguage) && (bundle.languageCount > 1))
      {
        int start = 0;
        int id = 1;
        boolean done = false;
        int count = bundle.languageCount;
        String str = bundle.getText(0);
        menu.init(count, menuFont, 0, 0, -1, calcListHeight(count), display);
        // language names are separated by '|'
        do
        {
          int end;
          // Each name before a '|' gets the next id starting at 1, and the last name is added
          // after the loop. So "A|B|C" gives A=1, B=2 and C=3, and onKey stores id - 1.
          if ((end = str.indexOf('|', start)) == -1)
          {
            done = true;
          }
          else
          {
            String name = str.substring(start, end);
            menu.addItem(name, id++, null);
            start = end + 1;
          }
        } while (!done);
        String name = str.substring(start);
        menu.addItem(name, id, null);
        menu.align = 0;
        fitMenuWidth(menu, 1);
        menu.center();
      }
      // Before any language is saved, the right key shows text 122; afterwards it shows 120.
      if (savedLanguage == -1) {
        controller.setTexts(bundle.getText(118), bundle.getText(122));
      } else {
        controller.setTexts(bundle.getText(118), bundle.getText(120));
      }
      break;
    case 41: 
      roundTimer = 500;
      roundIndex = 0;
      // Five rows, each with a fade step and a hold step counted in onTick.
      tableRows = 5;
      controller.setTexts(bundle.getText(119), bundle.getText(120));
      break;
    case 43: 
      infoText.setBounds(display.viewWidth >> 3, 0, display.viewWidth - (display.viewWidth >> 2), display.viewHeight);
      
      infoText.layout(resultText, font, display);
      // The popup text is centred vertically; with a 160 px view, 3 lines of 12 px start at y 62.
      infoText.y = (display.viewHeight - infoText.pageCount * font.lineHeight() >> 1);
      break;
    case 50: 
      controller.setTexts("", "");
      // Game assets: groups 0 and 3 are dropped before stage 4 loads, and onLoaded finishes that
      // stage by setting state 4.
      bundle.unload(0);
      bundle.unload(3);
      controller.startLoad(bundle, 4);
      break;
    case 52: 
      controller.setTexts("", "");
      controller.startLoad(bundle, 2);
      break;
    default: 
      // Any other state belongs to the lobby.
      if (lobby != null) {
        lobby.handleMenuAction(state, previous);
      }
      break;
    }
    updateStatusText();
  }
  
  public final void buildConfirmMenu()
  {
    // Two-row list with ids 36 and 37, sized for exactly two rows.
    menu.init(2, menuFont, 0, 0, -1, menuFont.lineHeight() + 2 << 1, display);
    menu.addItem(bundle.getText(36), 36, null);
    menu.addItem(bundle.getText(37), 37, null);
    menu.align = 2;
    fitMenuWidth(menu, 56);
    // The width is then forced to the title text 56, replacing whatever fitMenuWidth chose.
    menu.width = font.textWidth(bundle.getText(56));
    // Centred on screen, with the vertical centre moved down by half a title band so that box and
    // title together sit in the middle.
    menu.setPosition(display.viewWidth - menu.width >> 1, display.viewHeight - menu.height + font.lineHeight() + (margin << 1) >> 1);
  }
  
  /**
   * Sets losses to 1 for the board winner, then weights each side's counters: scoreA x100, scoreB
   * x300, kills x400, losses x1000. The larger total gives winner and roundScore; a tie goes to
   * the side with losses == 1, otherwise side 1. For example, scoreA {3,2}, scoreB {1,0}, kills
   * {2,1} and winner 0 give 2400 against 600.
   */
  public final void resolveRound()
  {
    if (board.winner >= 0) {
      board.losses[board.winner] = 1;
    }
    int score0 = board.scoreA[0] * 100 + board.scoreB[0] * 300 + board.kills[0] * 400 + board.losses[0] * 1000;
    int score1 = board.scoreA[1] * 100 + board.scoreB[1] * 300 + board.kills[1] * 400 + board.losses[1] * 1000;
    if (score0 == score1)
    {
      board.winner = (board.losses[0] == 1 ? 0 : 1);
      roundScore = score0;
    }
    else
    {
      board.winner = (score0 > score1 ? 0 : 1);
      roundScore = Math.max(score0, score1);
    }
    highScoreSlot = -1;
    // No high-score slot is sought when the local player lost; in a networked game the score goes
    // to the lobby instead.
    if (board.winner != player.side) {
      return;
    }
    if (gameMode == 1)
    {
      lobby.submitScore();
      
      return;
    }
    // The table is in descending order, so the first entry not above roundScore is the slot. A
    // score below all five leaves -1.
    for (int k = 0; k < 5; k++) {
      if (roundScore >= highScores[k])
      {
        highScoreSlot = k;
        if (musicOn) {
          controller.playTrack(bundle.getSoundId(2));
        }
        return;
      }
    }
  }
  
  /**
   * Cleans up a state as it leaves the stack. peek(0) is used to act according to the state that
   * remains.
   */
  public final void onStackDiscard(int state)
  {
    switch (state)
    {
    case 27: 
    case 28: 
    case 30: 
    case 31: 
    case 32: 
    case 33: 
      promptText.clear();
      break;
    case 17: 
      // Restores white text after the tally, which fades the font colour, and switches tutorial
      // hints off.
      font.color = 16777215;
      tutorialStep = -1;
      break;
    case 42: 
      // Leaving the language list at startup continues with load stage 1; when it was opened from
      // state 34, nothing more is needed.
      if (peek(0) != 34) {
        controller.startLoad(bundle, 1);
      }
      break;
    case 21: 
      message = "";
      break;
    case 54: 
    case 35: 
      titleText.clear();
      break;
    case 37: 
      switch (peek(0))
      {
      // After the confirmation, the first choice resets and saves all settings when the list below
      // is state 34, and exits when it is state 18 or the startup language list.
      case 34: 
        if (confirmChoice == 36)
        {
          resetSettings();
          
          saveSettings(saveData());
          buildMainMenu();
        }
        break;
      case 18: 
      case 42: 
        if (confirmChoice == 36) {
          exit();
        }
        break;
      }
      break;
    case 36: 
      bodyText.clear();
    }
  }
  
  public final boolean isSelectKey(int key)
  {
    if ((key == 13) || (key == 5)) {
      return true;
    }
    return false;
  }
  
  /**
   * Maps keys to paging directions: select keys 13 and 5 give 1, key 14 gives 0, and any other key
   * gives -1, which callers ignore.
   */
  public final int keyToChoice(int key)
  {
    if (isSelectKey(key)) {
      return 1;
    }
    if (key == 14) {
      return 0;
    }
    return -1;
  }
  
  /**
   * Lays promptText below a title band as tall as the larger of the icon and a text line, then
   * returns to the first page.
   */
  private void setInfoPanel(int textId, TileImage icon)
  {
    int i = Math.max(icon == null ? font.lineHeight() : icon.tileHeight, font.lineHeight());
    
    promptText.setBounds(margin, i + margin * 3, display.viewWidth - (margin << 1) - 2, display.viewHeight - (i + (margin << 2)));
    
    promptText.scrollbarWidth = 0;
    promptText.layout(bundle.getText(textId), font, display);
    promptText.pageIndex = 0;
  }
  
  /**
   * Only ever widens: the list becomes at least as wide as the title text plus margins, plus the
   * scrollbar when not all rows fit.
   */
  private void fitMenuWidth(ListMenu list, int textId)
  {
    int i;
    if ((i = font.textWidth(bundle.getText(textId)) + (margin << 1) + (list.count > list.visibleRows ? list.scrollbarWidth : 0)) > list.width) {
      list.width = i;
    }
  }
  
  /**
   * State 34 list: row 12, the music toggle, an optional effects toggle (when sound 0 exists), an
   * optional language row, row 19 and back. Each toggle carries the id of its current value, so
   * onKey matches either id. The music row is always row 1 and the effects row row 2.
   */
  private void buildMainMenu()
  {
    int i = 4;
    if (bundle.getSoundId(0) != -1) {
      i++;
    }
    if ((useDefaultLanguage) && (bundle.languageCount > 1)) {
      i++;
    }
    menu.init(i, menuFont, 0, 0, -1, calcListHeight(i), display);
    menu.align = 0;
    
    menu.addItem(bundle.getText(12), 12, null);
    menu.addItem(bundle.getText(musicOn ? 13 : 14), musicOn ? 13 : 14, null);
    if (bundle.getSoundId(0) != -1) {
      menu.addItem(bundle.getText(effectsOn ? 15 : 16), effectsOn ? 15 : 16, null);
    }
    if ((useDefaultLanguage) && (bundle.languageCount > 1)) {
      menu.addItem(bundle.getText(18), 18, null);
    }
    menu.addItem(bundle.getText(19), 19, null);
    menu.addItem(bundle.getText(120), 120, null);
    
    fitMenuWidth(menu, 7);
    menu.setPosition(display.viewWidth - menu.width - (margin << 1), display.viewHeight - menu.height - margin - 1);
  }
  
  /**
   * In-game menu (state 6): back (120), text 67 in mode 2 only, the effects toggle when sound 0
   * exists, and 33. The effects row is therefore row 2 in mode 2 and row 1 otherwise, which onKey
   * relies on when reselecting it.
   */
  private void buildModeMenu()
  {
    int i = 2;
    if (bundle.getSoundId(0) != -1) {
      i++;
    }
    if (gameMode == 2) {
      i++;
    }
    menu.init(i, menuFont, 0, 0, -1, Math.min((menuFont.lineHeight() + 2) * i, display.viewHeight - (font.lineHeight() + (margin << 1)) - (font.lineHeight() + (margin << 3) + 4)), display);
    
    menu.addItem(bundle.getText(120), 120, null);
    if (gameMode == 2) {
      menu.addItem(bundle.getText(67), 67, null);
    }
    if (bundle.getSoundId(0) != -1) {
      menu.addItem(bundle.getText(effectsOn ? 15 : 16), effectsOn ? 15 : 16, null);
    }
    menu.addItem(bundle.getText(33), 33, null);
    menu.align = 0;
    
    fitMenuWidth(menu, 38 + player.side);
    menu.center();
    menu.y = ((font.lineHeight() << 1) + (margin << 3));
  }
  
  private void drawFramedMenu(int titleId)
  {
    drawBox(menu.x - 1, menu.y - 1, menu.width + 2, menu.height + 2, titleId, null, null, -1, -1, true);
    
    menu.paint();
  }
  
  /**
   * Moves pager one page forward or back, where pageIndex is the first line shown. It returns
   * false at either end so callers can leave the screen. With 12 lines and 5 per page the starts
   * are 0, 5 and 10, and moving forward from 10 fails.
   */
  private boolean advanceScroll(TextPaginator pager, boolean forward)
  {
    if (forward)
    {
      if (pager.pageIndex + pager.linesPerPage < pager.pageCount)
      {
        pager.pageIndex += pager.linesPerPage;
        
        display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
        updatePageKeys(pager);
        return true;
      }
    }
    else if (pager.pageIndex - pager.linesPerPage >= 0)
    {
      pager.pageIndex -= pager.linesPerPage;
      
      display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
      updatePageKeys(pager);
      return true;
    }
    return false;
  }
  
  public final void handleNameEntryKey(int key)
  {
    // A result of 2 submits the form, -1 cancels back to state 19, and any other result updates
    // the right soft key for whichever item is active.
    switch (commands.handleKey(key))
    {
    case 2: 
      int i;
      // findFreeSlot returning -1 lets the entry through. Otherwise that item is selected and a
      // popup shows text 217 for item 1 or 49 for any other item.
      if ((i = commands.findFreeSlot()) == -1)
      {
        if (highScoreSlot != -1)
        {
          // Entries from index 3 down to the slot shift one place lower and the fifth is dropped.
          // For slot 1, entry 3 moves to 4, 2 to 3 and 1 to 2 before the new score is written.
          for (int j = 3; j >= highScoreSlot; j--)
          {
            highScores[(j + 1)] = highScores[j];
            highScoreNames[(j + 1)] = highScoreNames[j];
          }
          highScores[highScoreSlot] = roundScore;
          highScoreNames[highScoreSlot] = commands.findItem(1).getText();
          
          selectedName = highScoreNames[highScoreSlot];
        }
        saveSettings(saveData());
        
        // After saving, the high-score table is shown through the loading state.
        nextState = 41;
        push(3);
      }
      else
      {
        commands.select(i);
        
        resultText = bundle.getText(i == 1 ? 217 : 49);
        push(43);
      }
      break;
    case -1: 
      nextState = 19;
      setTop(3);
      break;
    default: 
      if (commands.findItem(1).active) {
        controller.setTexts(bundle.getText(118), bundle.getText(121));
      } else {
        controller.setTexts(bundle.getText(118), bundle.getText(120));
      }
      break;
    }
  }
  
  private void updatePageKeys(TextPaginator pager)
  {
    // The left soft key shows text 119 while more pages follow and 123 on the last page.
    if (pager.pageIndex + pager.linesPerPage < pager.pageCount) {
      controller.setTexts(bundle.getText(119), bundle.getText(120));
    } else {
      controller.setTexts(bundle.getText(123), bundle.getText(120));
    }
  }
  
  /**
   * Levels up to 16 open their briefing. The value after the last level returns to state 19
   * through the loading state.
   */
  private void chooseLevel(int level)
  {
    if (level <= 16)
    {
      selectedIndex = level;
      setTop(36);
    }
    else
    {
      nextState = 19;
      setTop(3);
    }
  }
  
  /**
   * Routes a key according to the current state and returns false in every case. Back (key 14) is
   * handled first. States that clear consumed let the key fall through to the general switch,
   * where paging screens read it through keyToChoice as the previous page.
   */
  public final boolean onKey(int key)
  {
    boolean consumed = true;
    // Keys are ignored while any load is running.
    if (controller.getLoadPercent() != 100) {
      return false;
    }
    if (key == 14)
    {
      switch (peek(0))
      {
      case 5: 
        // Back opens the in-game menu unless this side's countdown is 8.
        if (board.countdown[player.side] != 8) {
          setTop(6);
        }
        break;
      case 6: 
        setTop(5);
        break;
      case 7: 
        // Back from state 7 puts the cursor back on the stored cell and cancels a countdown of 7
        // set by action 72.
        player.setCursor(board.selectedX[player.side], board.selectedY[player.side]);
        if (board.countdown[player.side] == 7) {
          board.countdown[player.side] = 0;
        }
        setTop(8);
        break;
      case 8: 
        board.clearPending();
        setTop(5);
        break;
      case 19: 
      case 34: 
      case 26: 
        setTop(18);
        break;
      case 35: 
        pop();
        break;
      case 36: 
        if (!advanceScroll(bodyText, false)) {
          // On the first page, close the briefing when it was opened from the in-game menu;
          // otherwise return to the level list.
          if (peek(1) == 6)
          {
            pop(); break;
          }
          nextState = 20;
          setTop(3);
        }
        break;
      case 20: 
        setTop(19);
        break;
      case 21: 
        if (gameMode == 1) {
          lobby.closeSession();
        }
        setTop(19);
        break;
      case 11: 
        setTop(21);
        break;
      case 41: 
        pop();
        if (peek(0) == 40)
        {
          nextState = 19;
          setTop(3);
        }
        break;
      case 29: 
        setTop(26);
        break;
      case 9: 
      case 10: 
      case 27: 
      case 28: 
      case 30: 
      case 31: 
      case 32: 
      case 33: 
        consumed = false;
        break;
      case 22: 
      case 23: 
      case 24: 
        setTop(21);
        break;
      case 42: 
        // Opened from state 34, the language list simply closes. At startup, back asks for
        // confirmation, and the first choice exits.
        if (peek(1) == 34)
        {
          pop(); break;
        }
        push(37);
        break;
      case 37: 
      case 38: 
        confirmChoice = 37;
        pop();
        break;
      case 1: 
      case 2: 
      case 51: 
      case 54: 
        exit();
        break;
      case 17: 
        nextState = 19;
        setTop(3);
        break;
      case 40: 
      case 43: 
        consumed = false;
        break;
      default: 
        if (!lobby.handleSelection(key)) {
          push(37);
        }
        break;
      }
      if (consumed) {
        return false;
      }
    }
    int i;
    switch (peek(0))
    {
    case 1: 
      setTop(2);
      break;
    case 2: 
      // Skip to state 51 when the logo and banner images do not fit on screen together.
      if (bundle.getImage(1).tileHeight + bundle.getImage(2).tileHeight > display.viewHeight) {
        setTop(51);
      } else {
        setTop(54);
      }
      break;
    case 51: 
      setTop(54);
      break;
    case 18: 
      switch (i = menu.handleKey(key))
      {
      case 5: 
        setTop(19);
        break;
      case 6: 
        setTop(26);
        break;
      case 7: 
        setTop(34);
        break;
      case 122: 
        if (gameMode == 1) {
          lobby.closeSession();
        }
        push(37);
        break;
      case 214: 
        setTop(45);
        break;
      case 17: 
        push(41);
        break;
      }
      break;
    case 19: 
      switch (i = menu.handleKey(key))
      {
      case 10: 
        gameMode = 2;
        
        setTop(20);
        break;
      case 11: 
        gameMode = 0;
        
        setTop(21);
        break;
      case 9: 
        gameMode = 2;
        
        // The opening briefing is laid out directly with side 0.
        selectedIndex = 0;
        sideChoice = 0;
        bodyText.layout(bundle.getText(32), font, display);
        setTop(36);
        break;
      case 213: 
        gameMode = 1;
        
        setTop(49);
        break;
      case 120: 
        setTop(18);
      }
      break;
    case 20: 
      if ((i = menu.handleKey(key)) >= 0) {
        chooseLevel(i);
      }
      break;
    case 21: 
      switch (i = menu.handleKey(key))
      {
      case 38: 
      case 39: 
        setTop(22);
        break;
      case 57: 
      case 58: 
      case 59: 
      case 60: 
        setTop(23);
        break;
      case 61: 
      case 62: 
        setTop(24);
        break;
      case 88: 
        // Single-round levels use ids 101 to 104, one per battlefield.
        selectedIndex = (101 + battlefieldChoice);
        if (gameMode == 1) {
          setTop(11);
        } else {
          setTop(50);
        }
        break;
      case 120: 
        if (gameMode == 1) {
          lobby.closeSession();
        }
        setTop(19);
      }
      break;
    case 22: 
      switch (i = menu.handleKey(key))
      {
      case 38: 
      case 39: 
        // Option ids are consecutive, so the choice is the id minus the first id; it is saved at
        // once.
        sideChoice = (i - 38);
        saveSettings(saveData());
        setTop(21);
        break;
      case 120: 
        setTop(21);
      }
      break;
    case 23: 
      switch (i = menu.handleKey(key))
      {
      case 57: 
      case 58: 
      case 59: 
      case 60: 
        battlefieldChoice = (i - 57);
        saveSettings(saveData());
        setTop(21);
        break;
      case 120: 
        setTop(21);
      }
      break;
    case 24: 
      switch (i = menu.handleKey(key))
      {
      case 61: 
      case 62: 
        speedChoice = (i - 61);
        saveSettings(saveData());
        setTop(21);
        break;
      case 120: 
        setTop(21);
      }
      break;
    case 26: 
      switch (i = menu.handleKey(key))
      {
      case 20: 
        setTop(27);
        break;
      case 21: 
        setTop(28);
        break;
      case 22: 
        setTop(29);
        break;
      case 120: 
        setTop(18);
      }
      break;
    case 27: 
    case 28: 
      if (((i = keyToChoice(key)) != -1) && (!advanceScroll(promptText, i == 1))) {
        setTop(26);
      }
      break;
    case 29: 
      switch (i = menu.handleKey(key))
      {
      case 23: 
        setTop(30);
        break;
      case 24: 
        setTop(31);
        break;
      case 25: 
        setTop(32);
        break;
      case 26: 
        setTop(33);
        break;
      case 120: 
        setTop(26);
      }
      break;
    case 30: 
    case 31: 
    case 32: 
    case 33: 
      if (((i = keyToChoice(key)) != -1) && (!advanceScroll(promptText, i == 1))) {
        setTop(29);
      }
      break;
    case 35: 
      if (isSelectKey(key)) {
        setTop(34);
      } else {
        titleText.handleKey(key);
      }
      break;
    case 34: 
      switch (i = menu.handleKey(key))
      {
      case 12: 
        push(35);
        break;
      case 18: 
        push(42);
        break;
      case 13: 
      case 14: 
      {
        musicOn = (!musicOn);
        saveSettings(saveData());
        // Rebuilding the menu resets its scroll, so the old top row and the toggled row's index
        // are restored.
        int savedTop = menu.top;
        buildMainMenu();
        menu.select(1);
        menu.top = savedTop;
        display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
        if (!musicOn) {
          controller.stopPlayer();
        }
        break;
      }
      case 15: 
      case 16: 
      {
        effectsOn = (!effectsOn);
        saveSettings(saveData());
        int savedTop = menu.top;
        buildMainMenu();
        menu.select(2);
        menu.top = savedTop;
        display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
        break;
      }
      case 19: 
        push(37);
        break;
      case 120: 
        setTop(18);
      }
      break;
    case 42: 
      if ((i = menu.handleKey(key)) > 0)
      {
        // Language ids start at 1, so id 1 is language 0.
        savedLanguage = i - 1;
        saveSettings(saveData());
        bundle.language = savedLanguage;
        // Language-dependent layouts are redone: the lobby screen and the width of the name-entry
        // button.
        lobby.layoutScreen();
        
        commands.findItem(2).width = (font.textWidth(bundle.getText(8)) + 2);
        commands.findItem(2).setText(bundle.getText(8));
        
        pop();
      }
      break;
    case 54: 
      if (isSelectKey(key)) {
        setTop(52);
      }
      break;
    case 43: 
      pop();
      break;
    case 36: 
      if ((isSelectKey(key)) && (!advanceScroll(bodyText, true))) {
        if (peek(1) == 6) {
          pop();
        } else {
          setTop(50);
        }
      }
      break;
    case 40: 
      handleNameEntryKey(key);
      break;
    case 41: 
      if (keyToChoice(key) != -1) {
        // On the last step, any key closes the table and returns to state 19 if name entry is
        // below. On earlier steps it ends the current step on the next tick.
        if (roundIndex == (tableRows << 1) - 1)
        {
          pop();
          if (peek(0) == 40) {
            setTop(19);
          }
        }
        else
        {
          roundTimer = 1;
        }
      }
      break;
    case 37: 
    case 38: 
      switch (menu.handleKey(key))
      {
      case 36: 
        confirmChoice = 36;
        pop();
        break;
      case 37: 
        confirmChoice = 37;
        pop();
        break;
      }
      break;
    case 6: 
      switch (menu.handleKey(key))
      {
      case 15: 
      case 16: 
      {
        effectsOn = (!effectsOn);
        saveSettings(saveData());
        int savedTop = menu.top;
        buildModeMenu();
        // Reselects the effects row, whose index depends on whether the mode-2 row is present.
        menu.select(gameMode == 2 ? 2 : 1);
        menu.top = savedTop;
        if (effectsOn) {
          controller.playTrack(bundle.getSoundId(1));
        }
        display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
        break;
      }
      case 33: 
        if (gameMode == 1) {
          lobby.hangUp();
        }
        message = "";
        nextState = 18;
        setTop(3);
        break;
      case 67: 
        push(36);
        break;
      case 120: 
        setTop(5);
        break;
      }
      break;
    case 5: 
      // An interact result of 1 opens the action list for the cursor cell. The three tutorial
      // calls cover whichever of those hint steps is current.
      if (player.interact(key, 0) == 1)
      {
        advanceTutorial(1);
        advanceTutorial(5);
        advanceTutorial(10);
        
        board.countdown[player.side] = 0;
        setTop(8);
      }
      break;
    case 7: 
      player.interact(key, 1);
      break;
    case 8: 
      switch (menu.handleKey(key))
      {
      // Every action clears pending input, resets this side's unit timer and stores a countdown
      // code. All but row 40 also store the cursor cell. Rows 72 and 73 go to state 7 without
      // setting flagged; the others set flagged and return to state 5.
      case 71: 
        advanceTutorial(11);
        
        board.clearPending();
        board.setUnitTimer(player.side, 0);
        board.countdown[player.side] = 5;
        board.selectedX[player.side] = player.getCursorX();
        board.selectedY[player.side] = player.getCursorY();
        board.flagged[player.side] = true;
        
        setTop(5);
        break;
      case 72: 
        advanceTutorial(12);
        
        board.clearPending();
        board.setUnitTimer(player.side, 0);
        board.countdown[player.side] = 7;
        board.selectedX[player.side] = player.getCursorX();
        board.selectedY[player.side] = player.getCursorY();
        
        setTop(7);
        break;
      case 73: 
        advanceTutorial(2);
        
        board.clearPending();
        board.setUnitTimer(player.side, 0);
        board.countdown[player.side] = 1;
        board.selectedX[player.side] = player.getCursorX();
        board.selectedY[player.side] = player.getCursorY();
        player.prepareMove();
        
        setTop(7);
        break;
      case 69: 
        advanceTutorial(6);
        
        board.clearPending();
        board.setUnitTimer(player.side, 0);
        board.countdown[player.side] = 4;
        board.selectedX[player.side] = player.getCursorX();
        board.selectedY[player.side] = player.getCursorY();
        board.flagged[player.side] = true;
        
        setTop(5);
        break;
      case 70: 
        advanceTutorial(14);
        
        board.clearPending();
        board.setUnitTimer(player.side, 0);
        board.countdown[player.side] = 6;
        board.selectedX[player.side] = player.getCursorX();
        board.selectedY[player.side] = player.getCursorY();
        board.flagged[player.side] = true;
        
        setTop(5);
        break;
      case 40: 
        board.clearPending();
        board.setUnitTimer(player.side, 0);
        board.countdown[player.side] = 3;
        board.flagged[player.side] = true;
        
        setTop(5);
        break;
      case 120: 
        setTop(5);
      }
      break;
    case 10: 
      setTop(9);
      break;
    case 17: 
      player.interact(key, 0);
      if (isSelectKey(key)) {
        // In mode 2, a win on level 1 or above opens the next level through chooseLevel, which
        // returns to the menu after level 16. Anything else returns to state 19.
        if (gameMode == 2)
        {
          if ((board.winner == player.side) && (selectedIndex > 0))
          {
            chooseLevel(selectedIndex + 1);
          }
          else
          {
            nextState = 19;
            setTop(3);
          }
        }
        else if (roundIndex == 8)
        {
          if (gameMode == 1) {
            nextState = 45;
          } else if (highScoreSlot == -1) {
            nextState = 19;
          } else {
            nextState = 40;
          }
          setTop(3);
        }
        else
        {
          roundTimer = 1;
        }
      }
      break;
    default: 
      if (lobby != null) {
        lobby.handleSelection(key);
      }
      break;
    }
    updateStatusText();
    return false;
  }
  
  /**
   * Per-tick update: the popup timer, the loading-bar repaint and message scrolling, then one step
   * for the current state.
   */
  public final void onTick(int elapsed)
  {
    if (popupTimer > 0)
    {
      popupTimer -= elapsed;
      if (popupTimer <= 0)
      {
        display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
        popupTimer = 0;
      }
    }
    if (controller.getLoadPercent() != 100)
    {
      // While loading, only the progress strip at the bottom is repainted.
      int barHeight = font.lineHeight() + 3;
      int barY = display.viewHeight - barHeight;
      display.addDirtyRect(0, barY, display.viewWidth, barHeight);
      return;
    }
    tickMessage(elapsed);
    // The in-game menu reached through a pause needs one full repaint.
    if ((interruptPending) && (peek(0) == 6))
    {
      display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
      interruptPending = false;
    }
    switch (peek(0))
    {
    case 54: 
      pauseTimer += elapsed;
      if (pauseTimer > 1000) {
        if (titleText.scrollForward())
        {
          if (pauseTimer > 3000) {
            setTop(52);
          }
        }
        else
        {
          display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
          pauseTimer = 0;
        }
      }
      break;
    case 51: 
    case 1: 
    case 2: 
      if (pauseTimer > 0)
      {
        pauseTimer -= elapsed;
        if (pauseTimer <= 0)
        {
          pauseTimer = 0;
          switch (peek(0))
          {
          case 1: 
            setTop(2);
            break;
          case 2: 
            if (bundle.getImage(1).tileHeight + bundle.getImage(2).tileHeight > display.viewHeight) {
              setTop(51);
            } else {
              setTop(54);
            }
            break;
          case 51: 
            setTop(54);
          }
          return;
        }
      }
      break;
    case 8: 
    case 7: 
    case 6: 
    case 5: 
      // A pause received during play moves to the in-game menu before anything else advances.
      if (interruptPending)
      {
        setTop(6);
        
        return;
      }
      // Time stands still in the in-game menu, except in a networked game.
      if ((gameMode == 1) || (peek(0) != 6))
      {
        board.advanceTime(elapsed);
        for (int i = 0; i < 2; i++)
        {
          players[i].update(elapsed);
          // Role 1 players, the ones startRound stores in computerPlayer, act on every tick.
          if (players[i].role == 1) {
            players[i].onSelect(i);
          }
        }
        // The round ends only from state 5, once both unit timers are idle and neither side is
        // marked defeated.
        if ((board.isGameOver()) && (peek(0) == 5) && (board.getUnitTimer(0) == 0) && (board.getUnitTimer(1) == 0) && (!board.defeated[0]) && (!board.defeated[1]))
        {
          setTop(17);
          return;
        }
      }
      break;
    case 41: 
    case 46: 
      if (roundTimer > 0)
      {
        roundTimer -= elapsed;
        if (roundTimer <= 0)
        {
          roundTimer = 0;
          roundIndex += 1;
          // The index is clamped at the last step so the final row stays on screen.
          if (roundIndex == tableRows << 1) {
            roundIndex -= 1;
          }
        }
      }
      // Odd steps hold a row for 4000 ms and even steps fade for 1000 ms; with 5 rows the steps
      // run from 0 to 9.
      if (roundTimer == 0)
      {
        if (roundIndex % 2 == 1) {
          roundTimer = 4000;
        } else {
          roundTimer = 1000;
        }
      }
      display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
      break;
    case 10: 
    case 9: 
    case 17: 
      board.advanceTime(elapsed);
      player.update(elapsed);
      // Tally: odd steps 1, 3, 5 and 7 each count one category over 4000 ms. Reaching 2, 4, 6 or 8
      // adds that category to totalScores in full and clears partialScores. Step 8 ends the tally.
      if ((gameMode != 2) && (roundIndex < 8))
      {
        if (roundTimer > 0)
        {
          roundTimer -= elapsed;
          if (roundTimer <= 0)
          {
            roundTimer = 0;
            roundIndex += 1;
            switch (roundIndex)
            {
            case 8: 
              partialScores[0] = 0;totalScores[0] += board.losses[0] * 1000;
              partialScores[1] = 0;totalScores[1] += board.losses[1] * 1000;
              break;
            case 2: 
              partialScores[0] = 0;totalScores[0] += board.scoreA[0] * 100;
              partialScores[1] = 0;totalScores[1] += board.scoreA[1] * 100;
              break;
            case 6: 
              partialScores[0] = 0;totalScores[0] += board.kills[0] * 400;
              partialScores[1] = 0;totalScores[1] += board.kills[1] * 400;
              break;
            case 4: 
              partialScores[0] = 0;totalScores[0] += board.scoreB[0] * 300;
              partialScores[1] = 0;totalScores[1] += board.scoreB[1] * 300;
            }
          }
          if (roundTimer == 0)
          {
            if (roundIndex % 2 == 1) {
              roundTimer = 4000;
            } else {
              roundTimer = 1000;
            }
          }
          else {
            switch (roundIndex)
            {
            case 7: 
              // Linear share of the category: with scoreA 3 and 1000 ms left, 300 x 3000 / 4000 =
              // 225.
              partialScores[0] = (board.losses[0] * 1000 * (4000 - roundTimer) / 4000);
              
              partialScores[1] = (board.losses[1] * 1000 * (4000 - roundTimer) / 4000);
              
              break;
            case 1: 
              partialScores[0] = (board.scoreA[0] * 100 * (4000 - roundTimer) / 4000);
              
              partialScores[1] = (board.scoreA[1] * 100 * (4000 - roundTimer) / 4000);
              
              break;
            case 5: 
              partialScores[0] = (board.kills[0] * 400 * (4000 - roundTimer) / 4000);
              
              partialScores[1] = (board.kills[1] * 400 * (4000 - roundTimer) / 4000);
              
              break;
            case 3: 
              partialScores[0] = (board.scoreB[0] * 300 * (4000 - roundTimer) / 4000);
              
              partialScores[1] = (board.scoreB[1] * 300 * (4000 - roundTimer) / 4000);
              
              break;
            }
          }
        }
        display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
      }
      break;
    case 40: 
      commands.notifyItems(elapsed);
      break;
    default: 
      if (lobby != null) {
        lobby.tick(elapsed);
      }
      break;
    }
  }
  
  /**
   * Draws the framed panel under a title band sized for the icon and paints promptText inside.
   * frameX and frameY pick one frame of the icon, or -1 for the whole image.
   */
  private void drawTextPanel(int titleId, TileImage icon, int frameX, int frameY)
  {
    int i = Math.max(icon == null ? font.lineHeight() : icon.tileHeight, font.lineHeight()) + margin * 3;
    
    drawBox(margin, i, display.viewWidth - (margin << 1), display.viewHeight - i - margin, titleId, null, icon, frameX, frameY, true);
    
    promptText.paint();
  }
  
  public final void drawBackground()
  {
    display.setRgb(11, 11, 11);
    display.fillRect(0, 0, display.viewWidth, display.viewHeight);
    // Image 3 is optional; without it the dark fill stays.
    if (null != bundle.getImage(3)) {
      display.drawImage(bundle.getImage(3), 0, 0);
    }
  }
  
  /**
   * Reveals one table row at a time from the bottom up: step roundIndex shows row tableRows - 1 -
   * roundIndex / 2, so with 5 rows step 0 shows #5 and step 9 shows #1. With tableRows 10, a
   * divider line is drawn and the lobby rating with playerName appears below it.
   */
  public final void drawScoreTable(String[] names, int[] scores)
  {
    boolean ranked = tableRows == 10;
    
    int rows = ranked ? 3 : 2;
    
    int nameWidth = 0;
    for (int row = 0; row < tableRows; row++) {
      if (font.textWidth(names[row]) > nameWidth) {
        nameWidth = font.textWidth(names[row]);
      }
    }
    int entryWidth;
    if (ranked) {
      entryWidth = nameWidth + font.textWidth("#10 ");
    } else {
      entryWidth = nameWidth + font.textWidth("#0 ");
    }
    int fullWidth = (margin << 1) + Math.max(entryWidth, font.textWidth(bundle.getText(ranked ? 214 : 17)));
    int boxHeight = font.lineHeight() * rows + margin * (rows + 1);
    
    int centerX = display.viewWidth >> 1;
    int boxY = (display.viewHeight >> 1) - font.lineHeight() - margin;
    int boxWidth = Math.min(fullWidth, display.viewWidth - (margin << 1) - 2);
    if (ranked) {
      boxHeight += margin;
    }
    font.color = 16777215;
    
    drawBackground();
    
    drawBox(centerX - (boxWidth >> 1), boxY, boxWidth, boxHeight, ranked ? 214 : 17, null, null, -1, -1, true);
    
    int shade;
    // Even steps fade in as roundTimer falls from 500 to 0. Odd steps stay at 255 until their last
    // 500 ms, then fade out, and the final step stays at 255. Text darker than 55 is skipped.
    if (roundIndex < (tableRows << 1) - 1)
    {
      shade = roundTimer * 255 / 500;
      if (roundTimer >= 500) {
        shade = 255;
      }
      if (roundIndex % 2 == 0) {
        shade = 255 - shade;
      }
    }
    else
    {
      shade = 255;
    }
    if (shade >= 55)
    {
      font.color = Painter.rgb(shade, shade, shade);
      if (roundIndex < tableRows << 1)
      {
        int row = tableRows - 1 - (roundIndex >> 1);
        int textY = boxY + margin;
        font.draw(display, "#" + (row + 1) + " " + names[row], centerX, textY, 2);
        textY += (font.lineHeight() + margin);
        font.draw(display, String.valueOf(scores[row]), centerX, textY, 2);
      }
    }
    if (ranked)
    {
      font.color = 16777215;
      int lineY = (display.viewHeight >> 1) - font.lineHeight() + (font.lineHeight() + margin) * (rows - 1);
      
      display.setColor(Painter.rgb(123, 225, 255));
      display.drawHLine(lineY, centerX - (boxWidth >> 1) - 1, boxWidth + 1);
      int textY = lineY + (margin << 1);
      font.draw(display, "#" + lobby.rating + " " + playerName, centerX, textY, 2);
    }
  }
  
  /**
   * Draws the loading bar while loading; otherwise draws the current state's screen and then the
   * message band.
   */
  public final void onRender()
  {
    if (controller.getLoadPercent() < 100)
    {
      int i = font.lineHeight() + 3;
      int j = display.viewHeight - i;
      int k = display.viewWidth;
      
      display.setColor(0);
      display.fillRect(0, 0, k, display.viewHeight - i);
      
      display.setColor(0);
      display.fillRect(0, j, k, i);
      
      display.setRgb(123, 225, 255);
      display.drawRect(0, j, k, i);
      
      display.setRgb(39, 71, 80);
      // The fill width scales with the load percent: a 176 px bar at 50 % fills 87 px.
      display.fillRect(1, j + 1, (k - 2) * controller.getLoadPercent() / 100, i - 2);
      
      font.draw(display, bundle.getText(34), display.viewWidth >> 1, j + 3, 2);
      
      return;
    }
    switch (peek(0))
    {
    case 1: 
      display.setRgb(37, 44, 43);
      display.fillRect(0, 0, display.viewWidth, display.viewHeight);
      display.drawImageCentered(bundle.getImage(0));
      
      break;
    case 2: 
    {
      TileImage logo = bundle.getImage(1);TileImage banner = bundle.getImage(2);
      display.setColor(16777215);
      display.fillRect(0, 0, display.viewWidth, display.viewHeight);
      if (logo.tileHeight + banner.tileHeight > display.viewHeight)
      {
        display.drawImageCentered(logo);
      }
      else
      {
        // The leftover height is split in three, giving equal gaps above the logo, between the
        // images and below the banner.
        int i = (display.viewHeight - logo.tileHeight - banner.tileHeight) / 3;
        int j = display.viewWidth - logo.tileWidth >> 1;
        display.drawImage(logo, j, i);
        j = display.viewWidth - banner.tileWidth >> 1;
        display.drawImage(banner, j, display.viewHeight - banner.tileHeight - i);
      }
      break;
    }
    // Loading states draw nothing here.
    case 3: 
    case 50: 
    case 52: 
      break;
    case 54: 
      display.setColor(0);
      display.fillRect(0, 0, display.viewWidth, display.viewHeight);
      titleText.paint();
      break;
    case 51: 
      display.setColor(16777215);
      display.fillRect(0, 0, display.viewWidth, display.viewHeight);
      display.drawImageCentered(bundle.getImage(2));
      
      break;
    case 5: 
    case 7: 
    case 9: 
      player.paintBoard();
      break;
    case 10: 
      player.drawAll();
      break;
    case 8: 
      player.paintBoard();
      
      drawFramedMenu(74);
      break;
    case 6: 
      player.paintBoard();
      
      drawFramedMenu(38 + player.side);
      break;
    case 18: 
      drawBackground();
      drawFramedMenu(4);
      break;
    case 19: 
      drawBackground();
      drawFramedMenu(5);
      break;
    case 20: 
    {
      int i = Math.min(campaignLevel + 2, 16);
      // The frame height matches the list height of at most five rows.
      int j = (menuFont.lineHeight() + 2) * Math.min(i, 5);
      
      drawBackground();
      drawBox(menu.x, menu.y, menu.width, j, 10, null, null, -1, -1, true);
      
      menu.paint();
      break;
    }
    case 21: 
      drawBackground();
      drawFramedMenu(83);
      break;
    case 22: 
      drawBackground();
      drawFramedMenu(84);
      break;
    case 23: 
      drawBackground();
      drawFramedMenu(85);
      break;
    case 24: 
      drawBackground();
      drawFramedMenu(86);
      break;
    case 26: 
      drawBackground();
      drawFramedMenu(6);
      break;
    case 27: 
      drawTextPanel(20, null, -1, -1);
      break;
    case 29: 
      drawBackground();
      drawFramedMenu(22);
      break;
    case 28: 
      drawTextPanel(21, null, -1, -1);
      break;
    case 30: 
      drawTextPanel(23, bundle.getImage(13), 0, 0);
      break;
    case 31: 
      drawTextPanel(24, bundle.getImage(13), 0, 1);
      break;
    case 32: 
      drawTextPanel(25, bundle.getImage(10), -1, -1);
      break;
    case 33: 
      drawTextPanel(26, bundle.getImage(23), -1, -1);
      break;
    case 34: 
      drawBackground();
      drawFramedMenu(7);
      break;
    case 35: 
    {
      int i = font.lineHeight() + margin * 3;
      drawBox(0, i, display.viewWidth, display.viewHeight - i, 12, null, null, -1, -1, true);
      
      titleText.paint();
      break;
    }
    case 36: 
    {
      int i = font.lineHeight() + margin * 3;
      drawBox(0, i, display.viewWidth, display.viewHeight - i, -1, bundle.getText(67), null, -1, -1, true);
      
      bodyText.paint();
      break;
    }
    case 37: 
      drawBackground();
      drawFramedMenu(56);
      break;
    case 17: 
    {
      player.paintBoard();
      int i;
      int j;
      if (gameMode == 2)
      {
        i = board.winner;
        // In mode 2 the result is a single line chosen by the winning side, in a box titled by
        // whether this player won.
        j = (margin << 1) + Math.max(font.textWidth(board.winner == 0 ? bundle.getText(116) : bundle.getText(117)), font.textWidth(bundle.getText(board.winner == player.side ? 108 : 109)));
        
        int k = font.lineHeight() + margin;
        drawBox((display.viewWidth - j >> 1) - margin, (display.viewHeight - k >> 1) - margin, j + (margin << 1), k + (margin << 1), board.winner == player.side ? 108 : 109, null, null, -1, -1, true);
        
        font.draw(display, i == 0 ? bundle.getText(116) : bundle.getText(117), display.viewWidth >> 1, display.viewHeight - k >> 1, 2);
        
        break;
      }
      // The box grows to fit every category title.
      menuWidth = Math.max(menuWidth, (margin << 1) + font.textWidth(bundle.getText(112)));
      
      menuWidth = Math.max(menuWidth, (margin << 1) + font.textWidth(bundle.getText(113)));
      
      menuWidth = Math.max(menuWidth, (margin << 1) + font.textWidth(bundle.getText(115)));
      
      menuWidth = Math.max(menuWidth, (margin << 1) + font.textWidth(bundle.getText(116)));
      
      menuWidth = Math.max(menuWidth, (margin << 1) + font.textWidth(bundle.getText(117)));
      
      i = margin * 8 + font.lineHeight() * 3;
      // The bar width leaves room for a six-digit total drawn right-aligned.
      j = menuWidth - font.textWidth("000000") - (margin << 1);
      
      int m = display.viewWidth - menuWidth >> 1;
      int n = display.viewHeight - i + (font.lineHeight() + (margin << 1)) >> 1;
      
      font.color = 16777215;
      drawBox(m, n, menuWidth, i, 47, null, null, -1, -1, true);
      
      int i1 = (font.lineHeight() << 1) + margin * 6;
      drawScoreBar(menuWidth, m, n + i - i1, j, 0);
      
      int i2 = font.lineHeight() + margin * 3;
      drawScoreBar(menuWidth, m, n + i - i2, j, 1);
      
      int shade;
      // Same fade rule as drawScoreTable, applied to the category title over the eight tally
      // steps.
      if (roundIndex < 8)
      {
        shade = roundTimer * 255 / 500;
        if (roundTimer >= 500) {
          shade = 255;
        }
        if (roundIndex % 2 == 0) {
          shade = 255 - shade;
        }
      }
      else
      {
        shade = 255;
      }
      if (shade >= 55)
      {
        font.color = Painter.rgb(shade, shade, shade);
        String str;
        if (roundIndex < 2)
        {
          str = bundle.getText(112);
          font.draw(display, str, m + (menuWidth >> 1), n + margin, 2);
        }
        else if ((roundIndex >= 2) && (roundIndex < 4))
        {
          str = bundle.getText(113);
          font.draw(display, str, m + (menuWidth >> 1), n + margin, 2);
        }
        else if ((roundIndex >= 4) && (roundIndex < 6))
        {
          str = bundle.getText(114);
          font.draw(display, str, m + (menuWidth >> 1), n + margin, 2);
        }
        else if ((roundIndex >= 6) && (roundIndex < 8))
        {
          str = bundle.getText(115);
          font.draw(display, str, m + (menuWidth >> 1), n + margin, 2);
        }
        else {
          str = bundle.getText(116 + board.winner);
          
          font.draw(display, str, m + (menuWidth >> 1), n + margin, 2);
        }
      }
      break;
    }
    case 40: 
    {
      MultiTapEditor nameField = commands.findItem(1);
      
      int i = commands.findItem(2).y + commands.findItem(2).height - nameField.y + font.lineHeight() + margin * 3 + (commands.getPadding() << 1);
      
      int j = nameField.x - commands.getPadding() - margin;
      int i4 = nameField.y - commands.getPadding() - font.lineHeight() - (margin << 1);
      
      int i5 = Math.max(nameField.width + (commands.getPadding() << 1) + (margin << 1), font.textWidth(bundle.getText(63)) + (margin << 1));
      
      drawBackground();
      font.color = 16777215;
      drawBox(j, i4, i5, i, screenTier == 0 ? -1 : 63, null, null, -1, -1, true);
      
      font.draw(display, bundle.getText(screenTier == 0 ? 63 : 82), nameField.x, nameField.y - commands.getPadding() - font.lineHeight() - margin, 0);
      display.drawBevelBox(nameField.x - 1, nameField.y - 1, nameField.width + 2, nameField.height + 2, Painter.rgb(50, 50, 50), true);
      MultiTapEditor okField = commands.findItem(2);
      display.drawBevelBox(okField.x - 1, okField.y - 1, okField.width + 2, okField.height + 2, Painter.rgb(50, 50, 50), false);
      commands.paintItems();
      break;
    }
    case 43: 
      drawTiled(infoText.x - margin, infoText.y - margin, infoText.width + (margin << 1), infoText.pageCount * font.lineHeight() + (margin << 1), 22, true);
      
      infoText.paint();
      break;
    case 41: 
      drawScoreTable(highScoreNames, highScores);
      break;
    case 42: 
      display.setRgb(70, 70, 70);
      display.fillRect(0, 0, display.viewWidth, display.viewHeight);
      
      drawFramedMenu(1);
      break;
    default: 
      if (lobby != null) {
        lobby.drawMenu(peek(0));
      }
      break;
    }
    // Top-positioned messages are drawn without a background and only over gameplay states; bottom
    // messages get a tiled band.
    if (message.length() > 0)
    {
      if (messageY == margin)
      {
        if ((peek(0) == 5) || (peek(0) == 8) || (peek(0) == 6) || (peek(0) == 7) || (peek(0) == 17))
        {
          font.draw(display, message, (messageScroll >> 16) + margin, messageY + margin, 0);
          if ((message.length() > 0) && (messageOverflow.length() > 0)) {
            font.draw(display, messageOverflow, (messageScroll >> 16) + margin + font.textWidth(message), messageY + margin, 0);
          }
        }
      }
      else
      {
        drawTiled(0, messageY, display.viewWidth, (margin << 1) + font.lineHeight(), 22, true);
        
        font.draw(display, message, (messageScroll >> 16) + margin, messageY + margin, 0);
        if ((message.length() > 0) && (messageOverflow.length() > 0)) {
          font.draw(display, messageOverflow, (messageScroll >> 16) + margin + font.textWidth(message), messageY + margin, 0);
        }
      }
    }
  }
  
  /**
   * Draws a tiled box with margins around x, y, w, h. When a title id or string is given, it adds
   * a title band above and widens the box to fit the title. The band is as tall as the larger of
   * the icon and a text line. With a 24 px icon, a 12 px line and margin 2, the title offset j is
   * 4 + 24 - 6 = 22, which centres the text vertically in the band.
   */
  public final void drawBox(int x, int y, int w, int h, int titleId, String title, TileImage icon, int frameX, int frameY, boolean framed)
  {
    int i = Math.max(icon == null ? font.lineHeight() : icon.tileHeight, font.lineHeight());
    
    int j = (margin << 1) + i - (icon == null ? 0 : i - font.lineHeight() >> 1);
    if ((titleId >= 0) || (title != null))
    {
      w = Math.max(w, font.textWidth(titleId == -1 ? title : bundle.getText(titleId)) + (margin << 1));
      
      drawTiled(x - margin, y - margin * 3 - i, w + (margin << 1), i + (margin << 1), framed ? 22 : -1, true);
      
      font.draw(display, titleId == -1 ? title : bundle.getText(titleId), x + (w + margin >> 1), y - j, 2);
    }
    drawTiled(x - margin, y - margin - 1, w + (margin << 1), h + (margin << 1) + 1, framed ? 22 : -1, true);
    if (icon != null) {
      if ((frameX != -1) && (frameY != -1)) {
        display.drawImage(icon, x, y - (margin << 1) - i, frameX, frameY);
      } else {
        display.drawImage(icon, x, y - (margin << 1) - i);
      }
    }
  }
  
  /**
   * Fills the rectangle with image imageId: whole tiles first, then clipped tiles for the right
   * column, the bottom row and the corner. For w 50 and 16 px tiles that is 3 full columns and a 2
   * px strip. A missing image draws an outline instead, -1 draws no fill, and framed adds the
   * light border.
   */
  public static final void drawTiled(int x, int y, int w, int h, int imageId, boolean framed)
  {
    TileImage tile;
    if (imageId != -1) {
      if ((tile = bundle.getImage(imageId)) != null)
      {
        int i = w / tile.tileWidth;
        int j = h / tile.tileHeight;
        for (int k = 0; k < j; k++) {
          for (int m = 0; m < i; m++) {
            display.drawImage(tile, x + m * tile.tileWidth, y + k * tile.tileHeight);
          }
        }
        int k = w - i * tile.tileWidth;
        for (int m = 0; m < j; m++) {
          display.drawClipped(tile, x + i * tile.tileWidth, y + m * tile.tileHeight, k, tile.tileHeight, 0, 0);
        }
        int m = h - j * tile.tileHeight;
        for (int n = 0; n < i; n++) {
          display.drawClipped(tile, x + n * tile.tileWidth, y + j * tile.tileHeight, tile.tileWidth, m, 0, 0);
        }
        display.drawClipped(tile, x + i * tile.tileWidth, y + j * tile.tileHeight, k, m, 0, 0);
      }
      else
      {
        display.setColor(Painter.rgb(39, 71, 80));
        display.drawRect(x, y, w, h);
      }
    }
    if (framed)
    {
      display.setColor(Painter.rgb(123, 225, 255));
      display.drawRect(x, y, w, h);
    }
  }
  
  /**
   * Fills a bar in proportion to the side's running total over roundScore, labels it with the
   * current category's count times its weight, and prints the total at the right. For example, a
   * total of 1200 out of 2400 on an 80 px bar fills 40 px. A roundScore of 0 gives an empty bar
   * instead of a division by zero.
   */
  private void drawScoreBar(int boxWidth, int x, int y, int barWidth, int playerId)
  {
    int i;
    
    if (roundScore == 0) {
      i = roundScore;
    } else {
      i = (partialScores[playerId] + totalScores[playerId]) * barWidth / roundScore;
    }
    display.setColor(board.getCellOwnerColor(playerId, false, true));
    display.fillRect(x, y, i, font.lineHeight() + (margin << 1));
    
    display.setColor(16777215);
    display.drawRect(x, y, barWidth, font.lineHeight() + (margin << 1));
    
    String str;
    if (roundIndex < 2)
    {
      str = board.scoreA[playerId] + "x" + 100;
      font.draw(display, str, x + (barWidth >> 1), y + margin, 2);
    }
    else if ((roundIndex >= 2) && (roundIndex < 4))
    {
      str = board.scoreB[playerId] + "x" + 300;
      font.draw(display, str, x + (barWidth >> 1), y + margin, 2);
    }
    else if ((roundIndex >= 4) && (roundIndex < 6))
    {
      str = board.kills[playerId] + "x" + 400;
      font.draw(display, str, x + (barWidth >> 1), y + margin, 2);
    }
    else if ((roundIndex >= 6) && (roundIndex < 8))
    {
      str = board.losses[playerId] + "x" + 1000;
      
      font.draw(display, str, x + (barWidth >> 1), y + margin, 2);
    }
    font.draw(display, String.valueOf(partialScores[playerId] + totalScores[playerId]), x + boxWidth - margin, y + margin, 1);
  }
  
  /**
   * Seats the local player on side and the opponent on the other side, (side + 1) & 1. The
   * opponent is a role 2 player tied to lobby when networked, or else a role 1 player kept in
   * computerPlayer. The local Player2 is created once and reattached afterwards. The board then
   * loads level selectedIndex and resets with seed, with the opponent as the current player.
   */
  public final void startRound(int side, int seed, boolean networked)
  {
    int i = side;int j = side + 1 & 0x1;
    if (player == null) {
      player = new Player2(networked ? lobby : null, 0, i, controller, display, bundle, board, this);
    } else {
      player.attach(networked ? lobby : null, i);
    }
    players[i] = player;
    message = "";
    tutorialStep = -1;
    board.turnCounter = 0;
    board.startX = -1;
    board.startY = -1;
    if (networked)
    {
      players[j] = new Player2(lobby, 2, j, controller, display, bundle, board, this);
      lobby.setPlayers(player, players[j]);
    }
    else
    {
      players[j] = new Player2(null, 1, j, controller, display, bundle, board, this);
      computerPlayer = players[j];
      players[j].reset();
    }
    board.beginLevel(selectedIndex, j);
    board.currentPlayer = j;
    board.resetGame(seed);
    player.centerView(false);
  }
  
  /**
   * Draws text textId in a box centred on x, y, or on the screen centre when x is -1. The box
   * shifts left when it passes the right edge and right when it passes the left edge.
   */
  public final void drawLabel(int textId, int x, int y, boolean withBackground, boolean framed)
  {
    if (withBackground) {
      drawBackground();
    }
    int i = font.textWidth(bundle.getText(textId));
    
    int j = font.lineHeight();
    int k;
    int m;
    if (x == -1)
    {
      k = display.viewWidth >> 1;
      m = display.viewHeight - j >> 1;
    }
    else
    {
      k = x;
      m = y;
    }
    int n;
    if ((n = k - margin - (i >> 1) + i + (margin << 1)) > display.viewWidth) {
      k -= n - display.viewWidth + margin;
    }
    int i1;
    if ((i1 = k - margin - (i >> 1)) < 0) {
      k -= i1 - margin;
    }
    drawBox(k - margin - (i >> 1), m - margin, i + (margin << 1), j + (margin << 1), -1, null, null, -1, -1, framed);
    
    font.draw(display, bundle.getText(textId), k, m, 2);
  }
  
  /**
   * Swaps the networked opponent for a role 1 player and switches to mode 0, so the round
   * continues locally.
   */
  public final void replaceRemotePlayer()
  {
    player.detach();
    players[player.opponent()] = new Player2(null, 1, player.opponent(), controller, display, bundle, board, this);
    computerPlayer = players[player.opponent()];
    gameMode = 0;
  }
  
  /**
   * Moves each finished load stage on. Stage 0 offers the language list if needed, or else loads
   * stage 1. Stage 1 shows state 1, and stage 2 sets tile grids and reaches state 18 through the
   * loading state. Stage 3 shows nextState. Stage 4 sets the game tile grids and starts state 4,
   * or the in-game menu if a pause arrived.
   */
  public final void onLoaded(ResourceLoader loader, int stage)
  {
    if (loader == bundle)
    {
      display.addDirtyRect(0, 0, display.viewWidth, display.viewHeight);
      if (stage == 0)
      {
        if ((useDefaultLanguage) && (savedLanguage == -1) && (bundle.languageCount > 1)) {
          push(42);
        } else {
          controller.startLoad(bundle, 1);
        }
      }
      else if (stage == 1)
      {
        setTop(1);
      }
      else if (stage == 2)
      {
        bundle.getImage(13).setTileSize(2, 2);
        TileImage tile;
        if ((tile = bundle.getImage(21)) != null) {
          tile.setTileSize(2, 1);
        }
        nextState = 18;
        setTop(3);
      }
      else if (stage == 3)
      {
        setTop(nextState);
      }
      else if (stage == 4)
      {
        TileImage tile;
        // Image 16 is cut 4x4 when image 17 exists, and 8x4 otherwise.
        if ((tile = bundle.getImage(17)) != null)
        {
          tile.setTileSize(4, 4);
          
          if ((tile = bundle.getImage(16)) != null) {
            tile.setTileSize(4, 4);
          }
        }
        else if ((tile = bundle.getImage(16)) != null)
        {
          tile.setTileSize(8, 4);
        }
        bundle.getImage(4).setTileSize(10, 1);
        bundle.getImage(9).setTileSize(2, 1);
        bundle.getImage(18).setTileSize(7, 2);
        bundle.getImage(8).setTileSize(4, 4);
        if ((tile = bundle.getImage(12)) != null) {
          tile.setTileSize(2, 2);
        }
        if ((tile = bundle.getImage(11)) != null) {
          tile.setTileSize(2, 1);
        }
        bundle.getImage(7).setTileSize(2, 1);
        bundle.getImage(6).setTileSize(4, 1);
        
        setTop(4);
        if (interruptPending) {
          setTop(6);
        }
      }
    }
  }
  
  /**
   * Restores defaults, including a high-score table from 10000 down to 6000 in steps of 1000 with
   * names from texts 50 to 54, and saves them at once.
   */
  public final void resetSettings()
  {
    saveSignature = -1341456374;
    savedLanguage = -1;
    musicOn = false;
    effectsOn = true;
    campaignLevel = 0;
    for (int i = 0; i < 5; i++)
    {
      highScores[i] = (10000 - i * 1000);
      highScoreNames[i] = bundle.getText(50 + i);
    }
    playerName = "MYNAME";
    selectedName = "MYNAME";
    sideChoice = 0;
    battlefieldChoice = 0;
    speedChoice = 0;
    
    saveSettings(saveData());
  }
  
  /**
   * Reads fields in exactly the order saveData writes them. A null array, or a record whose first
   * int is different, resets everything to defaults. If reading throws midway, the fields read so
   * far keep their new values and the rest keep their old ones.
   */
  public final void loadSaveData(byte[] data)
  {
    if (data == null)
    {
      resetSettings();
      return;
    }
    ByteArrayInputStream input = new ByteArrayInputStream(data);
    DataInputStream in = new DataInputStream(input);
    try
    {
      saveSignature = in.readInt();
      if (saveSignature != -1341456374)
      {
        resetSettings();
        return;
      }
      savedLanguage = in.readInt();
      
      musicOn = in.readBoolean();
      effectsOn = in.readBoolean();
      // campaignLevel is stored as a single signed byte.
      campaignLevel = in.readByte();
      for (int i = 0; i < 5; i++)
      {
        highScores[i] = in.readInt();
        highScoreNames[i] = in.readUTF();
      }
      playerName = in.readUTF();
      
      selectedName = in.readUTF();
      
      sideChoice = in.readInt();
      battlefieldChoice = in.readInt();
      speedChoice = in.readInt();
    }
    catch (Exception e) {}
  }
  
  /**
   * Writes the settings in the fixed order loadSaveData expects, so a new field must go at the
   * same position in both. A write error is swallowed, and whatever was written so far is
   * returned.
   */
  public final byte[] saveData()
  {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(output);
    try
    {
      out.writeInt(saveSignature);
      out.writeInt(savedLanguage);
      out.writeBoolean(musicOn);
      out.writeBoolean(effectsOn);
      out.writeByte(campaignLevel);
      for (int i = 0; i < 5; i++)
      {
        out.writeInt(highScores[i]);
        out.writeUTF(highScoreNames[i]);
      }
      out.writeUTF(playerName);
      
      out.writeUTF(selectedName);
      
      out.writeInt(sideChoice);
      out.writeInt(battlefieldChoice);
      out.writeInt(speedChoice);
    }
    catch (Exception e) {}
    return output.toByteArray();
  }
}
