package cn.com.lornelix;

import java.util.Arrays;

public final class Contactless {
	/**
	 * The same secure-element file is used by initialize() and by the security memory read and
	 * write methods.
	 */
	private static final String fileName = "twwwCard";
	/**
	 * Returned for arguments rejected before any native call is made.
	 */
	private static final int INVALID_PARAM = -101;
	public static final int SEARCH_CARD_MODE_PAYPASS = 0;
	public static final int SEARCH_CARD_MODE_EMV = 0x01;
	public static final int SEARCH_CARD_MODE_TYPE_A = 0x02;
	public static final int SEARCH_CARD_MODE_TYPE_B = 0x03;
	public static final int SEARCH_CARD_MODE_TYPE_M = 0x04;
	public static final int SEARCH_CARD_MODE_IDCARD = 0x05;
	
	public static final int CONTACTLESS_CARD_TYPE_A = 0x01;
	/**
	 * Event codes posted through PosManager.postEventFromJava by the search paths.
	 */
	private static final int CONTACTLESS_CARD_INSERT = 0x01;
	private static final int CONTACTLESS_CARD_COLLISION = 0x02;
	private static final int CONTACTLESS_CARD_SEARCH_TIMEOUT = 0x03;
	
	public static final int CONTACTLESS_CMD_OK = 1;
	public static final int CONTACTLESS_CMD_FAILED   =  (-38153);
	public static final int CONTACTLESS_COM_RECEIVE_HEAD_TIMEOUT = (-0x0193);
	public static final int CONTACTLESS_COM_RECEIVE_BODY_TIMEOUT = (-0x0194);
	public static final int CONTACTLESS_COM_DATA_ERROR = (-0x0191);
	public static final int CONTACELESS_PICC_CLOSE_FAILED = (-38147);
	public static final int CONTACTLESS_PICC_OPEN_FAILED =  (-38146);
	public static final int CONTACELESS_SERACHCARD_FAILED =  (-38148);
	public static final int CONTACELESS_STOP_SERACH_FAILED  = (-38149);
	public static final int CONTACTLESS_ATTACH_FAILED      = (-38150);	    
	public static final int CONTACTLESS_CMD_ERROR = (-38145);	    
	public static final int CONTACTLESS_DEATTACH_FAILED    = (-38151);    
	public static final int CONTACTLESS_DATA_FAILED        = (-38152);     	    
	public static final int CONTACTLESS_PERMISSION_ERROR = (-110);     	    
	private static final int CONTACTLESS_CMD_FAILED_NOTIFY_CALL = (-114);
	public static final int CONTACTLESS_BLINK_OPEN = (-38157);
	public static final int CONTACTLESS_BLINK_OPEN_FAILED = (-38158);
	public static final int CONTACTLESS_BLINK_CLOSE_FAILED = (-38159);


	public static final int CONTACTLESS_COLLISION = (-61532);
	

	public static final int CONTACTLESS_CARD_TYPE_B = 2;
	public static final int CONTACTLESS_CARD_TYPE_C = 5;
	public static final int CONTACTLESS_CARD_TYPE_MF1_S50 = 3;
	public static final int CONTACTLESS_CARD_TYPE_MF1_S70 = 4;
	public static final int CONTACTLESS_CARD_TYPE_IDCARD = 6;
	public static final int CONTACTLESS_NO_SEARCH_THREAD_TO_STOP = (-201);	
	public static final int CONTACTLESS_SEARCH_THREAD_ALREADY_START = (-200);
	public static final int CONTACTLESS_NO_CALLBACK = (-202);
	public static final int CHECK_POLLING_TYPE_A = 0x01;	/**A卡 */
	public static final int CHECK_POLLING_TYPE_B = 0x02;	/**B卡 */
	public static final int CHECK_POLLING_NO_CARD = 0x03;	/**无卡*/
	public static final int CONTACTLESS_CART_NOT_CONNECT = -38156;
	public static final int CHECK_POLLING_CONFLICT = 0x04;	/**碰撞*/
	public static final int CONTACTLESS_POLL_TIMEOUT = (-38155);
	public static final int CONTACTLESS_PICC_NOT_OPEN = (-38154);

	/**
	 * M1卡秘钥A
	 */
	public static final int M1_CARD_KEY_TYPE_A = 0;
	/**
	 * M1卡秘钥B
	 */
	public static final int M1_CARD_KEY_TYPE_B = 1;
	
	public static final int WARMRESET = 0x00;	    
	public static final int COLDRESET = 0x01;
	
	private PosManager mPosManager = null;	
	public ContactlessCallback mCallback = null;
	
	private SearchCardThread mSearchCardThread = null;
	
	/**
	 * @hide
	 */
	protected Contactless() {
		mPosManager = PosManager.create();	    
	}	
	
	// Checks the APDU length against the length byte after the header
	private boolean checkAPDUFormate(byte[] raw) {
		// A 4-byte header alone is valid. Byte 4 is read as a length and must not be 0.
		if (raw.length < 4) {
			return false;
		}
		if (raw.length == 4) {
			return true;
		}
		if (raw[4] == 0) {
			return false;
		}
		if (raw.length == 5) {
			return true;
		}else if ((raw.length == raw[4] + 5) || (raw.length == raw[4] + 6)) {
			return true;
		}
		return false;
	}


