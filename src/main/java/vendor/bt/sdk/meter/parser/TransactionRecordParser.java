package vendor.bt.sdk.meter.parser;

/**
 * The plug-in's name for app.codec.response.BRecordParser.
 */
public class TransactionRecordParser extends app.codec.response.BRecordParser {
}
