/*
 * Exposes the fingerprint functions of a remote SDK service as static calls, each getting the
 * finger handler from the SdkApi singleton on every call and passing its arguments on unchanged. A
 * RemoteException is printed and turned into a fallback: -1 for int results, null for the bitmap
 * call, and nothing for the void init call. Other exceptions propagate to the caller. The enrol,
 * grab, verify-one and verify-all calls take a plain Java listener and wrap it in an AIDL stub, so
 * service events reach that listener; each stub drops the event when the listener is null.
 */
package com.melmerio.trans.api;

import android.os.RemoteException;

import com.melmerio.appsdk.api.interfaces.IFingerEntryProcessAIDL;
import com.melmerio.appsdk.api.interfaces.IFingerGrapImgProcessAIDL;
import com.melmerio.appsdk.client.SdkApi;

public class FingerApi {
	/**
	 * Stage in which an enrolment step failed. The stub maps the service's integer to a constant
	 * by ordinal, so 0 is GRAB_IMG and 3 is STORE_CHAR, and the order of the constants must match
	 * the service's numbering.
	 */
	public static enum FType {
		GRAB_IMG, GENERATE_CHAR, MERGE_CHAR, STORE_CHAR;
	};
	/**
	 * Callback for operations that wait for a finger; putFinger is the only event the grab and
	 * verify stubs relay.
	 */
	public static interface IFingerGrapImgProcess {
		public void putFinger();
	}

	/**
	 * Enrolment callback; it adds to putFinger the five further events that the enrolment stub
	 * forwards.
	 */
	public static interface IFingerEntryProcess extends
			IFingerGrapImgProcess {
		public void failed(int ret, FType type, int failCount);
		public void removeFinger();
		public void entryFinger(int index);
		public void success(int id);
		public void upImg();
	}

	public static int FingerCheckIDTemplate_Api(int ID) {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerCheckIDTemplate_Api(ID);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int FingerClose_Api() {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerClose_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int FingerDeleteAll_Api() {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerDeleteAll_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int FingerDelete_Api(int ID) {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerDelete_Api(ID);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * The returned int is the service's result, while progress is reported through the stub, which
	 * forwards each of its six events to listener.
	 */
	public static int FingerEnterFp_Api(int iID, int mode, int timeout,
			final IFingerEntryProcess listener) {
		try {
			return SdkApi.getInstance()
					.getFingerHandler()
					.FingerEnterFp_Api(iID, mode, timeout,
							new IFingerEntryProcessAIDL.Stub() {
								@Override
								public void failed(int ret,
										int iFType,
										int iFailCount) throws RemoteException {
									if (null != listener) {
										// Converts by ordinal, so iFType 2 yields MERGE_CHAR; a
										// value outside 0 to 3 throws
										// ArrayIndexOutOfBoundsException inside the callback.
										listener.failed(ret, FType.values()[iFType],
												iFailCount);
									}
								}

								@Override
								public void removeFinger() throws RemoteException {
									if (null != listener) {
										listener.removeFinger();
									}
								}

								@Override
								public void entryFinger(int index) throws RemoteException{
									if (null != listener) {
										listener.entryFinger(index);
									}
								}

								// The service's index argument is passed to the listener as its
								// id.
								@Override
								public void success(int index)
										throws RemoteException {
									if (null != listener) {
										listener.success(index);
									}
								}

								@Override
								public void upImg() throws RemoteException {
									if (null != listener) {
										listener.upImg();
									}
								}
								@Override
								public void putFinger() throws RemoteException{
			                        if(null != listener){
                                        listener.putFinger();
                                    }
			                    }
							});
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int FingerExportChar_Api(int iId, byte[] sOutData) {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerExportChar_Api(iId, sOutData);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Returns null rather than -1 on RemoteException because the result is a byte array.
	 */
	public static byte[] FingerGetBmp_Api(byte[] sDataIn) {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerGetBmp_Api(sDataIn);
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int FingerGetCount_Api() {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerGetCount_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int FingerGetDevInfo_Api(byte[] sOut) {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerGetDevInfo_Api(sOut);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int FingerGetDevSN_Api(byte[] sSn) {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerGetDevSN_Api(sSn);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int FingerGetNextEmptyID_Api() {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerGetNextEmptyID_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Grab, verify-one and verify-all wrap the listener the same way, relaying only putFinger.
	 */
	public static int FingerGrabImg_Api(int mode,final IFingerGrapImgProcess listener) {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerGrabImg_Api(mode,
					new IFingerGrapImgProcessAIDL.Stub() {
						@Override
						public void putFinger() throws RemoteException{
							if(null != listener){
								listener.putFinger();
							}
						}
					});
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Returns nothing, so a RemoteException here is only logged and the caller gets no sign of it.
	 */
	public static void FingerInit_Api() {
		try {
			SdkApi.getInstance().getFingerHandler().FingerInit_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static int FingerOpen_Api() {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerOpen_Api();
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int FingerUpImage_Api(byte[] sOut) {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerUpImage_Api(sOut);
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int FingerVerifyAll_Api(final IFingerGrapImgProcess listener) {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerVerifyAll_Api(
					new IFingerGrapImgProcessAIDL.Stub() {
						@Override
						public void putFinger() throws RemoteException{
							if(null != listener){
								listener.putFinger();
							}
						}
					});
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static int FingerVerify_Api(int profileID,
			final IFingerGrapImgProcess listener) {
		try {
			return SdkApi.getInstance().getFingerHandler().FingerVerify_Api(profileID,
					new IFingerGrapImgProcessAIDL.Stub() {
						@Override
						public void putFinger() throws RemoteException{
							if(null != listener){
								listener.putFinger();
							}
						}
					});
		} catch (RemoteException e) {
			e.printStackTrace();
			return -1;
		}
	}

}
