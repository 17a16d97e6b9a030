package cn.com.lornelix.config;

import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

/**
 * Stand-in for the terminal SDK's card-reader settings: keeps a Bundle and hands it to the reader
 * as "key=value" lines, sorted by key, in UTF-8.
 */
public class CardReaderConfig {
    private Bundle config = new Bundle();

    public void setConfig(Bundle bundle) {
        config = new Bundle(bundle);
    }

    public byte[] getByteArrays() {
        StringBuilder sb = new StringBuilder();
        for (String key : new TreeSet<>(config.keySet())) {
            sb.append(key).append('=').append(config.get(key)).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
