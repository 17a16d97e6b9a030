/*
 * Describes one table as a name, a primaryKey string and an ordered column list filled by
 * SchemaXmlHandler. Insertion order matters: DatabaseHelper makes the first column the
 * autoincrement key and copies rows by position in this order.
 */
package app.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 每个表的描述信息，从 SchemaXmlHandler 类 sax 方式解析xml文件获得
 *
 */

public class TableSchema implements Serializable{

    /**
     * 表的字段类
     */
    public static class Column implements Serializable{
        // 表的字段名称
        String name;
    }

    // 字段的主键
    private String primaryKey;
    // 字段列表
    private List<Column> columns = new ArrayList<>();
    // 表名称
    private String name;

    public TableSchema(String name){
        this.name = name;
    }

    public void addColumn(String columnName){
        Column column = new Column();
        column.name = columnName;
        columns.add(column);
    }

    /**
     * Builds a new list of names in column order, whereas getColumns returns the live list.
     */
    public List<String> getColumnNames(){
        List<String> names = new ArrayList<>();
        for(int i=0; i<columns.size(); i++){
            names.add(columns.get(i).name);
        }
        return names;
    }

    public List<Column> getColumns() {
       return columns;
    }

    public String getName() {
        return name;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey( String primaryKey) {
        this.primaryKey = primaryKey;
    }
}
