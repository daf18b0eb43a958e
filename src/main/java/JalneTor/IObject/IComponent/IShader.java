package JalneTor.IObject.IComponent;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.ObjectMap;

/** The shader programs that components share, by name; Clear releases them. */
public class IShader extends IComponent {
	protected static final ObjectMap<String, ShaderProgram> programs = new ObjectMap<>();

	public static void Clear() {
		// Disposed programs are removed as well, so a name can take a new program.
		for (ShaderProgram program : programs.values()) program.dispose();
		programs.clear();
	}
}