	private static void initialize() {
        DevInfo devInfo = new DevInfo();
        String vosString = devInfo.getVOSVersion();
        if (vosString == null) {
            return;
        }       
        
        // The version string must hold a '-' followed by at least two '.'-separated fields.
        // Otherwise the indexing throws during class initialisation.
        String[] ss = vosString.split("-");
        ss = ss[1].split("\\.");

        // The file check is done only when the second dot field equals "03".
        if (!ss[1].equals("03")) {               
            return;
        }

        byte[] bytes = new byte[5];
    	// Runs once, at class load. Only this one read result causes the 5-byte buffer to be
    	// written back to the file. Any other result leaves the file untouched.
    	int ret = PosManager.create().readFileFromSE(fileName, bytes, 0, 5);
    	if (ret == -59397) {
        	PosManager.create().writeFileToSE(fileName, bytes, 0, 5);
    	}
    }
    
    static {
    	initialize();
    }

    
    /**
     * 通过指定卡类型给卡片上电，返回ATR. 
     * 
     * @param cardType 卡片类型 A/B/C 
     * @param atr[OUT]
     * 
     * @return 小于0错误码
     * PERMISSION_ERROR
     * CMD_FAILED
     * 大于0：返回ATR的长度
     */
    public int attachTarget(int cardType, byte[] atr) 
    {
        byte[] out = new byte[255];
        int nLen = 0;
        nLen = mPosManager.contactlessCardAttachTarget(cardType, out);
        if (nLen < 0) {
            return nLen;
        }

        // A null atr is allowed; only the length is returned.
        if (atr != null) {
            // The card is already attached at this point. A short atr buffer is reported as
            // INVALID_PARAM, and nothing is copied.
            if (nLen > atr.length) {                
                return INVALID_PARAM;
            }

            for (int i = 0; i < nLen; i++) {
                atr[i] = out[i];
            }                
        }
        return nLen;
    }
    
    
    	/**   
     * 非接触查询PICC的类型.
     *    
     * @return 如下错误码
     * CMD_FAILED
     * @return 如下 
     * CHECK_POLLING_TYPE_A
     * CHECK_POLLING_TYPE_B 
     * CHECK_POLLING_NO_CARD
     * CHECK_POLLING_CONFLICT
     */
    public int checkPolling() 
    {
        int cardType = mPosManager.contactlessCardCheckPolling();
        
        // Values without a case, including negative error codes, are returned unchanged.
        switch (cardType) 
        {
        case 65:
        	cardType = CHECK_POLLING_TYPE_A;
            break;
        
        case 66:
        	cardType = CHECK_POLLING_TYPE_B;
            break;
        
        case 1559298047:
            cardType = CHECK_POLLING_CONFLICT;
            break;
        
        case 1576075263:
            cardType = CHECK_POLLING_NO_CARD;
            break;
        }

        return cardType;
    }
   
    
    
	/**
	 * 关闭非接口卡
	 *
	 * @return 0：成功
	 * 其他：错误码
	 */
	public int close(int handle) 
	{	 
		// The search thread is told to stop before the card is closed. It is not waited for, so
		// one native search call may still be running.
		if ((mSearchCardThread != null) && (mSearchCardThread.isRunFlag())) 
		{
			mSearchCardThread.setRunFlag(false);			
		} 
		
	    return mPosManager.contactlessCardClose(handle);
	}
	
	/**
	 * This function is called while in M1 mode. It is used to do decrement
	 * operation in M1 card. The value decremented is stored in card's internal
	 * registers. If the registers can be recovered by calling the
	 * PiccUpContactless() interface.
	 *
	 * @param sector Sector number.
	 * @param block Block number.
	 * @param value Decrement value.
	 *
	 * @return Return 0 for success, others for failure.
	 * <p>
	 * PERMISSION_ERROR  (-110)    Permission denied
	 * CMD_FAILED (-38153)
	 */
	public int decreaseValue(int sector, int block, int value) 
	{     
		// Sectors and values are limited to 0 to 63. The block is only checked to be non-negative.
		if ((sector < 0) || (sector > 63) || (block < 0) || (value < 0) || (value > 63)) 
		{
           return INVALID_PARAM;			
		}
		
		if (block == Contactless.M1_CARD_KEY_TYPE_A)
		{
			return mPosManager.contactlessM1Operate(45, sector, block, value);
		}
		else	 
		{
			// 45 equals 0x2D, the code twCardM1Decrement sends.
			return mPosManager.contactlessM1Operate(45, sector, block, value);
		}	    
	}	
	
	/**
	 * 断开非接触射频卡与设备的连接(DETACH)
	 * @param cid model of card
	 * @return 	0:成功
	 * 	  		PERMISSION_ERROR
	 */
	public int detachTarget(int cid) 
	{
		int result = -1;
		result = mPosManager.contactlessCardDetachTarget(cid);
		
		return result;
	}	
	
