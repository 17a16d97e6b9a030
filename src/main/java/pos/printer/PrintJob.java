/*
 * Turns a JSON print template into calls on the Printer singleton. print resets the printer and
 * builds a TemplateItem for each array entry. It then dispatches each item by content type code to
 * text, image, 1D or 2D barcode output, writing format and alignment into one shared PrintParams.
 * Each item's height figure goes to DataVerify before queuing. Images come from the bitmaps array
 * in order, so it needs at least as many bitmaps as the template has image entries.
 */
package pos.printer;

import android.graphics.Bitmap;

import com.tormerix.verify.DataVerify;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrintJob
{
    private JSONObject json = null;
    private Bitmap[] bitmaps = null;
    private List<TemplateItem> items = null;
    /**
     * Position of the next unused bitmap; print resets it to 0 and each image item advances it by
     * one.
     */
    private int index = 0;
    
    public PrintJob(String jsonstr, Bitmap[] bmps)
    {
        try
        {
            json = new JSONObject(jsonstr);
            bitmaps = bmps;

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Type 0 (an unrecognised content type) is only logged. Printer copies pp when queuing, so
     * each queued item keeps the format and align values set at that moment.
     */
    private void printItem(TemplateItem ti, PrintParams pp) {
        switch (ti.getContentTypeCode()) {
          case 0: {
            Logger.logInfo(PrintJob.class, "");
            break;
          }

          case 1: {
            Logger.logInfo(PrintJob.class, "");

            // Maps dot width to a format code, with bold adding 10: 16 gives 0/10, 24 gives 1/11,
            // 36 gives 2/12, and any other width is treated as 24. The reported figure is glyph
            // height plus linespace (32 for the 36 case), e.g. 24 + 4 = 28.
            switch (ti.getDotWidth())
              {
              case 16:
                if (ti.isBold())
                  {
                    pp.setFormat(10);
                  } else {
                    pp.setFormat(0);
                }
                DataVerify.getInstance().verifyPrint(16 + pp.getLinespace());
                break;
              case 24:
                if (ti.isBold())
                  {
                    pp.setFormat(11);
                  } else {
                    pp.setFormat(1);
                }
                DataVerify.getInstance().verifyPrint(24 + pp.getLinespace());
                break;
              case 36:
                if (ti.isBold())
                  {
                    pp.setFormat(12);
                  } else {
                    pp.setFormat(2);
                }
                DataVerify.getInstance().verifyPrint(32 + pp.getLinespace());
                break;
              default:
                if (ti.isBold())
                  {
                    pp.setFormat(11);
                  } else {
                    pp.setFormat(1);
                }
                DataVerify.getInstance().verifyPrint(24 + pp.getLinespace());
                break;
              }

            // Align codes 5, 6 and 7 from TemplateItem become 0, 1 and 2 for left, center and
            // right.
            switch (ti.getAlignCode())
              {
              case 5:
                pp.setAlign(0);
                break;
              case 6:
                pp.setAlign(1);
                break;
              case 7:
                pp.setAlign(2);
                break;
              }

            Printer.getInstance().printText(ti.getContent(), pp);

            break;
          }

          case 2: {
            Logger.logInfo(PrintJob.class, "");

            switch (ti.getAlignCode())
              {
              case 5:
                pp.setAlign(0);
                break;
              case 6:
                pp.setAlign(1);
                break;
              case 7:
                pp.setAlign(2);
                break;
              }

            // Reports the bitmap's pixel height, then queues the same bitmap and advances the
            // index.
            DataVerify.getInstance().verifyPrint(this.bitmaps[this.index].getHeight());
            Printer.getInstance().printBitmap(this.bitmaps[this.index++],pp);
            break;
          }

          case 3: {
            Logger.logInfo(PrintJob.class, "");

            switch (ti.getAlignCode())
              {
              case 5:
                pp.setAlign(0);
                break;
              case 6:
                pp.setAlign(1);
                break;
              case 7:
                pp.setAlign(2);
                break;
              }

            DataVerify.getInstance().verifyPrint(ti.getHeight());
            // getDotWidth gives the 112/224/336 width and getHeight the preset 70/90/110 height
            // chosen in TemplateItem.
            Printer.getInstance().printBitmap(com.tormerix.zxing.encode.BarcodeFactory.createOneDimensionCode(ti.getContent(), ti.getDotWidth(), ti.getHeight()),pp);
            break;
          }

          case 4: {

            Logger.logInfo(PrintJob.class, "");

            switch (ti.getAlignCode())
              {
              case 5:
                pp.setAlign(0);
                break;
              case 6:
                pp.setAlign(1);
                break;
              case 7:
                pp.setAlign(2);
                break;
              }

            // The 2D width from barcodeWidth2D is reported as the height and passed as the code
            // size.
            DataVerify.getInstance().verifyPrint(ti.getDotWidth());
            Bitmap bmp = com.tormerix.zxing.encode.BarcodeFactory.createTwoDimensionCode(ti.getContent(), ti.getDotWidth());
            Printer.getInstance().printBitmap(bmp,pp);

            break;
          }
        }
      }
    /**
     * Only queues items; Printer.print must still be called to encode and send them. All entries
     * are parsed before any is printed, so if the array is missing nothing is queued.
     */
    public void print(PrintParams prmparam){
                Printer.getInstance().reset();
        try {
            items = new ArrayList<>();
            JSONArray jsonArray = json.getJSONArray("");
            for (int i = 0; i < jsonArray.length(); i++) {
                Logger.logInfo(getClass(), "" + (i+1) + "");
                JSONObject qjson= (JSONObject) jsonArray.opt(i);
                TemplateItem titem = new TemplateItem(qjson);
                items.add(titem);
            }
            index = 0;
            for (int i = 0; i < items.size(); i++) {
                printItem(items.get(i),prmparam);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
