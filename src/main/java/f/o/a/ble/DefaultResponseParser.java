/*
 * Response parser that ignores its inputs and always returns null.
 */
package f.o.a.ble;

import app.protocol.command.ProtocolMessage;
import app.result.ValueHolder;

public class DefaultResponseParser extends ResponseParser {
    @Override
    public ValueHolder parse(ProtocolMessage request, byte[] finalResult) {
        return null;
    }
}
