/*
 * Binds one card-reader device to the process and routes card operations to implementation classes
 * chosen by card type. DeviceInit picks a device singleton by factory, stores it with the factory
 * and a terminal id in static fields that the two getters read back, and initialises it. Each go*
 * method checks that a card is present on the device carried in its bean, picks an implementation
 * class by card type, and hands the class name to a run* method. That method loads, builds and
 * starts the class reflectively on a new thread. Outcomes reach the caller only as codes posted to
 * the bean's Handler.
 */
package com.lantafen.utils;

import android.content.Context;
import android.os.Handler;

import com.lantafen.BaseDevice.DeviceOfBRTBLE;
import com.lantafen.BaseDevice.DeviceOfBRTPOS;
import com.lantafen.BaseDevice.DeviceOfHTPOS;
import com.lantafen.BaseDevice.DeviceOfHTXX;
import com.lantafen.BaseDevice.DeviceOfMW;
import com.lantafen.BaseDevice.DeviceOfWQ;
import com.lantafen.BaseDevice.DeviceOfWQBLE;
import com.lantafen.BaseDevice.DeviceOfWQNFC;
import com.lantafen.BaseDevice.DeviceOfYBX;
import com.lantafen.BaseDevice.DeviceOfZXBLE;
import com.lantafen.BaseDevice.IDevices;
import com.lantafen.utilsEnum.EnumDevType;
import com.lantafen.utilsEnum.EnumECode;
import com.lantafen.utilsEnum.EnumFactory;
import com.lantafen.utilsEnum.ICardMaker;
import com.lantafen.vender.activate.vender.Utils442CardOfHTICIssue;
import com.lantafen.vender.activate.vender.Utils442CardOfHTWYBIssue;
import com.lantafen.vender.activate.vender.UtilsActivateFenneFenCPU;
import com.lantafen.vender.recharge.vender.Utils102CardOfHLBJ;
import com.lantafen.vender.recharge.vender.Utils102CardOfJingYi;
import com.lantafen.vender.recharge.vender.Utils102CardOfKYBJ;
import com.lantafen.vender.recharge.vender.Utils102CardOfKing;
import com.lantafen.vender.recharge.vender.Utils102CardOfQC1801;
import com.lantafen.vender.recharge.vender.Utils102CardOfQC1901;
import com.lantafen.vender.recharge.vender.Utils102CardOfQC1901BJ;
import com.lantafen.vender.recharge.vender.Utils102CardOfSCQL;
import com.lantafen.vender.recharge.vender.Utils102CardOfXinAo;
import com.lantafen.vender.recharge.vender.Utils1608CardOfWXMY;
import com.lantafen.vender.recharge.vender.Utils24CardOfHTDL;
import com.lantafen.vender.recharge.vender.Utils442CardOfCDWD;
import com.lantafen.vender.recharge.vender.Utils442CardOfCY;
import com.lantafen.vender.recharge.vender.Utils442CardOfDDSK;
import com.lantafen.vender.recharge.vender.Utils442CardOfHTDL;
import com.lantafen.vender.recharge.vender.Utils442CardOfHTIC;
import com.lantafen.vender.recharge.vender.Utils442CardOfHTWYB;
import com.lantafen.vender.recharge.vender.Utils442CardOfLBS;
import com.lantafen.vender.recharge.vender.Utils442CardOfLBSNN;
import com.lantafen.vender.recharge.vender.Utils442CardOfNJZY;
import com.lantafen.vender.recharge.vender.Utils442CardOfSZ;
import com.lantafen.vender.recharge.vender.Utils442CardOfXA;
import com.lantafen.vender.recharge.vender.Utils442CardOfXAJQJEQL;
import com.lantafen.vender.recharge.vender.Utils442CardOfXF;
import com.lantafen.vender.recharge.vender.Utils442CardOfZT;
import com.lantafen.vender.recharge.vender.UtilsCpuCardOfCangNanJE;
import com.lantafen.vender.recharge.vender.UtilsCpuCardOfCangNanQL;
import com.lantafen.vender.recharge.vender.UtilsCpuCardOfFenneFen;
import com.lantafen.vender.recharge.vender.UtilsCpuCardOfFenneFenJE;
import com.lantafen.vender.recharge.vender.UtilsCpuCardOfTianXinJE;
import com.lantafen.vender.recharge.vender.UtilsCpuCardOfTianXinQL;
import com.lantafen.vender.recycle.vender.UtilsRecycleFenneFenCPU;
import com.lantafen.vender.restore.vender.UtilsRestoreFenneFenCPU;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 对外总入口
 * <p>
 * Entrance.DeviceInit 初始化设备，得到一个mOpCard对象
 **/

