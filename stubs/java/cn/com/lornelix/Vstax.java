package cn.com.lornelix;

/**
 * Stand-in for the terminal SDK's Vstax subsystem, which PosManager.vstax() builds. No code calls
 * any of its members.
 */
public class Vstax {
}
