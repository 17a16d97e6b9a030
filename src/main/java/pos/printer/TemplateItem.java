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
  
    public TemplateItem(JSONObject paramJSONObject)
      {
        
        try
          {
            this.contentType = paramJSONObject.getString("content-type");
          }
        catch (JSONException localJSONException1)
          {
            localJSONException1.printStackTrace();
          }
        try
          {
            this.size = Integer.valueOf(paramJSONObject.getInt("size"));
          }
        catch (JSONException localJSONException2)
          {
            localJSONException2.printStackTrace();
          }
        try
          {
            this.content = paramJSONObject.getString("content");
            Logger.logInfo(getClass(), "" + this.content);
          }
        catch (JSONException localJSONException3)
          {
            localJSONException3.printStackTrace();
          }
        try
          {
            this.position = paramJSONObject.getString("position");
          }
        catch (JSONException localJSONException4)
          {
            localJSONException4.printStackTrace();
          }
        try
          {
            this.offset = paramJSONObject.getInt("offset");
          }
        catch (JSONException localJSONException5)
          {
            localJSONException5.printStackTrace();
          }
        try
          {
            this.bold = paramJSONObject.getInt("bold");
          }
        catch (JSONException localJSONException6)
          {
            localJSONException6.printStackTrace();
          }
        try
          {
            paramJSONObject.getInt("italic");
          }
        catch (JSONException localJSONException7)
          {
            localJSONException7.printStackTrace();
          }
        try
          {
            this.height = paramJSONObject.getInt("height");
            if (this.contentType.equals("one-dimension")) {
                this.height = this.barcodeHeight(this.height);
            }
          }
        catch (JSONException localJSONException8)
          {
            localJSONException8.printStackTrace();
          }
        Logger.logInfo(getClass(), "content_type:" + this.contentType);
        Logger.logInfo(getClass(), "size:" + this.size);
        Logger.logInfo(getClass(), "content:" + this.content);
        Logger.logInfo(getClass(), "position:" + this.position);
        Logger.logInfo(getClass(), "offset:" + this.offset);
        Logger.logInfo(getClass(), "bold:" + this.bold);
        Logger.logInfo(getClass(), "height:" + this.height);
      }
  
  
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
    
    public int getHeight()
      {
        if (this.height == -1) {
          return 50;
        }
        return this.height;
      }
    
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
    
    public int barcodeHeight(int i)
      {
        int j = 70;
        switch (i)
          {
        default: 
          j = 70;
          break;
        case 2: 
          j = 90;
          break;
        case 3: 
          j = 110;
        }
        return j;
      }


    public int barcodeWidth1D(int i)
      {
        int j = 112;
        switch (i)
          {
        default: 
          j = 112;
          break;
        case 1: 
          j = 112;
          break;
        case 2: 
          j = 224;
          break;
        case 3: 
          j = 336;
        }
        return j;
      }


    public int barcodeWidth2D(int i)
      {
        int j = 120;
        switch (i)
          {
        default: 
          j = 120;
          break;
        case 1: 
          j = 120;
          break;
        case 2: 
          j = 144;
          break;
        case 3: 
          j = 168;
          break;
        case 4: 
          j = 192;
          break;
        case 5: 
          j = 216;
          break;
        case 6: 
          j = 240;
          break;
        case 7: 
          j = 264;
          break;
        case 8: 
          j = 288;
        }
        return j;
      }
  }
