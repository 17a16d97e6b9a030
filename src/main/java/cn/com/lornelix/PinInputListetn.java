/*
 * Callbacks for PIN entry: confirm with PIN bytes and a flag, cancel, each key, and errors.
 */
package cn.com.lornelix;

public interface PinInputListetn {
    void onConfirm(byte[] pin, Boolean isNonePin);

    void onCancel();

    void onInput(int len, int key);

    void onError(int errorCode);
}
