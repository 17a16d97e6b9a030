/*
 * Wraps contactless card functions of the remote SDK service; each call gets the PICC handler from
 * the SdkApi singleton and passes its arguments and caller-supplied buffers on unchanged. The
 * fallback returned on RemoteException differs by call, so callers must check each one on its own
 * terms. It is 0 for the two card-command calls, card info and remove, and 1 for open, close,
 * halt, PiccRest_Api and the M1 block and value calls. The check call returns 0xFF, the integer
 * form of the ISO command returns -1, and the object form returns nothing.
 */
package com.melmerio.trans.api;

import android.os.RemoteException;

import com.melmerio.appsdk.api.struct.Apdu;
import com.melmerio.appsdk.client.SdkApi;
import com.melmerio.trans.api.struct.ApduResp;
import com.melmerio.trans.api.struct.ApduSend;

public class PiccApi {
	private static final String TAG = "PICCAPI";

	public static int CommCardCommand_Api(byte[] pszCommand, int sLen,byte[] pszResp) {
		try {
			return SdkApi.getInstance().getPiccHandler().CommCardCommand_Api(pszCommand, sLen, pszResp);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static int M1Authority_Api(int iKeyMode, int ucSecNr, byte[] psKey) {
		try {
			return SdkApi.getInstance().getPiccHandler().M1Authority_Api(iKeyMode, ucSecNr, psKey);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 1;
		}
	}

	public static int M1DecreaseValue_Api(int ucBlockNr, int ucSource, int ulValue) {
		try {
			return SdkApi.getInstance().getPiccHandler().M1DecreaseValue_Api(ucBlockNr, ucSource, ulValue);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 1;
		}
	}

	public static int M1IncreaseValue_Api(int ucBlockNr, int ucSource, int ulValue) {
		try {
			return SdkApi.getInstance().getPiccHandler().M1IncreaseValue_Api(ucBlockNr, ucSource, ulValue);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 1;
		}
	}

	public static int M1ReadBlock_Api(int ucBlockNr, byte[] pusData) {
		try {
			return SdkApi.getInstance().getPiccHandler().M1ReadBlock_Api(ucBlockNr, pusData);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 1;
		}
	}

	public static int M1WriteBlock_Api(int ucBlockNr, byte[] pusData) {
		try {
			return SdkApi.getInstance().getPiccHandler().M1WriteBlock_Api(ucBlockNr, pusData);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 1;
		}
	}

	public static int PiccCheck_Api(int ucCmd, byte[] pusIn, byte[] pusOut) {
		try {
			return SdkApi.getInstance().getPiccHandler().PiccCheck_Api(ucCmd, pusIn, pusOut);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0xFF;
		}
	}

	public static int PiccClose_Api() {
		try {
			return SdkApi.getInstance().getPiccHandler().PiccClose_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return 1;
		}
	}

	public static int PiccGetCardInfo_Api(byte[] ucCardMode, byte[] aucAtqa,
			byte[] pucLen, byte[] pucUid) {
		try {
			return SdkApi.getInstance().getPiccHandler().PiccGetCardInfo_Api(ucCardMode, aucAtqa, pucLen, pucUid);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static int PiccHalt_Api() {
		try {
			return SdkApi.getInstance().getPiccHandler().PiccHalt_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return 1;
		}
	}

	/**
	 * Bridges the app's ApduSend and ApduResp types to the SDK's single Apdu type, which carries
	 * both the request fields and the response fields.
	 */
	public static void PiccIsoCommand_Api(ApduSend apdu_s, ApduResp apdu_r) {
		try {
		    // Fields are copied one by one; the DataIn array is shared by reference, not
		    // duplicated.
		    Apdu o_apdu_send = new Apdu();
		    o_apdu_send.Command = apdu_s.Command;
		    o_apdu_send.Lc = apdu_s.Lc;
		    o_apdu_send.DataIn = apdu_s.DataIn;
		    o_apdu_send.Le = apdu_s.Le;
		    o_apdu_send.EnableCancel = apdu_s.EnableCancel;
			SdkApi.getInstance().getPiccHandler().PiccIsoCommand_Api(o_apdu_send);
			// Results are read back from the same Apdu object given to the handler; if the call
			// throws RemoteException these lines are skipped and apdu_r keeps its previous
			// contents.
			apdu_r.readCardDataOk = o_apdu_send.readCardDataOk;
			apdu_r.lenOut = o_apdu_send.lenOut;
			// dataOut is likewise taken by reference.
			apdu_r.dataOut = o_apdu_send.dataOut;
			apdu_r.sWA = o_apdu_send.sWA;
			apdu_r.sWB = o_apdu_send.sWB;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static int PiccOpen_Api() {
		try {
			return SdkApi.getInstance().getPiccHandler().PiccOpen_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return 1;
		}
	}

	public static int PiccRemove_Api() {
		try {
			return SdkApi.getInstance().getPiccHandler().PiccRemove_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static int PiccRest_Api(int ucCardMode, byte[] pucTagType) {
		try {
			return SdkApi.getInstance().getPiccHandler().PiccRest_Api(ucCardMode, pucTagType);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 1;
		}
	}

	public static int SidCardCommand_Api(byte[] pszCommand, int sLen, byte[] pszResp) {
		try {
			return SdkApi.getInstance().getPiccHandler().SidCardCommand_Api(pszCommand, sLen, pszResp);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		}
	}

    /**
     * Byte-array overload of the ISO command that goes to the handler's PiccIsoCommandType_Api.
     * Unlike the object form it returns a status, and -1 on RemoteException.
     */
    public static int PiccIsoCommand_Api(int cid, byte[] apduSend, int sendLen, byte[] recBuf) {
        try {
            return SdkApi.getInstance().getPiccHandler().PiccIsoCommandType_Api(cid, apduSend, sendLen, recBuf);
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }


}
