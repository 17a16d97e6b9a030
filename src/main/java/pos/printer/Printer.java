/*
 * Drives a print job on the device accessory. printText and printBitmap queue items into a
 * PrintBuffer; print starts encoding and a sender thread that pulls Packets from ChunkQueue and
 * transmits each page as a frame. The expected order is reset, then queue items, then print,
 * because reset registers the listener that counts acknowledgements. The job counter stops threads
 * of an earlier job, and completion or failure is reported once through the callback, guarded by
 * finished and the listener's lock.
 */
package pos.printer;

import android.graphics.Bitmap;

import app.callback.LifecycleCallback;
import app.emv2.HexUtils;
import app.log.Logger;

import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.printer.PosPrinterInfo;

public class Printer{
    private static Printer instance;
    private PosAccessoryManager accessoryManager = null;
    private AccessoryListener listener = null;
    private PrintBuffer buffer = null;
    private LifecycleCallback callback=null;
    /**
     * Becomes true only when the last page is handed out, so acknowledgements of earlier pages
     * cannot end the job.
     */
    volatile boolean dataSent=false;
    volatile boolean finished=false;
  volatile boolean cancelled = false;
  /**
   * Incremented by each reset; a sender loop captures it at start and stops once it changes.
   */
  volatile int job=0;
  volatile int sentCount=0;
  volatile int ackCount=0;
  private int transmitted;

  /**
   * 获取实例
   * @return 打印机实例
   */
  public static Printer getInstance(){
        if(instance==null){
            instance=new Printer();
        }
        return instance;
    }
  
    /**
     * 打印图像
     * @param bitmap 要打印的图像位图
     * @param params {@link pos.printer.PrintParams} 打印参数
     */
    public void printBitmap(Bitmap bitmap,PrintParams params){
      buffer.addBitmap(bitmap, params.copy());
    }
  
  /**
   * 打印文字
   * @param text 要打印的格式化文本
   * @param params {@link pos.printer.PrintParams} 打印参数
   */
    public void printText(String text,PrintParams params){
      buffer.addText(text, params.copy());
    }
  
    /**
     * 重置(清理缓冲区)
     */
    public void reset(){
      buffer.clear();
      ChunkQueue.getInstance().clear();
      sentCount=0;
      ackCount=0;
      // Bumping job makes any sender loop of the previous job stop at its next printing==job
      // check.
      job++;
      cancelled=false;
      dataSent = false;
      finished=false;
      accessoryManager.registerListener(listener);
    }
    /**
     * 打印并设置回调
     * @param callback {@link app.callback.LifecycleCallback} 生命周期监听器
     */
    public void print(LifecycleCallback callback){
      this.callback = callback;
      callback.onStart();
      buffer.startEncoding();
      final int printing=job;
      new Thread(new Runnable() {
        public void run() {		
        	transmitted = 0;
            while(!cancelled && printing==job) {
                Packet pack=ChunkQueue.getInstance().nextPacket();
                if(pack.getType()==Packet.STATUS_WAIT) {
                	continue;
                }
                else if(pack.getType()==Packet.STATUS_MIDDLE) {
                	++sentCount;
                    synchronized(listener){
                      // Re-checked under the listener lock so that a cancel holding the lock first
                      // prevents this transmission.
                      if(!cancelled && printing==job) accessoryManager.transmitRawCmd(false, FrameBuilder.buildFrame((byte) 0x32, pack.getData()), null);
                    }
                    continue;
                }
                else if(pack.getType()==Packet.STATUS_LAST) {
                    // A last page of zero lines still holds an empty array, not null, so it is
                    // still sent; the loop ends after LAST either way.
                    if(pack.getData()!=null){
                        sentCount++;
                        dataSent = true;
                        // 若应答计数不再变化,视为打印完成
                        new Thread(new Runnable() {
                          public void run(){
                            int ackcopy=ackCount;
                            while(true){
                              try {
                                Thread.sleep(100);
                              } catch (InterruptedException e) {
                                e.printStackTrace();
                              }
                              if(ackCount==sentCount){
                                return;
                              }
                              else if(ackCount==ackcopy){
                                synchronized(listener){
                                  if(!finished){
                                    finished = true;
                                    Printer.this.callback.onFinish();
                                  }
                                }
                                return;
                              }
                              else ackcopy=ackCount;
                            }
                          }
                        }).start();                      
                        synchronized(listener){
                          if(!cancelled && printing==job) accessoryManager.transmitRawCmd(false, FrameBuilder.buildFrame((byte) 0x32, pack.getData()), null);
                        }
                    }
                    break;
                }
            }
        }
      }).start();

    }
    /**
     * Sets cancelled and unregisters the listener under its lock, which stops further sends and
     * acknowledgement handling. It then sends a short 0x31 frame with an empty payload and reports
     * onFinish if nothing was reported yet.
     */
    public void cancel(int mode){
      byte buf[]={};
      synchronized(listener){
        cancelled = true;
        accessoryManager.unregisterListener(listener);
        accessoryManager.transmitRawCmd(true, FrameBuilder.buildShortFrame((byte) 0x31, buf), null);
        if(!finished && callback!=null){
          finished = true;
          callback.onFinish();
        }
      }
    }

