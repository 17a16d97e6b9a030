/*
 * Wraps one serial device named at construction and passes the descriptor from open to later
 * calls. close, init, read and write first try the native method that takes the descriptor. If
 * that method is missing from the loaded library, they fall back to the older variant without one.
 */
package cn.com.lornelix;

import java.util.Objects;

public class TtyDevice {
  /**
   * -1 marks the device as not open; close resets the field to it.
   */
  private int fd = -1;
  private String mDevName;
  private PosManager manager;

  /**
   * Names longer than 128 characters throw at construction.
   */
  public TtyDevice(String devName) {
    if (devName.length() > 128) {
      throw new RuntimeException("pls keep devName.length() < 128");
    }
    this.mDevName = devName;
    this.manager = PosManager.create();
  }

  public void close() {
    try {
      this.manager.usbSerialClose1(this.fd);
    } catch (UnsatisfiedLinkError e) {
      this.manager.usbSerialClose();
    }
    this.fd = -1;
  }

  /**
   * Passing true sends 0 and passing false sends 1; there is no fallback here.
   */
  public int getAvailableNum(boolean blockingRead) {
    return this.manager.usbSerialGetAvailNum(this.fd, blockingRead ? 0 : 1);
  }

  public int init(int baudrate) {
    try {
      return this.manager.usbSerialInit1(this.fd, baudrate);
    } catch (UnsatisfiedLinkError e) {
      return this.manager.usbSerialInit(baudrate);
    }
  }

  /**
   * The device opens only while fd is negative, so repeated calls return the same descriptor.
   */
  public int open() {
    if (this.fd < 0) {
      this.fd = this.manager.usbSerialOpen(this.mDevName);
    }
    return this.fd;
  }

  public int read(byte[] buffer) {
    Objects.requireNonNull(buffer, "buffer should not be null");

    try {
      return this.manager.usbSerialRead1(this.fd, buffer, buffer.length);
    } catch (UnsatisfiedLinkError e) {
      return this.manager.usbSerialRead(buffer, buffer.length);
    }
  }

  public int write(byte[] data) {
    Objects.requireNonNull(data, "data should not be null");

    try {
      return this.manager.usbSerialWrite1(this.fd, data, data.length);
    } catch (UnsatisfiedLinkError e) {
      return this.manager.usbSerialWrite(data, data.length);
    }
  }
}
