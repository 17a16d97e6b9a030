/*
 * Response parser that decodes raw reply bytes into a PairRecord via ResponseDecoder.parseBalance
 * and wraps it in a ValueHolder.
 */
package app.codec.response;

import app.ble.ResponseParser;
import app.meter.ResponseDecoder;
import app.model.record.PairRecord;
import app.protocol.command.ProtocolMessage;
import app.result.ValueHolder;

public class FRecordParser extends ResponseParser {
    @Override
    public ValueHolder parse(ProtocolMessage dataProtocol, byte[] response) {
        PairRecord btrv;
        try {
            btrv = ResponseDecoder.parseBalance(response);
            ValueHolder<PairRecord> result = new ValueHolder<>();
            result.setValue(btrv);
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
