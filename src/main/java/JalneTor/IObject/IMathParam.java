/*
 * Holds an IParam for expression handling. FindString swaps each delimited segment for a numbered
 * placeholder: with "(" and ")" and an empty map, "a(b)" becomes "a$0", and the processed text of
 * "b" is stored under "$0".
 */
package JalneTor.IObject;

import com.badlogic.gdx.utils.ArrayMap;

import app.assets.AppUtils;
import app.assets.StringHelper;

public class IMathParam {
    private IParam iParamValue;
    private IParam iParam;

    public IMathParam(IParam iParam) {
        this.iParam = iParam;
    }

    /**
     * The loop repeats until no delimited segment is left; placeholder numbers follow the map
     * size, so they stay unique within one map.
     */
    private static String FindString(String value, String begin, String end, ArrayMap find, AppUtils.Function<Object, String> str) {
        while (true) {
            String key = StringHelper.substringBetween(value, begin, end);
            if (key == null) return value;

            String key1 = key.replace(begin, "").replace(end, "");
            String name = "$" + find.size;
            find.put(name, str.function(key1));

            value = value.replace(key, name);
        }
    }

    public void Init(String s) {
    }
}
