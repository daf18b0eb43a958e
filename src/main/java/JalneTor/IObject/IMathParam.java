package JalneTor.IObject;

import com.badlogic.gdx.utils.c_2;

import e.e1_2;
import e.w_2;

public class IMathParam {
    private IParam iParamValue;
    private IParam iParam;

    public IMathParam(IParam iParam) {
        this.iParam = iParam;
    }

    /**
     * Replaces each begin..end span with "$" plus a counter read from find, storing the converted
     * inner text under that name; it loops until no span is left.
     */
    private static String FindString(String value, String begin, String end, c_2 find, w_2.b_2<Object, String> str) {
        while (true) {
            String key = e1_2.b(value, begin, end);
            if (key == null) return value;

            String key1 = key.replace(begin, "").replace(end, "");
            String name = "$" + find.o;
            find.x(name, str.a(key1));

            // Every occurrence of the same span text gets the same name.
            value = value.replace(key, name);
        }
    }

    public void Init(String s) {
    }
}