	/**
	 * This programs is used for switching off the polling mode.
	 */
	public int endEMVPolling()
	{
		return mPosManager.contactlessCardStopEmvPolling();
	}
	
	
	/**
	 * This function is used to operate the fied strength. It can be used to
	 * open the field,close the field and reset the field.
	 *
	 * @param command interface command identifier.
	 * @param frequency [out param] Frequency
	 * @param intervel [out param] Interval
	 *
	 * @return 0 for success,Other for failure
	 */	
	public int fieldStrengthOperate(int command, Integer frequency, Integer intervel) 
	{      
		return mPosManager.contactlessCardFieldStrengthOperate(command, frequency, intervel);
	}

	/**
	 * 在PICC被激活所用，获取激活卡片的相关信息。当 PiccActivateRf 返回时包含 BCC 错误时，
	 * 您仍然可以通过调用 PiccGetInfoRf 函数获取 PICC 的响应，但是可用性仍然无法保证，需要应用程序自行做判断。
     *  
	 * @param uid[OUT] UID
	 * @param protocolType[OUT] 协议类型(TCL), 0:无效,1:有效
	 * @param apdu[OUT] 协议协商字节(ATS)
	 * @param atr[OUT] 通信波特率(Byte0)+帧长度(Byte1)+帧等待时间(Byte2-3)+protocol(Byte4)+T1(Byte5)+UID(Byte6...)
	 * 
	 * @return 0 for success,Other for failure
	 */	
	public int getCardInfo(byte[] uid, byte[] protocolType, byte[] apdu, byte[] atr) 
	{
		if(uid == null || protocolType == null || apdu == null || atr == null) {
			return INVALID_PARAM;
		}
		
		// uid must be exactly 4 bytes, and all four buffers must be non-null.
		if (uid.length != 4) {
			return INVALID_PARAM;
		}
		
		return mPosManager.contactlessCardGetCardInfo(uid, protocolType, apdu, atr);
	}
	
	/**
	 * To get current card active serial number
	 * @return the serial number bytes or null
	 */
	public byte[] getSerialNo()
	{
		byte[] out = new byte[16];
		int ret = mPosManager.contactlessGetCardSerialNo(out);
		
		if (ret > 0) {
			// out[0] holds the serial length and the serial follows it. For example, out[0] = 4
			// returns bytes 1 to 4. copyOfRange pads with zeros if out[0] exceeds 15.
			return Arrays.copyOfRange(out, 1, out[0] + 1);
		}else{
			return null;
		}
	}
  
    
	/**
	 * Stops contactless polling.
	 *
	 * @return POS_INTERFACE_OK for success\n CMD_FAILED for failure
	 */    
    public int halt() 
    {
        // Same native end call as searchTargetEnd, but any search thread is left running.
        return mPosManager.contactlessCardSearchTargetEnd(0);
    }   
    
	/**
	 * This function is called while in M1 mode. It is used to do increase
	 * operation in M1 card. The value incremented is stored in card's internal
	 * registers. If the registers can be recovered by calling the
	 * PiccUpContactless() interface.
	 *
	 * @param sector Sector number.
	 * @param block Block number.
	 * @param value Increase value
	 *
	 * @return Return 0 for success, others for failure.
	 * PERMISSION_ERROR  (-110)    Permission denied
	 * CMD_FAILED (-38153)
	 */    
	public int increaseValue(int sector, int block, int value) 
	{     		
		if ((sector < 0) || (sector > 63) || (block < 0) || (value < 0) || (value > 63)) 
		{
			return INVALID_PARAM;		
		}
		
		if (block == Contactless.M1_CARD_KEY_TYPE_A)
		{
			return mPosManager.contactlessM1Operate(43, sector, block, value);
		}
		else	 
		{
			// 43 equals 0x2B, the code twCardM1Increment sends.
			return mPosManager.contactlessM1Operate(43, sector, block, value);
		}		    			
	}   
	
	
	/**
	 * 打开非接卡、射频卡
	 * @return 0：成功；其他：错误码.
	 */
	public int open(ContactlessCallback callback) {
       int result;
       // The callback is stored even if opening fails.
       this.mCallback = callback;
       
       result = mPosManager.contactlessCardOpen();
       
	   return result;
    } 
	
	
	/**
	 * 非接触/射频卡的轮询
	 * @param type 协议类型，Contactless.CONTACTLESS_CARD_TYPE_A/B
	 * @return	-1:未知卡类型
	 * 1:A卡
	 * 2:B卡
	 * 3:M1卡
	 * 6:身份证
	 * 其他：错误码
	 */
	public int queryPresence(int type)
	{
    	int result = -1;  
	    
	    if (type < 0) 
	    {	    	        
	        return INVALID_PARAM;	           
	    }
	        
		// This call makes one search with mode 0 and timeout 0 and starts no thread.
		Integer cardType = new Integer(0);
	    result = mPosManager.contactlessCardSearchTargetBegin(cardType, type, 0, 0);
	    // Only a positive result is replaced by a card type number. Errors and zero are returned
	    // as they are.
	    if (result > 0) 
	    {	 		 	    
	    	// 65/66: type A/B, 68: ID card, 77: M1
    		switch (cardType) 
	 		{
	 		    case 65:
	 		        result = CONTACTLESS_CARD_TYPE_A; 
	 		      
	 		        break;
	 		    	 
	 		    case 66:
	 		        result = CONTACTLESS_CARD_TYPE_B; 
			
	 		        break;
	 		    
	 		    case 68:
	 		        result = CONTACTLESS_CARD_TYPE_IDCARD; 
	 		        
	 		        break;
	 		    
	 		    case 77:
	 		        result = CONTACTLESS_CARD_TYPE_MF1_S50; 
		        
	 		        break;	        
	 		    
	 		    default:
			    
	 		        result = -1;
	 		        break;
			}       
	    }	    	    
	    
	    return result;
	}
	
	
	
