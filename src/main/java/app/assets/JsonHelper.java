package app.assets;

import com.badlogic.gdx.utils.y_2;

public final class JsonHelper{
  /**
   * A null default means the object is written without comparing against any base.
   */
  public static y_2 toJson(JsonSerializer.JsonSerializable object){return object.ToJson(null);}
}
