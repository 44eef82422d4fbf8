/*
 * Exception whose message, when it starts with "43", is also split at every comma into the fields
 * Vector, in order; any other message, or null, leaves fields null.
 */
import java.util.Vector;

public final class DelimitedException extends Exception {

    public Vector fields = null;

    public DelimitedException() {
    }

    public DelimitedException(String msg) {
        super(msg);

        if (msg == null || msg.indexOf("43") != 0) {
            return;
        }

        this.fields = new Vector();

        int ptr = msg.indexOf(",");
        while (ptr > -1) {
            this.fields.addElement(msg.substring(0, ptr));
            msg = msg.substring(ptr + 1);
            ptr = msg.indexOf(",");
        }
        this.fields.addElement( msg );
    }

}
