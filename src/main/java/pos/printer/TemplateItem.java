/*
 * Parses one JSON template entry and translates it into the codes PrintJob dispatches on. Each key
 * is read in its own try block, so a missing key only logs a stack trace and leaves that field at
 * its default (null for strings and size, 0 for ints). contentType decides how size and height are
 * read: text sizes become dot widths and barcode sizes become pixel widths. Most getters
 * dereference contentType, position or size, so those keys must be present.
 */
package pos.printer;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;

public class TemplateItem
  {
    private int bold;
    private String content;
    private String contentType;
    private int height;
    private int offset;
    private String position;
    private Integer size;
  
    public TemplateItem(JSONObject json)
      {
        
        try
          {
            this.contentType = json.getString("content-type");
          }
        catch (JSONException e)
          {
            e.printStackTrace();
          }
        try
          {
            this.size = Integer.valueOf(json.getInt("size"));
          }
        catch (JSONException e)
          {
            e.printStackTrace();
          }
        try
          {
            this.content = json.getString("content");
            Logger.logInfo(getClass(), "" + this.content);
          }
        catch (JSONException e)
          {
            e.printStackTrace();
          }
        try
          {
            this.position = json.getString("position");
          }
        catch (JSONException e)
          {
            e.printStackTrace();
          }
        try
          {
            this.offset = json.getInt("offset");
          }
        catch (JSONException e)
          {
            e.printStackTrace();
          }
        try
          {
            this.bold = json.getInt("bold");
          }
        catch (JSONException e)
          {
            e.printStackTrace();
          }
        try
          {
            json.getInt("italic");
          }
        catch (JSONException e)
          {
            e.printStackTrace();
          }
        // For one-dimension items the height key is treated as a size step and replaced by a
        // preset pixel height; contentType must already be set because it is checked here.
        try
          {
            this.height = json.getInt("height");
            if (this.contentType.equals("one-dimension")) {
                this.height = this.barcodeHeight(this.height);
            }
          }
        catch (JSONException e)
          {
            e.printStackTrace();
          }
        Logger.logInfo(getClass(), "content_type:" + this.contentType);
        Logger.logInfo(getClass(), "size:" + this.size);
        Logger.logInfo(getClass(), "content:" + this.content);
        Logger.logInfo(getClass(), "position:" + this.position);
        Logger.logInfo(getClass(), "offset:" + this.offset);
        Logger.logInfo(getClass(), "bold:" + this.bold);
        Logger.logInfo(getClass(), "height:" + this.height);
      }
  
  
    /**
     * Only the value 1 means bold; 0, any other value, or a missing key count as not bold.
     */
    public boolean isBold()
      {
        if (this.bold == 1) {
          return true;
        }
        return false;
      }
    
    public String getContent()
      {
        return this.content;
      }
    
    /**
     * Exact, case-sensitive match; any other content type gives 0, which PrintJob only logs.
     */
    public int getContentTypeCode()
      {
        if (this.contentType.equals("txt")) {
          return 1;
        }
        if (this.contentType.equals("jpg")) {
          return 2;
        }
        if (this.contentType.equals("one-dimension")) {
          return 3;
        }
        if (this.contentType.equals("two-dimension")) {
          return 4;
        }
        return 0;
      }
    
    /**
     * -1 falls back to 50; for one-dimension items the constructor has already mapped height to
     * 70, 90 or 110.
     */
    public int getHeight()
      {
        if (this.height == -1) {
          return 50;
        }
        return this.height;
      }
    
    /**
     * Matches by suffix, so e.g. "text-center" yields 6; left is tested first and an unmatched
     * position also gives 5.
     */
    public int getAlignCode()
      {
        if (this.position.endsWith("left")) {
          return 5;
        }
        if (this.position.endsWith("center")) {
          return 6;
        }
        if (this.position.endsWith("right")) {
          return 7;
        }
        return 5;
      }
    /**
     * For txt, sizes 1 to 3 become 16, 24 and 36 dots, and any other value passes through as a dot
     * width (size 24 gives 24). Barcode types go through the width tables, and jpg or unknown
     * types return size unchanged.
     */
    public int getDotWidth()
      {
        if (this.contentType.equals("txt"))
          {
            if (this.size.intValue() == 1) {
              return 16;
            }
            if (this.size.intValue() == 2) {
              return 24;
            }
            if (this.size.intValue() == 3) {
              return 36;
            }
            return this.size.intValue();
          }
        if (this.contentType.equals("one-dimension")) {
          return this.barcodeWidth1D(this.size.intValue());
        }
        if (this.contentType.equals("two-dimension")) {
          return this.barcodeWidth2D(this.size.intValue());
        }
        return this.size.intValue();
      }
    
    /**
     * Size 2 gives 90 and 3 gives 110; every other size, including 1, gives 70.
     */
    public int barcodeHeight(int size)
      {
        int height = 70;
        switch (size)
          {
        default: 
          height = 70;
          break;
        case 2: 
          height = 90;
          break;
        case 3: 
          height = 110;
        }
        return height;
      }


    /**
     * Sizes 1, 2 and 3 give 112, 224 and 336 pixels; any other size gives 112.
     */
    public int barcodeWidth1D(int size)
      {
        int width = 112;
        switch (size)
          {
        default: 
          width = 112;
          break;
        case 1: 
          width = 112;
          break;
        case 2: 
          width = 224;
          break;
        case 3: 
          width = 336;
        }
        return width;
      }


    /**
     * Width grows by 24 per step from 120 at size 1 to 288 at size 8, e.g. size 5 gives 120 + 4*24
     * = 216; sizes outside 1 to 8 give 120.
     */
    public int barcodeWidth2D(int size)
      {
        int width = 120;
        switch (size)
          {
        default: 
          width = 120;
          break;
        case 1: 
          width = 120;
          break;
        case 2: 
          width = 144;
          break;
        case 3: 
          width = 168;
          break;
        case 4: 
          width = 192;
          break;
        case 5: 
          width = 216;
          break;
        case 6: 
          width = 240;
          break;
        case 7: 
          width = 264;
          break;
        case 8: 
          width = 288;
        }
        return width;
      }
  }
