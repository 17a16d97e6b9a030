/*
 * Singleton bridge between Java and the native library "cloudpos", which the static block loads
 * before any native method can run. The constructor picks a looper, builds an EventHandler on it
 * and then hands the native side a weak reference to the manager. Native events come back through
 * postEventFromNative, are queued on that handler and are delivered on the looper thread to
 * callbacks held by the cached device objects and the pinpad timeout callback. Device objects are
 * built lazily by their getters and cached for the life of the instance. bindSystemAppService and
 * release manage one binding to the system app service, whose interface is published through a
 * volatile field.
 */
package cn.com.lornelix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.com.systemserverapp.ISystemAppAidlInterface;

import java.lang.ref.WeakReference;

/**
 * Every native method here has no Java body; it is linked by name and signature to the library
 * loaded in the static block, so renaming one or changing its parameters breaks that link at call
 * time.
 */
public class PosManager {
	public native int perimissionUserLogin(int userId, byte[] password,
			byte[] random, byte[] data);

	public native int perimissionUserLogout(int userId, byte[] password);

	public native int perimissionGetRandom(byte[] random);

	public native int perimissionIsUserLogin(int level, byte[] pid, byte[] sn);

	public native int getCardReaderConfig(byte[] temData);

	protected native int setCardReaderConfig(byte[] temData, int in);

	/**
	 * Shared singleton: create sets it on first call and release clears it, so the next create
	 * builds a fresh manager with a new native setup.
	 */
	private static PosManager instance = null;

	protected native int checkPermission(int mode, String perm);

	private final static String TAG = "PosManager";
	/**
	 * Success code; EventHandler compares the printer completion result against this value to
	 * decide whether onError must also fire.
	 */
	public final static int API_SUCCESS = 1;
	public final static int NATIVE_SERVER_REPLY_ERROR = -2;
	public final static int FRAME_ERROR = -401;
	public final static int SERIAL_WIRTE_ERROR = -402;
	public final static int PERMISSION_ERROR = -110;

	public final static int RECEIVE_HEAD_TIMEOUT = -403;
	public final static int RECEIVE_BODY_TIMEOUT = -404;

	/**
	 * Called once per class load, from the static block, right after the library is loaded.
	 */
	private static native void native_init();

	private native void _release();

	/**
	 * Receives a WeakReference rather than the manager itself, so the native side never keeps the
	 * manager alive; postEventFromNative unwraps it again and drops events once it has been
	 * collected.
	 */
	private native void native_setup(Object poscontext);

	private native void native_finalize();

	/**
	 * Zero means the native side has no live context; EventHandler checks this before dispatching
	 * and discards queued events when it is zero.
	 */
	private long mNativeContext; // accessed by native methods
	private int mListenerContext; // accessed by native methods
	/**
	 * Null only when the constructor found no looper; in that case both post methods silently drop
	 * every event.
	 */
	private EventHandler mEventHandler;
	/**
	 * Public and read by EventHandler on the looper thread; it may be replaced or cleared at any
	 * time, which is why the handler copies it to a local before use.
	 */
	public PinpadTimeoutCallback pinpadTimeoutCallback;
	/**
	 * Each device field starts null, is filled by its getter on first use and is then reused;
	 * EventHandler reads several of them to find the callback for an event.
	 */
	private Basic mBasic = null;
	private Contactless mContactless = null;
	private MagCard mMagcard = null;
	private Led mLed = null;
	private Pinpad mPinpad = null;
	private Printer mPrinter = null;
	private SmartCard mSmartCard = null;

	private SLE4442 mSLE4442 = null;
	private SLE4428 mSLE4428 = null;
	private At88scXX mAt88scXX = null;
	private Cert mCert = null;

	private Vstax mVstax = null;
	private Gm mGm = null;

	private Finger mFinger = null;
	private Backup mBackup = null;
	private PosUpdate mPosUpdate = null;
	private Buzzer mBuzzere = null;
	private DevInfo mDevInfo = null;
	private UartPort mUartPort = null;
	private SystemApp systemApp= null;
	private TaxControl mTaxControl=null;
	private Moduletest mModuleTest=null;
	static {
		// Must come before native_init and before any instance exists, otherwise the first native
		// call fails to link.
		System.loadLibrary("cloudpos");
		native_init();
	}

	/**
	 * Private so instances come only from create, keeping one manager bound to the native side at
	 * a time.
	 */
	private PosManager() {
		Looper looper;
		// The calling thread's looper is preferred so callbacks run on the thread that created the
		// manager, for example an activity thread; a worker thread without a looper falls back to
		// the main looper.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		// Runs last so that mEventHandler is already assigned; an event posted by the native side
		// during setup would otherwise hit a null handler and be lost.
		native_setup(new WeakReference<PosManager>(this));
	}

	/**
	 * 
	 * create a PosManager
	 */
	public static PosManager create() {
		// Returns the cached instance whenever one exists; only after release has cleared it does
		// a call build a new manager.
		if (instance == null) {
			instance = new PosManager();
		}
		return instance;
	}

	/**
	 * release PosManager instance
	 * 
	 */
	public void release() {
		// Unbinding uses the context saved by bindSystemAppService, so it works without the caller
		// passing one. The native release follows, and instance is cleared last; device objects
		// cached in this manager are not carried over to the next one create builds.
		unBindSystemAppService(systemAppBoundContext);
		_release();
		instance = null;
	}

	/**
	 * Java-side counterpart of postEventFromNative taking a direct reference; a null manager, or
	 * one without a handler, ignores the event.
	 */
	protected static void postEventFromJava(PosManager p, int what, int arg1,
			int arg2, Object obj) {
		if (p == null) {
			return;
		}
		if (p.mEventHandler != null) {
			// The message is queued, not run inline, so the callback executes later on the
			// handler's looper thread rather than on the posting thread.
			Message m = p.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			p.mEventHandler.sendMessage(m);
		}
	}

