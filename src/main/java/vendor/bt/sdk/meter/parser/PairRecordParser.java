package vendor.bt.sdk.meter.parser;

/**
 * The plug-in's name for app.codec.response.FRecordParser.
 */
public class PairRecordParser extends app.codec.response.FRecordParser {
}
