package Extend;

import java.io.File;
import java.nio.file.Files;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.GL20;

import testing.GlStandIn;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

import JalneTor.AssetData.AssetData;
import app.assets.GameAssets;
import app.assets.JsonSerializer;
import app.assets.ReflectionCopier;
import app.assets.StageManager;

/** Headless libGDX with a GL stand-in (no GPU here), a 200x160 screen, and asset folders made on the fly. */
class ExtStage {
	static File root;
	static final Array<File> roots = new Array<>();

	static {
		// The headless app fills Gdx.app, Gdx.files and the other Gdx fields once for the whole
		// class. The hook deletes every root made, but only at JVM exit, so files stay readable
		// until every test has run.
		new HeadlessApplication(new ApplicationAdapter() {});
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (File f : roots) Gdx.files.absolute(f.getPath()).deleteDirectory();
		}));
	}

	/**
	 * One GL that ignores every call. newRoot puts it back each time because it is shared.
	 */
	static final GL20 GL = GlStandIn.create(call -> {});

	/** A fresh asset root (files go to root/pack/kind/name), with this class's GL, screen and JSON setup (other tests may change them). */
	static File newRoot() throws Exception {
		// Set again on every newRoot because another test may have replaced Gdx.gl or Gdx.graphics
		// since the last call.
		Gdx.gl = Gdx.gl20 = GL;
		Gdx.graphics = new MockGraphics() {
			@Override public int getWidth() { return 200; }
			@Override public int getHeight() { return 160; }
		};
		new ReflectionCopier(); // as the program's start (GameApp) does
		JsonSerializer.init();
		roots.add(root = Files.createTempDirectory("extassets").toFile());
		return root;
	}

	static File file(String path, String text) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	static File png(String path, int w, int h) {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Pixmap pixmap = new Pixmap(w, h, Pixmap.Format.RGBA8888);
		PixmapIO.writePNG(Gdx.files.absolute(f.getPath()), pixmap);
		pixmap.dispose();
		return f;
	}

	/** A mono 16-bit 8 kHz WAV of silence. */
	static void wav(String path, int samples) throws Exception {
		// The header is 44 bytes, then 2 bytes per sample. The RIFF size is 36 plus the data, the
		// byte rate is 16000 (8000 Hz times 2 bytes) and the block align is 2. For example, 100
		// samples make a 244-byte file with a RIFF size of 236.
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 2 * samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b.array());
	}

	/** The program's asset setup: GameAssets (which sets the extensions' loaders) over root, then the packages loaded. */
	static GameAssets assets(String... packs) {
		GameAssets assets = new GameAssets();
		assets.setAssetData(new AssetData(root.getPath()));
		assets.load(packs);
		return assets;
	}

	/** A batch that keeps the regions drawn with it, and where the last one went. */
	static class Recorder extends SpriteBatch {
		final Array<TextureRegion> drawn = new Array<>();
		final Rectangle last = new Rectangle();

		@Override
		public void draw(TextureRegion region, float x, float y, float width, float height) {
			drawn.add(region);
			last.set(x, y, width, height);
		}

		@Override
		public void draw(TextureRegion region, float x, float y, float ox, float oy, float width, float height, float sx, float sy, float rotation) {
			// Origin, scale and rotation are dropped, so last holds only the position and size
			// given.
			draw(region, x, y, width, height);
		}
	}

	static StageManager stages() {
		return stages(new SpriteBatch());
	}

	static StageManager stages(SpriteBatch batch) {
		StageManager manager = new StageManager(200, 160, batch);
		// Centring the camera on the 200x160 viewport makes UI stage coordinates match the screen
		// set in newRoot.
		manager.getUiStage().getViewport().update(200, 160, true);
		return manager;
	}
}
