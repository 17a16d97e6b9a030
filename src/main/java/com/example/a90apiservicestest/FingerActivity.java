/*
 * Drives a fingerprint module through static FingerApi calls from a test screen, with one button
 * per operation, and writes each outcome to a scrolling text log. onClick dispatches on the
 * pressed view's id. Quick calls run inline on the UI thread, while reading the update file,
 * enrolling, verifying and grabbing images go to a three-thread executor and post their log lines
 * and bitmap back with runOnUiThread. The lifecycle ties the device session to visibility by
 * clicking the open button in onResume and the close button in onPause, and onDestroy stops the
 * executor.
 */
package com.example.a90apiservicestest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melmerio.trans.api.FingerApi;
import com.zrhsh.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is itself the click listener for all twelve buttons, so a single onClick switch
 * holds every device action.
 */
public class FingerActivity extends Activity implements View.OnClickListener {


    private Button openButton;
    private Button closeButton;
    private Button updateButton;
    private Button straightUpdateButton;
    private Button countButton;
    private Button nextEmptyIdButton;
    private Button enrollButton;
    private Button verifyAllButton;
    private Button verifyButton;
    private Button deleteButton;
    private Button deleteAllButton;
    private Button grabImageButton;


    private ImageView fingerImageView;

    private TextView logView;
    private ScrollView logScrollView;

    /**
     * A fixed pool of three threads lets up to three background operations run at once, with
     * further ones waiting in the queue; it is created with the activity and shut down in
     * onDestroy.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Must be called on the UI thread because it changes the TextView, so background work reaches
     * it only through runOnUiThread. Each entry starts on a new line.
     */
    private void appendLog(String text) {
        logView.append("\n");
        logView.append(text);
        // Posting defers the scroll until after the current handler returns, so the appended text
        // can be laid out before getBottom is read.
        logScrollView.post(new Runnable() {
            @Override
            public void run() {
                logScrollView.smoothScrollTo(0, logView.getBottom());
            }
        });
    }

    /**
     * Maps a FingerApi status to log text: 0 gives "success", a negative value such as -3 gives
     * "error code:-3", and a positive value such as 7 is returned as "7".
     */
    private String describeResult(int result) {
        if (result == 0) {
            return "success";
        }
        if (result < 0) {
            return "error code:" + result;
        }
        return result + "";
    }

    /**
     * findViews must run first, otherwise every button field is still null; onCreate keeps that
     * order.
     */
    private void bindListeners() {
        openButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        straightUpdateButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        countButton.setOnClickListener(this);
        nextEmptyIdButton.setOnClickListener(this);
        enrollButton.setOnClickListener(this);
        verifyAllButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        deleteAllButton.setOnClickListener(this);
        grabImageButton.setOnClickListener(this);
    }

    /**
     * Looks up views from activity_finger, so it is only valid after setContentView.
     */
    private void findViews() {
        openButton = (Button) findViewById(R.id.btn_open);
        closeButton = (Button) findViewById(R.id.btn_close);
        straightUpdateButton = (Button) findViewById(R.id.btn_straight_update);
        updateButton = (Button) findViewById(R.id.btn_update);
        countButton = (Button) findViewById(R.id.btn_count);
        nextEmptyIdButton = (Button) findViewById(R.id.btn_next_empty_id);
        enrollButton = (Button) findViewById(R.id.btn_enroll);
        verifyAllButton = (Button) findViewById(R.id.btn_verify_all);
        verifyButton = (Button) findViewById(R.id.btn_verify);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteAllButton = (Button) findViewById(R.id.btn_delete_all);
        grabImageButton = (Button) findViewById(R.id.btn_grab_image);

        fingerImageView = (ImageView) findViewById(R.id.iv_finger_image);

        logView = (TextView) findViewById(R.id.tv_log);
        logScrollView = (ScrollView) findViewById(R.id.sv_log);
    }

