package vendor.bt.sdk.meter.parser;

/**
 * The plug-in's name for app.codec.response.CRecordParser.
 */
public class CodeRecordParser extends app.codec.response.CRecordParser {
}
