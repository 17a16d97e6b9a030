/*
 * Response parser that turns raw reply bytes into an AckRecord through
 * ResponseDecoder.parseValveStatus and returns it wrapped in a new ValueHolder; the message
 * argument is not read.
 */
package app.codec.response;

import app.ble.ResponseParser;
import app.meter.ResponseDecoder;
import app.model.record.AckRecord;
import app.protocol.command.ProtocolMessage;
import app.result.ValueHolder;

public class D2RecordParser extends ResponseParser {
    @Override
    public ValueHolder parse(ProtocolMessage dataProtocol, byte[] response) {
        AckRecord btrv = ResponseDecoder.parseValveStatus(response);
        ValueHolder<AckRecord> result = new ValueHolder<>();
        result.setValue(btrv);
        return result;
    }
}
