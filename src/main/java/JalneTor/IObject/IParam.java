package JalneTor.IObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.ObjectMap;

import JalneTor.IObject.IActor.IActor;
import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.StoreUtils;

/**
 * The parameters of one actor: a VarStore whose values come from the definitions in dataMap, and
 * whose text can compute values: "{key}" in a string stands for a value, and a number expression
 * (ICalculate) reads parameters by their names.
 */
public class IParam extends DataStore {
	/**
	 * A key is one or more characters with no brace, so in "{a{b}}" only "{b}" is a reference.
	 */
	private static final Pattern STRING_REFERENCE = Pattern.compile("\\{([^{}]+)\\}");
	/**
	 * Only names are matched, so a number literal such as 2 never counts as a parameter that is
	 * read.
	 */
	private static final Pattern NUMBER_REFERENCE = Pattern.compile("[A-Za-z_][A-Za-z_0-9]*");

	/** Definitions as written in the data; text is parsed by its key's prefix (StoreUtils). */
	public ArrayMap<String, String> dataMap = new ArrayMap<>();
	public transient IActor iActor;

	@SuppressWarnings("unchecked")
	public <T> T Get(String key, T defaultValue) {
		return (T) getWithDefault(key, defaultValue);
	}

	@SuppressWarnings("unchecked")
	public <T> T Get(String key, Class<T> type) {
		return (T) StoreUtils.getValue(this, key, type);
	}

	/** Sets the values from their definitions, without change events. */
	public void Refresh() {
		for (ObjectMap.Entry<String, String> entry : dataMap) XPut(entry.key, StoreUtils.parseTyped(entry.key, entry.value));
	}

	/** A value that is computed each time an expression reads it. */
	public void PrePut(String key, AppUtils.ResultAction<Object> value) {
		XPut(key, value);
	}

	public void Run(String key) {
		StoreUtils.runRunnable(this, key);
	}

	public void Run1(String key, Object argument) {
		StoreUtils.runConsumer(this, key, argument);
	}

	public void SetChangeEvent(String key, Runnable listener) {
		addEvent(key, listener);
	}

	/** The value of the parameter so named, or else the text with its references resolved. */
	@Override
	public String XGetString(String text) {
		Object value = Get(text);
		// A key that holds null counts as unset, and the text is resolved as a template instead.
		return value != null ? String.valueOf(value) : GetStringByString(text);
	}

	public Number XGetNumber(String expression) {
		return GetNumberByString(expression);
	}

	/** Replaces each "{key}" whose key has a value; other text stays as it is. */
	public String GetStringByString(String text) {
		Matcher matcher = STRING_REFERENCE.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			Object value = Get(matcher.group(1));
			// quoteReplacement keeps "$" and "\" in a value literal. An unknown reference stays as
			// written, so "{hp}" with no hp stays "{hp}".
			matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? String.valueOf(value) : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	public Number GetNumberByString(String expression) {
		// Spaces are removed after substitution, so substituted values lose theirs too: "{a} + 1"
		// with a = 2 becomes "2+1".
		return new ICalculate(this::GetNumberOf).Get(GetStringByString(expression).replace(" ", ""));
	}

	public Vector2 GetVector2ByString(String key, String text) {
		// "(3, 4)" gives the parts "3" and " 4". Only the first and last parts are used, so "5"
		// alone gives (5, 5).
		String[] values = text.replace("(", "").replace(")", "").split(",");
		return new Vector2(GetNumberByString(values[0]).floatValue(), GetNumberByString(values[values.length - 1]).floatValue());
	}

	/** The string now, and onChange again (listener id name) whenever a referenced value changes. */
	public String GetString(String name, String text, Runnable onChange) {
		Matcher matcher = STRING_REFERENCE.matcher(text);
		while (matcher.find()) SetChangeEvent(matcher.group(1), name, onChange);
		return GetStringByString(text);
	}

	/** The number now, and onChange again whenever a parameter that it reads, other than key, changes. */
	public Number GetNumber(String name, String key, String expression, Runnable onChange) {
		Matcher matcher = NUMBER_REFERENCE.matcher(expression);
		// Names inside "{...}" are matched as well. Skipping key means a change to key itself
		// never calls onChange.
		while (matcher.find())
			if (!matcher.group().equals(key)) SetChangeEvent(matcher.group(), name, onChange);
		return GetNumberByString(expression);
	}

	/** A property of the actor itself, or null. */
	public Object GetActorParam(String key) {
		// This needs iActor to be set. GetNumberOf checks that before calling.
		Actor actor = iActor.GetActor();
		switch (key) {
		case "x":
			return actor.getX();
		case "y":
			return actor.getY();
		case "width":
			return actor.getWidth();
		case "height":
			return actor.getHeight();
		case "rotation":
			return actor.getRotation();
		case "scaleX":
			return actor.getScaleX();
		case "scaleY":
			return actor.getScaleY();
		case "alpha":
			return actor.getColor().a;
		case "visible":
			return actor.isVisible();
		case "name":
			return iActor.name;
		}
		return null;
	}

	/** A literal, or the value of a parameter or actor property (a computed one is run). */
	private Number GetNumberOf(String token) {
		// The token must not be empty. ".5" gives 0.5f and "3" gives the Integer 3.
		if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.')
			return token.contains(".") ? (Number) Float.parseFloat(token) : (Number) Integer.parseInt(token);
		Object value = Get(token);
		// A parameter wins over an actor property of the same name.
		if (value == null && iActor != null) value = GetActorParam(token);
		// A PrePut value is run again on every read.
		if (value instanceof AppUtils.ResultAction) value = ((AppUtils.ResultAction<?>) value).Run();
		if (value instanceof Boolean) return (Boolean) value ? 1 : 0;
		// Text is evaluated as a further expression with its own references.
		if (value instanceof String) return GetNumberByString((String) value);
		// A missing value, or any other type, reads as 0.
		return value instanceof Number ? (Number) value : 0;
	}
}