public class Entrance {

    /********************
     以下是变量声名区
     ********************/

    /* ____________所有需要预定义需要使用的值 ____________ */

    /**
     * 当前厂家
     */
    public static EnumFactory mCurFactory = EnumFactory.FTY_MINGHUA;

    /**
     * 当前终端
     **/
    public static String mTerminalID = String.valueOf(EnumDevType.TERMINAL_UNKNOWN.ordinal());

    /**
     * 当前设备操作对象
     **/
    public static IDevices mOpCard = null;

    /**
     * 入口初始化，根据厂家编号初始化对应的设备，得到mOpCard对象
     *
     * @param factory  厂家编号
     * @param context; 上下文
     * @return 成功或失败
     */
    public static boolean DeviceInit(EnumFactory factory, Context context) {
        // Stays false when the factory matches no case, because the switch has no default; the
        // three static fields then keep their earlier values. A null factory makes the enum switch
        // throw NullPointerException before any field changes.
        boolean initResult = false;
        // Each case runs the same four steps: record the factory, record the terminal id as its
        // EnumDevType ordinal written as a decimal string, take the device singleton, and return
        // that device's InitDevice result. The fields are set before InitDevice runs, so a failed
        // init still leaves mOpCard pointing at the new device. Because the id is an ordinal,
        // reordering the EnumDevType constants changes it.
        switch (factory) {
            case FTY_WOQI:
                mCurFactory = EnumFactory.FTY_WOQI;
                mTerminalID = String.valueOf(EnumDevType.TERMINAL_WQ.ordinal());
                mOpCard = DeviceOfWQ.getInstance();
                initResult = mOpCard.InitDevice(context);
                break;
            case FTY_YOUBOXUN:
                mCurFactory = EnumFactory.FTY_YOUBOXUN;
                mTerminalID = String.valueOf(EnumDevType.TERMINAL_POS.ordinal());
                mOpCard = DeviceOfYBX.getInstance();
                initResult = mOpCard.InitDevice(context);
                break;

            case FTY_ZHEXING:
                mCurFactory = EnumFactory.FTY_ZHEXING;
                mTerminalID = String.valueOf(EnumDevType.TERMINAL_BLE.ordinal());
                mOpCard = DeviceOfZXBLE.getInstance();
                initResult = mOpCard.InitDevice(context);
                break;

            case FTY_MINGHUA:
                mCurFactory = EnumFactory.FTY_MINGHUA;
                mTerminalID = String.valueOf(EnumDevType.TERMINAL_MW.ordinal());
                mOpCard = DeviceOfMW.getInstance();
                initResult = mOpCard.InitDevice(context);
                break;
            case FTY_HANGTIANXINXI:
                mCurFactory = EnumFactory.FTY_HANGTIANXINXI;
                mTerminalID = String.valueOf(EnumDevType.TERMINAL_HTXX.ordinal());
                mOpCard = DeviceOfHTXX.getInstance();
                initResult = mOpCard.InitDevice(context);
                break;

            case FTY_HANGTIANPOS:
                mCurFactory = EnumFactory.FTY_HANGTIANPOS;
                mTerminalID = String.valueOf(EnumDevType.TERMINAL_HTPOS.ordinal());
                mOpCard = DeviceOfHTPOS.getInstance();
                initResult = mOpCard.InitDevice(context);
                break;
            case FTY_WQNFC:
                mCurFactory = EnumFactory.FTY_WQNFC;
                mTerminalID = String.valueOf(EnumDevType.TERMINAL_WQNFC.ordinal());
                mOpCard = DeviceOfWQNFC.getInstance();
                initResult = mOpCard.InitDevice(context);
                break;
            case FTY_WQBLE:
                mCurFactory = EnumFactory.FTY_WQBLE;
                mTerminalID = String.valueOf(EnumDevType.TERMINAL_WQBLE.ordinal());
                mOpCard = DeviceOfWQBLE.getInstance();
                initResult = mOpCard.InitDevice(context);
                break;

            // FTY_BORUITE maps to the POS device class and FTY_BORUITE_BLE to the BLE one, each
            // with its own terminal id.
            case FTY_BORUITE:
                mCurFactory = EnumFactory.FTY_BORUITE;
                mTerminalID = String.valueOf(EnumDevType.TERMINAL_BORUITE.ordinal());
                mOpCard = DeviceOfBRTPOS.getInstance();
                initResult = mOpCard.InitDevice(context);
                break;
            case FTY_BORUITE_BLE:
                mCurFactory = EnumFactory.FTY_BORUITE_BLE;
                mTerminalID = String.valueOf(EnumDevType.TERMINAL_BORUITE_BLE.ordinal());
                mOpCard = DeviceOfBRTBLE.getInstance();
                initResult = mOpCard.InitDevice(context);
                break;
        }
        return initResult;
    }

