/*
 * Stores numbered records as extras and returns itself so calls can chain. For example,
 * setRecord(3, "abc") writes the key "record3", and setRecordCount stores the count under
 * "record_num".
 */
package app.terminal;

import android.content.Intent;

public class RecordIntent extends IntentWrapper {
    public RecordIntent setRecord(int recordNum, String rec) {
        this.intent.putExtra("record" + recordNum, rec);

        return this;
    }

    public RecordIntent setRecordCount(int recordNum) {
        this.intent.putExtra("record_num", recordNum);

        return this;
    }

    public RecordIntent(Intent intent) {
        super(intent);
    }
}
