package de.norlalin.htd.android.lib.network;

/**
 * The error a reply carried: the code from the error attribute of mserviceResponse (0 when it
 * is not a number) and the text of its error element.
 */
public class NetworkError {
    private final int code;
    private final String message;

    public NetworkError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