    /**
     * Returns the id from the last DeviceInit call that matched a factory, or the TERMINAL_UNKNOWN
     * ordinal string if none did.
     */
    public static String getZRDeviceID() {
        return mTerminalID;
    }

    /**
     * Null until a DeviceInit call matches a factory; after that it is the device from the latest
     * such call, whether or not its InitDevice succeeded.
     */
    public static IDevices getCardOperation() {
        return mOpCard;
    }

    /**********************
     * 以下是入口区
     **************************/

    /**
     * 开始跳转   充值
     *
     * @param curBean 充值操作相关实体
     */
    public static void goCardCharge(UtilsBeanRecharge curBean) {

        /*设置日志所需参数*/
        LogCardError.setRechargeParam(curBean);
        // LogCardError already holds this bean's parameters at this point, before the card check,
        // so a later log send describes this recharge even when it stops at the missing-card step.
        Handler handler = curBean.getMhWnd();
        // The device comes from the bean, not from the static mOpCard set by DeviceInit; this
        // local hides that field for the rest of the method and is the device passed on to the
        // regional helpers.
        IDevices mOpCard = curBean.getmOpCard();

        //检测一下卡有没有放进去
        if (!mOpCard.CardTesting()) {
            // Posted synchronously on the caller's thread, and no worker thread is started.
            EnumECode.postMessageToWnd(handler, EnumECode.EC_CARD_NOT_INSERT);
            return;
        }

        //根据厂商类型走 充值
        switch (ICardMaker.Master.getMaster(curBean.getmCardTypeMaster())) {

            /*充值逻辑*/
            case CARD_TYPE_03:
                // Only the class name is passed, so the class is instantiated on the worker thread
                // and this method returns before any card work begins.
                runRecharge(Utils442CardOfLBS.class.getName(), curBean);
                break;
            case CARD_TYPE_04:
                runRecharge(UtilsCpuCardOfCangNanQL.class.getName(), curBean);
                break;
            case CARD_TYPE_05:
                runRecharge(Utils442CardOfSZ.class.getName(), curBean);
                break;
            case CARD_TYPE_06:
                runRecharge(Utils102CardOfSCQL.class.getName(), curBean);
                break;
            case CARD_TYPE_07:
                runRecharge(Utils102CardOfJingYi.class.getName(), curBean);
                break;
            case CARD_TYPE_08:
                runRecharge(Utils1608CardOfWXMY.class.getName(), curBean);
                break;
            case CARD_TYPE_17:
                runRecharge(Utils442CardOfZT.class.getName(), curBean);
                break;
            case CARD_TYPE_27:
                runRecharge(Utils442CardOfHTIC.class.getName(), curBean);
                break;
            case CARD_TYPE_8031:
                runRecharge(Utils442CardOfXAJQJEQL.class.getName(), curBean);
                break;
            case CARD_TYPE_47:
                runRecharge(Utils442CardOfCY.class.getName(), curBean);
                break;
            case CARD_TYPE_28:
                runRecharge(UtilsCpuCardOfFenneFen.class.getName(), curBean);
                break;
            case CARD_TYPE_45:
                runRecharge(Utils442CardOfHTWYB.class.getName(), curBean);
                break;
            case CARD_TYPE_02: {
                // The device is probed for a 442 card; anything that fails the probe goes to the
                // 24-card class with no further probe.
                if (mOpCard.CheckCard442()) {
                    runRecharge(Utils442CardOfHTDL.class.getName(), curBean);
                } else {
                    runRecharge(Utils24CardOfHTDL.class.getName(), curBean);
                }
            }
            break;
            // Both master types share one implementation class.
            case CARD_TYPE_5001:
            case CARD_TYPE_5002:
                runRecharge(Utils442CardOfCDWD.class.getName(), curBean);
                break;
            case CARD_TYPE_7000:
                runRecharge(Utils442CardOfDDSK.class.getName(), curBean);
                break;
            case CARD_TYPE_10:
                runRecharge(Utils442CardOfXF.class.getName(), curBean);
                break;
            case CARD_TYPE_13:
                runRecharge(UtilsCpuCardOfTianXinQL.class.getName(), curBean);
                break;
            case CARD_TYPE_16:
                runRecharge(Utils442CardOfNJZY.class.getName(), curBean);
                break;

            case CARD_TYPE_18:
                runRecharge(Utils102CardOfQC1801.class.getName(), curBean);
                break;
            case CARD_TYPE_19:
                runRecharge(Utils102CardOfQC1901.class.getName(), curBean);
                break;
            /*南宁IC卡*/
            case CARD_TYPE_33:
                // Master types 33 and 35 pick their class from the slave card type in the helpers
                // below, which receive this method's handler and device.
                nanningICRecharge(handler, mOpCard, curBean);
                break;
            case CARD_TYPE_15:
                runRecharge(Utils102CardOfKing.class.getName(), curBean);
                break;
            case CARD_TYPE_8001: {
                // The 102 probe runs first, so a card accepted by both probes is handled as 102.
                // Only when both probes fail is a type mismatch posted, and no thread is started.
                if (mOpCard.CheckCard102()) {
                    runRecharge(Utils102CardOfXinAo.class.getName(), curBean);
                } else if (mOpCard.CheckCard442()) {
                    runRecharge(Utils442CardOfXA.class.getName(), curBean);
                } else {
                    EnumECode.postMessageToWnd(handler, EnumECode.EC_CARD_TYPE_NOT_MATCH);
                }
            }
            break;
            /*宝鸡IC卡*/
            case CARD_TYPE_35:
                baojiICRecharge(handler, mOpCard, curBean);
                break;
            case CARD_TYPE_31:
                runRecharge(UtilsCpuCardOfCangNanJE.class.getName(), curBean);
                break;
            case CARD_TYPE_32:
                runRecharge(UtilsCpuCardOfTianXinJE.class.getName(), curBean);
                break;
            case CARD_TYPE_5200:
                runRecharge(UtilsCpuCardOfFenneFenJE.class.getName(), curBean);
                break;
            default:
                // Any master type without a case here is rejected synchronously with the generic
                // unsupported code.
                EnumECode.postMessageToWnd(handler, EnumECode.EC_CARD_NOT_SUPPORT);
                break;
        }

    }

