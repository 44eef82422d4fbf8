/*
 * Relays lobby events (challenges, withdrawals, challenge replies, timeouts and messages) to the
 * static MultiplayerLobby, then sets GameBoard.hasMoved; markDirty sets the flag alone and ignores
 * its table. Because lobby is static, each new proxy replaces the lobby that every instance
 * forwards to, and the flag is set only after the lobby call returns.
 */
import java.util.Hashtable;

public final class RecordStoreProxy {
    public static MultiplayerLobby lobby;

    public RecordStoreProxy(MultiplayerLobby lobby) {
        RecordStoreProxy.lobby = lobby;
    }

    public final void onChallenge(String challenger, String message) {
        lobby.onChallenge(challenger, message);
        GameBoard.hasMoved = true;
    }

    public final void onWithdrawn(String name) {
        lobby.onWithdrawn(name);
        GameBoard.hasMoved = true;
    }

    public final void onChallengeReply(long id, String name, boolean accepted, String reply) {
        lobby.onChallengeReply(id, name, accepted, reply);
        GameBoard.hasMoved = true;
    }

    public final void onTimeout(long id, int reason) {
        lobby.onTimeout(id, reason);
        GameBoard.hasMoved = true;
    }

    public final void onMessage(String sender, Hashtable params) {
        lobby.handleMessage(sender, params);
        GameBoard.hasMoved = true;
    }

    public final void markDirty(Hashtable table) {
        GameBoard.hasMoved = true;
    }
}
