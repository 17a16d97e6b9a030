package com.sollanex.tkb.btjar.base.inf;

public interface OperateDialogCallBack {
	void confirm();

	void cancel();
}