	/**
	 * 读取块数据
	 * @param block_addr 操作地址
	 * @param block_data[out] 返回的数据
	 * @return  0, success
	 * 		   -1, failure
	 */
	public int readBlock(int block_addr, byte[] block_data)
	{		   	
	    // One M1 block is 16 bytes, so the buffer must hold at least that much.
	    if ((block_addr < 0) || (block_addr > 63) || (block_data == null) || (block_data.length < 16)) 
	    {	    	    
	        return INVALID_PARAM;	        
	    }
	    
	    return mPosManager.contactlessM1ReadBlock(block_addr, block_data);	    
	}
	
	
	/**
	 * To read the D24M contactless configure
	 * @param keyType configure type
	 * @param key[OUT] configure key
	 * @return	0:	Success
	 * Other:  failure
	 */
	
	public int readConfig(int keyType, byte[] key)
	{
		return mPosManager.contactlessCardReadConfig(keyType, key);
	}
	
	/**
	 * 重置卡片
	 * @param arg 重置类型
	 *        采用WARMRESET 或 COLDRESET
	 * @param atr 复位信息
	 *
	 * @return Positive value indicates the same as the output of PiccActivateRf.
	 * Negative value indicates that the card is ready to be attached to the system.
	 */ 	
	public int reset(int arg, byte[] atr) 
	{
		if ((arg != this.COLDRESET) && (arg != this.WARMRESET))
		{			
			return INVALID_PARAM;	     			
		}
		
		byte[] out = new byte[300];
		int nLen = mPosManager.contactlessCardReset(arg, out);
        if (nLen > 0) 
        {
        	// The ATR is copied only for WARMRESET. COLDRESET returns the length and leaves atr
        	// untouched.
        	if ((arg == WARMRESET) && (atr != null)) 
        	{           
	           if (atr.length < nLen) 
	           {	               
	               return INVALID_PARAM;	            	               
	           }
            
	           for (int i = 0; i < nLen; i++)  
               {
		            atr[i] = out[i];
               }	    
        	}	    	 
        }
        
	    return nLen;	    
	}
	
	
	
	/**
	 * 获取到卡类型 (含协议，为的是让应用进行区分)
	 *
	 * @param timeout_ms   超时时间(毫秒)
	 * @return  CONTACTLESS_CMD_OK 成功，结果通过回调通知应用
	 *
	 *         如下错误码
	 *         CONTACTLESS_NO_CALLBACK
	 *         CONTACTLESS_SEARCH_THREAD_ALREADY_START
	 *         PERMISSION_ERROR
	 *         CMD_FAILED_NOTIFY_CALL
	 *
	 */
	public int searchTargetBegin(int expectedCardType, int type, int mode,  int timeout_ms) 
	{
		if (type < 0) {
			return INVALID_PARAM;
		}

		if(mCallback == null)
			return CONTACTLESS_NO_CALLBACK;
		
		
		if(mSearchCardThread != null)
			if(mSearchCardThread.isRunFlag())
				return CONTACTLESS_SEARCH_THREAD_ALREADY_START;
		
			// This block is not inside the preceding if; it runs whenever no search thread is
			// running. One synchronous search is tried first, and a thread is started only if that
			// attempt finds neither a card nor a collision.
			Integer retCardType = new Integer(0);
			int ret = mPosManager.contactlessCardSearchTargetBegin(retCardType, type, mode, timeout_ms);
			 if(ret>0){
				 
				 switch (retCardType) {
					case 65:
						retCardType =  CONTACTLESS_CARD_TYPE_A; 
						break;
						 
						
	 		    	case 66:
	 		    		retCardType = Contactless.CONTACTLESS_CARD_TYPE_B;
	 		    		break;
	 		       
	 		    	case 77:
	 		    		retCardType = Contactless.CONTACTLESS_CARD_TYPE_MF1_S50;
	 		    		break;
	 		    		
			        case 68:
			        	retCardType = Contactless.CONTACTLESS_CARD_TYPE_IDCARD;
			        	break;			       	        
			   
			        default:
			        	retCardType =-1; 
			        	break;			    
				}
			    
			    // A card found on the first attempt is reported at once and no thread is started.
			    // The native letter code is mapped to a CONTACTLESS_CARD_TYPE_* value, or to -1 if
			    // unknown.
			    PosManager.postEventFromJava(PosManager.create(),CONTACTLESS_CARD_INSERT, retCardType, 0,null);
			    ret = Contactless.CONTACTLESS_CMD_OK;
			 }else if(ret == Contactless.CONTACTLESS_PERMISSION_ERROR || ret == Contactless.CONTACTLESS_CMD_FAILED_NOTIFY_CALL){	 	    	 
	 	    	return ret;//返回权限问题错误码
	 	     }else if(ret == CONTACTLESS_COLLISION){//如有碰撞，通知到应用	    	    	    
			    PosManager.postEventFromJava(PosManager.create(),CONTACTLESS_CARD_COLLISION, 0, 0,null);
			    return Contactless.CONTACTLESS_CMD_OK;
			 }else{
			     // Any other non-positive result, such as no card or a timeout, falls through to
			     // background polling. The caller still gets CONTACTLESS_CMD_OK, and the outcome
			     // arrives later as an event.
			     mSearchCardThread = new SearchCardThread(retCardType, type, mode, timeout_ms);
			     mSearchCardThread.start();
			     ret = Contactless.CONTACTLESS_CMD_OK;
			 }
			
			return ret;
	}

