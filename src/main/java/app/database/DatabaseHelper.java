/*
 * Builds and migrates the SQLite tables described by a DatabaseSchema. SQLiteOpenHelper calls
 * onCreate for a new database file and onUpgrade when the schema version exceeds the stored one.
 * Both issue DDL through createTable and dropTable and end by recording the current table names
 * with TableInfoStore, which the next onUpgrade reads as the old layout. Only the three-argument
 * constructor fills schema, tableStore and tables, which onCreate and onUpgrade rely on.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.message.AppMessage;
import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库辅助类，负责创建，修改表
 *
 */

public class DatabaseHelper extends SQLiteOpenHelper {

    // database info
    private DatabaseSchema schema = null;
    /**
     * Holds the table names saved at the last create or upgrade; onUpgrade treats them as the
     * existing tables rather than querying the database.
     */
    private TableInfoStore tableStore = null;
    // tables
    private List<TableSchema> tables = null;

    /**
     *  实例化数据库
     *
     * @param context
     * @param name
     * @param factory
     * @param version
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        Logger.logInfo(DatabaseHelper.class,"实例化数据库:name = "+name+" version = "+version);
    }


    /**
     *  实例化数据库，读取数据库schema
     *
     * @param context
     * @param database
     * @param tableStore
     */
    public DatabaseHelper(Context context, DatabaseSchema database, TableInfoStore tableStore) {
        // Name and version come from the schema, so raising the schema's version is what triggers
        // onUpgrade.
        this(context, database.getName(), null, database.getVersion());
        this.schema = database;
        this.tableStore = tableStore;
        this.tables = database.getTables();
    }

    /**
     * create tables
     *
     * @param db
     * @param table
     * @throws AppMessage
     */
    private void createTable(SQLiteDatabase db, TableSchema table) throws AppMessage{
        Logger.logInfo(DatabaseHelper.class,"createTable");
        StringBuilder sql = new StringBuilder();

        sql.append("create table if not exists ");

        String tableName = table.getName();
        Logger.logInfo(DatabaseHelper.class,"tableName = "+tableName);
        String primaryKey = table.getPrimaryKey();
        Logger.logInfo(DatabaseHelper.class,"primaryKey = "+primaryKey);

        List<TableSchema.Column> columns = table.getColumns();
        sql.append(tableName);
        sql.append("(");
        // Column order sets the layout: the first column always becomes the integer autoincrement
        // key, and the rest are TEXT; primaryKey is only logged. Columns a, b, c on table T give
        // create table if not exists T(a integer primary key autoincrement,b TEXT,c TEXT).
        for(int i=0; i<columns.size(); i++){
            if(i==0) {
                sql.append(columns.get(i).name + " integer primary key autoincrement,");
            }else if( i== columns.size()-1){
                sql.append(columns.get(i).name + " TEXT)");
            }else {
                sql.append(columns.get(i).name + " TEXT,");
            }
        }
        String sq = sql.toString();
        Logger.logInfo(DatabaseHelper.class,""+sq);
        db.execSQL(sql.toString());
    }

    /**
     * drop table oldTableName from db if exists
     *
     * @param db
     * @param oldTableName
     * @throws AppMessage
     */
    public void dropTable(SQLiteDatabase db, String oldTableName) throws AppMessage {
        // With if exists, dropping an absent table does nothing.
        String sql = "drop table if exists " + oldTableName;
        db.execSQL(sql);
    }


    /**
     * create tables in schema
     *
     * @param db
     * @throws AppMessage
     */
    @Override
    public void onCreate(SQLiteDatabase db) throws AppMessage {
        Logger.logInfo(DatabaseHelper.class,"onCreate");
        // Creates each schema table, then stores their names as the baseline for later upgrades;
        // with a null table list nothing is created or stored.
        if(schema.getTables() != null){
            for(TableSchema table : schema.getTables()){
                Logger.logInfo(DatabaseHelper.class,"createTable....");
                createTable(db, table);
            }
            tableStore.saveTables(tables);
        }
    }

