// Stand-in for the proxy's logger: each call becomes one line of the host's output,
// "[<plugin>/<LEVEL>] <message>".
package standin;

import java.util.function.Consumer;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * Only the throwable's toString is printed, with no stack trace, whereas the proxy's real logger
 * prints the full trace.
 */
class PrintLogger extends LegacyAbstractLogger {
    private final transient Consumer<String> out;

    PrintLogger(String name, Consumer<String> out) {
        this.name = name;
        this.out = out;
    }

    @Override
    public boolean isTraceEnabled() {
        return false;
    }

    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String pattern, Object[] arguments,
                                               Throwable throwable) {
        out.accept("[" + name + "/" + level + "] " + MessageFormatter.basicArrayFormat(pattern, arguments)
                + (throwable == null ? "" : " : " + throwable));
    }
}
