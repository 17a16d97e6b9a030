/*
 * Response parser that decodes raw reply bytes with ResponseDecoder.parseDetailReport and returns
 * the MeterRecord in a new ValueHolder, without reading the message argument.
 */
package app.codec.response;

import app.ble.ResponseParser;
import app.meter.ResponseDecoder;
import app.model.record.MeterRecord;
import app.protocol.command.ProtocolMessage;
import app.result.ValueHolder;

public class E2RecordParser extends ResponseParser {
    @Override
    public ValueHolder parse(ProtocolMessage dataProtocol, byte[] response) {
        MeterRecord btrv = ResponseDecoder.parseDetailReport(response);
        ValueHolder<MeterRecord> result = new ValueHolder<>();
        result.setValue(btrv);
        return result;
    }
}
