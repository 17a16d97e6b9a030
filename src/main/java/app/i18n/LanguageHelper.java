/*
 * Picks between a Chinese and an English string by reading the system locale each time chooseText
 * is called. The singleton must receive a Context through setContext first. detectLanguage stores
 * its result in the shared language field, and falls back to that stored value when no Context is
 * set.
 */
package app.i18n;

import android.content.Context;

import app.log.Logger;

public class LanguageHelper {

    private static LanguageHelper instance = null;
    private Context context = null;
    //0为没有设置语言，1为中文，2为英文
    private int language = 0;

    private LanguageHelper() {
    }

    /**
     * @return LanguageHelper的单例
     */
    public static LanguageHelper getInstance() {
        // The class-level lock keeps two threads from both creating an instance on first use.
        synchronized (LanguageHelper.class) {
            if (instance == null) {
                instance = new LanguageHelper();
            }
        }
        return instance;
    }

    /**
     * 判断当前系统语言
     *
     * <p>如果是中文语言环境，则language=1，然后返回language值1</p>
     * <p>如果是英文语言环境，则language=2，然后返回language值2</p>
     * <p>如果是其他语言环境，则language默认为1，然后返回language值1</p>
     *
     * @return 1到2
     */
    private int detectLanguage(){
        try{
            String language2 = context.getResources().getConfiguration().locale.getLanguage()
                    .toString();
            if (language2.equals("zh")) {
                Logger.logError(getClass(), "当前系统语言为中文");
                language = 1;
            }else if (language2.equals("en")) {
                Logger.logError(getClass(), "The current system language is English");
                language = 2;
            } else {
                Logger.logError(getClass(), "当前系统语言为默认");
                language = 1;
            }
        } catch(NullPointerException e) {
            Logger.logInfo(LanguageHelper.class, "LanguageUtils未初始化，请先调用LanguageUtils.getInstanse().init(context);进行初始化");
        }
        return language;

    }

    /**
     * 根据语言环境选择文本
     *
     *
     *
     * @param zh 中文字符串
     * @param en 英文字符串
     * @return 选择中英后对应的文本
     */
    public String chooseText(String zh, String en){
        String text;
        int lan=detectLanguage();
        // Only 2 selects English; 1 and the unset value 0 both give the Chinese string, so a
        // French locale also yields zh.
        if (lan==2){
            text = en;
        }else {
            text = zh;
        }
        return text;
    }
    public void setContext(Context context){
        this.context=context;
    }

}
