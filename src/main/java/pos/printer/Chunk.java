/*
 * Holds one encoded block of print data and the number of 48-byte lines it spans, which
 * PrintBuffer computes as length divided by 48.
 */
package pos.printer;

public class Chunk
{
    private byte[] data;

    private int lineCount;
    
    public Chunk(byte[] data, int lineCount)
    {
        this.data = data;
        this.lineCount = lineCount;
    }
    
    public byte[] getData()
    {
        return data;
    }
    
    public int getLineCount()
    {
        return lineCount;
    }
}
