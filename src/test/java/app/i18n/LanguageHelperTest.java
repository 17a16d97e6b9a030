package app.i18n;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageHelperTest {

    @Test
    public void englishOnlyForAnEnglishLocaleElseChinese() {
        LanguageHelper helper = LanguageHelper.getInstance();
        helper.setContext(RuntimeEnvironment.getApplication());
        RuntimeEnvironment.setQualifiers("en");
        assertEquals("en", helper.chooseText("zh", "en"));
        RuntimeEnvironment.setQualifiers("zh");
        assertEquals("zh", helper.chooseText("zh", "en"));
        RuntimeEnvironment.setQualifiers("fr");
        assertEquals("zh", helper.chooseText("zh", "en"));
    }
}