    /**
     * 构造函数
     */
    private Printer(){
        PosPrinterInfo info=new PosPrinterInfo();
        accessoryManager=PosAccessoryManager.getDefault();
        listener=new AccessoryListener();
        buffer=new PrintBuffer();
        cancelled = false;
    }

    public class AccessoryListener implements PosAccessoryManager.EventListener {//print event callback
        public AccessoryListener() {
        }
        /**
         * Any accessory error stops the sender loop and reports one error unless the job has
         * already ended.
         */
        public synchronized void onError(PosAccessoryManager manager, int device, int errno) {
          
          Logger.logInfo(AccessoryListener.class, "onError "+device+" "+errno);
            cancelled = true;
            if(!finished && callback!=null){
              finished = true;
              callback.onError(-40005,"");
            }
        }
        public void onInfo(PosAccessoryManager manager, int type, int value) {
          Logger.logInfo(AccessoryListener.class, "onInfo "+type+" "+value);
        }
        /**
         * Each reply longer than one byte counts as one acknowledgement, with bytes 5 and 6 giving
         * the status. 00 00 finishes the job only when every page is acknowledged and the last
         * page was sent, e.g. sentCount 3, ackCount 3 and dataSent true. fd a7, fd a6 and any
         * other status cancel with distinct error codes, each reported at most once.
         */
        public synchronized void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] data) {
                String hex = HexUtils.toHexSpaced( data, data.length);
                Logger.logInfo (AccessoryListener.class, "onTransmitRawCmdRet " + hex);
                if(data.length>1)
                {
                ackCount++;
                int printTime = sentCount;
                Logger.logInfo (AccessoryListener.class, "printTime " + printTime);
                int callbacktime = ackCount;
                Logger.logInfo (AccessoryListener.class, "callbacktime " + callbacktime);
                if(data[5]==(byte)0x00&&data[6]==(byte)0x00){
                    if(ackCount == sentCount && dataSent && !finished){
                        finished = true;
                        callback.onFinish();
                    }
            	}else if(data[5]==(byte)0xfd && data[6]==(byte)0xA7 && !finished){
              Logger.logInfo(AccessoryListener.class, "");
              cancelled = true;
              finished = true;
              callback.onError(-40002,"");
            }else if(data[5]==(byte)0xfd && data[6]==(byte)0xA6&& !finished){
              Logger.logInfo(AccessoryListener.class, "");
              cancelled = true;
              finished = true;
              callback.onError(-40003,"");
            }else{
              if(!finished) {              	
                  cancelled = true;
                  finished = true;
              	  callback.onError(-40005,"");
              }
            }
          
          }
              
        }
    }
}
