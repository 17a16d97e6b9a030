/*
 * SAX handler that turns the schema XML into a name, a version and TableSchema objects. A Database
 * element supplies the name, version and defaultTable attributes. Each table element starts a
 * TableSchema, each following field element appends a column to it, and the closing table tag adds
 * it to the list. For <table name="user" primaryKey="id"><field name="id"/><field
 * name="name"/></table> the result is table user with columns id, name in that order.
 */
package app.database;

import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 读取数据库的xml配置文件 sax解析方式
 *
 */

public class SchemaXmlHandler extends DefaultHandler {

    // 数据库名称
    private String databaseName = "";
    // 数据库版本号
    private int version = 1;
    // 默认读取的表
    private String defaultTable = "";
    // 保存数据库的表
    private List<TableSchema> tables;
    // 当前的表
    private TableSchema currentTable;

    public String getDatabaseName() {
        return databaseName;
    }

    public int getVersion() {
        return version;
    }

    public String getDefaultTable() {
        return defaultTable;
    }

    public List<TableSchema> getTables() {
        return tables;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if("table".equals(qName)) {
            tables.add(currentTable);
        }
    }

    @Override
    public void startDocument() throws SAXException {
        // A fresh list per parse, so the handler holds only the tables of the latest document.
        tables = new ArrayList<TableSchema>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        if("Database".equals(qName)) {
            databaseName = attributes.getValue("name");
            // A missing or non-numeric version attribute makes parseInt throw, which ends the
            // parse.
            version = Integer.parseInt(attributes.getValue("version"));
            defaultTable = attributes.getValue("defaultTable");
            Logger.logInfo(SchemaXmlHandler.class,"mDatabaseName = "+databaseName);

        }else if("table".equals(qName)) {
            currentTable = new TableSchema(attributes.getValue("name"));
            String name = attributes.getValue("name");
           Logger.logInfo(SchemaXmlHandler.class,"table name = "+name);
            String primarykey = attributes.getValue("primaryKey");
            currentTable.setPrimaryKey(primarykey);
          Logger.logInfo(SchemaXmlHandler.class,"table primarykey = "+primarykey);
        }else if("field".equals(qName)){
            try {
                String filedName = attributes.getValue( "name" );
                Logger.logInfo(getClass(),"filed = "+filedName);
                // Fields attach to the most recently opened table.
                currentTable.addColumn( filedName);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }
    }
}