	/**
	 * 结束搜索卡
	 *
	 * @return CONTACTLESS_CMD_OK : 成功
	 *         PERMISSION_ERROR
	 *         CMD_FAILED_NOTIFY_CALL
	 *         CONTACTLESS_NO_SEARCH_THREAD_TO_STOP
	 */
	public int searchTargetEnd(int cardType) 
	{   
		// The native search is ended before the thread is touched. On a permission or notify error
		// the thread is left running.
		int ret = mPosManager.contactlessCardSearchTargetEnd(0);
		if(CONTACTLESS_PERMISSION_ERROR == ret || CONTACTLESS_CMD_FAILED_NOTIFY_CALL == ret){	 	    	 
    		 return ret;//返回权限问题错误码
    	}


    	if ((mSearchCardThread != null) && (mSearchCardThread.isRunFlag())) {
    		mSearchCardThread.setRunFlag(false);
    		return Contactless.CONTACTLESS_CMD_OK;
		}
	 
		// Returned when no thread was running, even though the native end call above has already
		// been made.
		return CONTACTLESS_NO_SEARCH_THREAD_TO_STOP;
	}
	
	public void setCallback(ContactlessCallback cb) 
	{
		this.mCallback = cb;
	}
	
	/**
	 * 启动非接的EMV联机
	 *
	 * @return 0 : 成功
	 * CONTACELESS_SERACHCARD_FAILED
	 */
	public int startEMVPolling(int ct_picc_search_card_emv_timeout_s) 
	{
		return mPosManager.contactlessCardStartEmvPolling(ct_picc_search_card_emv_timeout_s);
	}  
    
	
	/**
	 * This function is called while in I-class mode. It is used to transmit
	 * command to the target.
	 *
	 * @param targeType Specify what kind of target this function will talk
	 * to. Please use the card type defined by PiccAttachTarget.
	 * @param cmd Command
	 * @param response[OUT] Reponse data from the card.
	 *
	 * @return Negative value for failure. Otherwise for the length of the
	 * response data.
	 */ 	
	public int transmit(int targeType, byte[] cmd, byte[] response) 
	{
		int nLen = 0;
	    byte[] out = new byte[1024];	  
	   
	    if ((cmd == null) || (response == null)) {	        
	    	
	    	return INVALID_PARAM;
	    }
	    nLen = mPosManager.contactlessCardTransmit(targeType, cmd, out);
	    if (nLen < 0) {
	        return nLen;
	    }
	    else if (nLen > response.length) {	       
	    	
	    	return INVALID_PARAM;	
	    }
	    else {
	        
	        for (int i = 0; i < nLen; i++) {
	            response[i] = out[i];
	        }	        
	    }
	    
	    return nLen;
	}

	
	
	/**
	 * Sends an ADPU command to the PICC. Before you can use this API, the PICC must be attached first.
	 * If the response is longer than the buffer given by the caller, an error code is returned.
	 */
	public int transmitRawCommand(byte[] inBuf, byte[] outBuf)
	{
		// Always uses the fixed target type 0xA308.
		return transmit(0xA308, inBuf, outBuf);
	}

