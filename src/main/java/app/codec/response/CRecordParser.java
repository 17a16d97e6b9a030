/*
 * Response parser that decodes raw reply bytes with ResponseDecoder.parseFlowReading and wraps the
 * returned CodeRecord in a fresh ValueHolder, without reading the message argument.
 */
package app.codec.response;

import app.ble.ResponseParser;
import app.meter.ResponseDecoder;
import app.model.record.CodeRecord;
import app.protocol.command.ProtocolMessage;
import app.result.ValueHolder;

public class CRecordParser extends ResponseParser {
    @Override
    public ValueHolder parse(ProtocolMessage dataProtocol, byte[] response) {
        CodeRecord btrv = ResponseDecoder.parseFlowReading(response);
        ValueHolder<CodeRecord> result = new ValueHolder<>();
        result.setValue(btrv);
        return result;
    }
}