    /**
     * migrate database
     *
     * @param db
     * @throws AppMessage
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws AppMessage {
        Logger.logInfo(DatabaseHelper.class,"onUpgrade");
        Logger.logInfo(DatabaseHelper.class,"old version = "+oldVersion+" new version = "+newVersion);
        List<TableSchema> existTables = new ArrayList<>();
        List<String> oldTables = tableStore.loadTableNames();
        List<String> newTableNames = new ArrayList<>();
        // Index i in newTableNames matches index i in tables, which the indexOf lookup below
        // depends on.
        for(int i=0; i<tables.size(); i++){
            newTableNames.add(tables.get(i).getName());
        }

        Logger.logInfo(DatabaseHelper.class,"比对新老数据库结构...");

        // 新老数据库取交集，在新数据库中有，也在老数据库中有的，为相同的数据库
        // 在交集中的数据库列交集，则赋值吧
        if(oldTables.size() != 0){
            for(int i=0; i<oldTables.size(); i++){
                String name=oldTables.get(i);
                Logger.logInfo(DatabaseHelper.class,"老数据库名称 = "+name);
                if(!newTableNames.contains(oldTables.get(i))){
                    Logger.logInfo(DatabaseHelper.class,"新数据库不包含此老数据库，删除");
                    dropTable(db, oldTables.get(i));
                }else {
                    existTables.add(tables.get(newTableNames.indexOf(oldTables.get(i))));
                }
            }
        }

        // Tables new to the schema are created empty; if not exists in createTable keeps this
        // harmless when such a table is already there.
        for(TableSchema table : tables){
            String name=table.getName();
            Logger.logInfo(DatabaseHelper.class,"新数据库名称 = "+name);
            if(!oldTables.contains(table.getName())){
                Logger.logInfo(DatabaseHelper.class,"老数据库不包含此新数据库，创建");
                createTable(db, table);
            }
        }

        // Each kept table is copied through a temporary inside one transaction: read its column
        // names, rename it to <name>_temp, recreate it with the new columns, copy the rows and
        // drop the temporary. Old columns id, name and new columns id, name, phone give insert
        // into user select id, name, '' from user_temp, so added columns get empty strings and
        // removed columns are left behind.
        for(TableSchema table : existTables){
            db.beginTransaction(); //开始事务
            String oldTableName = table.getName();
            // Column names come from the cursor itself, so this also works on a table with no
            // rows.
            Cursor c = db.rawQuery("select * from " + oldTableName, null);
            List<String> oldColumnNames = new ArrayList<>();
            for (String name : c.getColumnNames()) {
                oldColumnNames.add(name);
            }
            c.close();
            db.execSQL("alter table " + oldTableName + " rename to " + oldTableName + "_temp"); //将原表名更改一下

            createTable(db, table);//按新的表结构创建表
            List<String> columnNames = table.getColumnNames();
            // The select list follows the new column order because insert into without a column
            // list fills columns by position.
            StringBuilder sb = new StringBuilder("insert into " + oldTableName + " select ");
            for(String columnName : columnNames){
                if(oldColumnNames.contains(columnName)){
                    sb.append(columnName + ", ");
                }else {
                    sb.append("'', ");
                }
            }
            String sql = sb.toString();
            // Cuts the trailing comma and space left by the loop.
            sql = sql.substring(0, sql.length() - 2);
            sql += " from " + oldTableName + "_temp";
           Logger.logInfo(DatabaseHelper.class,"数据库迁移 sql = "+sql);
            db.execSQL(sql);
            dropTable(db, oldTableName + "_temp");
            db.setTransactionSuccessful(); //设置事务处理完时成功
            db.endTransaction(); //处理完成
        }
        // Saved last so the next upgrade compares against the layout just applied.
        tableStore.saveTables(tables);
    }

    /**
     * log when the database is opened
     *
     * @param db
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
      Logger.logInfo(DatabaseHelper.class,"onOpen");
        super.onOpen(db);
    }
}
