package cn.com.lornelix;

/**
 * Stand-in for the terminal SDK's smart-card slot settings, a parameter type of the smart-card
 * natives. Every caller passes null, so it holds nothing.
 */
public class SmartCardSlotInfo {
}
