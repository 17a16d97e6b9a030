/*
 * Pairs one piece of print content (a String or a Bitmap in PrintBuffer's use) with its own
 * PrintParams copy.
 */
package pos.printer;

public class PrintItem
  {
    private Object content;
    private PrintParams params;
    
    public PrintItem(Object content, PrintParams params)
      {
        this.content = content;
        this.params = params;
      }
    
    public Object getContent()
      {
        return content;
      }
    
    public PrintParams getParams()
      {
        return params;
      }
  }
