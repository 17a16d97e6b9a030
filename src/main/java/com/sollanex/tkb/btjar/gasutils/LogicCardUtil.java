/*
 * Routes card reads and writes for three card types to three helper objects held by one lazily
 * created instance, and turns their hex-string replies into byte arrays. readCard picks the helper
 * from the CardTypeEnum passed in. The 102, 24 and 4442 write methods call their helper directly,
 * without checking the card type. Card type detection always goes through the 4442 helper.
 * setWaitTime pushes one timeout to all three helpers, so it must be called before the reads and
 * writes that should use it.
 */
package com.sollanex.tkb.btjar.gasutils;

import com.sollanex.tkb.btjar.exception.CardException;
import com.sollanex.tkb.btjar.utils.ByteUtil;
import com.sollanex.tkb.btjar.utils.CardErrorUtil;
import com.sollanex.tkb.btjar.utils.CardTypeEnum;

/**
 * Callers reach the object only through getInstrance, since the constructor is private.
 */
public class LogicCardUtil {

    /**
     * The three helpers are created once with the instance and reused by every call, so settings
     * such as the wait time stay with them between operations.
     */
    Card4442Util card4442Util = new Card4442Util();
    Card24Util card24Util  = new Card24Util();
    Card102Util card102Util =  new Card102Util();

    /**
     * 构造方法private
     */
    private LogicCardUtil()
    {
    }

    /**
     * Holds the instance handed out by getInstrance; it stays null until the first call.
     */
    private static LogicCardUtil logicCardUtil;

        /**
         * 获取唯一的LogicCardUtil实例
         * @return
         */
        public static LogicCardUtil getInstrance()
        {
                // The first call builds the instance and its three helpers, and later calls return
                // that same object.
                if (logicCardUtil == null)
                {
                        logicCardUtil = new LogicCardUtil();
                }
                return logicCardUtil;
        }

    //获取当前卡带类型
    public CardTypeEnum getCardType() throws CardException {
        // Detection is asked of the 4442 helper alone, whatever card is present; its result is
        // what callers pass back as cardType to readCard.
        return card4442Util.getCardType();
    }

    /**
     * 读取当前卡片内容
     * @param addr 地址
     * @param number 个数
     * @param cardType 卡带类型
     * @return
     * @throws CardException 可能会抛出异常
     */
    public byte[] readCard(byte addr, int number, CardTypeEnum cardType) throws CardException {

        // number must be 1 to 255 because it is narrowed to a byte below; for example 300 would
        // wrap to 44 when cast, so such values are rejected with code "1017" instead.
        if(number<=0 || number >255 ) {
            throw new CardException("1017", CardErrorUtil.getErrorMsg("1017"));
        }
        String cardNo = null;
        // A null or unrecognised cardType falls through to the else branch and raises code "1016";
        // the 24 card uses a separately named read method on its helper.
        if (cardType != null && cardType == CardTypeEnum.CARD4442) {
            cardNo = card4442Util.readLoginCard(addr,(byte)number);
        } else if (cardType != null && cardType == CardTypeEnum.CARD102) {
            cardNo = card102Util.readLoginCard(addr,(byte)number);
        }else if(cardType != null && cardType == CardTypeEnum.CARD24){
            cardNo = card24Util.readLoginCard24(addr,(byte) number);
        }
        else {
            throw new CardException("1016", CardErrorUtil.getErrorMsg("1016"));
        }
        byte[] retResp = null;

        // A null reply from the helper comes back as a null array rather than an exception, so
        // callers must check for null.
        if(cardNo != null){
            retResp = ByteUtil.hexStr2Byte(cardNo);
        }
        return retResp;
    }

