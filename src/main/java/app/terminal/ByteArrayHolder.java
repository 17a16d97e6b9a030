package app.terminal;

import com.pos.sdk.utils.PosByteArray;

public class ByteArrayHolder {
    private PosByteArray data = null;

    // The second array is accepted but not kept.
    public ByteArrayHolder(PosByteArray data, PosByteArray reserved) {
        this.data = data;
    }

    /**
     * Returns the stored reference itself, so later changes by the caller show here.
     */
    public PosByteArray getData() {
        return this.data;
    }
}
