/*
 * Owns database setup for the process. getInstance lazily creates one shared DatabaseManager. init
 * reads the table schema from assets through TableInfoStore, builds a DatabaseHelper and opens the
 * writable database, which is when onCreate or onUpgrade runs.
 */
package app.database;

import android.content.Context;

import app.message.AppMessage;

public class DatabaseManager {

	public static DatabaseManager instance = null;

	// database info
	private DatabaseSchema schema = null;
    private TableInfoStore tableStore = null;

    private DatabaseHelper helper;


    public static DatabaseManager getInstance() {
		if(instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}

	
	/**
	 * 读取数据库表结构
	 * @throws AppMessage
	 */
	private void loadSchema() throws AppMessage {
        // 从asset中读取表结构
        schema = tableStore.readDatabaseStructure();
    }

	/**
	 * 初始化所有的表
	 * 
	 * @param context
	 */
	public void init(Context context) throws AppMessage {

		if(instance == null) {
			instance = new DatabaseManager();
		}

		// tableStore must exist before loadSchema, which reads through it.
		tableStore = new TableInfoStore(context);
        loadSchema();

		helper = new DatabaseHelper(context, schema, tableStore);
		helper.getWritableDatabase();

	}
}