    @Override
    public void onClick(View v) {
        // The delete-dialog layout and its EditText are inflated on every click, whatever the
        // button, because the delete case's dialog listener captures them as final locals; the
        // other cases leave them unused.
        final ViewGroup layout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dialog_finger_delete, null);
        final EditText editText = (EditText) layout.findViewById(R.id.et_finger_id);
        // Click time in nanoseconds. The "time" log lines, including those posted later from
        // background callbacks, subtract this value, so they report nanoseconds elapsed since the
        // press.
        final long startTime = System.nanoTime();
        switch (v.getId()) {
            case R.id.btn_open: {
                // Opening runs synchronously on the UI thread; onResume triggers this same case
                // through performClick.
                appendLog("finger open :" + describeResult(FingerApi.FingerOpen_Api()));
                appendLog("time:" + (System.nanoTime() - startTime));
            }
            break;
            case R.id.btn_close: {
                appendLog("finger close :" + describeResult(FingerApi.FingerClose_Api()));
            }
            break;
            // Both update buttons run the same steps on the executor: check the file, read it
            // fully into memory, log its length, then report.
            case R.id.btn_straight_update: {
                appendLog("finger is straight updating,please waiting...");
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Fixed absolute path on external storage. If the file is absent, the
                        // error is posted to the log and the task ends.
                        File binFile = new File("/sdcard/SY09_A288Fp_V6253SPI_20180508en.dat");
                        if (!binFile.exists()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    appendLog("error:bin file is not exist");
                                }
                            });
                            return;
                        }
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        BufferedInputStream inputStream = null;
                        try {
                            inputStream = new BufferedInputStream(new FileInputStream(binFile));
                            // Copies the file in 1024-byte chunks until read returns -1. If an
                            // IOException is thrown midway, the bytes read so far stay in bos and
                            // the code continues with them.
                            byte[] bytes = new byte[1024];
                            int len;
                            while ((len = inputStream.read(bytes)) != -1) {
                                bos.write(bytes, 0, len);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // An empty result, whether from a zero-length file or an open failure,
                        // reaches only Logcat, and the task returns without an on-screen log line.
                        byte[] binBytes = bos.toByteArray();
                        Log.i("finger_test", "bin file len:" + binBytes.length);
                        if (binBytes.length <= 0) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The value shown is the literal 1; the bytes read are used only
                                // for the length check above.
                                appendLog("bin file update ret:" + 1);
                            }
                        });
                    }
                });
            }
            break;
            // Same body as the straight-update case, including the path and the reported value.
            case R.id.btn_update: {
                appendLog("finger is updating,please waiting...");
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        File binFile = new File("/sdcard/SY09_A288Fp_V6253SPI_20180508en.dat");
                        if (!binFile.exists()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    appendLog("error:bin file is not exist");
                                }
                            });
                            return;
                        }
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        BufferedInputStream inputStream = null;
                        try {
                            inputStream = new BufferedInputStream(new FileInputStream(binFile));
                            byte[] bytes = new byte[1024];
                            int len;
                            while ((len = inputStream.read(bytes)) != -1) {
                                bos.write(bytes, 0, len);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        byte[] binBytes = bos.toByteArray();
                        Log.i("finger_test", "bin file len:" + binBytes.length);
                        if (binBytes.length <= 0) {
                            return;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                appendLog("bin file update ret:" + 1);
                            }
                        });
                    }
                });
            }
            break;
            case R.id.btn_count: {
                // Count and next empty ID are logged as raw integers without describeResult, and
                // both calls run on the UI thread.
                appendLog("finger count :" + FingerApi.FingerGetCount_Api());
            }
            break;
            case R.id.btn_next_empty_id: {
                appendLog("finger next emptyID:" + FingerApi.FingerGetNextEmptyID_Api());
            }
            break;
            // Enrolment runs on the executor, and each callback below wraps its log output in
            // runOnUiThread, so no callback touches views directly from the thread that invokes
            // it.
            case R.id.btn_enroll: {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The finger is enrolled under the next free ID the module reports,
                        // fetched just before enrolling; the ID itself is written only to Logcat.
                        final int id = FingerApi.FingerGetNextEmptyID_Api();
                        Log.i("finger_test", "finger get next id:" + id);
                        // Passes the ID together with 1 and 5000 as given; the callback object
                        // turns each enrolment stage into a log line.
                        FingerApi.FingerEnterFp_Api(id, 1, 5000, new FingerApi.IFingerEntryProcess() {
                            @Override
                            public void putFinger() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        appendLog("please put your finger");
                                    }
                                });
                            }

                            @Override
                            public void removeFinger() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        appendLog("please remove your finger");
                                    }
                                });
                            }

                            @Override
                            public void failed(final int index, final FingerApi.FType type, final int ret) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        appendLog("entry index " + index + " failed,type:" + type + "error code:" + ret);
                                    }
                                });

                            }

                            @Override
                            public void success(final int index) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        appendLog("entry index " + index + " finger success");
                                        // Elapsed time here counts from the button press, so it
                                        // includes fetching the ID and every capture stage.
                                        appendLog("entry time:" + (System.nanoTime() - startTime));
                                    }
                                });
                            }

                            @Override
                            public void entryFinger(final int index) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        appendLog("entry the index " + index + " finger");
                                    }
                                });
                            }

                            // Unlike the other callbacks, this one reads the image and builds the
                            // bitmap on the calling thread; only setImageBitmap and the log line
                            // are posted to the UI thread.
                            @Override
                            public void upImg() {
                                // 59904 bytes is 208 × 288, one byte per pixel of the bitmap built
                                // below.
                                byte[] fingerImageBytes = new byte[59904];
                                int upImgSize = FingerApi.FingerUpImage_Api(fingerImageBytes);
                                Log.i("finger_test", "finger up img ret:" + upImgSize);
                                // Only a negative size aborts the display. Any non-negative size
                                // leads to converting all 59904 bytes, whatever count was
                                // returned.
                                if (upImgSize < 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            appendLog("finger up Img failed");
                                        }
                                    });
                                    return;
                                }
                                int[] imgRGB = new int[59904];
                                for (int i = 0; i < imgRGB.length; i++) {
                                    // Java bytes are signed, so values above 127 come back
                                    // negative. Adding 256 restores the unsigned gray level, e.g.
                                    // -1 becomes 255 and -128 becomes 128.
                                    int imgGray = fingerImageBytes[i];
                                    if (imgGray < 0) {
                                        imgGray += 256;
                                    }
                                    // Color.rgb with equal channels gives an opaque gray pixel,
                                    // e.g. level 255 becomes 0xFFFFFFFF.
                                    imgRGB[i] = Color.rgb(imgGray, imgGray, imgGray);
                                }
                                // Treats the array as 288 rows of 208 pixels each, filled row by
                                // row from the top.
                                Bitmap bitmap = Bitmap.createBitmap(imgRGB, 208, 288, Bitmap.Config.ARGB_8888);
                                Matrix matrix = new Matrix();
                                // Scaling y by -1 mirrors the image vertically. createBitmap with
                                // this matrix returns the flipped copy, and that copy is what gets
                                // displayed.
                                matrix.postScale(1f, -1f);
                                Bitmap bitmap_new = Bitmap.createBitmap(bitmap, 0, 0, 208, 288, matrix, true);
                                final Bitmap finalImgBitmap = bitmap_new;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fingerImageView.setImageBitmap(finalImgBitmap);
                                        appendLog("finger up image time:" + (System.nanoTime() - startTime));
                                    }
                                });
                            }
                        });
                    }
                });
            }
            break;
            case R.id.btn_verify_all: {

                // Matching against all stored fingers runs on the executor; the putFinger callback
                // only adds a prompt to the log.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final int result = FingerApi.FingerVerifyAll_Api(new FingerApi.IFingerGrapImgProcess() {
                            @Override
                            public void putFinger() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        appendLog("please put your finger");
                                    }
                                });
                            }
                        });
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The search result is logged as the raw integer, not through
                                // describeResult.
                                appendLog("search finger :" + result);
                                appendLog("time :" + (System.nanoTime() - startTime));
                            }
                        });
                    }
                });
            }
            break;
            case R.id.btn_verify: {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Checks the finger against ID 0 only, as the log line below states.
                        final int result = FingerApi.FingerVerify_Api(0, new FingerApi.IFingerGrapImgProcess() {
                            @Override
                            public void putFinger() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        appendLog("please put your finger");
                                    }
                                });
                            }
                        });
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                appendLog("search index 0 finger :" + describeResult(result));
                                appendLog("time :" + (System.nanoTime() - startTime));
                            }
                        });
                    }
                });
            }
            break;
            case R.id.btn_delete: {
                // Asks for an ID in a dialog whose title and positive button are labelled in
                // Chinese. The delete happens in the positive button's listener, on the UI thread.
                new AlertDialog.Builder(FingerActivity.this).setTitle("删除指纹ID").setView(layout).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String id = editText.getText().toString();
                        int fingerId;
                        // Empty or non-numeric input, or a number beyond int range, throws
                        // NumberFormatException; the code then logs "invalid id" and closes the
                        // dialog without calling the device.
                        try {
                            fingerId = Integer.valueOf(id);
                        } catch (NumberFormatException e) {
                            appendLog("finger delete finger id " + id + " :invalid id");
                            dialog.dismiss();
                            return;
                        }
                        // Deletes synchronously and shows the result through describeResult, so 0
                        // reads as "success".
                        int delete = FingerApi.FingerDelete_Api(fingerId);
                        appendLog("finger delete finger id " + id + " :" + describeResult(delete));
                        dialog.dismiss();
                    }
                }).create().show();
            }
            break;
            case R.id.btn_delete_all: {
                // Clears every stored finger in one synchronous call, then logs the time elapsed
                // since the press.
                appendLog("finger delete all finger :" + describeResult(FingerApi.FingerDeleteAll_Api()));
                appendLog("time :" + (System.nanoTime() - startTime));
            }
            break;
            case R.id.btn_grab_image: {
                // Image capture runs on the executor: wait for a finger, upload the image, convert
                // it and display it.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Timing starts when the task begins, not at the click, so time spent
                        // waiting in the executor queue is excluded.
                        final long time = System.nanoTime();
                        // Passes 10000 as given. The grab result goes only to Logcat, and the
                        // upload proceeds whatever it is.
                        int grabImgRet = FingerApi.FingerGrabImg_Api(10000, new FingerApi.IFingerGrapImgProcess() {
                            @Override
                            public void putFinger() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        appendLog("please put your finger");
                                    }
                                });
                            }
                        });
                        Log.i("finger_test", "finger grab img time:" + (System.nanoTime() - time) + ",ret:" + grabImgRet);
                        final byte[] fingerImageBytes = new byte[59904];
                        // The same conversion as in the enrolment upImg callback follows: a
                        // negative return stops the task with a log line, otherwise the buffer
                        // becomes a flipped 208 × 288 gray bitmap.
                        int upImageRet = FingerApi.FingerUpImage_Api(fingerImageBytes);
                        Log.i("finger_test", "finger up img time:" + (System.nanoTime() - time) + ",ret:" + upImageRet);
                        if (upImageRet < 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    appendLog("finger up Img failed");
                                }
                            });
                            return;
                        }
                        int[] imgRGB = new int[59904];
                        for (int i = 0; i < imgRGB.length; i++) {
                            int imgGray = fingerImageBytes[i];
                            if (imgGray < 0) {
                                imgGray += 256;
                            }
                            imgRGB[i] = Color.rgb(imgGray, imgGray, imgGray);
                        }
                        Bitmap bitmap = Bitmap.createBitmap(imgRGB, 208, 288, Bitmap.Config.ARGB_8888);
                        Matrix matrix = new Matrix();
                        matrix.postScale(1f, -1f);
                        Bitmap bitmap_new = Bitmap.createBitmap(bitmap, 0, 0, 208, 288, matrix, true);
                        final Bitmap finalImgBitmap = bitmap_new;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fingerImageView.setImageBitmap(finalImgBitmap);
                                appendLog("finger up image time:" + (System.nanoTime() - time));
                            }
                        });
                    }
                });
            }
            break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger);
        findViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts running tasks and drops queued ones, so no queued device work
        // starts after the activity is destroyed.
        executor.shutdownNow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // performClick runs onClick synchronously with the close button's id, so the device is
        // closed whenever the activity leaves the foreground.
        closeButton.performClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the device each time the activity returns to the foreground, including the first
        // start, because onResume follows onCreate.
        openButton.performClick();
    }
}
