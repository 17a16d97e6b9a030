/*
 * Callback told before each command write and after each response is parsed.
 */
package f.o.a.ble;

import app.protocol.command.ProtocolMessage;
import app.result.ValueHolder;

public abstract class ResponseHandler {

    public abstract void onSend(ProtocolMessage message);

    public abstract void onReceive(ValueHolder valueHolder);
}