	/**
	 * Invoked from native code with the object given to native_setup; the cast assumes it is that
	 * WeakReference, and get returns null once the manager has been collected, in which case the
	 * event is dropped.
	 */
	private static void postEventFromNative(Object posmgr_ref, int what,
			int arg1, int arg2, Object obj) {
		PosManager p = (PosManager) ((WeakReference) posmgr_ref).get();
		if (p == null) {
			return;
		}

		if (p.mEventHandler != null) {
			Message m = p.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			p.mEventHandler.sendMessage(m);
		}
	}

	/**
	 * The context is used only when the object is first built; later calls return the cached
	 * object and ignore the context they pass.
	 */
	public Backup backup(Context ctx) {

		if (mBackup == null) {
			mBackup = new Backup(ctx);
		}

		return mBackup;
	}

	/**
	 * Same caching rule as backup: the first context passed wins for the life of this manager.
	 */
	public DevInfo devInfo(Context ctx) {

		if (mDevInfo == null) {
			mDevInfo = new DevInfo(ctx);
		}

		return mDevInfo;
	}

	protected native int changeUSB(int mode);

	protected native void usbSerialClose();

	protected native void usbSerialClose1(int fd);

	protected native int usbSerialInit(int fd);

	protected native int usbSerialInit1(int fd, int mode);

	protected native int usbSerialOpen(String portName);

	protected native int usbSerialRead(byte[] buf, int timeOut_mSec);

	protected native int usbSerialRead1(int fd, byte[] buf, int timeOut_mSec);

	protected native int usbSerialWrite(byte[] buf, int timeOut_mSec);

	protected native int usbSerialWrite1(int fd, byte[] buf, int timeOut_mSec);

	protected native int usbSerialGetAvailNum(int fd, int timeOut_ms);

	protected native int diagUartOpen();

	protected native int diagUartClose();

	protected native int diagUartRead(byte[] buf, int len);

	protected native int diagUartWrite(byte[] buf, int len);

	protected native int diagUartBufferEmpty(int flag);

	protected native int diagUartClearBuffer();

	/**
	 * Non-null while a binding made by bindSystemAppService is outstanding; set together with
	 * systemAppBoundContext and cleared together with it in unBindSystemAppService.
	 */
	private ServiceConnection serviceConnection;

	/**
	 * Context the current binding was made with; unbinding must use this same context, which is
	 * why it is stored instead of taken from the caller.
	 */
	private Context systemAppBoundContext;

	/**
	 * Written on a background thread after connection and read by getISystemAppAidlInterface on
	 * other threads; volatile makes that write visible to readers without locking.
	 */
	private volatile ISystemAppAidlInterface systemAppAidlInterface;

	/**
	 * bindSystemAppService
	 * 
	 * @param ctx
	 */
	public void bindSystemAppService(Context ctx) {

		// Drops any earlier binding first, so calling this repeatedly leaves at most one
		// connection; on the first call both fields are null and the unbind returns at once.
		unBindSystemAppService(systemAppBoundContext);
		/* bind Service */
		serviceConnection = (new ServiceConnection() {

			@Override
			public void onServiceConnected(
					ComponentName componentName, IBinder iBinder) {
				Log.d("SystemAppAidlInterface", "connect");
				// The binder is wrapped on a new thread, so the interface field is set shortly
				// after this callback returns rather than before it.
				new Thread(new Runnable() {

					@Override
					public void run() {
						// asInterface returns a local object when the service lives in the same
						// process and a proxy otherwise; either way it is published through the
						// volatile field.
						systemAppAidlInterface = ISystemAppAidlInterface.Stub
								.asInterface(iBinder);
					}
				}).start();

			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				Log.d("SystemAppAidlInterface", "disConnect");
			}
		});

		// Action plus package makes the intent explicit, which bindService requires on Android 5.0
		// and later; an implicit intent there throws IllegalArgumentException.
		Intent intent = new Intent();
		intent.setAction("cn.com.systemserverapp.systemappservice");
		intent.setPackage("cn.com.systemserverapp");
		// The boolean result of bindService is not checked, so the connection and context are
		// recorded even when the bind fails, and a later unbind uses them.
		ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		systemAppBoundContext = ctx;
		Log.d("SystemAppAidlInterface", "bindService");
	}

	/**
	 * unBindSystemAppService
	 * 
	 * @param ctx
	 */
	private void unBindSystemAppService(Context ctx) {
		// Any binding, connected or still waiting to connect, is released.
		if (serviceConnection == null || ctx == null) {
			return;
		}
		// Uses the same ServiceConnection object that bindService received; Android identifies the
		// binding by that object.
		ctx.unbindService(serviceConnection);
		// Clearing both fields makes a second unbind a no-op instead of calling unbindService
		// again with a connection that is no longer registered.
		serviceConnection = null;
		systemAppBoundContext = null;
	}

	/**
	 * getISystemAppAidlInterface
	 * 
	 * @return ISystemAppAidlInterface
	 */
	public ISystemAppAidlInterface getISystemAppAidlInterface() {
		// Null until the service has connected and the background thread has assigned the proxy,
		// so callers should check for null right after binding.
		return systemAppAidlInterface;
	}

	public native int stopCommand();

	protected native int perimissionUpdatePasswordStart(int id, byte[] pwd);

	protected native int perimissionUpdatePassword(int id);

	protected native int perimissionUpdatePasswordEnd();

	protected native int perimissionSetLoginTime(int time);
	
	protected native int perimissionSetSETime(int time);

	protected native int perimissionUpdateAdmin();

	protected native int sysGetModel(byte[] model);

	protected native int sysGetSn(byte[] sn);

	protected native int sysGetHid(byte[] sn);

	protected native int sysGetMid(byte[] mid);

	protected native int sysGetPid(byte[] mid);

	protected native int sysGetHvn(byte[] mid);

	protected native int sysGetFvn(byte[] mid);

	protected native int sysGetMv(int flag, byte[] mid);

	protected native int sysGetHwv(byte[] mid);

