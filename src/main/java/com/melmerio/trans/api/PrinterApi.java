/*
 * Printing calls that fetch the printer handler from SdkApi.getInstance().getPrinterHandler() on
 * each call and forward to it. The forwards catch RemoteException, print the stack trace and
 * return a fallback instead of throwing: 1 for the Prn* status calls, -1 for the int print* calls
 * and LANG_CH for GetLang_Api. setFontName_Api catches every Exception the same way. SetLang_Api
 * also sets the encoding that PrnStr_Api(byte[]) uses through CommonConvert.
 * PrnFontSet_Api(AssetManager, String) stages a font file on external storage before selecting it
 * by path.
 */
package com.melmerio.trans.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.melmerio.appsdk.client.SdkApi;
import com.melmerio.utils.CommonConvert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterApi {
/**
 * Encoding codes accepted by SetLang_Api. They share numbers with some LANG_ values (ENCODING_UTF8
 * and LANG_FRENCH are both 3) but go in a separate argument.
 */
public static final int ENCODING_UTF8 = 0x03;
public static final int ENCODING_GBK = 4;
    /**
     * Language codes passed to SetLang_Api. LANG_CH is also what GetLang_Api returns when the
     * remote call fails.
     */
    public static final int LANG_CH = 0x00;
    public static final int LANG_PERSIAN = 0x01;
    public static final int LANG_ENGLISH = 0x02;
    public static final int LANG_FRENCH = 0x03;
    public static final int LANG_RUSSIAN = 0x04;
    public static final int LANG_SPANISH = 0x05;
    public static final int LANG_PORTUGUESE = 0x06;
    
    public static StringBuffer strSb = new StringBuffer();
   

    public static void setContext(Context mContext){
    }
    /**
     * Returns the handler's open status, or 1 when the remote call throws. A caller therefore sees
     * the same value for a failed call and for a handler that returned 1.
     */
    public static int PrnOpen_Api(String path,Context mContext){
       
        try {
            return SdkApi.getInstance().getPrinterHandler().PrnOpen_Api();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }
    public static void PrnClose_Api(){
        try {
             SdkApi.getInstance().getPrinterHandler().PrnClose_Api();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Makes the same remote status query as the no-argument overload below, with the same fallback
     * of 1.
     */
    public static int PrnStatus_Api(Context mContext){
        try {
            return SdkApi.getInstance().getPrinterHandler().PrnStatus_Api();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }
    public static int PrnStatus_Api(){
        try {
            return SdkApi.getInstance().getPrinterHandler().PrnStatus_Api();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    public static void PrnClrBuff_Api(){
        try {
             SdkApi.getInstance().getPrinterHandler().PrnClrBuff_Api();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public static void PrnSpeedSet_Api(int HTime){
        try {
             SdkApi.getInstance().getPrinterHandler().PrnSpeedSet_Api(HTime);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public static int PrnStep_Api(int Step){
        try {
            return SdkApi.getInstance().getPrinterHandler().PrnStep_Api(Step);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }
    public static int PrnStart_Api(){
        try {
            return SdkApi.getInstance().getPrinterHandler().PrnStart_Api();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    public static int PrnStr_Api(String szStr){
        try {
            return SdkApi.getInstance().getPrinterHandler().PrnStr_Api(szStr);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }
    /**
     * Converts the bytes with the encoding last given to CommonConvert.setEncoding, for example
     * GBK after SetLang_Api(lang, ENCODING_GBK). It then prints through the String overload, so
     * the result and the fallback are the same as there.
     */
    public static int PrnStr_Api(byte[] szStr){
        return PrnStr_Api(CommonConvert.BytesToString(szStr));
    }
    
    public static int PrnCheckPrnData_Api(){
        try {
            return SdkApi.getInstance().getPrinterHandler().PrnCheckPrnData_Api();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }
    public static void PrnCut_Api(){
        try {
             SdkApi.getInstance().getPrinterHandler().PrnCut_Api();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public static void PrnHTSet_Api(int mode){
        try {
             SdkApi.getInstance().getPrinterHandler().PrnHTSet_Api(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void PrnHTSet_Api(boolean mode){

    }
    
    public static void PrnLessen_Api(boolean mode){
       
    }
    
    public static void PrnZoom_Api(boolean mode){
        
    }
    
    public static int PrnSetFont_Api(int HZ,int ZM){
        try {
            return SdkApi.getInstance().getPrinterHandler().PrnSetFont_Api(HZ, ZM);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }

    // Copies the font from the assets to /sdcard/fonts/ if missing, then selects it
    public static void PrnFontSet_Api(AssetManager assetManager, String szFontName)
    {
    	InputStream is = null;
		OutputStream bos = null;
    	try {
    		// fName begins as the whole argument and ends as the part after the last slash. For
    		// example, "/fonts/a.ttf" becomes asset path "fonts/a.ttf", fName "a.ttf" and fPath
    		// "/sdcard/fonts/a.ttf".
    		String fName=szFontName;
    		String fPath = null;
			// One leading slash is dropped because the name is then opened as an asset path. An
			// empty name makes charAt(0) throw StringIndexOutOfBoundsException, which the
			// IOException handler does not catch.
			if(szFontName.charAt(0)=='/'){
				szFontName=szFontName.substring(1, szFontName.length());
			}
			int nPos=0;
			nPos=szFontName.lastIndexOf("/");
			if(nPos>0)
				fName=szFontName.substring(nPos+1,szFontName.length());
			else
				fName=szFontName;
			
	    	File dir = new File("/sdcard/fonts/");
	    	// mkdir creates only the last directory level, so this step relies on /sdcard already
	    	// existing.
	    	if(!dir.exists()){
	    		dir.mkdir();
	    	}
	    	fPath = "/sdcard/fonts/"+fName;
	    	File file = new File(fPath);
	    	// Only a missing file triggers a copy. An existing file of that name is selected as it
	    	// is, without comparing it to the asset.
	    	if(!file.exists()){
	    		try {
	    		file.createNewFile();
	    		bos = new FileOutputStream(file);

	            is = assetManager.open(szFontName);
	    		byte[] buffer = new byte[1024];
	    		int len =0;
	    		while((len = is.read(buffer))!=-1){
	    			bos.write(buffer, 0, len);
	    		}
	    		} catch (IOException e) {
	    			// Deletes the partly written file so the next call copies again rather than
	    			// finding it present. It then rethrows to the outer handler, which skips
	    			// setFontName_Api.
	    			file.delete();
	    			throw e;
	    		}
	    	}
            // Passes the full /sdcard/fonts path, not the asset path, to the handler.
            setFontName_Api(fPath);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}finally{
    		// The streams are non-null only on the copy path. Each close has its own try, so a
    		// failing close of one stream does not skip the other.
    		if(is!=null){
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
    		}
    		if(bos!=null){
                try {
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
    		}
    	}
    }

    /**
     * Unlike the other forwards, this method catches every Exception. Any runtime error from
     * SdkApi or the handler therefore also ends in the fallback 1.
     */
    public static int setFontName_Api(String FtName ){
      
        try {
            return SdkApi.getInstance().getPrinterHandler().setFontName_Api(FtName);
        } catch (Exception e) {
            e.printStackTrace();
        }

    	return 1;
    }
    
    public static void  PrnLineSpaceSet_Api(short LineSpace, int RowHeight){
        try {
             SdkApi.getInstance().getPrinterHandler().PrnLineSpaceSet_Api(LineSpace, RowHeight);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public static void PrnLeftIndSet_Api(short LeftInd){
        try {
             SdkApi.getInstance().getPrinterHandler().PrnLeftIndSet_Api(LeftInd);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public static void PrnFontSet_Api(int HzMode, int ZmMode,int NewMode){
        try {
             SdkApi.getInstance().getPrinterHandler().PrnFontSet_Api(HzMode, ZmMode, NewMode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static int PrnSetGray_Api(int level){
        try {
            return SdkApi.getInstance().getPrinterHandler().PrnSetGray_Api(level);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }
    public static int PrnLogo_Api(byte[] pData,int Length){
        try {
            return SdkApi.getInstance().getPrinterHandler().PrnLogoBuf_Api(pData, Length);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Only the two ENCODING_ values change CommonConvert's encoding, so any other code keeps the
     * previous encoding but is still sent to the handler. The local encoding is set before the
     * remote call, so it changes even if that call fails.
     */
    public static void SetLang_Api(int lang, int encoding)
    {
    	if(ENCODING_UTF8 == encoding)
    	{
        	CommonConvert.setEncoding("UTF-8");
    	}else if(ENCODING_GBK == encoding){
        	CommonConvert.setEncoding("GBK");
    	}
        try {
             SdkApi.getInstance().getPrinterHandler().SetLang_Api(lang, encoding);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    static public int GetLang_Api()
    {
        try {
            return SdkApi.getInstance().getPrinterHandler().GetLang_Api();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return LANG_CH;
    }

    static public int GetPrintState()
    {
        try {
            return SdkApi.getInstance().getPrinterHandler().GetPrintState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * This Bitmap overload goes to the handler's PrnLogo_Api, while the byte[] overload above goes
     * to PrnLogoBuf_Api.
     */
    public static int PrnLogo_Api(Bitmap logoBuff){
        try {
            return SdkApi.getInstance().getPrinterHandler().PrnLogo_Api(logoBuff);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 1;
    }
    static public void printStartPrint_Api(){

        try {
             SdkApi.getInstance().getPrinterHandler().printStartPrint_Api();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
	/**
	 * This method and the other int print* calls below return -1 when the remote call fails,
	 * unlike the Prn* calls, which return 1.
	 */
	static public int printEnd_Api(){
        try {
            return SdkApi.getInstance().getPrinterHandler().printEnd_Api();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
	}

	static public void printFeedLine_Api(int line){
        try {
             SdkApi.getInstance().getPrinterHandler().printFeedLine_Api(line);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}

	static public int printPaperFeed_Api(int lentth){
        try {
            return SdkApi.getInstance().getPrinterHandler().printPaperFeed_Api(lentth);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
	}

	static public void printSetAlign_Api(int align){
        try {
             SdkApi.getInstance().getPrinterHandler().printSetAlign_Api(align);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}

	static public int printSetTextSize_Api(int size){
        try {
            return SdkApi.getInstance().getPrinterHandler().printSetTextSize_Api(size);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
	}

	static public int printGetTextSize_Api(){
        try {
            return SdkApi.getInstance().getPrinterHandler().printGetTextSize_Api();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
	}

	static public void printSetBlodText_Api(boolean isBold){
        try {
             SdkApi.getInstance().getPrinterHandler().printSetBlodText_Api(isBold);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}

	static public void printSetItalic_Api(float isItalic){
        try {
             SdkApi.getInstance().getPrinterHandler().printSetItalic_Api(isItalic);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}

	static public void printSetGray_Api(int gray){
        try {
             SdkApi.getInstance().getPrinterHandler().printSetGray_Api(gray);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}

	static public void printSetLineThrough_Api(boolean lineThrough){
        try {
             SdkApi.getInstance().getPrinterHandler().printSetLineThrough_Api(lineThrough);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}

	static public int printQueryStatus_Api(){
        try {
            return SdkApi.getInstance().getPrinterHandler().printQueryStatus_Api();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
	}

    public static void printAddImage_Api(int x, int y, int getw, byte[] data){
        try {
            SdkApi.getInstance().getPrinterHandler().printAddImage_Api(x, y, getw, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    

	public static void printAddText_Api(int x, int y, String text){
        try {
             SdkApi.getInstance().getPrinterHandler().printAddText_Api(x, y, text);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}

	/**
	 * The overload that takes extra calls the handler's printerAddBarCode_Api, which is a
	 * different method from the one the five-argument overload calls.
	 */
	public static void printAddBarCode_Api(int x, int y,int type,boolean printText,String contents,String extra){
	    try {
            SdkApi.getInstance().getPrinterHandler().printerAddBarCode_Api(x, y, type, printText, contents, extra);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
	public static void printAddBarCode_Api(int x, int y,int type,boolean printText,String contents){
	    try {
            SdkApi.getInstance().getPrinterHandler().printAddBarCode_Api(x, y, type, printText, contents);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
	/**
	 * Prints the barcode without its text by passing false for printText.
	 */
	public static void printAddBarCode_Api(int x, int y,int type,String contents){
        printAddBarCode_Api(x, y, type,false, contents);
    }

	/**
	 * Places a QR code for contents at x and y. A failure is only logged, as with every void
	 * forward here.
	 */
	public static void printAddQrCode_Api(int x, int y,String contents){
        try {
             SdkApi.getInstance().getPrinterHandler().printAddQrCode_Api(x, y, contents);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}
	
}
