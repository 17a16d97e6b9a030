package app.ble;

import app.protocol.command.ProtocolMessage;
import app.result.ValueHolder;

/**
 * The parser type that ProtocolMessage holds; f.o.a.ble.ResponseParser and the app.codec.response
 * record parsers extend it.
 */
public abstract class ResponseParser {

    public abstract ValueHolder parse(ProtocolMessage request, byte[] finalResult);
}