	protected native int sysGetFwv(byte[] mid);

	protected native int sysGetMac(byte[] mac);

	protected native int sysReboot();

	protected native int sysPowerOff();

	protected native int sysPing();

	protected native int msrOpen();

	protected native int msrOpen_int1(boolean isGui);

	protected native int msrClose();

	protected native int msrGetTrackError(int trackNo);

	protected native int msrGetTrackData(int trackNo, byte[] trackData);

	protected native int msrGetTrackDataLength(int trackNo);

	protected native int msrRegisterNotifier();

	protected native int msrUnregisterNotifier();

	protected native int getTemperAttackCode();

	/**
	 * Message codes compared with msg.what in EventHandler; codes with no case there, such as this
	 * one or the smart card power and key injection codes, reach the default branch and are logged
	 * as unknown.
	 */
	private static final int LED_BLINK_END = 31;
	private static final int SMARTCARD_INSERT = 12289;
	private static final int SMARTCARD_REMOVE = 12290;
	private static final int SMARTCARD_POWER_ON = 12291;
	private static final int SMARTCARD_POWER_OFF = 12292;
	private static final int MAGIC_CARD_SWIPED = 12293;

	private static final int MAGIC_CARD_SWIPE_ERROR = 12306;

	private static final int PINPAD_SPACE_TIMEOUT = 12297;
	private static final int PINPAD_ALL_TIMEOUT = 12298;

	/**
	 * These small codes share one switch with the larger ones, so every code with a case must stay
	 * distinct; Java rejects duplicate case labels at compile time.
	 */
	private static final int CONTACTLESS_CARD_INSERT = 1;
	private static final int CONTACTLESS_CARD_COLLISION = 2;
	private static final int CONTACTLESS_CARD_SEARCH_TIMEOUT = 3;

	private static final int PRINTER_COMPLETE = 11;

	/**
	 * When this code arrives, EventHandler calls native_setup again with a fresh weak reference to
	 * this manager.
	 */
	private static final int SERVICE_DIED = 4;

	private static final int TLK_INJECT_OK = 12302;
	private static final int TLK_INJECT_ERR = 12303;
	private static final int TRK_INJECT_OK = 12304;
	private static final int TRK_INJCCT_ERR = 12305;


	protected native int ledOpen(int led);

	protected native int ledOn(int led);

	protected native int ledOff(int led);

	protected native int ledBlink(int led, int on_time, int off_time, int times);

	protected native int ledClose(int led);

	protected native int ledGetStatus(int led);

	protected native int ledStartBlink(int led, int on_time, int off_time,
			int times);

	protected native int ledCancelBlink(int led);

	protected native int openBuzzerAndLed();

	protected native int buzzerOpen();

	protected native int buzzerClose();

	protected native int buzzerStartBeep(int lengthMs, int tone);

	protected native int buzzerStopBeep();

	protected native int pinpadOpen();

	protected native int pinpadClose();

	protected native int pinpadVerifyPassword(int keyId, byte[] pwd);

	protected native int pinpadUpdatePassword(int keyId, int oldPwdLen,
			byte[] packedData);

	protected native int pinpadValidatePasswordAB(byte[] oldPwd, int keyIdA,
			byte[] newPwd, int keyIdB);

	protected native int pinpadVerifyPasswordBeforeUpdate(int keyId, byte[] pwd);

	protected native int pinpadUpdateUserKey(int desKeyId, int srcKeyId,
			byte[] packedData, int len);

	protected native int pinpadUpdateMasterKey(int desKeyId, byte[] enKey,
			int enKeyLen, byte[] checkValue, int len);

	protected native int pinpadInjectTMKorTWK(byte[] keyData, int keyId);

	protected native int pinpadCalcMac(byte[] data, int dataLen,
			int dataSeriesLen, byte[] mac, int keyId, int optionId,
			int macLen, int macChainOption, int keyAlgo);

	protected native int pinpadEncryptString(byte[] para, int inLen,
			byte[] out, Integer outLen, int keyId, int keyAlgo,
			int encryptOption, int padding);

	protected native int pinpadGetResource(byte[] data, Integer len);

	protected native int pinpadShowText(int line, byte[] outText,
			int keyClearTime, int color);

	protected native int pinpadInjectKey(int userKeyId, int newUserKeyID,
			byte[] data, int keyAuthType, byte[] keyDesKeyID);

	protected native int pinpadInit(int mode);

	protected native int pinpadGetNumberResource(byte[] data);

	protected native int pinLedOnOrOff(int on);

	protected native int pinpadCalcPinBlock(byte[] in, int inLen,
			byte[] pinBlock, int pinBlockLen, int pinBlockFormat,
			int startCount, int pinStringEnd, int fillEndOption, int keyAlgo);

	protected native int pinpadGetInputStatus(byte[] Status);

	protected native int pinpadGetTriggerInfo(byte[] TriggerSource,
			Integer TriggerAction);

	protected native int pinpadExitPermission();

	protected native int pinpadTriggerRecovery();

	protected native int pinpadEndInput();

	protected native int pinpadStartInput(int Algo, byte[] AvailableLen);

	protected native int pinpadSelectKey(int wkTpye, int wkId, int desKeyId,
			int flag);

	protected native int pinpadSetAllTimeout(int Timeout);

	protected native int pinpadSetSpaceTimeout(int Timeout);

	protected native int pinpadSetPinLength(int MinLen, int MaxLen);

	protected native int pinpadSetLayoutAndStartInput(byte layout);

	protected native int ICBCpinpadFormat();

	protected native int ICBCpinpadSwitchToWorkMode();

	protected native int ICBCpinpadExistKey(int keyType, int keyId);

	protected native int ICBCpinpadInjectMasterKey(int keyId, byte[] key,
			byte[] checkValue, int keyLen);

	protected native int ICBCpinpadInjectEncryptMasterKey(int keyId, int tekId,
			byte[] key, byte[] checkValue, int keyLen);