	/**
	 * 进行Anticollision操作
	 * 
	 * @param anticollision[out]
	 * @param len[out] Length of anticollion
	 *
	 * @return 0 : 成功
	 * 		其他：错误码
	 */
	public int twCardAAnticollision(byte[] anticollision, Integer len)
	{			 
		if (anticollision == null) 
		{		        
		    return INVALID_PARAM;		     			
		}
		else			
		{		        
		    return mPosManager.contactlessCardAAnticollision(anticollision, len);
		    
		}
	}

	
	/**
	 * 进行Desect操作
	 *
	 * @return 0 : 成功
	 * 		其他：错误码
	 */	
	public int twCardADeselect() 
	{
    
		 return mPosManager.contactlessCardADeselect();
	}  
	
	
	/**
	 * 进行Type A卡暂停
	 *
	 * @return 0 : 成功
	 * 		其他：错误码
	 */	
    public int twCardAPause() 
    {
    	 
    	 return mPosManager.contactlessCardAPause();
	} 
    
  
	/**
	 * 通过cid和rats完成对A卡的选择，使A卡进入到第三层协议
	 *
	 * @param cid  0或1
	 * @param rats[OUT]  返回的数据 rats[0]:实际长度 rats[1]:实际使用过的cid rats[1]:ats以后的返回数据
	 *
	 * @return >0 : rats返回数据的长度
	 * <=0 : 错误码
	 */	
    public int twCardARats(int cid, byte[] rats) 
    {
    	 // Only CID 0 or 1 is accepted.
    	 if ((cid != 0) && (cid != 1)) 
    	 {
    	     return INVALID_PARAM;    	     
    	 }
    	  
    	 if (rats == null) 
    	 {
    		 return INVALID_PARAM;
    	 }    	  
    	 
    	 return mPosManager.contactlessCardARats(cid, rats); 		
    }  
    
    
	/**
	 * 激活所有支持ISO14443 TYPE A的PICC
	 *
	 * @param atqa  A卡类型 02 08 表示 S50
	 *              04 00 表示S70
	 *              10 00 表示 Pro型
	 * @return 0 : 成功
	 * 其他：错误码
	 */		
    public int twCardAReq(byte[] atqa) 
    {    	 
    	 if (atqa == null) 
    	 {
    		 return INVALID_PARAM;     	     
    	 }
    	  
    	 // ATQA is exactly 2 bytes.
    	 if (atqa.length != 2) {
    	     return INVALID_PARAM;    	          	          
    	 }
    	 
		 return mPosManager.contactlessCardAReq(atqa);
    }
    
    /**
	 * 激活处于HALT状态的PICC
	 *
	 * @param atqa  A卡类型 02 08 表示 S50
	 *              04 00 表示S70
	 *              10 00 表示 Pro型
	 * @return 0 : 成功
	 * 其他：错误码
	 */		
    public int twCardAWakeUp(byte[] atqa) 
    {
    	 if (atqa == null) 
    	 {
    		 return INVALID_PARAM;     	     
    	 }
    	  
    	 // ATQA is exactly 2 bytes.
    	 if (atqa.length != 2) 
    	 {
    	     return INVALID_PARAM;
    	      	          
    	 }
    	 
    	 return mPosManager.contactlessCardAWakeUp(atqa);       	 		
    } 
    
    /**
	 * This function is called while in M1 mode. It is used to do decrement
	 * operation in M1 card. The value decremented is stored in card's internal
	 * registers. If the registers can be recovered by calling the
	 * PiccUpContactless() interface.
	 *
	 * @param blkNum Data block number.
	 * @param transferVal Decrement value.
	 *
	 * @return Return 0 for success, others for failure.
	 * <p>
	 * PERMISSION_ERROR  (-110)    Permission denied
	 * CMD_FAILED (-38153)
	 */
    public int twCardM1Decrement(int blkNum, int transferVal) {
    	 
    	 // Blocks 0 to 63. The transfer value must not be negative.
    	 if ((blkNum < 0) || (blkNum > 63) || (transferVal < 0)) 
    	 {
    	     return INVALID_PARAM;    	         	          
    	 }
     
    	 return mPosManager.contactlessCardMOperate(0x2D, blkNum, transferVal);	    		  
    } 
    
	/**
	 * This function is called while in M1 mode. It is used to do increase
	 * operation in M1 card. The value incremented is stored in card's internal
	 * registers. If the registers can be recovered by calling the
	 * PiccUpContactless() interface.
	 *
	 * @param blkNum Data block number
	 * @param transferVal Increase value
	 *
	 * @return Return 0 for success, others for failure.
	 * PERMISSION_ERROR  (-110)    Permission denied
	 * CMD_FAILED (-38153)
	 */    
    public int twCardM1Increment(int blkNum, int transferVal) 
    {	 
    	 if ((blkNum < 0) || (blkNum > 63) || (transferVal < 0)) 
    	 {
    	     return INVALID_PARAM;    	     
    	 }
    	 
    	 return mPosManager.contactlessCardMOperate(0x2B, blkNum, transferVal);		  
    } 
    
   /**
   	 * This function is called while in M1 mode. It is used to restore the card's
   	 * value to its internal register. The value restored can be transfered to the
   	 * card by calling PiccM1Transfer() interface.
   	 *
   	 * @param blkNum Data block number.
   	 *
   	 * @return Return 0 for success, others for failure. 
   	 * PERMISSION_ERROR  (-110)    Permission denied
     * CMD_FAILED (-38153)
   	 */   
    public int twCardM1Restore(int blkNum) 
    {
    	 if ((blkNum < 0) || (blkNum > 63)) 
    	 {
    	     return INVALID_PARAM;    	     
    	 }    	  
    	 else 
    	 {
    		 return mPosManager.contactlessCardMOperate(0x62, blkNum, 0);
    	 }		  
    }  
   
  
	/**
	 * This function is called while in M1 mode. It is used to transfer the value
	 * restored to the designated block.
	 *
	 * @param blkNum Data block number
	 *
	 * @return Return 0 for success, others for failure.
	 * PERMISSION_ERROR  (-110)    Permission denied
     * CMD_FAILED (-38153)
	 */ 
    public int twCardM1Transfer(int blkNum) 
    {
    	 if ((blkNum < 0) || (blkNum > 63)) 
    	 {
    	     return INVALID_PARAM;    	     
    	 }    	  
    	 else 
    	 {
    		 return mPosManager.contactlessCardMOperate(0x74, blkNum, 0);
    	 }    
    } 
    
