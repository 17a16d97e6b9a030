/*
 * Pairs a page of print data with a status that tells the send loop to wait, to send and continue,
 * or to send and stop; WAIT carries null data.
 */
package pos.printer;

public class Packet
  {
    public static final int STATUS_WAIT = 0;
    public static final int STATUS_MIDDLE = 1;
    public static final int STATUS_LAST = 2;
    private byte[] data;
    private int type;

    public Packet(byte[] data, int type)
      {
        this.data = data;
        this.type = type;
      }
    
    public byte[] getData()
      {
        return data;
      }
    
    public int getType()
      {
        return type;
      }
  }