	protected native int ICBCpinpadInjectTEK(int keyId, byte[] key,
			byte[] checkValue, int keyLen);

	protected native int ICBCpinpadInjectTWK(int masterKeyId, int keyType,
			int keyId, byte[] key, byte[] checkValue, int keyLen);

	protected native int ICBCpinpadCalcBlock(int keyId, byte[] in, int inLen,
			byte[] out);

	protected native int ICBCpinpadCalcMAC(int keyId, byte[] in, int inLen,
			byte[] mac);

	protected native int ICBCpinpadEncryptTrackData(int keyId, int mode,
			byte[] in, int inLen, byte[] out, Integer outLen);

	protected native int iccSle4428PowerOn();

	protected native int iccSle4428PowerDown();

	protected native int iccSle4428VerifyKey(byte keyType, byte key);

	protected native int iccSle4428WriteAndCompareProtect(int base_addr,
			byte[] wBuf, int wLen, byte keytype);

	protected native int iccSle4428ReadNoProtect(int base_addr, byte[] rBuf,
			int rLen);

	protected native int iccSle4428WriteNoProtect(int base_addr, byte[] wBuf,
			int wLen);

	protected native int iccSle4428CheckCardType(byte[] rBuf, int rLen);

	protected native int iccSle4442Open();

	protected native int iccSle4442Close();

	protected native int iccSle4442VerifyKey(byte[] ptrKeyBuf);

	protected native int iccSle4442Read(byte startAddr, byte readLen,
			byte[] ptrDataBuf, int ptrDataBufSz);

	protected native int iccSle4442Write(byte startAddr, byte writeLen,
			byte[] ptrDataBuf, int ptrDataBufSz);

	protected native int iccSle4442ModifyKey(byte keyType, byte[] key,
			int key_SZ, byte[] backupKeyType, int backupKeyType_SZ);

	protected native int iccSle4442CheckCardType(byte[] typeBuf, int typeBuf_SZ);

	protected native int iccAt88scxxPowerOn();

	protected native int iccAt88scxxPowerDown();

	protected native int iccAt88sc102CheckCardType(byte[] typeBuf);

	protected native int iccAt88sc102ReadAppArea(int auth_select, int addr,
			int rLen, byte[] rBuf);

	protected native int iccAt88sc102ReadCodeProtectedBlock(int auth_select,
			int addr, byte[] rBuf);

	protected native int iccAt88sc102ReadErrorCountBlock(byte[] rBuf);

	protected native int iccAt88sc102ReadTestBlock(byte[] rBuf);

	protected native int iccAt88sc102ReadEraseKeyBlock(int auth_select,
			int addr, int rLen, byte[] rBuf);

	protected native int iccAt88sc102ReadMfrsCode(int auth_select, byte[] rBuf);

	protected native int iccAt88sc102ReadPwdErrorCount();

	protected native int iccAt88sc102WriteAppArea(byte auth_select,
			byte addr, int wLen, byte[] wBuf);

	protected native int iccAt88sc102WriteCodeProtectedBlock(int auth_select,
			int addr, byte[] wBuf);

	protected native int iccAt88sc102WriteTestBlock(byte[] wBuf);

	protected native int iccAt88sc102WriteAppEraseKeyBlock(byte auth_select,
			byte addr, int nLen, byte[] wBuf);

	protected native int iccAt88sc102WriteCardMfrsData(byte[] wBuf);

	protected native int iccAt88sc102ReadData(int addr, byte[] rBuf, int rLen);

	protected native int iccAt88sc102WriteData(int addr, byte[] wBuf, int wLen);

	protected native int iccAt88sc102UpdatePwd(byte[] aNewPwd);

	protected native int iccAt88sc102VerifyPwd(byte[] aPwd);

	protected native int iccAt88sc1608CheckCardType(byte[] typeBuf);

	protected native int iccAt88sc1608SelectUserArea(byte aZoneNo);

	protected native int iccAt88sc1608VerifyKey(byte aRegionNo, byte[] aKey,
			int len, byte aKeySet);

	protected native int iccAt88sc1608ReadAuthority(byte aUserNo, Byte aRight);

	protected native int iccAt88sc1608Read(byte aZoneNo, byte aAddr, int len,
			byte[] wBuf);

	protected native int iccAt88sc1608Write(byte aZoneNo, byte aAddr, int len,
			byte[] wBuf);

	protected native int iccAt88sc1608Certify();

	protected native int iccAt24cOpen();

	protected native int iccAt24cClose();

	protected native int iccAt24cRead(int offsetAddr, byte[] rBuf, int rLen);

	protected native int iccAt24cWrite(int offsetAddr, byte[] wBuf, int wLen);

	protected native int iccAt24cCheckType();

	protected native int contactlessCardAWakeUp(byte[] aATQ);

	protected native int contactlessCardAReq(byte[] aATQ);

	protected native int contactlessCardAAnticollision(byte[] aUID, Integer aUID_LEN);

	protected native int contactlessCardAPause();

	protected native int contactlessCardAttachTarget(int type, byte[] aAtr);

	protected native int contactlessCardDetachTarget(int target);

	protected native int contactlessCardMOperate(int operation, int block, int value);

	protected native int contactlessCardOpen();

	protected native int contactlessCardClose(int mode);

	protected native int contactlessCardTransmit(int send_len, byte[] send_buf, byte[] recv_buf);

	protected native int contactlessCardReset(int retry, byte[] data_buf);

	protected native int contactlessCardARats(int mode, byte[] ats);

	protected native int contactlessCardADeselect();

	protected native int contactlessCardSearchTargetBegin(Integer card_type, int card_baudrate, int timeout_ms, int call_back_enable);

	protected native int contactlessCardSearchTargetEnd(int mode);

	protected native int contactlessCardStartEmvPolling(int timeout_ms);

	protected native int contactlessCardStopEmvPolling();

	protected native int contactlessCardCheckPolling();

	protected native int contactlessCardGetCardInfo(byte[] out_card_uid,byte[] out_card_uid_len, byte[] out_card_type,byte[] out_card_sak_or_db_vas);

