/*
 * Reads a single integer setting from an XML file in the app's assets. readIntFromAssets opens the
 * asset and hands the stream to parseTagValue. parseTagValue pull-parses it and returns the named
 * element's text as an int, or -12345 when the element never appears. Failures surface as
 * ConfigException with a message in the language LanguageHelper picks.
 */
package app.config.xml;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import app.config.error.ConfigException;
import app.i18n.LanguageHelper;
import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class XmlConfigReader {

    /**
     * 从asset文件中取配置
     * @param tagName 要取的字段
     * @return int 字段的标签值
     * @throws ConfigException
     */
    public int readIntFromAssets(Context context, String configXmlFilename, String tagName)
            throws ConfigException {

        AssetManager assetManager = context.getAssets();
        InputStream open = null;
        String msg = "";
        try {
            // A missing asset becomes ConfigException with code 0 before any parsing starts.
            open = assetManager.open(configXmlFilename);
        } catch (IOException e) {
            msg = LanguageHelper.getInstance().chooseText("XML配置文件不存在", "The XML configuration file does not exist");
            throw new ConfigException(0,msg);
        }

        try {
            int tagInt = parseTagValue(open, tagName);
            open.close();
            // -12345 is parseTagValue's not-found value; the ConfigException thrown here is caught
            // by the catch below and rethrown as a new one with the same message.
            if (tagInt == -12345) {
                msg = LanguageHelper.getInstance().chooseText("XML配置参数不存在", "XML configuration parameters do not exist");
                throw new ConfigException(1,msg);
            }
            return tagInt;
        } catch (Exception e) {
            // Also turns parser errors and the NumberFormatException from non-numeric element text
            // into ConfigException code 1.
            throw new ConfigException(1,e.getMessage());
        } finally {
            try {
                open.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * On a matching start tag it steps to the next event and takes its text, so
     * <timeout>30</timeout> yields "30" and then 30. A later element with the same name overwrites
     * an earlier match. Text is not trimmed, so " 30 " makes Integer.parseInt throw.
     */
    public int parseTagValue ( InputStream inputStream, String tagName) throws Exception {


        XmlPullParser parser = Xml.newPullParser();

        parser.setInput(inputStream, "UTF-8");

        int eventType = parser.getEventType();

        String tagInt = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {

                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                  Logger.logInfo(XmlConfigReader.class,"XmlPullParser.START_TAG = "+tag);

                    if (parser.getName().equals(tagName)) {
                        eventType = parser.next();
                        tagInt = parser.getText();
                        Logger.logInfo(XmlConfigReader.class, "tagInt = "+tagInt);
                    }

                    break;
                default:
                    break;
            }
            // After a match this moves from the text event on to the element's end tag.
            eventType = parser.next();
        }

        if (tagInt != null) {
            return Integer.parseInt(tagInt);
        } else {
            // -12345 是随随便便写的一个数，不是任何意思，只为在没有取到时返回一个值
            return -12345;
        }
    }
}
