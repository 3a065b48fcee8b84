package stub.server;

/**
 * Part of the stand-in chat server (see ChatServer): thrown by a route handler, it becomes the
 * answer {@code code} with {@code {"detail": message}}, as the real server reports errors.
 */
final class Fail extends Exception {
    final int code;

    Fail(int code, String detail) {
        super(detail);
        this.code = code;
    }
}