    /**
	 * To read the security Memory from contactless SAM module.
	 *
	 * @param offset the security file data offset
	 * @param data[OUT] data buffer
	 * @param dataLen required data length
	 *
	 * @return dataLen：success | other：error code
	 */    
	public int twCardReadSecurityMem(int offset, byte[] data, int dataLen) 
	{	 
		if (offset < 0) 
		{		        
		    return INVALID_PARAM;	     	    
		}
	    else if (data == null) 
	    {		       
	    	return INVALID_PARAM;	     	     
	    }
	    else if (dataLen > data.length) 
	    {		        
	    	return INVALID_PARAM;	     			
		}
	    else if ((offset + dataLen) > 5120) 
	    {		        
	    	return INVALID_PARAM;	     			
		}
		   
	    //read security data
		else 
		{			 	      
		    int retValue = mPosManager.readFileFromSE(fileName, data, offset, dataLen);	    	    
		    // The native read signals success with 1, which is turned into dataLen. Any other
		    // value is returned unchanged.
		    if(retValue != 1) 
		    {		        
		        return retValue;		     
		    }
		} 	    
	      
	    return dataLen;	    
	} 
    
	/**
	 * To write the security Memory from contactless SAM module.
	 *
	 * @param offset the security file data offset
	 * @param data data buffer
	 * @param dataLen required data length
	 *
	 * @return 0：success | other：error code
	 */    
	public int twCardWriteSecurityMem(int offset, byte[] data, int dataLen) 
	{	 
		if (offset < 0) 
		{		        
		    return INVALID_PARAM;		     			
		}
		else if (data == null) 
		{		        
		    return INVALID_PARAM;		     		
		}
		else if (dataLen > data.length) 
		{		        
		    return INVALID_PARAM;		     			
		}
		else if ((offset + dataLen) > 5120) 
		{		        
		    return INVALID_PARAM;		     			
		}
		   		
		//write security data
		else 
		{		        
		    return  mPosManager.writeFileToSE(fileName, data, offset, dataLen);		     	    
		}		
	}		

    	/**
	 * 关闭非接触式读卡器
	 *
	 * @return 0 : 成功
	 * 其他：错误码 *
	 */	
    public int twCloseField() {
   	 	    
    	 return mPosManager.contactlessCardCloseField();		    
    } 
    
    
    	/**
	 * 打开非接触式读卡器
	 *
	 * @return 0 : 成功
	 * 其他：错误码
	 */	
    public int twOpenField() 
    {
    	 
    	 return mPosManager.contactlessCardOpenField();			 
    } 

	/**
	 * Dedicated M1 card API for VAS
	 *
	 * @param sAction[IN] : the action code
	 * @param pCardKey[OUT] : the card256 key
	 * @param AdoAInfo[OUT] : the VAS information
	 *
	 * @return 0 : 成功
	 * <0 : Error code
	 */	
	public int vasSearchCard(int sAction, Integer pCardKey, byte[] AdoAInfo)
    {
        if(AdoAInfo == null) {
        	return INVALID_PARAM;
       	}
        
        return mPosManager.contactlessCardVasSearchCard(sAction, pCardKey, AdoAInfo);
    }
    
	/**
	 * This function is called while in M1 mode. It is used to do key A or B
	 * authentication.
	 *
	 * @param blkNum Authentication block number.
	 * @param keyType Authentication key type. 0 for A key and 1 for B key.
	 * @param key M1 card key.
	 *
	 * @return Return 0 for success, others for failure.
	 * PERMISSION_ERROR  (-110)    Permission denied
     * CMD_FAILED (-38153)
	 */		
    public int verifyKey(int blkNum, int keyType, byte[] key) 
    {
	     
	     // keyType 0 or 1 matches M1_CARD_KEY_TYPE_A and M1_CARD_KEY_TYPE_B. An M1 key must be
	     // exactly 6 bytes.
	     if ((blkNum < 0) || (blkNum > 63) || (keyType < 0) || (keyType > 1) || (key == null) ||(key.length != 6)) 
	     {
	         return INVALID_PARAM;	          	          
	     } 
  	  
	     return mPosManager.contactlessM1VerifyKey(blkNum, keyType, key);		 
    }  
    
