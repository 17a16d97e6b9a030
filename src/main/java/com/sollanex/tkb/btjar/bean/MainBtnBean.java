/*
 * Describes one main-screen button: its title, background, text colour and drawable ids, a
 * visibility flag and a Class, all set by the single constructor and read through getters. Setters
 * can change each value later; none of them is validated, so zero ids or a null Class are kept as
 * given.
 */
package com.sollanex.tkb.btjar.bean;

public class MainBtnBean {
	private String title;
	private int bg;
	private int textColor;
	private int drawableID;
	/**
	 * The single constructor always overwrites this initial value with its argument.
	 */
	private boolean isShow=true;
	private Class<?> mClass;
	public MainBtnBean(String title, int bg, int textColor, int drawableID,boolean isShow,Class<?> mClass) {
		this.title = title;
		this.bg = bg;
		this.textColor = textColor;
		this.drawableID = drawableID;
		this.isShow=isShow;
		this.mClass=mClass;
	}
	public int getBg() {
		return bg;
	}
	public int getDrawableID() {
		return drawableID;
	}
	public int getTextColor() {
		return textColor;
	}
	public String getTitle() {
		return title;
	}
	public boolean isShow() {
		return isShow;
	}
	public Class<?> getmClass() {
		return mClass;
	}
	public void setBg(int bg) {
		this.bg = bg;
	}
	public void setDrawableID(int drawableID) {
		this.drawableID = drawableID;
	}
	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setmClass(Class<?> mClass) {
		this.mClass = mClass;
	}
	
}
