package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Test
    public void initCreatesTheTablesThatDatabaseXmlNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager.getInstance().init(context);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                context.getDatabasePath("pos.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> columns = new ArrayList<>();
        try (Cursor c = db.rawQuery("pragma table_info(trans_record)", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }
        db.close();
        assertEquals("[id, trans_type, amount, pan, trans_time]", columns.toString());
        assertTrue(new TableInfoStore(context).loadTableNames().contains("trans_record"));
    }
}
