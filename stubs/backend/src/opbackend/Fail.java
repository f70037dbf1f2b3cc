// Stand-in for the operator's backend (see stubs/backend/README.md): an error answer with its HTTP status.
package opbackend;

/** Thrown by an operation: the server answers {@code status} with {"error": code, "message": message}. */
final class Fail extends RuntimeException {
    final int status;
    final String code;

    Fail(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }
}
