/*
 * Base activity for the BLE screens. In onCreate it sets the layout from getLayoutID, asks for
 * location and storage permissions on API 23 and later, then calls initView, so views exist before
 * subclasses wire them up. Subclasses assign the shared opreationHelper and scanBleHelper fields;
 * scan, disconnect and isLegalDev do nothing while these are null. The dialog helpers keep one
 * reference per dialog kind, so the dismiss and show methods act only on the dialog built most
 * recently.
 */
package com.sollanex.tkb.btjar.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sollanex.tkb.btjar.base.inf.OperateDialogCallBack;
import com.sollanex.tkb.btjar.base.inf.RadioDialogCallBack;
import com.sollanex.tkb.btjar.bean.ScanDeviceBean;
import com.sollanex.tkb.btjar.helper.ble.BlueToothBleHelper;
import com.sollanex.tkb.btjar.helper.ble.ScanBleHelper;
import com.sollanex.tkb.btjar.utils.BleUtil;

import java.util.List;

@SuppressLint("NewApi")
public abstract class BaseActivity extends Activity {

	/**需要扫描的蓝牙设备*/
	public ScanDeviceBean findDev = null;
	/**是否寻找*/
	public boolean isFinding=false;
	/**是否继续运行*/
	public boolean isRun=true;
	
	/**
	 * Connection helper assigned by subclasses; while null, disconnect, isLegalDev and scan all do
	 * nothing, even if scanBleHelper is set.
	 */
	public BlueToothBleHelper opreationHelper;
	
	public boolean isStop=false;
	/**
	 * While null, scan and stopScan are no-ops.
	 */
	public ScanBleHelper scanBleHelper;

	/**
	 * Called in onCreate before initView, so the layout is already inflated when initView looks up
	 * views.
	 */
	public abstract int getLayoutID();
	public abstract void initView();

	/**
	 * Each field holds only the latest dialog of its kind; building a new one replaces the
	 * reference, so an older dialog still on screen can no longer be dismissed through these
	 * methods.
	 */
	AlertDialog radioDialog;
	AlertDialog operateDialog;
	AlertDialog operateDialog1;
	AlertDialog serviceDialog;

	/**
	 * Only disconnects an existing, connected helper, so it is safe to call repeatedly.
	 */
	public void disconnect(){
		if(opreationHelper!=null){
			if(opreationHelper.isConnected()){
				opreationHelper.disConnected();
			}
		}
	}

