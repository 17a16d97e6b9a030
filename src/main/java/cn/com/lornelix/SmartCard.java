/*
 * Drives up to three smart-card slots, numbered 0 to 2, through the shared PosManager native
 * layer. It returns that layer's int codes unchanged and -101 for bad arguments. A caller runs
 * init, then open, powerOn to read the reset answer and transmit for commands, finishing with
 * powerOff, close and terminate. Only slot 0 keeps a callback, set on a successful open and
 * cleared on a successful close.
 */
package cn.com.lornelix;

import android.util.Log;

public class SmartCard {
  public static final int SMARTCARD_CARD_NOT_FOUNT = -37892;
  public static final int SMARTCARD_CMD_ERROR = -37889;
  public static final int SMARTCARD_CMD_OK = 1;
  public static final int SMARTCARD_COM_FAILED = -37897;
  public static final int SMARTCARD_NOT_INIT = -37893;
  public static final int SMARTCARD_NOT_OPEN = -37894;
  public static final int SMARTCARD_NOT_POWERON = -37896;
  public static final int SMARTCARD_POWEROFF_FAILED = -37895;
  public static final int SMARTCARD_REG_ERROR = -37890;
  public static final int SMARTCARD_RES_OK = -37898;
  public static final int SMARTCARD_SLOT_OVER = -37891;

  /**
   * Holds the listener for slot 0 only; it stays null until open(0, ...) returns 1 and is set back
   * to null when close(0) returns 1.
   */
  public SmartCardCallback mCallback;
  private PosManager mPosManager;

  protected SmartCard() {
    mPosManager = PosManager.create();
  }

  /**
   * Accepts a bare 4-byte header, or a fifth byte that must be nonzero, and then a total length of
   * that byte plus 5 or plus 6. Example: with commands[4] = 3, lengths 8 and 9 pass and 7 fails.
   */
  private boolean checkAPDUFormate(byte[] commands) {
    if (commands.length < 4) {
      return false;
    }
    if (commands.length == 4) {
      return true;
    }
    if (commands[4] == 0) {
      return false;
    }
    if (commands.length == 5) {
      return true;
    }
    if (commands.length == commands[4] + 5 || commands.length == commands[4] + 6) {
      return true;
    }
    return false;
  }

  /* maps a CardTypeCompatible code to the matching CardType code */
  private int compatibleQueryCardType(int cardType) {
    // Codes with no case, such as 0 or 13, fall through and are returned unchanged. Example:
    // compatible code 1 becomes CardType.AT88SC102, which is 4.
    switch (cardType) {
      case CardTypeCompatible.AT88SC102:
        cardType = CardType.AT88SC102;
        break;
      case CardTypeCompatible.AT88SC1604:
        cardType = CardType.AT88SC1604;
        break;
      case CardTypeCompatible.AT88SC1608:
        cardType = CardType.AT88C1608;
        break;
      case CardTypeCompatible.SLE44X2:
        cardType = CardType.SLE44X2;
        break;
      case CardTypeCompatible.SLE44X8:
        cardType = CardType.SLE44X8;
        break;
      case CardTypeCompatible.SLE44XX:
        cardType = CardType.SLE44XX;
        break;
      case CardTypeCompatible.CPUCARD:
        cardType = CardType.CPUCARD;
        break;
      case CardTypeCompatible.TYPE_AT24C01:
        cardType = CardType.AT24C01;
        break;
      case CardTypeCompatible.TYPE_AT24C02:
        cardType = CardType.AT24C02;
        break;
      case CardTypeCompatible.TYPE_AT24C04:
        cardType = CardType.AT24C04;
        break;
      case CardTypeCompatible.TYPE_AT24C08:
        cardType = CardType.AT24C08;
        break;
      case CardTypeCompatible.TYPE_AT24C16:
        cardType = CardType.AT24C16;
        break;
    }

    Log.i("pos_sdk", "compatible card type :" + cardType);
    return cardType;
  }

  private int setSlotInfo(int slotId, SmartCardSlotInfo slotInfo) {
    return mPosManager.smartCardSetSlotInfo(slotId, slotInfo);
  }

  public int close(int slotId) {
    if (slotId < 0 || slotId > 2) {
      return -101;
    }
    int ret = mPosManager.smartCardClose(slotId);
    // A failed close, or a close of slots 1 and 2, leaves the callback field as it was.
    if (ret == 1 && slotId == 0) {
      this.mCallback = null;
    }
    return ret;
  }

  /**
   * The flag reaches the native call as 1 or 0.
   */
  public int enableAutoReply(int slotId, boolean enable) {
    if (slotId < 0 || slotId > 2) {
      return -101;
    }
    return this.mPosManager.smartCardEnableAutoReply(slotId, enable ? 1 : 0);
  }

  public int init() {
    return init(VoltageType.DEFAULT);
  }

  public int open(int slotId, SmartCardCallback mCallback) {
    if (slotId < 0 || slotId > 2) {
      return -101;
    }
    int ret = mPosManager.smartCardOpen(slotId);
    if (ret == 1 && slotId == 0) {
      this.mCallback = mCallback;
    }
    return ret;
  }

  public int powerOff(int slotId) {
    if (slotId < 0 || slotId > 2) {
      return -101;
    }
    return mPosManager.smartCardPowerOff(slotId);
  }