    /**
     * 读取当前IC卡
     * @param key
     * @param addr
     * @param number
     * @return
     * @throws CardException
     */
    public byte[] readCard102(byte[] key,byte addr, int number) throws CardException {
        // Same 1 to 255 check as readCard, although here number is passed on as an int; the key
        // goes to the 102 helper together with the address.
        if(number<=0 || number >255 ) {
            throw new CardException("1017", CardErrorUtil.getErrorMsg("1017"));
        }
        String cardNo = card102Util.readLoginCard(key, addr, number);
        byte[] retResp = null;
        if(cardNo != null){
            retResp = ByteUtil.hexStr2Byte(cardNo);
        }
        return  retResp;
    }


    /**
     * 设置等待时间
     * @param waitTime
     */
    public void setWaitTime(int waitTime) {
     // The same wait time goes to all three helpers, so a later read or write uses it whichever
     // card type is chosen.
     card4442Util.setWaitTime(waitTime);
     card24Util.setWaitTime(waitTime);
     card102Util.setWaitTime(waitTime);
    }

    //更新ic卡的密码
    public void updateUserKey102(byte[] oldPwd, byte[] newPwd) throws CardException {
        card102Util.updataUserKey(oldPwd,newPwd);
    }

    public void writeCard102(byte[]  oldKey , byte oldKeyLen,
                          byte[] oldPwd, byte oldPwdLen,
                          byte[] newPwd, byte newPwdLen,
                          byte[] newKey, byte newKeyLen,
                            byte[] writeData) throws CardException {
        // Passes the key and password arrays with their separate length bytes through unchanged;
        // no lengths are checked here.
        card102Util.writeLogicCard(oldKey, oldKeyLen,
                oldPwd, oldPwdLen,newPwd,newPwdLen,
                newKey,  newKeyLen, writeData);
    }

    /**清川卡使用*/
    public void writeCard102_qinchuan(byte[]  oldKey , byte oldKeyLen,
                          byte[] oldPwd, byte oldPwdLen,
                          byte[] newPwd, byte newPwdLen,
                          byte[] newKey, byte newKeyLen,
                          byte[] writeData) throws CardException {
        // Takes the same arguments as writeCard102 but sends them to the helper's _qinchuan write
        // routine.
        card102Util.writeLogicCard_qinchuan(oldKey, oldKeyLen,
                oldPwd, oldPwdLen,newPwd,newPwdLen,
                newKey,  newKeyLen, writeData);
    }

    //写入24卡
    public void writeCard24(byte addr,byte[] writeData) throws CardException {
        // Writes go straight to the 24 helper starting at addr; the data length is not checked
        // here.
        card24Util.writeLogicCard24(addr,writeData);
    }

    /**
     * 写入4442卡
     * @param addr
     * @param offset
     * @param len
     * @param writeData
     * @throws CardException
     */
    public void writeCard4442(byte addr,byte[] offset,byte[] len,byte[] writeData ) throws CardException {
        // offset and len are passed as byte arrays, the form the 4442 helper's write takes;
        // nothing is validated here.
        card4442Util.writeLogicCard(addr,offset,len,writeData);
    }

    /**
     * 写入ic卡
     * @param oldPwd 旧密码
     * @param oldPwdLen 旧密码长度
     * @param newPwd 新密码
     * @throws CardException 可能会抛出异常
     */
        public void writeLogicCard(byte[] oldPwd,
                                   byte oldPwdLen,
                                   byte[] newPwd) throws CardException {
            // Shortest 102 write overload: only the old password with its length and the new
            // password are passed.
            card102Util.writeLogicCard(oldPwd,oldPwdLen,newPwd);
    }

    /***
     * 写入ic卡
     * @param oldPwd 旧密码
     * @param oldPwdLen 旧密码长度
     * @param newPwd 新密码
     * @param newPwdLen 新密码长度
     * @param newKey
     * @throws CardException
     */
    public void writeCard102(byte[] oldPwd,
                             byte oldPwdLen,
                             byte[] newPwd,
                             byte newPwdLen,
                             byte[] newKey) throws CardException {
        // Unlike the nine-argument writeCard102, this form gives the new password a length byte
        // but passes the new key without one.
        card102Util.writeLogicCard(oldPwd, oldPwdLen,
        newPwd,newPwdLen,newKey);
    }
}
