/*
 * Plain result holder: a success flag (false by default), a code and optional bytes.
 */
package app.terminal;

public class CommandResult {
    public boolean success = false;
    public int code;
    public byte[] data = null;

}