	protected native int contactlessCardSendControlCommand(int commc, int comm_len, byte[] comm_buf);

	protected native int contactlessCardOpenField();

	protected native int contactlessCardCloseField();

	protected native int contactlessCardVasSearchCard(int timeout_ms, Integer vas_card_len, byte[] vas_data);

	protected native int contactlessCardReadConfig(int timeout_ms, byte[] config_buf);

	protected native int contactlessCardWriteConfig(byte[] config_buf);

	protected native int contactlessCardFieldStrengthOperate(int set, Integer data,Integer err_code);

	protected native int contactlessM1ReadBlock(int block, byte[] rBuf);

	protected native int contactlessM1WriteBlock(int block, byte[] wBuf);

	protected native int contactlessM1VerifyKey(int mode, int blockId, byte[] key);

	protected native int contactlessM1Operate(int action, int block, int keyId,int mode);

	protected native int contactlessGetCardSerialNo(byte[] CardSerialNo);

	protected native int smartCardPowerOn(int logicalUnit, byte byVcc[],
			SmartCardSlotInfo scsi);

	protected native int smartCardPowerOff(int logicLUntNo);

	protected native int smartCardTransmit(int logicalUnitNo, byte lpdwSendBuffer[],
			byte lpdwRecvBuffer[], Integer lpdwRecvLen);

	protected native int testSerialport(byte[] in, byte[] out);

	protected native int serialPerforTest(byte[] in, byte[] out);

	protected native int simuReciveErrorCodeTest(byte[] in, byte[] out);

	protected native int simuReturnErrorCodeTest(byte[] in, byte[] out);

	public native int SESleep();

	public native int SEAwaken();

	protected native int smartCardInit(int logicalUnitNo);

	protected native int smartCardQueryMaxNumber();

	protected native int smartCardQueryPresence(int logicalUnitNo);

	protected native int smartCardGetCardType();

	protected native int smartCardTerminate();

	protected native int smartCardEnableAutoReply(int logicalUnitNo, int enable);

	protected native int smartCardSetSlotInfo(int logicLUntNo,
			SmartCardSlotInfo scsi);

	protected native int smartCardOpen(int logicalUnit);

	protected native int smartCardClose(int logicalUnit);

	protected native int SEPower(int status);

	protected native int writeSmartposIDCode(byte[] id_code);

	protected native int readSmartposIDCode(byte[] id_code_buf);

	protected native int get_se_status();

	protected native int samSetBaudrate(int logicalUnitNo, int baudrate);

	protected native int readSeFlash(int startTime, byte[] data);

	protected native int writeSeFlash(int flashSize, byte[] data, int dataSize);

	protected native int writeFlashDataToSe(int flashSize, int dataSize,
			byte[] data);

	protected native int readFlashDataFromSe(int startTime, int dataSize,
			byte[] data);

	protected native int deleteFlashDataInSe(int dataSize, int flashSize);

	protected native int writeFileToSE(String name, byte[] contents,
			int startTime, int dataSize);

	protected native long devInfoGetSeTime();

	protected native int devInfoUpdateSysTime(long in);

	protected native int deleteFileInSe(String name);

	protected native int getFileListInSe(byte[] contents);

	protected native int readFileFromSE(String name, byte[] contents,
			int startTime, int dataSize);

	protected native int setEncrypt(int encrypt_type);

	protected native int simuSeHalted();

	protected native int writeNvRamFile(int name, byte[] contents, int startTime);

	protected native int readNvRamFile(int name, byte[] contents, int startTime);

	protected native String devInfoGetSDKVersion();

	protected native int devInfoGetSN(byte[] sn_buf);

	protected native int devInfoGetHardVersion(byte[] hardVersion);

	protected native int devInfoGetCSN(byte[] csn);

	protected native int devInfoGetBtnBatteryVoltage(byte[] btnBattery);

	protected native int devInfoGetDevSignedStatus(byte[] status);

	protected native int devInfoSetDevSignedStatus(byte[] inputData, int len);

	protected native int devInfoSetLicense(byte[] license, int size);

	public native int devInfoGetLicense(byte[] license, Integer size);

	public native int devInfoGetCustomMadeInfo(byte[] customMadeInfo);

	protected native int devInfoGetVosVersion(byte[] vosVersion);

	public native int devInfoGetVosBootVersion(byte[] vosBootVersion);

	public native int devInfoGetVosCompatibleVersion(byte[] vosCompatibleVersion);

	protected native int devInfoSetVosSN(byte[] sn, int sizelen);

	protected native int devInfoSetVosCSN(byte[] csn, int sizelen);

	protected native int fingerOpen(String port, int rate);

	protected native int fingerClose();

	protected native int fingerGetSensorType();

	protected native int fingerVfyPwd(int Adress);

	protected native int fingerSetPwd(int Adress);

	protected native int fingerGetSN(byte[] snLen);

	protected native int fingerGetRandomCode(byte[] code);

	protected native int fingerGetInfo(byte[] infoLen);

	protected native int fingerGrabCheck();

	protected native int fingerUpImg(byte[] image, int size);

	protected native int fingerUpChar(int bufferId, byte[] temp);

	protected native int fingerDownChar(int bufferId, byte[] model);

	protected native int fingerLoadChar(int id, int bufferId);

	protected native int fingerMergeChar(int bufferId, int count);

	protected native int fingerStoreChar(int bufferId, int id);

	protected native int fingerMatchChar(int buffer1, int buffer2);

	protected native int fingerGenerateChar(int bufferId);

	protected native int fingerDeleteAllFingers();

	protected native int fingerDeleteFinger(int id);

	protected native int fingerListAllFingers();

	protected native int fingerSearchChar(int bufferId, int count, int type);

	protected native int fingerNextEmptyID();

	protected native int fingerCheckIDTemplate(int id);

	protected native int fingerReBoot(byte[] sn, int snLen);