	/**
	 * Keeps the connection only if the device lists a service with the first UUID that holds a
	 * characteristic with the second UUID; otherwise it disconnects, also when the service list is
	 * null or empty. Only the first service with a matching UUID is checked, because the plain
	 * break after its characteristic loop leaves the outer loop whether or not the characteristic
	 * was found.
	 */
	public void isLegalDev(){
		if(opreationHelper!=null){
			if(opreationHelper.isConnected()){
				//检查服务
				List<BluetoothGattService> services=opreationHelper.getServices();
				boolean isLegal=false;
				if(services!=null&&services.size()>0){
					
				// The labelled break exits both loops as soon as the characteristic is found.
				check:
					for (int i = 0; i < services.size(); i++) {
						BluetoothGattService service=services.get(i);
						if("0000180a-0000-1000-8000-00805f9b34fb".equals(service.getUuid().toString())){
							List<BluetoothGattCharacteristic>  characteristics=service.getCharacteristics();
							if(characteristics!=null&&characteristics.size()>0){
								for (int j = 0; j < characteristics.size(); j++) {
									if("00002a29-0000-1000-8000-00805f9b34fb".equals(characteristics.get(j).getUuid().toString())){
										isLegal=true;
										break check;
									}
								}
							}
							break;
						}
					}
				}
				if(!isLegal){
					disconnect();
				}
			}
		}
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutID());
		// Android M Permission check
		if ((Build.VERSION.SDK_INT >= 23 /* Build.VERSION_CODES.M */)) {
			BleUtil.mayRequestLocation(this);
	        BleUtil.verifyStoragePermissions(this);
		}
		initView();
	}
	
	/**
	 * Does nothing when GPS is already on; otherwise it shows a toast and opens the system
	 * location settings with request code 0.
	 */
	public void openGPS(){
		if(!BleUtil.isGpsEnable(this)){
			Toast.makeText(this, "请打开GPS定位!", Toast.LENGTH_SHORT).show();
			Intent i=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(i, 0);
		}
	}

	public void operateDialogDismiss(){
		if (operateDialog!=null&&operateDialog.isShowing()) {
			operateDialog.dismiss();
		}
	}
	public void operateDialogDismiss1(){
		if (operateDialog1!=null&&operateDialog1.isShowing()) {
			operateDialog1.dismiss();
		}
	}
	/**
	 * Re-shows the most recent operate dialog if it was hidden; does nothing if none was ever
	 * built.
	 */
	public void operateDialogShow(){
		if (operateDialog!=null&&!operateDialog.isShowing()) {
			operateDialog.show();
		}
	}

	/**
	 * Scanning starts only while not connected, and needs both helpers to be non-null.
	 */
	public void scan(IScanBlueTooth le){
		if(opreationHelper!=null&&!opreationHelper.isConnected()){
			if(scanBleHelper!=null){
				scanBleHelper.scan(le);
			}
		}
	}
	
	public void stopScan(){
		if(scanBleHelper!=null){
			scanBleHelper.stopScan();
		}
	}
	
	/**
	 * 单选弹出框
	 * @param items
	 * @param checked
	 */
	public void showRadioDialog(final List<String> items,int checked,String title,final RadioDialogCallBack callback,final View view){
		// Closes any radio dialog still open before the reference is replaced, so at most one
		// stays on screen.
		if (radioDialog!=null&&radioDialog.isShowing()) {
			radioDialog.dismiss();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_list_item_single_choice, items);  
		// On a tap the dialog closes, the callback gets the list and index, and the chosen string
		// is stored as the view's tag and, for a TextView, as its text.
		radioDialog=new AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(adapter, checked, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(radioDialog.isShowing()){
					radioDialog.dismiss();
				}
				if (callback!=null) {
					callback.selected(items,which);
				}
				if(view!=null){
					view.setTag(items.get(which));
				}
				if(view instanceof TextView){
					((TextView)view).setText(items.get(which));
				}
			}
		}).create();
		// The padding is set after create(), because create() builds the list view from the
		// adapter.
		radioDialog.getListView().setPadding(10, 0, 10, 0);
		radioDialog.show();
	}

	/**
	 * Buttons are added only when isShowButton is true, a callback exists and at least one label
	 * is non-null. A custom view takes the place of the message, and a blank message is skipped.
	 * Only an icon id above zero is used, and canCancel controls whether back or an outside tap
	 * closes the dialog.
	 */
	public void showOperateDialog(int icon,String title,String msg,View dialogView,boolean isShowButton,String pstBtnText,String negBtnText,boolean canCancel,final OperateDialogCallBack callBack){
        AlertDialog.Builder builder = null;
		builder = new AlertDialog.Builder(this);
		if(isShowButton){
			if((pstBtnText!=null||negBtnText!=null)&&callBack!=null){
				if(pstBtnText!=null){
					builder.setPositiveButton(pstBtnText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callBack.confirm();
						}
					});
				}
				if(negBtnText!=null){
					builder.setNegativeButton(negBtnText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callBack.cancel();
						}
					});
				}
			}
		}
		if(title!=null){
			builder.setTitle(title);
		}
		if(icon>0){
			builder.setIcon(icon);
		}
		if(dialogView!=null){
			builder.setView(dialogView);
		}else{
			if(msg!=null&&msg.trim().length()>0){
				builder.setMessage(msg);
			}
		}
		operateDialog=builder.create();
		operateDialog.setCancelable(canCancel);
		if (operateDialog!=null&&!operateDialog.isShowing()) {
			operateDialog.show();
		}
	}
	
	/**
	 * Same as showOperateDialog, but it leaves the dialog with its default cancelable setting and
	 * stores it in operateDialog1, which operateDialogDismiss1 closes.
	 */
	public void showOperateDialog1(int icon,String title,String msg,View dialogView,boolean isShowButton,String pstBtnText,String negBtnText,final OperateDialogCallBack callBack){
        AlertDialog.Builder builder = null;
		builder = new AlertDialog.Builder(this);
		if(isShowButton){
			if((pstBtnText!=null||negBtnText!=null)&&callBack!=null){
				if(pstBtnText!=null){
					builder.setPositiveButton(pstBtnText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callBack.confirm();
						}
					});
				}
				if(negBtnText!=null){
					builder.setNegativeButton(negBtnText, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							callBack.cancel();
						}
					});
				}
			}
		}
		if(title!=null){
			builder.setTitle(title);
		}
		if(icon>0){
			builder.setIcon(icon);
		}
		if(dialogView!=null){
			builder.setView(dialogView);
		}else{
			if(msg!=null&&msg.trim().length()>0){
				builder.setMessage(msg);
			}
		}
		operateDialog1=builder.create();
		if (operateDialog1!=null&&!operateDialog1.isShowing()) {
			operateDialog1.show();
		}
	}
	
}
