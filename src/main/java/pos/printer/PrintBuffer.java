/*
 * Gathers text and bitmap items and encodes them on a background thread into ChunkQueue.
 * startEncoding snapshots the current list. clear swaps in a new list rather than emptying the old
 * one, so an encoding thread still holding the previous list fails add's identity check and cannot
 * feed chunks into the next job.
 */
package pos.printer;

import android.graphics.Bitmap;

import com.tormerix.print.DataCollecter;

import java.util.ArrayList;
import java.util.List;

public class PrintBuffer
{
    private List<PrintItem> items = null;
    
    public PrintBuffer()
    {
        items = new ArrayList<PrintItem>();
    }
    public void addBitmap(Bitmap bmp, PrintParams params){
        items.add(new PrintItem(bmp, params));
    }
    
    public void addText(String text, PrintParams params){
     items.add(new PrintItem(text, params));
    }
    
    public synchronized void clear(){
        items = new ArrayList<PrintItem>();
    }
    private synchronized void add(List<PrintItem> job, Chunk chunk){
        if(job==items) ChunkQueue.getInstance().add(chunk);
    }
    public void startEncoding(){
                final List<PrintItem> job=items;
                new Thread(new Runnable(){
                    public void run(){
                        // Items that are neither String nor Bitmap are skipped, and a final null
                        // chunk tells ChunkQueue that input is complete.
                        for(int i=0;i<job.size();i++){
                            PrintItem item=job.get(i);
                            if(item.getContent() instanceof String){                             
                                byte buffer[]= DataCollecter.textToPrintData((String) item.getContent(),item.getParams());
                                add(job, new Chunk(buffer, buffer.length/48));
                            }
                            else if(item.getContent() instanceof Bitmap){
                                byte buffer[]= DataCollecter.bitmapToBytes((Bitmap) item.getContent(),item.getParams());
                                add(job, new Chunk(buffer, buffer.length/48));
                            }
                        }
                        add(job, null);
                    }
                }).start();
    }
}
