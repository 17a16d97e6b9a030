package vendor.bt.sdk.meter.parser;

/**
 * The plug-in's name for app.codec.response.D2RecordParser.
 */
public class AckRecordParser extends app.codec.response.D2RecordParser {
}
