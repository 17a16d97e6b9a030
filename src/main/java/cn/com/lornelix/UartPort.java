/*
 * Thin wrapper over the diagnostic UART calls of PosManager that returns native codes directly.
 */
package cn.com.lornelix;

public final class UartPort {
  private PosManager mPosManager;

  protected UartPort() {
    this.mPosManager = PosManager.create();
  }

  /**
   * Any non-negative native code counts as success.
   */
  public boolean clearInputBuffer() {
    int rc = this.mPosManager.diagUartClearBuffer();
    return rc >= 0;
  }

  public int close() {
    return this.mPosManager.diagUartClose();
  }

  /**
   * 1 selects the read buffer and 0 the write buffer.
   */
  public int isBufferEmpty(boolean isReadBuffer) {
    return (isReadBuffer) ? this.mPosManager
        .diagUartBufferEmpty(1)
        : this.mPosManager.diagUartBufferEmpty(0);
  }

  public int open() {
    return this.mPosManager.diagUartOpen();
  }

  /**
   * Null or arrays longer than 10240 bytes get -101, and the timeout is forwarded as given.
   */
  public int readData(byte[] in, int timeout) {
    if (in == null) {
      return -101;
    }
    if (in.length > 10240) {
      return -101;
    }
    return this.mPosManager.diagUartRead(in, timeout);
  }

  /**
   * Same 10240-byte limit and -101 code as readData.
   */
  public int writeData(byte[] out, int timeout) {
    if (out == null) {
      return -101;
    }
    if (out.length > 10240) {
      return -101;
    }
    return this.mPosManager.diagUartWrite(out, timeout);
  }
}
