/*
 * Converts a JsonSerializable to JSON by calling its own ToJson with a null default value.
 */
package app.assets;

import com.badlogic.gdx.utils.JsonValue;

public final class JsonHelper{
  public static JsonValue toJson(JsonSerializer.JsonSerializable object){return object.ToJson(null);}
}