    /**
     * 开始跳转   发行
     *
     * @param curBean 发行操作相关实体
     */
    public static void goCardActivate(UtilsBeanActivate curBean) {
        // Unlike goCardCharge, no logging parameters are set here, so LogCardError keeps whatever
        // the last recharge stored.
        Handler handler = curBean.getMhWnd();
        IDevices mOpCard = curBean.getmOpCard();

        //检测一下卡有没有放进去
        if (!mOpCard.CardTesting()) {
            EnumECode.postMessageToWnd(handler, EnumECode.EC_CARD_NOT_INSERT);
            return;
        }

        //跟进卡类型走
        switch (ICardMaker.Master.getMaster(curBean.getmCardTypeMaster())) {
            // Only three master types can be activated, each with its own issue class; every other
            // type gets EC_CARD_NOT_SUPPORT_ACTIVATE.
            case CARD_TYPE_27:
                runActivate(Utils442CardOfHTICIssue.class.getName(), curBean);
                break;
            case CARD_TYPE_28:
                runActivate(UtilsActivateFenneFenCPU.class.getName(), curBean);
                break;
            case CARD_TYPE_45:
                runActivate(Utils442CardOfHTWYBIssue.class.getName(), curBean);
                break;
            default:
                EnumECode.postMessageToWnd(handler, EnumECode.EC_CARD_NOT_SUPPORT_ACTIVATE);
                break;
        }

    }