	protected native int fingerUpdate(byte[] sn, int snLen);

	protected native int backup(byte[] in, byte[] out, int outLen);

	protected native int backupapk(byte[] in, byte[] out, int outLen);

	protected native int downloadServer(byte[] server_name, int serverSize);

	protected native int downloadStart(byte[] alarmPacketId, int alarmPacketIdSize);

	protected native int downloadData(byte[] data, int dataSize);

	protected native int downloadUpdate(byte[] data, int dataSize);

	protected native int downloadEnd(byte[] data, int dataSize);

	protected native int downloadFile(VstaxDownload d);

	protected native int authChallenge(byte[] in, int inLen);

	protected native int authExec(byte[] in, int inLen);

	protected native int authQuery();

	protected native int authRequest(byte[] in, byte[] out);

	protected native int bindRequest(byte[] data, int dataSize,
			byte[] encryptSsn, int encryptSsnSize, byte[] devInfoSn,
			int devInfoSnSize);

	protected native int bindQuerySn(byte[] ssn);

	protected native int bindExec(byte[] backup_ID_INFO,
			int backup_ID_INFO_size, byte[] vstax_challenge_data,
			int vstax_challenge_data_size);

	protected native int bindQuery();

	protected native int pedcalcDesDukpt(byte algorithm, byte groupIndex,
			byte[] dataIn, byte position, byte[] ksnIn, byte keyVarient,
			byte[] dataOut, byte[] ksnOut);

	protected native int pedWriteRSAKey(int keyIndex, int keyLen, byte[] modulen,
			int exponentLen, byte[] exponent, byte[] checkValue);

	protected native int pedWriteTIK(byte encryptType, byte groupIdx, byte TIKIdx,
			byte[] encryptTIK, byte[] tr31KeyHeader, byte AmountStatus,
			byte[] ksn);

	protected native int pedWriteKey(byte keyType, short keyIndex,
			byte encryptType, short encryptIndex, byte keyAlg,
			byte[] keyValue, byte checkType, byte[] checkData);

	protected native int pedWriteKeyEx(byte desType, short desIdx,
			byte desAlg, short destLength, byte keyType, byte keyLength,
			byte[] keyValue);

	protected native int pedEraseOneKey(byte keytype, short keyIndex);

	protected native int pedWriteKeyVar(byte desType, short desIdx,
			short destLength, byte[] encryptData, byte encryptType,
			byte[] checkData);

	protected native int pedWriteMK(short tmkIndex, byte keyAlg,
			byte[] keyValue, byte keyCheckType, byte[] checkData,
			byte usage, short keyLen);

	protected native int pedWriteWK(short tmkIndex, byte keyAlg,
			byte[] encryptKeyValue, byte encryptType, byte[] checkData,
			byte usage, short keyLen);

	protected native int pedGetKcv(byte algorithm, short groupIdx,
			byte[] checkData);

	protected native int pedGetVer(byte[] out);

	protected native int pedCalcMAC(short algorithm, byte[] dataIn,
			byte[] macOut, byte algorithm4Enc, byte[] checkData);

	protected native int pedGetDukptKSN(byte TIKIdx, byte[] ksnOut);

	protected native int pedGetMacDukpt(byte TIKIdx, byte[] dataIn,
			byte algorithm, byte position, byte[] macOut, byte[] ksnOut);

	protected native int pedGetPinDukpt(byte algorithm, byte[] randomIn,
			byte[] dataOut, byte keyVarient, byte[] ksnOut, byte[] checkData,
			byte[] ksnIn);

	protected native int pedGetPinDukptEx(byte algorithm, byte pinlimit,
			byte keyvarient, byte[] randomIn, byte[] pinVerifyOut,
			byte[] cipherPINTextOut, byte[] ksnOut);

	protected native int pedDukptIncKSN(byte TIKIdx);

	protected native int pedGetPinBlock(short algorithm, byte pinlimit,
			byte[] PAN, byte position, byte[] dataOut, byte[] checkData);

	protected native int pedGetPlainPIN(byte[] pin, Integer pinLen);

	protected native int pedCalcSym(short algorithm, byte padding,
			byte[] dataIn, byte padFlag, byte[] dataOut);

	protected native int pedDESandTDES(short algorithm, byte[] random,
			byte[] dataIn, byte usage, byte[] dataOut);

	protected native int pedOffLineEncPin(byte algorithm, byte[] PAN,
			int panLen, byte[] random, byte[] pinByte,
			int pinLen, byte randomLen, byte[] dataOut,
			byte position, byte[] pinRsaPub, byte[] dataIn);

	protected native int pedOffLinePlainPin(byte pinLimit, byte[] RSAPub,
			byte usage, byte[] pinByte, byte[] dataOut);

	protected native int pedSetKeyTag(byte[] tag);

	protected native int pedGetPinBlockRsa(byte algorithm, byte pinLimit, byte[] PAN,
			byte randomLen, byte[] RSAPub, byte[] dataOut);

	protected native int pedCalcRSA(int algorithm, int pinLimit, byte[] RSAPub,
			byte[] pinByte, byte[] dataOut);

	protected native int pedErase();

	protected native int _getRandom(byte[] random);

	protected native int certStoreAcquirerCert(int certID, byte[] cert);

	protected native int certGetAllAcquirerCert(int certID, byte[] cert);

	protected native int certStoreClientTrustRootCert(int certID, byte[] cert);

	protected native int certGetClientTrustRootCert(int certID, byte[] cert);

	protected native int certGetAllCertList(Integer certType, byte[] signData,
			Integer signDataLen, byte[] certData);

	protected native int gmOpen(byte[] rndSeed, int rndLen);

	protected native int gmClose();

	protected native int gmRand(int randLen, byte[] out);

	protected native int gmSm1(byte[] key, int sm1Mode, byte[] in, byte[] out,
			int inLen);

	protected native int gmSm2(byte[] rndSeed, int rndLen, byte[] in, int inLen,
			byte[] out, int outLen);

