package app.meter;

/**
 * The record parsers' name for the static decoders of f.o.a.meter.ResponseParser.
 */
public class ResponseDecoder extends f.o.a.meter.ResponseParser {
}
