package kotlinx.coroutines;

import callbacks.StringCallback;

public interface CancelHandler extends NotCompleted {
    void invoke(Throwable cause);

    public final class UserSupplied implements CancelHandler {
        private final StringCallback handler;

        public UserSupplied(StringCallback stringCallback) {
            this.handler = stringCallback;
        }

        @Override // kotlinx.coroutines.CancelHandler
        public void invoke(Throwable cause) {
            // The cause goes straight to the wrapped callback. Anything the callback throws
            // propagates to the caller.
            this.handler.invoke(cause);
        }

        @Override
        public String toString() {
            // Combines the callback's simple class name with this wrapper's hex address for debug
            // output.
            return "CancelHandler.UserSupplied[" + DebugStringsKt.getClassSimpleName(this.handler) + "@" + DebugStringsKt.getHexAddress(this) + "]";
        }
    }
}