	/**
	 * This function will be used to M1 write block operation. If there is no
	 * authentication before, the operation will always fail.
	 *
	 * @param blkNum Operation block number
	 * @param writeData Data to be written.
	 *
	 * @return Return 0 for success, others for failure.
	 * <p>
	 * PERMISSION_ERROR  (-110)    Permission denied
     * CMD_FAILED (-38153)
	 */		
    public int writeBlock(int blkNum, byte[] writeData) 
    {
	     // At least 16 bytes are required, one full M1 block.
	     if ((blkNum < 0) || (blkNum > 63) || (writeData == null) || (writeData.length < 16)) 
	     {
	         return INVALID_PARAM;	        
	     }
	    
	     return mPosManager.contactlessM1WriteBlock(blkNum, writeData);	    
    }
    
    /**
	 * 写配置
	 *
	 * @param sysConfig Configuration informations**
	 * @return positive value for success, or others for failure
	 */	
    public int writeConfig(RfCardConfig sysConfig) 
    {
    	byte[] command = null;

        // Sends the text form of the configuration in the platform default charset. A null
        // sysConfig throws.
        command = sysConfig.toString().getBytes();
        return mPosManager.contactlessCardWriteConfig(command);
    }
    
    
    
    /**
	 * Contactless Card event call back
	 *
	 */	    
	public interface ContactlessCallback 
	{
	    public void onCardInsert(int ctzCardType);
	    public void onCollision();   
	    public void onSearchTimeOut();    
	}
	
	
	/**
	 * Repeats the native search until a card, a collision or the timeout is seen, or until runFlag
	 * is cleared from outside. Each outcome is posted as one event.
	 */
	private class SearchCardThread extends Thread 
	{
		private volatile boolean runFlag = true;
		private int mTimeOut_ms = 0;
		private int cardMode = 0;
		private int flagSearchAll = 0;
		private Integer cardType;

		public SearchCardThread(Integer cardType, int cardMode, int flagSearchAll, int mTimeOut_ms) 
		{
			super();
			this.mTimeOut_ms = mTimeOut_ms;
			this.cardMode = cardMode;
			this.cardType = cardType;
			this.flagSearchAll = flagSearchAll;
		}

		public boolean isRunFlag() 
		{
			return runFlag;
		}

		@Override
		public void run() 
		{
            super.run();

            // The timeout is measured from thread start. Each native call is also given the full
            // mTimeOut_ms, so the total wait can exceed the timeout by up to one call. A timeout
            // of 0 or less polls until runFlag is cleared.
            long startMS = System.currentTimeMillis();
            while (runFlag) 
            {
                int nRet = 0;
                long used_ms = System.currentTimeMillis() - startMS;
                if ((mTimeOut_ms > 0)
                        && (used_ms >= mTimeOut_ms)) 
                {
                    PosManager.postEventFromJava(PosManager.create(),Contactless.CONTACTLESS_CARD_SEARCH_TIMEOUT, 0, 0,null); 		 
                    break;
                }

                nRet = mPosManager.contactlessCardSearchTargetBegin(cardType,cardMode, flagSearchAll, mTimeOut_ms); 
                if (nRet > 0) 
                {
                    switch (cardType) 
                    {
                        case 65:
                        	PosManager.postEventFromJava(PosManager.create(),Contactless.CONTACTLESS_CARD_INSERT, Contactless.CONTACTLESS_CARD_TYPE_A, 0,null);
                            break;

		 		    	case 66:
                            PosManager.postEventFromJava(PosManager.create(),Contactless.CONTACTLESS_CARD_INSERT, Contactless.CONTACTLESS_CARD_TYPE_B, 0, null);
                            break;

		 		    	case 77:
                            PosManager.postEventFromJava(PosManager.create(),Contactless.CONTACTLESS_CARD_INSERT, Contactless.CONTACTLESS_CARD_TYPE_MF1_S50, 0, null);		                
                            break;
                            
                        case 68:
                        	PosManager.postEventFromJava(PosManager.create(),Contactless.CONTACTLESS_CARD_INSERT, Contactless.CONTACTLESS_CARD_TYPE_IDCARD, 0, null);
                            break;			        
                            
                        default:
                        	PosManager.postEventFromJava(PosManager.create(),Contactless.CONTACTLESS_CARD_INSERT, -1, 0, null);		
                            break;
                    }
                    // Polling ends after the first card is reported, whatever its type.
                    break;
                }
                else 
                {                	
            	 
    		         if(nRet ==  Contactless.CONTACTLESS_COLLISION)
    		         {
    		         	
    		             PosManager.postEventFromJava(PosManager.create(),Contactless.CONTACTLESS_CARD_COLLISION, 0, 0, null);
    		             break;
    		          }
                   
                    // Waits 50 ms between failed attempts. An interrupt is only printed and
                    // polling continues.
                    try 
                    {                    	  
                        sleep(50);                        
                    } 
                    catch (InterruptedException e) 
                    {                    	
                        e.printStackTrace();
                    }
                }
            }

            // Cleared on every exit path so isRunFlag() reports false and searchTargetBegin can
            // start a new thread.
            runFlag = false;
		}

		/**
		 * Clearing the flag does not stop a native call already in progress. The thread exits at
		 * the next loop check and is not joined.
		 */
		public void setRunFlag(boolean runFlag) {
			this.runFlag = runFlag;
		}
    
	}
	
	public int sendControlCommand(int command, int captureMsDelay, byte[] send) {
		return 1;
	}
}
