/*
 * Exposes IC card reader operations to JavaScript: card info, insertion checks, reset, close and
 * APDU exchange. Each method fetches the reader anew from CardReaderManager.getInstance(null) and
 * answers a negative code, false or null when no reader is returned. Card presence is judged by
 * the status from BleReader's iccReset, and only then is the IccCardReader opened or reset.
 * openCPUAndDetect first closes the reader through removeCard, then polls until a card appears or
 * the timeout passes.
 */
package app.pos.bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.ble.util.BleReader;
import app.pos.apdu.ApduResponse;
import app.pos.bridge.base.BaseJsBridge;
import app.pos.callback.ResultCallback;

import com.ixreno.pos.sdk.card.PosCardInfo;
import com.ixreno.pos.sdk.cardreader.CardReaderManager;
import com.ixreno.pos.sdk.cardreader.IccCardReader;
import com.ixreno.pos.sdk.cardreader.PosCardReaderInfo;
import com.ixreno.pos.sdk.utils.PosByteArray;

import java.sql.Date;
import java.util.List;

/**
 * IC card operation.
 *
 */
public class CardBridge extends BaseJsBridge {

    public CardBridge(Context context) {
        super.context = context;
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Get credit card
     * @return
     * 0  - Suc
     * -1 - param err
     * -2 - CardDevice err
     * -3 - Operation err
     */
    @JavascriptInterface
    public int getCardInfo(int slot, PosCardInfo info) {

        if(info ==null)
            return -1;

        IccCardReader mCard = CardReaderManager.getInstance(null).getIccCardReader();
        if(mCard ==null)
            return -2;

        PosCardReaderInfo readerInfo = mCard.getCardReaderInfo();
        if(readerInfo==null)
            return -3;
        
        info.mCardType  = readerInfo.mCardType;
        // Reader channel 2 maps to card channel 0, and every other value maps to 1.
        if(readerInfo.mCardChannel ==2)
            info.mCardChannel = 0;
        else
            info.mCardChannel = 1;
        info.mCategory = readerInfo.mCategory;
        // The attribute and serial bytes are copied into new arrays, so info does not share them
        // with readerInfo. A null source leaves that field of info as it was.
        if(readerInfo.mAttribute!=null) {
            info.mAttribute = new byte[readerInfo.mAttribute.length];
            System.arraycopy(readerInfo.mAttribute, 0, info.mAttribute, 0, readerInfo.mAttribute.length);
        }
        if(readerInfo.mSerialNum!=null) {
            info.mSerialNum = new byte[readerInfo.mSerialNum.length];
            System.arraycopy(readerInfo.mSerialNum, 0, info.mSerialNum, 0, readerInfo.mSerialNum.length);
        }

        return 0;
    }

    @JavascriptInterface
    public int getCardInfoList(List<PosCardInfo> list) {

        if(list ==null)
            return -1;

        // Only slot 0 is queried, so at most one entry is added. On a nonzero status the list is
        // left unchanged and that status is returned.
        PosCardInfo info = new PosCardInfo();
        int slot = 0;
        int status = -1;

        status = getCardInfo(slot, info);
        if(status == 0)
            list.add(info);
        else
            return status;

        return 0;
    }

    @JavascriptInterface
    public boolean isCardInster() {

        // iccReset is called with null arguments only for its status code. Codes outside -100 and
        // 1 to 5 map to -1010, which returns false.
        int cardStatus = BleReader.getInstance().iccReset(null, null);
        // Only these status codes count as a detected card
        int retValue = (cardStatus == -100 || cardStatus == 1 || cardStatus == 2 || cardStatus == 3
                || cardStatus == 4 || cardStatus == 5) ? 0 : -1010;
        if(retValue != 0)
            return false;

        IccCardReader mICCard = CardReaderManager.getInstance(null).getIccCardReader();
        if(mICCard==null) {
            return false;
        }
        // If the first open fails, the reader is closed and opened once more. Only a second
        // nonzero result yields false.
        retValue = mICCard.open();
        if (retValue != 0) {
            mICCard.close();
            retValue = mICCard.open();
        }
        if (retValue!=0)
            return false;
        return true;
    }

    @JavascriptInterface
    public void openCPUAndDetect(long timeout, ResultCallback resultCallback) {

        // Closing first lets the open below start even if an earlier call left the reader open.
        removeCard();

        IccCardReader mICCard = CardReaderManager.getInstance(null).getIccCardReader();
        if(mICCard==null) {
            if(resultCallback!=null)
                resultCallback.onError(-1,"get IccCardReader failed");
            return;
        }

        if (mICCard.open() != 0) {
            if(resultCallback!=null)
                resultCallback.onError(-2,"open IccCardReader failed");
            return;
        }

        // The loop blocks the calling thread, polling about every 100 ms, and timeout is compared
        // with elapsed milliseconds. The check follows the sleep, so timeout 0 still gets one
        // poll: elapsed is about 100, which is greater than 0, and onError(1) follows.
        Date antecedentTime = new Date(System.currentTimeMillis());
        while (true) {
            int cardStatus = BleReader.getInstance().iccReset(null, null);
            // Only these status codes count as a detected card
            int retValue = (cardStatus == -100 || cardStatus == 1 || cardStatus == 2 || cardStatus == 3
                    || cardStatus == 4 || cardStatus == 5) ? 0 : -1010;
            if (retValue == 0) {
                // A detected card ends the loop either way: onSuccess(0) when reset returns 0,
                // otherwise onError(2).
                if (resetCard() == 0) {
                    if(resultCallback!=null)
                        resultCallback.onSuccess(0);
                } else {
                    if(resultCallback!=null)
                        resultCallback.onError(2, "Find card error, reset failed");
                }
                return;
            }
            try{
                Thread.sleep(100);
            }catch (Exception e){
                e.printStackTrace();
            }

            Date currentTime = new Date(System.currentTimeMillis());
            long timeSpend = currentTime.getTime() - antecedentTime.getTime();
            if (timeSpend > timeout) {
                if(resultCallback!=null)
                    resultCallback.onError(1, "Find card timeout");
                return;
            }
        }
    }

    @JavascriptInterface
    public void setRFRegister(int address, int Data) {
    }

    @JavascriptInterface
    public int removeCard() {

        IccCardReader mCard = CardReaderManager.getInstance(null).getIccCardReader();
        if(mCard==null)
            return -1;

        // Returns -1 when there is no reader, otherwise whatever close() returns.
        return mCard.close();
    }

    /**
     * Closes the ICC reader, as removeCard does.
     */
    public int close() {
        return removeCard();
    }

    @JavascriptInterface
    public int resetCard() {

        IccCardReader mCard = CardReaderManager.getInstance(null).getIccCardReader();
        if(mCard==null)
            return -1;

        // Returns -1 when there is no reader, otherwise the reset status.
        return mCard.reset();
    }

    @JavascriptInterface
    public ApduResponse transmitApduToCard(byte[] cmdArray) {

        if(cmdArray==null)
            return null;

        IccCardReader mCard = CardReaderManager.getInstance(null).getIccCardReader();
        if(mCard==null)
            return null;

        PosByteArray send = new PosByteArray();
        PosByteArray recv = new PosByteArray();
        // A nonzero transmit status gives null, as do a null command and a missing reader.
        int result = mCard.transmitApdu(cmdArray,send,recv);

        if(result !=0)
            return null;

        // The same send and recv objects go to both the constructor and the setters.
        ApduResponse response = new ApduResponse(send,recv);
        response.setRecvData(recv);
        response.setSendData(send);

        return response;
    }
}
