/*
 * Holder for the database name, version and table list that TableInfoStore copies out of
 * SchemaXmlHandler; DatabaseHelper opens the database with the name and version. setDefaultTable
 * accepts a value but keeps nothing.
 */
package app.database;

import java.util.List;

public class DatabaseSchema {

    // 数据库名称
    private String name;
    // 数据库版本号
    private int version;
    // 数据库拥有的表
    private List<TableSchema> tables = null;

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public List<TableSchema> getTables() {
        return tables;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setDefaultTable(String defaultTable) {
    }

    public void setTables(List<TableSchema> tables) {
        this.tables = tables;
    }
}