  /**
   * The native call fills a 255-byte scratch buffer and returns the answer length. Negative codes
   * pass through, and if resetData is shorter than that length nothing is copied and -101 is
   * returned. Example: a 19-byte answer into a 32-byte array copies 19 bytes and returns 19.
   */
  public int powerOn(int slotId, byte[] resetData, SmartCardSlotInfo slotInfo) {
    if (slotId < 0 || slotId > 2) {
      return -101;
    }
    if (resetData == null) {
      return -101;
    }
    byte[] resData = new byte[255];
    int ret = mPosManager.smartCardPowerOn(slotId, resData, slotInfo);
    if (ret < 0) {
      return ret;
    }
    if (resetData.length < ret) {
      return -101;
    }
    for (int i = 0; i < ret; i++) {
      resetData[i] = resData[i];
    }
    return ret;
  }

  public int queryCardType() {
    int ret = mPosManager.smartCardGetCardType();
    // On this code, slot 0 is powered on as a probe with a throwaway buffer and null slot info.
    // Any non-negative answer length reclassifies the card as CPUCARD.
    if (ret == -36881) {
      int len = powerOn(0, new byte[255], null);
      if (len >= 0) {
        ret = CardType.CPUCARD;
      }
    }
    String vendor = new DevInfo().getHardwareVersion();
    Log.i("pos_sdk", "hardwareVersion:" + vendor + ",ret:" + ret);
    // Only positive types are renumbered, and only when the second character of the hardware
    // version is '4' or '5'.
    if (ret > 0 && vendor != null && (vendor.charAt(1) == '4' || vendor.charAt(1) == '5')) {
      ret = compatibleQueryCardType(ret);
    }
    return ret;
  }

  public int queryMaxNumber() {
    return mPosManager.smartCardQueryMaxNumber();
  }

  public int queryPresence(int slotId) {
    if (slotId < 0 || slotId > 2) {
      return -101;
    }
    return mPosManager.smartCardQueryPresence(slotId);
  }

  /**
   * Only ports 1 and 2 are accepted. Unless the second version byte is '3', the rate is reduced
   * modulo 38400, so 57600 becomes 19200 and 9600 stays 9600.
   */
  public int samSetBaudrate(int port, int baudrate) {
    if (port == 1 || port == 2) {
      if (baudrate < 0) {
        return -101;
      }
      byte[] hv = new byte[10];
      int ret = mPosManager.devInfoGetHardVersion(hv);
      if (ret < 0) {
        return ret;
      }
      int baudrateAjust = 38400;
      if (hv[1] != 51) {
        /* 51 is ASCII '3' */
        baudrateAjust = baudrate % 38400;
      } else {
        baudrateAjust = baudrate;
      }
      return mPosManager.samSetBaudrate(port, baudrateAjust);
    }
    return -101;
  }

  public int terminate() {
    return mPosManager.smartCardTerminate();
  }

  /**
   * The reply is gathered in a 1024-byte scratch array, and outNum.intValue() bytes are copied
   * out. The method returns that count, a negative native code, or -101 when responsePackage is
   * too short, in which case nothing is copied.
   */
  public int transmit(int slotId, byte[] commands, byte[] responsePackage) {
    if (slotId < 0 || slotId > 2) {
      return -101;
    }
    if (commands == null) {
      return -101;
    }
    if (responsePackage == null) {
      return -101;
    }
    Integer outNum = new Integer(0);
    byte[] resData = new byte[1024];
    int ret = mPosManager.smartCardTransmit(slotId, commands, resData, outNum);
    if (ret < 0) {
      return ret;
    }
    if (responsePackage.length < outNum.intValue()) {
      return -101;
    } else {
      for (int i = 0; i < outNum.intValue(); i++) {
        responsePackage[i] = resData[i];
      }
      return outNum.intValue();
    }
  }

  /**
   * On hardware whose second version byte is '3', init always sends 0 and ignores vol. Otherwise
   * it sends the ordinal, so DEFAULT, V1_8 and V3_0 become 0, 1 and 2, and reordering the
   * constants changes what the reader receives.
   */
  public int init(VoltageType vol) {
    byte[] hv = new byte[256];
    int ret = mPosManager.devInfoGetHardVersion(hv);
    if (ret < 0) {
      return ret;
    }
    if (hv[1] == 51) {
      /* 51 is ASCII '3' */
      return mPosManager.smartCardInit(0);
    } else {
      return mPosManager.smartCardInit(vol.ordinal());
    }
  }

  public static enum VoltageType {
    DEFAULT,
    V1_8,
    V3_0;

    private VoltageType() {
    }
  }

  public static interface CardType {
    public static final int AT24C01 = 11;
    public static final int AT24C02 = 1;
    public static final int AT24C04 = 12;
    public static final int AT24C08 = 2;
    public static final int AT24C16 = 3;
    public static final int AT88C1608 = 6;
    public static final int AT88SC102 = 4;
    public static final int AT88SC1604 = 5;
    public static final int CPUCARD = 7;
    public static final int SLE44X2 = 8;
    public static final int SLE44X8 = 9;
    public static final int SLE44XX = 10;
  }

  /**
   * This is the numbering used on hardware versions '4' and '5'. The same number names different
   * cards in the two schemes: 1 is AT88SC102 here but AT24C02 in CardType.
   */
  private static interface CardTypeCompatible {
    public static final int AT88SC102 = 1;
    public static final int AT88SC1604 = 2;
    public static final int AT88SC1608 = 3;
    public static final int CPUCARD = 7;
    public static final int SLE44X2 = 4;
    public static final int SLE44X8 = 5;
    public static final int SLE44XX = 6;
    public static final int TYPE_AT24C01 = 8;
    public static final int TYPE_AT24C02 = 9;
    public static final int TYPE_AT24C04 = 10;
    public static final int TYPE_AT24C08 = 11;
    public static final int TYPE_AT24C16 = 12;
  }

  public static interface SmartCardCallback {
    public abstract void onCardInsert();

    public abstract void onCardRemove();
  }
}
