import java.util.Hashtable;

public final class RecordStoreProxy {
    public static MultiplayerLobby store;

    public RecordStoreProxy(MultiplayerLobby midlet) {
        RecordStoreProxy.store = midlet;
    }

    public final void setText(String key, String text) {
        store.sendMessage(key, text);
        GameBoard.hasMoved = true;
    }

    public final void remove(String key) {
        store.onNameEntered(key);
        GameBoard.hasMoved = true;
    }

    public final void setEntry(long pos, String val, boolean onConsole, String comment) {
        store.onChallengeReply(pos, val, onConsole, comment);
        GameBoard.hasMoved = true;
    }

    public final void setNumber(long pos, int number) {
        store.onTimeout(pos, number);
        GameBoard.hasMoved = true;
    }

    public final void setTable(String key, Hashtable obj) {
        store.handleMessage(key, obj);
        GameBoard.hasMoved = true;
    }

    public final void markDirty(Hashtable table) {
        GameBoard.hasMoved = true;
    }
}
