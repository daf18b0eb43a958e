/*
 * Loads a table of translations from a JSON or CSV asset, tracks the current language and returns
 * text for it. initLanguage fetches the "translate" asset and seeds the stored "lang_code" value
 * from DataStore or the system locale. It then parses the table and registers a DataStore handler
 * that resolves the language through setLanguage, and calls RunEvent for it. setLanguage falls
 * back to the first known language for an unknown code and then runs every registered listener.
 * Both parsers fill the same structure: one JSON object per key, mapping each language code to its
 * text.
 */
package app.assets;

import JalneTor.AssetData.AssetNode;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.Locale;

public class LocaleManager
{
    /**
     * Set by the constructor, so it refers to the most recently constructed manager.
     */
    public static LocaleManager instance;

    /**
     * Starts as an empty object, so hasKey is false before loading; after loading, each child is
     * named by a key and holds one string per language code.
     */
    private JsonValue translations = new JsonValue(JsonValue.ValueType.object);
    /**
     * Keyed by source, so registering twice for the same source replaces the earlier runnable.
     */
    private final ObjectMap<Object, Runnable> listeners = new ObjectMap<>();

    public String language = "en";

    public Array<String> languages = new Array<>();

    public LocaleManager()
    {
        instance = this;
    }

    public String getText(String key)
    {
        // Looks up the key's language object, then the entry for the current language; get returns
        // null for an unknown key, which ends in a NullPointerException, so callers can check
        // hasKey first.
        return translations.get(key).getString(language);
    }

    public boolean hasKey(String key)
    {
        return translations.has(key);
    }

    public void addListener(Object source, Runnable runnable)
    {
        listeners.put(source, runnable);
    }

    public void removeListener(String key)
    {
        listeners.remove(key);
    }

    public void initLanguage()
    {
        AssetNode node = GameAssets.instance.getNode("translate");

        if(node == null) return;


        DataStore.instance.XPut("lang_code", DataStore.getValueOr("lang_code", Locale.getDefault().getLanguage()));

        DataStore.instance.removeKey("lang_code");
        DataStore.instance.addEvent("lang_code", () ->
        {
            selectLanguage("lang_code");
        });

        // Translations must load before RunEvent below, because selectLanguage goes through
        // setLanguage, which needs the languages list to decide on a fallback. The extension picks
        // the parser: "json" uses JsonSerializer, anything else the CSV path.
        loadTranslations(GameAssets.instance.getUrl("translate"), node.extension.equals("json"));

        DataStore.instance.RunEvent("lang_code");
    }

    private void selectLanguage(String code)
    {
        // The stored string is resolved by setLanguage and the result written back, so an
        // unsupported stored code such as "fr" is replaced by the first language, e.g. "en".
        setLanguage((String) DataStore.instance.Get(code));
        DataStore.instance.XPut(code, language);
        DataStore.setString(code, language);
    }

    private void loadTranslations(String content, boolean json)
    {
        if(json)
        {
            translations = JsonSerializer.loadJson(content);

            languages.clear();
            // The child named "key" lists the language codes in order, and its first entry becomes
            // the fallback in setLanguage.
            for (JsonValue language : translations.get("key"))
            {
                languages.add(language.asString());
            }
        }
        else
        {
            // Row 0 holds the language codes after the key column, and each later row holds a key
            // followed by one cell per language.
            String[][] segmented = parseCsv(content);

            // the first row holds the language codes
            languages = Array.with(segmented[0]);
            // Column 0 heads the keys, not a language.
            languages.removeIndex(0);

            // forRange is inclusive at both ends, so a header plus three rows stores rows 1, 2 and
            // 3.
            StringHelper.forRange(1, segmented.length - 1, (i) -> putRow(segmented, i));
        }
    }

    private static String[][] parseCsv(String content)
    {
        // quoted segments are swapped for placeholders so that commas inside them survive the split
        ObjectMap<String, String> subs = new ObjectMap<>();
        // Doubled quotes are protected before single ones, so an escaped quote inside a quoted
        // cell is not taken as a cell boundary.
        String replacement = "\"\"";
        content = StringHelper.protectSegments(content, replacement, replacement, subs);

        replacement = "\"";
        ObjectMap<String, String> quoted = new ObjectMap<>();
        content = StringHelper.protectSegments(content, replacement, replacement, quoted);
        // Carriage returns are dropped so CRLF and LF line endings split the same way.
        content = content.replace("\r", "");
        String[] split = content.split("\n");

        String[][] segmented = new String[split.length][];

        for (int i = 0; i < split.length; i++)
        {
            // The limit -1 keeps trailing empty cells, so a row with an empty last translation
            // still has one cell per column.
            segmented[i] = split[i].split(",", -1);

            for (int j = 0; j < segmented[i].length; j++)
            {
                // Quoted cells are restored first and doubled-quote placeholders after, because
                // the quoted text was captured after those placeholders were put in.
                if (quoted.containsKey(segmented[i][j]))
                {
                    segmented[i][j] = quoted.get(segmented[i][j]);
                }

                for (String k : subs.keys())
                {
                    if (segmented[i][j].contains(k))
                    {
                        segmented[i][j] = segmented[i][j].replace(k, subs.get(k));
                    }
                }

                // A cell still wrapped in quotes loses every quote character, including ones
                // restored from doubled quotes.
                if (segmented[i][j].startsWith("\"") && segmented[i][j].endsWith("\""))
                {
                    segmented[i][j] = segmented[i][j].replace("\"", "");
                }
            }
        }
        return segmented;
    }

    public void setLanguage(String language)
    {
        // Example: with languages [en, de], setLanguage("fr") stores "en". Listeners run even when
        // the language does not change.
        this.language = !languages.contains(language, false) ? languages.get(0) : language;

        // Runs in the map's iteration order, which need not match registration order.
        for (Runnable runnable : listeners.values())
        {
            runnable.run();
        }
    }

    private void putRow(String[][] content, Integer rowIndex)
    {
        String[] row = content[rowIndex];

        // Columns 1 through the last are stored; column 0 is the key, and content[0] supplies each
        // column's language code.
        StringHelper.forRange(1, row.length - 1, (j) -> putColumn(row, content, j));
    }

    private void putColumn(String[] row, String[][] content, Integer colIndex)
    {
        putTranslation(row[0], content[0][colIndex], row[colIndex]);
    }

    private void putTranslation(String key, String language, String translation)
    {
        if(!translations.has(key))
        {
            // The first row seen for a key creates its language object, and later rows with the
            // same key add to it.
            translations.addChild(key, new JsonValue(JsonValue.ValueType.object));
        }

        translations.get(key).addChild(language, new JsonValue(stripQuotes(translation)));
    }

    private String stripQuotes(String content)
    {
        // An empty cell is returned as is, so charAt below never sees an empty string.
        if (content.isEmpty()) return content;

        char start = content.charAt(0);
        char end = content.charAt(content.length() - 1);

        // Only a quoted value that contains a comma is trimmed; every other value passes through
        // unchanged.
        return content.contains(",") && start == '"' && end == '"' ? content.substring(1, content.length() - 2) : content;
    }
}
