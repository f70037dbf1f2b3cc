// Stand-in for the operator's backend (see stubs/backend/README.md): an error answer with its HTTP status.
package opbackend;

/**
 * Thrown by an operation: the server answers {@code status} with {"error": code, "message": message} and the details
 * (e.g. a {@code returnCode}, or the stream limit that refused a stream).
 */
final class Fail extends RuntimeException {
    final int status;
    final String code;
    final java.util.Map<String, Object> details;

    Fail(int status, String code, String message) {
        this(status, code, message, java.util.Map.of());
    }

    Fail(int status, String code, String message, java.util.Map<String, Object> details) {
        super(message);
        this.status = status;
        this.code = code;
        this.details = details;
    }
}