	protected native int gmSm2ExportPK(int mode, byte[] out);

	protected native int gmSm2Sign(byte[] prikey, int prikeyLen, byte[] rndSeed,
			byte[] id, byte[] in, int inLen, byte[] out);

	protected native int gmSm2Verify(byte[] pubkey, int pubkeyLen, byte[] id,
			byte[] in, byte[] sign, int inLen);

	protected native int gmSm3(byte[] in, int inLen, byte[] out);

	protected native int gmSm4(byte[] key, int sm4Mode, byte[] iv, byte[] in,
			byte[] out, int inLen);

	protected native int posUpdateSendStartSignal(int size);

	protected native int posUpdateSendSystemBin(int len, byte[] data,
			byte[] status);

	protected native int posUpdateSendEndSignal();

	protected native int posUpdateConfirmUpdate();

	protected native int taxControlOpen();

	protected native int taxControlClose();

	protected native int taxControlSend(byte[] in, byte[] out, int inLen);

	protected native int databaseOpen();

	protected native int databaseClose();

	protected native int databaseClear();

	protected native int databaseInsert(int type, byte[] data, int dataLen);

	protected native int databaseMKey(int year, int month, int day, int flag);

	protected native int databaseQuery(int type, int start, int count,
			byte[] out);

	protected native int databaseQueryId(int id, byte[] out);

	protected native int databaseRecordOpen();

	protected native int databaseRecordClose();

	protected native int databaseRecordCheck();

	protected native int databaseRecordRead(int index, int[] type,
			byte[] data, int[] dataLen);

	protected native int databaseYMDIndex(int index, int[] year, int[] month,
			int[] day);

	protected native int ECIOpen(int mode);

	protected native int ECIClose(int mode);

	protected native int ECICommon(byte[] in, int inLen, byte[] out, Integer outLen);

	protected native int ECIIcc(byte[] in, int inLen, byte[] out, Integer outLen);

	protected native int ECIMsr(byte[] in, int inLen, byte[] out, Integer outLen);

	protected native int ECIPed(byte[] in, int inLen, byte[] out, Integer outLen);

	protected native int ECIPicc(byte[] in, int inLen, byte[] out, Integer outLen);

	protected native int ECIPrinter(byte[] in, int inLen, byte[] out, Integer outLen);

	protected native int ECITool(byte[] in, int inLen, byte[] out, Integer outLen);

	protected native int ECIToolFollow(byte[] out, Integer outLen);

	protected native int ECIToolQuery();

	public native int ECITrans(byte[] in, int inLen, byte[] out, Integer outLen);

	protected native int handInit();

	protected native int handExit();

	protected native int linkInit(int port, int baudrate);

	protected native int linkExit();

	protected native int openWifiProbe();

	protected native int closeWifiProbe();

	protected native String readProbeInfo();

	protected native int printerOpen();

	protected native int printerClose();

	protected native int printerTest();

	/**
	 * The cached device getters that take no context follow this pattern: build on the first call,
	 * then always return the same object for the life of this manager.
	 */
	public Led led() {

		if (mLed == null) {
			mLed = new Led();
		}

		return mLed;
	}

	public Buzzer buzzer() {

		if (mBuzzere == null) {
			mBuzzere = new Buzzer();
		}

		return mBuzzere;
	}

	/**
	 * No locking guards this or the other lazy getters, so they are meant to be called from one
	 * thread.
	 */
	public Basic basic() {
		if (mBasic == null) {
			mBasic = new Basic();
		}
		return mBasic;
	}

	public Vstax vstax() {
		if (mVstax == null) {
			mVstax = new Vstax();
		}
		return mVstax;

	}

	/**
	 * As with backup, the context is used only for the first construction.
	 */
	public Moduletest moduleTest(Context ctx) {
		if (mModuleTest == null) {
			mModuleTest = new Moduletest(ctx);
		}
		return mModuleTest;
	}

	/**
	 * The object cached here is the one EventHandler looks in for swipe callbacks; a MagCard built
	 * elsewhere would never receive those events.
	 */
	public MagCard magcard() {

		if (mMagcard == null) {
			mMagcard = new MagCard();
		}

		return mMagcard;
	}

	/**
	 * EventHandler delivers card insert, collision and search timeout events only to the callback
	 * of this cached instance.
	 */
	public Contactless contactless() {

		if (mContactless == null) {
			mContactless = new Contactless();
		}

		return mContactless;
	}

	/**
	 * Card insert and remove events are routed to the callback of this cached instance.
	 */
	public SmartCard smartCard() {
		if (mSmartCard == null) {
			mSmartCard = new SmartCard();
		}

		return mSmartCard;
	}

	public At88scXX at88scXX() {
		if (mAt88scXX == null) {
			mAt88scXX = new At88scXX();
		}
		return mAt88scXX;
	}

	public SLE4442 sle4442() {
		if (mSLE4442 == null) {
			mSLE4442 = new SLE4442();
		}
		return mSLE4442;
	}

	public SLE4428 sle4428() {
		if (mSLE4428 == null) {
			mSLE4428 = new SLE4428();
		}
		return mSLE4428;
	}

	/**
	 * Shares mPinpad with the context overload, so whichever getter runs first decides how the
	 * object is built; for example, calling pinpad() and then pinpad(ctx) returns the object built
	 * without a context.
	 */
	public Pinpad pinpad() {

		if (mPinpad == null) {
			mPinpad = new Pinpad();
		}

		return mPinpad;
	}

	/**
	 * Returns the existing object unchanged if pinpad() already created one; the context is then
	 * ignored.
	 */
	public Pinpad pinpad(Context ctx) {
		if (mPinpad == null) {
			mPinpad = new Pinpad(ctx);
		}
		return mPinpad;
	}

	/**
	 * The cached printer is the one whose callback receives completion events, and the context is
	 * used only on the first call.
	 */
	public Printer printer(Context ctx) {
		if (mPrinter == null) {
			mPrinter = new Printer(ctx);
		}
		return mPrinter;
	}
	
