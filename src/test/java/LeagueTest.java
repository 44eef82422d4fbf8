/*
 * Plays the League multiplayer flow end to end: LeagueServer runs in this JVM on a free port, and
 * the game reaches it through the address handed to startGame. The test acts as the second player
 * by posting name=value lines over HTTP and polling for events. The rule tests check GameClient's
 * reply handling and the lobby's room choice directly. The step tests share the static sid, and
 * each one leaves the game on the screen the next one waits for, so they pass only together. The
 * last step stops the server, so no later test can reach it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The League as two players meet in it: the game (HANS) is played with its keys against the stand-in
 * server; the other phone (YODA) is this test, speaking the protocol over HTTP. The step tests run in
 * name order, each going on from the screen the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LeagueTest extends GameHarness {
    private static LeagueServer server;
    private static String url;
    /**
     * Session of the test's own player. It is set by the join in step2, then appended by yoda()
     * and sent with each poll in await(), so the later steps fail if step2 has not run.
     */
    private static String sid;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 asks for any free port, and getPort gives the one that was bound. The same
        // address reaches the game through the League-Server setting passed to startGame.
        server = LeagueServer.start(0);
        url = "http://127.0.0.1:" + server.getPort() + "/";
        startGame("League-Server: " + url + "\n");
    }

    /** One request to the stand-in, as key/value pairs; the reply parsed as the game parses it. */
    private static Hashtable call(String... pairs) throws Exception {
        // Pairs are read two at a time, so callers must pass an even count. Each pair becomes one
        // name=value line with no escaping; for example, call("cmd", "poll", "sid", "s1") sends
        // the body "cmd=poll\nsid=s1\n".
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(pairs[i]).append('=').append(pairs[i + 1]).append('\n');
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // getInputStream throws an IOException for an HTTP error status, so such a reply fails the
        // test instead of being parsed.
        try (InputStream in = c.getInputStream()) {
            for (int b; (b = in.read()) != -1;) {
                reply.write(b);
            }
        }
        return GameClient.parse(reply.toString("UTF-8"));
    }

    /** YODA's poll until an event of that kind comes; others are skipped. */
    private static Hashtable await(String event) throws Exception {
        // Polls every 100 ms for up to 20 seconds. A poll that returns an event of another kind is
        // dropped, so an event arriving before the wanted one is lost to later awaits.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Hashtable e = call("cmd", "poll", "sid", sid);
            if (event.equals(e.get("event"))) {
                return e;
            }
        }
        throw new AssertionError("no " + event + " event for YODA");
    }

    /**
     * Appends the session pair and fails the test at once on any status but ok. For example,
     * yoda("cmd", "enterlobby") sends cmd, enterlobby, sid and the stored session.
     */
    private static void yoda(String... pairs) throws Exception {
        String[] all = Arrays.copyOf(pairs, pairs.length + 2);
        all[pairs.length] = "sid";
        all[pairs.length + 1] = sid;
        assertEquals("ok", call(all).get("status"));
    }

    /** Presses the key again, as a player does when the phone did not react, until the screen shows. */
    private static void pressUntil(int key, int state) throws InterruptedException {
        // Makes up to 40 presses, each followed by up to ten checks 50 ms apart. The loop also
        // stops on screen 3, and waitFor then decides whether the wanted screen came.
        for (int i = 0; i < 40 && game.peek(0) != state && game.peek(0) != 3; i++) {
            press(key);
            for (int t = 0; t < 10 && game.peek(0) != state; t++) {
                Thread.sleep(50);
            }
        }
        waitFor(state);
    }

    @Test
    public void ruleReplyParsing() {
        // Each line is split at its first '=' only, so msg keeps "msg:1:a=b". The line with no '='
        // and the one with an empty name are dropped, and "empty=" keeps an empty value, which
        // leaves three entries.
        Hashtable reply = GameClient.parse("status=ok\nmsg=msg:1:a=b\nno pair\n=x\nempty=\n");
        assertEquals("ok", reply.get("status"));
        assertEquals("msg:1:a=b", reply.get("msg"));
        assertEquals("", reply.get("empty"));
        assertEquals(3, reply.size());
        assertTrue(GameClient.parse(null).isEmpty());
    }

    @Test
    public void ruleErrorReplyBecomesDelimitedException() throws Exception {
        // processReply answers true for ok and false for denied. An error reply becomes a
        // DelimitedException whose fields are the error value split at its commas.
        GameClient client = new GameClient(game, false);
        assertTrue(client.processReply(GameClient.parse("status=ok\n")));
        assertFalse(client.processReply(GameClient.parse("status=denied\n")));
        try {
            client.processReply(GameClient.parse("status=error\nerror=43,2,no session\n"));
            fail("an error reply must throw");
        } catch (DelimitedException e) {
            assertEquals(Arrays.asList("43", "2", "no session"), e.fields);
        }
        assertNull(new DelimitedException("not a League error").fields);
    }

    @Test
    public void ruleWrongPasswordIsRefused() throws Exception {
        GameClient client = new GameClient(game, false);
        // A wrong password makes login return false rather than throw. The name clash is also
        // found for "wedge" in lower case, and the error's second field is "1".
        client.createAccount("WEDGE", "ANTILLES", null);
        assertFalse(client.login("WEDGE", "WRONG"));
        assertTrue(client.login("WEDGE", "ANTILLES"));
        try {
            client.createAccount("wedge", "OTHER", null);
            fail("a taken name must throw");
        } catch (DelimitedException e) {
            assertEquals("1", e.fields.elementAt(1));
        }
    }

    @Test
    public void ruleFullRoomsAreSkipped() throws Exception {
        // battlefieldChoice is changed for this test only and restored in finally, because the
        // game object is shared with the tests that follow.
        int style = game.battlefieldChoice;
        game.battlefieldChoice = 3;
        try {
            // Creates P0 to P60: P0 to P29 join L4_GB_1, P30 to P59 join L4_GB_2, and P60 only
            // gets an account. Right after P29 joins, L4_GB_1 holds 30 users, so chooseRoom must
            // pass over it. After the loop both rooms hold 30, chooseRoom finds none, and a direct
            // join fails with error 43,3.
            for (int i = 0; i <= 60; i++) {
                call("cmd", "create", "name", "P" + i, "pass", "x");
                if (i < 60) {
                    assertEquals("ok", call("cmd", "join", "name", "P" + i, "pass", "x", "room", i < 30 ? "L4_GB_1" : "L4_GB_2").get("status"));
                }
                if (i == 29) {
                    assertTrue(MultiplayerLobby.loadRoomList() && MultiplayerLobby.chooseRoom());
                    assertEquals("L4_GB_2", MultiplayerLobby.selectedUrl);
                }
            }
            assertTrue(MultiplayerLobby.loadRoomList());
            assertFalse(MultiplayerLobby.chooseRoom());
            new GameClient(game, false).joinRoom("L4_GB_1", "P60", "x");
            fail("the 31st user must not get in");
        } catch (DelimitedException e) {
            assertEquals(Arrays.asList("43", "3", "room full"), e.fields);
        } finally {
            game.battlefieldChoice = style;
        }
    }

    @Test
    public void step1_newNameCreatesAccountAndLogsIn() throws Exception {
        // Goes through screens 19 and 12 to the login form, whose items 1 and 2 take the name and
        // password. The final server login proves the account was created with that password.
        choose(5);
        waitFor(19);
        choose(213);
        waitFor(12);
        MultiplayerLobby.layout.findItem(1).setText("HANS");
        MultiplayerLobby.layout.findItem(2).setText("SOLO");
        MultiplayerLobby.layout.select(2);
        press(FIRE);
        waitFor(38);
        press(FIRE);
        waitFor(21);
        assertEquals("HANS", game.playerName);
        assertEquals("ok", call("cmd", "login", "name", "HANS", "pass", "SOLO").get("status"));
    }

    @Test
    public void step2_lobbyListsTheOtherPlayer() throws Exception {
        call("cmd", "create", "name", "YODA", "pass", "DAGOBAH");
        // The test's player gets an account and joins room L1_GB_1, which the game must then pick
        // for itself as well.
        sid = (String) call("cmd", "join", "name", "YODA", "pass", "DAGOBAH", "room", "L1_GB_1").get("sid");
        yoda("cmd", "enterlobby");
        choose(88);
        waitFor(13);
        for (int i = 0; i < 50 && MultiplayerLobby.userNames == null; i++) {
            Thread.sleep(100); // the lobby lists its users just after it shows
        }
        assertEquals("L1_GB_1", MultiplayerLobby.selectedUrl);
        assertEquals(Arrays.asList("YODA"), Arrays.asList(MultiplayerLobby.userNames));
        assertEquals("HANS:1", call("cmd", "users", "sid", sid).get("user1"));
    }

    @Test
    public void step3_unansweredChallengeTimesOutOnBothPhones() throws Exception {
        // With a 1.5 s timeout and no key pressed, screen 15, which names the challenger, must
        // close by itself back to the lobby, and the test's player is told of the timeout.
        yoda("cmd", "challenge", "to", "HANS", "timeout", "1500");
        waitFor(15);
        assertEquals("YODA", MultiplayerLobby.targetName);
        waitFor(13);
        assertEquals("HANS", await("timeout").get("from"));
    }

    @Test
    public void step4_declinedChallengeReturnsTheChallengerToTheLobby() throws Exception {
        // No key is pressed here. Screen 14 with challengeTarget set, together with the challenge
        // event received by the test's player, shows that the game has challenged back. Declining
        // brings screen 47, and FIRE returns to the lobby.
        waitFor(14);
        assertEquals("YODA", MultiplayerLobby.challengeTarget);
        assertEquals("HANS", await("challenge").get("from"));
        yoda("cmd", "answer", "to", "HANS", "accept", "false");
        waitFor(47);
        press(FIRE);
        waitFor(13);
    }

    @Test
    public void step5_acceptedChallengeStartsBothBoards() throws Exception {
        // The 30 s timeout leaves time for FIRE on screen 15, which accepts. The test waits for
        // the acceptance before it deals the battle.
        yoda("cmd", "challenge", "to", "HANS", "timeout", "30000");
        waitFor(15);
        press(FIRE);
        assertEquals("true", await("reply").get("accepted"));
        // the challenger deals: HANS gets side 1 and the first move, the plains, normal speed
        yoda("cmd", "send", "to", "HANS", "type", "gamemsg", "msg", "msg:0:1:0:0:0:");
        waitFor(5);
        assertEquals(1, game.player.side);
        assertEquals(4, MultiplayerLobby.board.getCellCount(1, 1));
    }

    @Test
    public void step6_movesPassBetweenThePhones() throws Exception {
        // HANS orders his base's troops up-right; YODA's phone resolves the move and answers
        pressUntil(FIRE, 8);
        pressUntil(FIRE, 7);
        keys('3', FIRE);
        // The exact encoding of the order is asserted, so any change in how the game writes moves
        // breaks this string and the ones below.
        assertEquals("msg:1:4:false:1:1:2:0:", await("msg").get("msg"));
        yoda("cmd", "send", "to", "HANS", "type", "gamemsg", "msg", "msg:5:1:1:1:1:0:1:2:0:1:4:0:");
        waitFor(5);
        assertEquals(1, MultiplayerLobby.board.getCellType(2, 0));
        assertEquals(4, MultiplayerLobby.board.getCellCount(2, 0));
        // YODA moves his base's troops up-left; HANS's phone applies it and answers with the result
        yoda("cmd", "send", "to", "HANS", "type", "gamemsg", "msg", "msg:1:3:false:6:6:5:5:");
        assertEquals("msg:5:1:6:6:0:0:1:5:5:0:3:0:", await("msg").get("msg"));
        assertEquals(0, MultiplayerLobby.board.getCellType(5, 5));
        assertEquals(3, MultiplayerLobby.board.getCellCount(5, 5));
    }

    @Test
    public void step7_winnerScoreIsSubmittedAndRanked() throws Exception {
        pressUntil(FIRE, 8);
        pressUntil(FIRE, 7);
        keys('9', FIRE);
        assertEquals("msg:1:4:false:2:0:3:1:", await("msg").get("msg"));
        // YODA's phone resolves it as the taking of his emptied base (6,6): the battle is over, and
        // the loser's phone hangs up at its battle report, which must not cost HANS his League score
        yoda("cmd", "send", "to", "HANS", "type", "gamemsg", "msg", "msg:5:1:2:0:2:0:0:6:6:1:4:1:");
        yoda("cmd", "disconnect");
        waitFor(17);
        Hashtable table = null;
        for (int i = 0; i < 50 && (table == null || table.get("entry0") == null); i++, Thread.sleep(100)) {
            table = call("cmd", "score", "name", "HANS", "start", "0", "count", "10"); // sent as 17 shows
        }
        assertEquals("1", table.get("rank"));
        assertEquals("HANS:" + game.roundScore, table.get("entry0"));
        assertTrue(game.roundScore > 0);
        // after the battle report the League ranking asks for the login again, then lists the score
        pressUntil(FIRE, 12);
        press(FIRE);
        waitFor(46);
        assertEquals("HANS", MultiplayerLobby.highScoreNames[0]);
        assertEquals(game.roundScore, MultiplayerLobby.highScores[0]);
        // The game's own list must agree with the server: the player first, with this round's
        // score and rating 1.
        assertEquals(1, StarWars_BFTR.lobby.rating);
        pressUntil(FIRE, 18);
    }

    @Test
    public void step8_serverDownShowsTheErrorAndReturnsToTheMenus() throws Exception {
        // With the server stopped, the League login from screen 12 fails: screen 55 shows the
        // error, and FIRE goes back to screen 18.
        server.stop();
        choose(214);
        waitFor(12);
        press(FIRE);
        waitFor(55);
        press(FIRE);
        waitFor(18);
    }
}
