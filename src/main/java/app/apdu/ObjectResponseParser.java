/*
 * Abstract ResponseParser for Object results, with one static verbose switch shared by all
 * subclasses.
 */
package app.apdu;

public abstract class ObjectResponseParser extends ResponseParser<Object> {
    public static boolean verbose;
}