	/**
	 * Unlike the other getters this builds a new SystemApp on every call and overwrites the field;
	 * objects returned earlier stay with their callers.
	 */
	public SystemApp systemApp(){
		
		systemApp = new SystemApp();
		
		return systemApp;
	}

	    /**
	     * Same lazy caching as the other context-free getters.
	     */
	    public Finger finger() {

	    	if (mFinger == null) {
	    		mFinger = new Finger();
	    	}

	        return mFinger;
	    }

	    /*
	     *TaxControl
	     */
	    public TaxControl taxControl(Context ctx) {

	    	if (mTaxControl == null) {
	    		mTaxControl = new TaxControl(ctx);
	    	}

	        return mTaxControl;
	    }

	public Cert cert() {
		if (mCert == null) {
			mCert = new Cert();
		}
		return mCert;
	}

	public Gm gm() {
		if (mGm == null) {
			mGm = new Gm();
		}
		return mGm;
	}

	/**
	 * Lazily built and cached like the other device getters.
	 */
	public UartPort uartPort() {
		if (mUartPort == null) {
			mUartPort = new UartPort();
		}
		return mUartPort;
	}

	public PosUpdate posUpdate() {
		if (mPosUpdate == null) {
			mPosUpdate = new PosUpdate();
		}
		return mPosUpdate;
	}

	protected native int printerQueryStatus();

	protected native int printerSetClarity(int mode);

	protected native int printerSetVoltage(int mode);

	protected native int printerPaperFeed(int distance);

	protected native int printerSetPrintSpeed(int printSpeed);

	protected native int printerBegin();

	protected native int printerEnd();

	protected native int printerWrite(byte[] data, int length);

	protected native int printerBitmap(int mode, byte[] data, int length,
			int height);

	protected native int printerClearBuffer();

	protected native int printerClearDriverBuffer();

	/**
	 * Implemented by callers and stored in pinpadTimeoutCallback; both methods run on the
	 * handler's looper thread.
	 */
	protected interface PinpadTimeoutCallback {
		void allTimeout();

		void spaceTimeout();
	}

	/**
	 * dispatches events posted from the native layer to the registered callbacks
	 */
	private class EventHandler extends Handler {
		/**
		 * Always the enclosing manager, because the constructor passes this; the device fields in
		 * handleMessage are read directly from the enclosing instance.
		 */
		private PosManager mPosManager;

		public EventHandler(PosManager p, Looper looper) {
			super(looper);
			mPosManager = p;
		}

		@Override
		public void handleMessage(Message msg) {
			// Events already queued when the native context is torn down are discarded here rather
			// than delivered to callbacks of a released device.
			if (mPosManager.mNativeContext == 0) {
				Log.w(TAG, "posmanager went away with unhandled events");
				return;
			}
			switch (msg.what) {
			case CONTACTLESS_CARD_INSERT:
				// Both the device object and its callback may be absent; an event with nothing
				// registered is dropped.
				if (mContactless != null && mContactless.mCallback != null) {
					// arg1 from the posted message is passed through unchanged to the callback.
					mContactless.mCallback.onCardInsert(msg.arg1);
				}
				break;
			case CONTACTLESS_CARD_COLLISION:
				if (mContactless != null && mContactless.mCallback != null) {
					mContactless.mCallback.onCollision();
				}
				break;
			case CONTACTLESS_CARD_SEARCH_TIMEOUT:
				if (mContactless != null && mContactless.mCallback != null) {
					mContactless.mCallback.onSearchTimeOut();
				}
				break;
			case SERVICE_DIED:
				// Runs on the looper thread; postEventFromNative uses the new weak reference from
				// here on.
				Log.w(TAG,
						"SE service died, client already reconnect to service automatic, but exclusive lose efficacy, so you should open devices again!");
				// register with the native service again
				native_setup(new WeakReference<PosManager>(PosManager.this));
				break;
			case PRINTER_COMPLETE:
				// For example, arg1 equal to 1 leads only to onFinsh, while arg1 equal to -402
				// leads to onFinsh and then onError(-402).
				if (mPrinter != null && mPrinter.mCallBack != null) {
					int result = msg.arg1;
					// onFinsh fires for every completion. onError follows with the result from
					// arg1 only when that result is not API_SUCCESS.
					mPrinter.mCallBack.onFinsh();
					if (result != API_SUCCESS) {
						mPrinter.mCallBack.onError(result);
					}
				}
				break;
			case MAGIC_CARD_SWIPED:
				if (mMagcard != null && mMagcard.mCallback != null) {
					mMagcard.mCallback.onCardSwiped();
				}
				break;
			case MAGIC_CARD_SWIPE_ERROR:
				if (mMagcard != null && mMagcard.mCallback != null) {
					mMagcard.mCallback.onError();
				}
				break;
			case SMARTCARD_INSERT:
				if (mSmartCard != null && mSmartCard.mCallback != null) {
					mSmartCard.mCallback.onCardInsert();
				}
				break;
			case SMARTCARD_REMOVE:
				if (mSmartCard != null && mSmartCard.mCallback != null) {
					mSmartCard.mCallback.onCardRemove();
				}
				break;
			case PINPAD_SPACE_TIMEOUT: {
				// Reading the public field once into a local means a clear made by another thread
				// between the null check and the call cannot cause a NullPointerException.
				PinpadTimeoutCallback cb = pinpadTimeoutCallback;
				if (cb != null) {
					cb.spaceTimeout();
				}
				break;
			}
			case PINPAD_ALL_TIMEOUT: {
				// Same single read as the space timeout case, for the same reason.
				PinpadTimeoutCallback cb = pinpadTimeoutCallback;
				if (cb != null) {
					cb.allTimeout();
				}
				break;
			}
			default:
				// Logged at error level and otherwise ignored, so an unexpected code never reaches
				// a callback.
				Log.e(TAG, "Unknown message type " + msg.what);
				break;
			}
		}
	}
}
