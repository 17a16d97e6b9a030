/*
 * Abstract parser that turns a request's complete response frame into a ValueHolder result.
 */
package f.o.a.ble;

import app.protocol.command.ProtocolMessage;
import app.result.ValueHolder;

public abstract class ResponseParser extends app.ble.ResponseParser {

    public abstract ValueHolder parse(ProtocolMessage request, byte[] finalResult);
}
