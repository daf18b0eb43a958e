/*
 * Starts a headless libGDX app for a test class and, on stop(), restores the Gdx globals and
 * AppUtils.instance that were current before it.
 */
package app.assets;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

/** A headless app for one test class; stop() ends it and puts back the app and AppUtils that were there before. */
public class UtilApp {
	/**
	 * Field initialisers run before the constructor body, so these hold the globals from before
	 * the new app overwrites them.
	 */
	final Application app = Gdx.app;
	final Files files = Gdx.files;
	final Graphics graphics = Gdx.graphics;
	final Input input = Gdx.input;
	final Audio audio = Gdx.audio;
	final Net net = Gdx.net;
	final AppUtils utils = AppUtils.instance;
	final HeadlessApplication started;

	public UtilApp(HeadlessApplicationConfiguration config) {
		started = new HeadlessApplication(new ApplicationAdapter() {}, config);
	}

	public void stop() {
		// Exit first, then restore, so the old globals are back in place after the app has ended.
		started.exit();
		Gdx.app = app;
		Gdx.files = files;
		Gdx.graphics = graphics;
		Gdx.input = input;
		Gdx.audio = audio;
		Gdx.net = net;
		AppUtils.instance = utils;
	}
}
