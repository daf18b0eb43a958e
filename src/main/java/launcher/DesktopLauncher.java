package launcher;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import app.GameApp;

/** Runs the game in a desktop window, in place of the phone; assets are read from ./assets. */
public class DesktopLauncher {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		// Half the design size (720x1280), so the window fits a common screen.
		config.setWindowedMode(360, 640);
		// Read through Gdx.files.internal, so the path resolves against the folder the program
		// runs in.
		new Lwjgl3Application(new GameApp("assets"), config);
	}
}
