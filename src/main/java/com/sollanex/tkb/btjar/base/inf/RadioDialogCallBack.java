package com.sollanex.tkb.btjar.base.inf;

import java.util.List;

public interface RadioDialogCallBack {
	void selected(List<String> items, int which);
}