    /**
     * 开始跳转   回收
     * 回收只有燃气接口
     *
     * @param curBean 回收操作相关实体
     */
    public static void goCardRecycle(UtilsBeanRecycle curBean) {
        // Same presence check as recharge, again against the bean's device rather than the static
        // field.
        Handler handler = curBean.getMhWnd();
        IDevices mOpCard = curBean.getmOpCard();

        //检测一下卡有没有放进去
        if (!mOpCard.CardTesting()) {
            EnumECode.postMessageToWnd(handler, EnumECode.EC_CARD_NOT_INSERT);
            return;
        }

        //根据卡类型走 回收
        switch (ICardMaker.Master.getMaster(curBean.getmCardType())) {
            // The type here comes from getmCardType rather than a master-type getter, but it is
            // still mapped through ICardMaker.Master; CARD_TYPE_28 is the only type with a recycle
            // class.
            case CARD_TYPE_28:
                runRecycle(UtilsRecycleFenneFenCPU.class.getName(), curBean);
                break;
            default:
                EnumECode.postMessageToWnd(handler, EnumECode.EC_CARD_NOT_SUPPORT_RECYCLE);
                break;
        }

    }

    /**
     * 开始跳转   恢复
     * 恢复只有燃气接口
     *
     * @param curBean 恢复操作相关实体
     */
    public static void goCardRestore(UtilsBeanRestore curBean) {
        Handler handler = curBean.getMhWnd();
        IDevices mOpCard = curBean.getmOpCard();

        //检测一下卡有没有放进去
        if (!mOpCard.CardTesting()) {
            EnumECode.postMessageToWnd(handler, EnumECode.EC_CARD_NOT_INSERT);
            return;
        }

        //跟进卡类型走
        switch (ICardMaker.Master.getMaster(curBean.getmCardType())) {
            // As with recycle, CARD_TYPE_28 is the only type that can be restored.
            case CARD_TYPE_28:
                runRestore(UtilsRestoreFenneFenCPU.class.getName(), curBean);
                break;
            default:
                EnumECode.postMessageToWnd(handler, EnumECode.EC_CARD_NOT_SUPPORT_RESTORE);
                break;
        }

    }

