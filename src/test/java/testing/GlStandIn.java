package testing;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.function.Consumer;

import com.badlogic.gdx.graphics.GL20;

/**
 * The GL of the tests (the headless backend has none): shaders compile and link, frame buffers are
 * complete, names made by glGen/glCreate are 1, glGetError is 0; each call's name goes to onCall.
 */
public final class GlStandIn {
	private GlStandIn() {
	}

	public static GL20 create(Consumer<String> onCall) {
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class[] {GL20.class}, (p, m, a) -> {
			String n = m.getName();
			onCall.accept(n);
			// Writes to index 0 of the params buffer: 1 for compile or link status, 0 for every
			// other query.
			if (n.equals("glGetShaderiv") || n.equals("glGetProgramiv"))
				((IntBuffer) a[2]).put(0, (int) a[1] == GL20.GL_COMPILE_STATUS || (int) a[1] == GL20.GL_LINK_STATUS ? 1 : 0);
			if (n.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
			Class<?> r = m.getReturnType();
			// Returns 1 for created names, since 0 means no object in GL.
			if (r == int.class) return n.startsWith("glGen") || n.startsWith("glCreate") ? 1 : 0;
			return r == boolean.class ? false : r == float.class ? 0f : r == String.class ? "" : null;
		});
	}
}
