/*
 * Runs serial-link test commands through PosManager. Each test sends the caller's bytes, receives
 * the reply into a private scratch buffer and copies it into the caller's array.
 */
package cn.com.lornelix;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class Moduletest {
    private static final String TAG="moduel_test";
    private Context mContext;
    private TelephonyManager telephonyManager;
    private PosManager mPosManager;

    protected Moduletest(Context context){
        mPosManager=PosManager.create();
        mContext=context;
    }

    public int SerialPerforTest(byte[] sendbuffer,byte[] rebuffer){
        // The scratch buffer holds 4 + 5100 + 3 = 5107 bytes and receives the native reply before
        // it is copied out.
        byte[] buffer=new byte[4+510*10+3];
        int ret=0;
        ret=mPosManager.serialPerforTest(sendbuffer, buffer);
        Log.d(TAG, "ret***************************: " + ret);
        // A non-negative result is the reply length. If it exceeds rebuffer.length, -101 is
        // returned and nothing is copied; for example, a 20-byte reply into a 16-byte rebuffer
        // gives -101. Negative results pass through unchanged.
        if(ret >=0){
            if(ret > rebuffer.length)
                return -101;

            for(int i=0;i<ret;i++){
                // Every copied byte is logged at debug level, so a long reply produces one log
                // line per byte.
                Log.d(TAG, "rebuffer[i]*********** "+ buffer[i]);
                rebuffer[i]=buffer[i];
            }
            return ret;
        }

        return ret;
    }

    public int SimuReciveErrorCodeTest(byte[] sendbuffer,byte[] rebuffer){
        // Same receive, length-check and copy steps as SerialPerforTest, with the same -101 and
        // pass-through rules.
        byte[] buffer=new byte[4+510*10+3];
        int ret=0;
        ret=mPosManager.simuReciveErrorCodeTest(sendbuffer, buffer);

        Log.d(TAG, "ret***************************: " + ret);
        if(ret >=0){
            if(ret > rebuffer.length)
                return -101;

            for(int i=0;i<ret;i++){
                Log.d(TAG, "rebuffer[i]*********** "+ buffer[i]);
                rebuffer[i]=buffer[i];
            }
            return ret;
        }

        return ret;
    }

    public int SimuReturnErrorCodeTest(byte[] sendbuffer,byte[] rebuffer){
        byte[] buffer=new byte[4+510*10+3];
        int ret=0;
        ret= mPosManager.simuReturnErrorCodeTest(sendbuffer, buffer);
        Log.d(TAG, "ret***************************: " + ret);
        if(ret >=0){
            if(ret > rebuffer.length)
                return -101;

            for(int i=0;i<ret;i++){
                Log.d(TAG, "rebuffer[i]*********** "+ buffer[i]);
                rebuffer[i]=buffer[i];
            }
            return ret;
        }

        return ret;
    }

    public int simuSeHalted(){
        return mPosManager.simuSeHalted();
    }
}
