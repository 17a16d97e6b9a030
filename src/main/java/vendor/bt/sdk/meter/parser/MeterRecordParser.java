package vendor.bt.sdk.meter.parser;

/**
 * The plug-in's name for app.codec.response.E2RecordParser.
 */
public class MeterRecordParser extends app.codec.response.E2RecordParser {
}
