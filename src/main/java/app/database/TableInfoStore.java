/*
 * Links the schema file to stored state. readDatabaseStructure parses assets/database.xml with
 * SchemaXmlHandler into a DatabaseSchema. saveTables and loadTableNames keep the created table
 * names in the private preferences file tables_info. DatabaseHelper writes the names after
 * creating or upgrading and reads them back as the previous layout on the next upgrade.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;

import app.message.AppMessage;
import app.log.Logger;
import app.i18n.LanguageHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 存储，读取 table 结构的类
 *
 */

public class TableInfoStore {

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private Context context;

    public TableInfoStore(Context context){
        this.context = context;
        // The editor is created once and reused by each saveTables call.
        sp = context.getSharedPreferences("tables_info", Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    /**
     * save table structrue into the pref
     *
     * @param tables
     * @throws AppMessage
     */
    public void saveTables(List<TableSchema> tables) throws AppMessage {
      Logger.logInfo(TableInfoStore.class,"保存老数据库结构");
        // Names go under tables_num and tables_0, tables_1 and so on, so [user, log] stores
        // tables_num=2, tables_0=user, tables_1=log. A null or empty list writes nothing, leaving
        // earlier entries in place. A shorter list leaves old keys past the new count, which
        // loadTableNames never reads.
        if(tables != null && tables.size()>0){
          Logger.logInfo(TableInfoStore.class,"保存老数据库结构");
            int num = tables.size();
            editor.putInt("tables_num", num);
            for(int i=0; i<num; i++){
                editor.putString("tables_"+i, tables.get(i).getName());
            }
        }
        editor.commit();
    }

    /**
     * load tables info from the pref
     *
     * @return
     * @throws AppMessage
     */
    public List<String> loadTableNames() throws AppMessage {
        List<String> tables = new ArrayList<>();
        // With nothing saved the count is 0 and the list is empty; a missing indexed key reads as
        // unknow.
        int num = sp.getInt("tables_num", 0);
        for(int i=0; i<num; i++){
            tables.add(sp.getString("tables_"+i, "unknow"));
        }
        return tables;
    }

    /**
     * read tables info from assets/database.xml
     *
     * @return
     * @throws AppMessage
     */
    public DatabaseSchema readDatabaseStructure() throws AppMessage {
        Logger.logInfo(TableInfoStore.class,"readDatabaseTable");
        DatabaseSchema database = new DatabaseSchema();
        InputStream inputSrream = null;
        try {
            inputSrream = context.getResources().getAssets().open("database.xml");
            SchemaXmlHandler handler = new SchemaXmlHandler();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setContentHandler( handler );
            // Parses the stream as UTF-8 to fill the handler; the schema is copied out only after
            // a complete parse.
            xmlReader.parse( new InputSource(
                    new InputStreamReader( inputSrream, "UTF-8" ) ) );
            database.setName(handler.getDatabaseName());
            database.setVersion(handler.getVersion());
            database.setDefaultTable(handler.getDefaultTable());
            database.setTables(handler.getTables());
            inputSrream.close();
        } catch (Exception e) {
            e.printStackTrace();
            String msg = LanguageHelper.getInstance().chooseText("读取数据库tables出错", "Error reading database tables");
            throw new AppMessage(msg);
        }
        return database;
    }
}
