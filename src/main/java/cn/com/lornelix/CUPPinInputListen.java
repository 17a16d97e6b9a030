package cn.com.lornelix;

/**
 * PIN entry callbacks. keys reports each key code, confirm delivers the return code and PIN block,
 * and cancel delivers the return code.
 */
public interface CUPPinInputListen {
    //if Pinpad is working,return value is the key code from PosManager define.
    public void keys(int key);

    //If the confirm button is pressed, return the result here
    /**
     *
     * @param nRetCode return code.
     * @param pPinBlock the pin block if the pin input is correct.
     */
    public void confirm(int nRetCode, byte[] pPinBlock);

    //If press the cancel button, return the result here
    /**
     *
     * @param nRetCode return code
     */
    public void cancel(int nRetCode);

    //If return of the "cancel" method is non-zero, triggered here
    public void exit();
}
