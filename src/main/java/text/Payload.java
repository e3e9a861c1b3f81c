package text;

/** Builds the signed message of a handshake. The other side must build the same string. */
public final class Payload {

    private Payload() {
    }

    /** Joins the parts in order with '|' between them, e.g. "HANDSHAKE|client|device|time|nonce". */
    public static String join(CharSequence[] parts) {
        return String.join("|", parts);
    }
}
