/*
 * Response parser that passes raw reply bytes to ResponseDecoder.parseStatus and returns the
 * resulting TransactionRecord inside a new ValueHolder; the message argument is not read.
 */
package app.codec.response;

import app.ble.ResponseParser;
import app.meter.ResponseDecoder;
import app.model.record.TransactionRecord;
import app.protocol.command.ProtocolMessage;
import app.result.ValueHolder;

public class BRecordParser extends ResponseParser {
    @Override
    public ValueHolder parse(ProtocolMessage dataProtocol, byte[] response) {
        TransactionRecord btrv = ResponseDecoder.parseStatus(response);
        ValueHolder<TransactionRecord> result = new ValueHolder<>();
        result.setValue(btrv);
        return result;
    }
}