    /**
     * 调用具体 充值实现类
     *
     * @param rechargeClassName 类名
     */
    private static void runRecharge(final String rechargeClassName, final UtilsBeanRecharge utilsBeanRecharge) {
        // The caller returns at once while card work continues on a new thread; completion is not
        // awaited. Any failure is printed here and reported to the handler as unsupported. That
        // covers a missing class, constructor or method, and an exception from
        // startRecharge, which arrives wrapped in InvocationTargetException.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class rechargeClass = Class.forName(rechargeClassName);
                    // Every recharge class therefore needs a public constructor taking exactly one
                    // UtilsBeanRecharge. A fresh instance is built on each call, so no instance
                    // state carries from one recharge to the next.
                    Constructor constructor = rechargeClass.getConstructor(new Class[]{UtilsBeanRecharge.class});
                    Object mObj = constructor.newInstance(utilsBeanRecharge);
                    // startRecharge must be public and take no arguments; getMethod also finds it
                    // when it is inherited. Its return value is discarded, so the class has to
                    // post its own result through the bean's Handler.
                    Method mMethod = rechargeClass.getMethod("startRecharge");
                    mMethod.invoke(mObj);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Posted from the worker thread; the Handler delivers the message on its own
                    // looper thread, so the receiver can update UI there.
                    EnumECode.postMessageToWnd(utilsBeanRecharge.getMhWnd(), EnumECode.EC_CARD_NOT_SUPPORT);
                }
            }
        }).start();
    }

    /**
     * 调用具体 回收实现类
     *
     * @param recycleClassName 类名
     */
    private static void runRecycle(final String recycleClassName, final UtilsBeanRecycle utilsBeanRecycle) {
        // Same reflective pattern as runRecharge: a new thread that is never joined, a public
        // constructor taking one UtilsBeanRecycle, and then a public no-argument startRecycle. Any
        // exception, including one thrown inside startRecycle, is printed and posted as
        // EC_CARD_NOT_SUPPORT_RECYCLE.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class rechargeClass = Class.forName(recycleClassName);
                    Constructor constructor = rechargeClass.getConstructor(new Class[]{UtilsBeanRecycle.class});
                    Object mObj = constructor.newInstance(utilsBeanRecycle);
                    Method mMethod = rechargeClass.getMethod("startRecycle");
                    mMethod.invoke(mObj);
                } catch (Exception e) {
                    e.printStackTrace();
                    EnumECode.postMessageToWnd(utilsBeanRecycle.getMhWnd(), EnumECode.EC_CARD_NOT_SUPPORT_RECYCLE);
                }
            }
        }).start();
    }

    /**
     * 调用具体 恢复实现类
     *
     * @param restoreClassName 类名
     */
    private static void runRestore(final String restoreClassName, final UtilsBeanRestore utilsBeanRestore) {
        // Same pattern, with a UtilsBeanRestore constructor and startRestore; any failure is
        // posted as EC_CARD_NOT_SUPPORT_RESTORE.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class rechargeClass = Class.forName(restoreClassName);
                    Constructor constructor = rechargeClass.getConstructor(new Class[]{UtilsBeanRestore.class});
                    Object mObj = constructor.newInstance(utilsBeanRestore);
                    Method mMethod = rechargeClass.getMethod("startRestore");
                    mMethod.invoke(mObj);
                } catch (Exception e) {
                    e.printStackTrace();
                    EnumECode.postMessageToWnd(utilsBeanRestore.getMhWnd(), EnumECode.EC_CARD_NOT_SUPPORT_RESTORE);
                }
            }
        }).start();
    }

    /**
     * 调用具体 发行实现类
     *
     * @param activateClassName 类名
     */
    private static void runActivate(final String activateClassName, final UtilsBeanActivate utilsBeanActivate) {
        // Same pattern, with a UtilsBeanActivate constructor and startActivate; any failure is
        // posted as EC_CARD_NOT_SUPPORT_ACTIVATE.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class rechargeClass = Class.forName(activateClassName);
                    Constructor constructor = rechargeClass.getConstructor(new Class[]{UtilsBeanActivate.class});
                    Object mObj = constructor.newInstance(utilsBeanActivate);
                    Method mMethod = rechargeClass.getMethod("startActivate");
                    mMethod.invoke(mObj);
                } catch (Exception e) {
                    e.printStackTrace();
                    EnumECode.postMessageToWnd(utilsBeanActivate.getMhWnd(), EnumECode.EC_CARD_NOT_SUPPORT_ACTIVATE);
                }
            }
        }).start();
    }

    /**
     * 宝鸡IC卡 按子卡类型选择充值实现
     *
     * @param handler       通知窗口
     * @param utilsBeanCard 充值数据结构体
     */
    private static void baojiICRecharge(Handler handler, IDevices ZRCardOperation, UtilsBeanRecharge utilsBeanCard) {
        // Despite its name, this holds the slave card type, which picks the class within the BaoJi
        // group; the master type already routed the call here.
        String masterType = utilsBeanCard.getmCardTypeSlave();
        // temp refers to the same bean as utilsBeanCard, not to a copy.
        UtilsBeanRecharge temp = utilsBeanCard;
        switch (ICardMaker.BaoJi.getBaoJi(masterType)) {
            case CARD_TYPE_BJ_1: {
                // Same 442-or-24 probe, with the same two classes, as master CARD_TYPE_02.
                if (ZRCardOperation.CheckCard442()) {
                    runRecharge(Utils442CardOfHTDL.class.getName(), temp);
                } else {
                    runRecharge(Utils24CardOfHTDL.class.getName(), temp);
                }
            }
            break;
            case CARD_TYPE_BJ_5:
                runRecharge(Utils102CardOfKYBJ.class.getName(), temp);
                break;
            case CARD_TYPE_BJ_9:
                runRecharge(Utils102CardOfQC1901BJ.class.getName(), temp);
                break;
            case CARD_TYPE_BJ_8:
                runRecharge(Utils102CardOfHLBJ.class.getName(), temp);
                break;
            // Each listed sub-type posts the generic unsupported code synchronously through the
            // handler passed in; the supported ones report later through the bean's Handler.
            case CARD_TYPE_BJ_2:
            case CARD_TYPE_BJ_3:
            case CARD_TYPE_BJ_4:

            case CARD_TYPE_BJ_6:
            case CARD_TYPE_BJ_7:

            case CARD_TYPE_BJ_10:
            case CARD_TYPE_BJ_11:
            case CARD_TYPE_BJ_12:
            case CARD_TYPE_BJ_13:
            case CARD_TYPE_BJ_14:
            case CARD_TYPE_BJ_15:
            case CARD_TYPE_BJ_16:
                EnumECode.postMessageToWnd(handler, EnumECode.EC_CARD_NOT_SUPPORT);
                break;
            default:
                break;
        }
    }

    /**
     * 南宁 IC卡配置指定
     *
     * @param handler       通知窗口
     * @param utilsBeanCard 充值数据结构体
     */
    private static void nanningICRecharge(Handler handler, IDevices ZRCardOperation, UtilsBeanRecharge utilsBeanCard) {

        // As in the BaoJi helper, the slave type picks the class.
        String masterType = utilsBeanCard.getmCardTypeSlave();
        UtilsBeanRecharge temp = utilsBeanCard;
        switch (ICardMaker.NanNing.getNanNing(masterType)) {
            case CARD_TYPE_NN_16:
                // utilsBeanCard and temp are one object, so every case passes the same bean
                // whichever name it uses. NN_17, NN_18 and NN_19 reuse the classes of master types
                // 15, 18 and 10, while NN_16 has its own class.
                runRecharge(Utils442CardOfLBSNN.class.getName(), utilsBeanCard);
                break;
            case CARD_TYPE_NN_17:
                runRecharge(Utils102CardOfKing.class.getName(), temp);
                break;
            case CARD_TYPE_NN_18:
                runRecharge(Utils102CardOfQC1801.class.getName(), temp);
                break;
            case CARD_TYPE_NN_19:
                runRecharge(Utils442CardOfXF.class.getName(), utilsBeanCard);
                break;
            case CARD_TYPE_NN_15:
            case CARD_TYPE_NN_110:
                EnumECode.postMessageToWnd(handler, EnumECode.EC_CARD_NOT_SUPPORT);
                break;
            default:
                break;
        }
    }

}
