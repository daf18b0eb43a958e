/*
 * Tests each extension job end to end, through the same asset setup the program uses. Every test
 * calls ExtStage.newRoot, writes its package files with ExtStage.png, file or wav, and only then
 * calls ExtStage.assets, before any actor is refreshed. Actors are built in code or, for the
 * knight, read from a JSON prefab through GameAssets.getObject. Results are read back from the
 * actors, their iParam values, the libGDX stage, or an ExtStage.Recorder batch that keeps what was
 * drawn. hero, knight, show and FRAME are also used by ExtRulesTest.
 */
package Extend;

import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.github.tommyettinger.textra.TypingLabel;

import Extend.Aseprite.IAseprite;
import Extend.IActor.ITextra;
import Extend.IComponent.IBufferDraw;
import Extend.IComponent.ISplitTexture;
import Extend.MiniAudio.IMASound;
import Extend.Spine.IBone;
import JalneTor.IObject.IAction.IAction;
import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;
import JalneTor.IObject.IActor.IImage;
import VelleBex.Data.ICullingGroup;
import app.assets.GameAssets;
import games.rednblack.miniaudio.MASound;

/** One test for each job of the engine extensions, through the program's asset setup. */
public class ExtJobsTest {
	/**
	 * One Aseprite frame entry: an untrimmed 2x2 cel at the x given for %d, shown for 100 ms; hero
	 * uses it at x 0 and x 2 of its 4x2 sheet.
	 */
	static final String FRAME = "{\"frame\":{\"x\":%d,\"y\":0,\"w\":2,\"h\":2},\"spriteSourceSize\":{\"x\":0,\"y\":0,\"w\":2,\"h\":2},\"sourceSize\":{\"w\":2,\"h\":2},\"duration\":100}";

	/** An actor drawn by the sprite "hero": 2x2 frames at x 0 and 2 of a 4x2 sheet, 0.1 s each, tag "run", event "step" on frame 1. */
	static IActor hero() throws Exception {
		ExtStage.newRoot();
		ExtStage.png("p/aseprite/hero.png", 4, 2);
		// The tag "run" spans frames 0 to 1, and the cel data "step" on frame 1 of layer "body" is
		// the frame event.
		ExtStage.file("p/aseprite/hero.json", "{\"frames\":{\"hero 0.aseprite\":" + String.format(FRAME, 0) + ",\"hero 1.aseprite\":" + String.format(FRAME, 2)
				+ "},\"meta\":{\"frameTags\":[{\"name\":\"run\",\"from\":0,\"to\":1}],\"layers\":[{\"name\":\"body\",\"blendMode\":\"normal\",\"cels\":[{\"frame\":1,\"data\":\"step\"}]}]}}");
		ExtStage.assets("p");
		IActor hero = new IActor();
		IAseprite sprite = new IAseprite();
		sprite.sprite = "hero";
		sprite.skin = "default";
		sprite.ani = "run";
		hero.iComponents.Add("draw", sprite);
		return hero;
	}

	@Test
	public void asepriteAnimationAdvancesFramesAndFiresFrameEvent() throws Exception {
		IActor hero = hero();
		int[] steps = { 0 };
		// The action has the same name as the frame event "step", so it runs and counts each time
		// frame 1 is reached.
		hero.iActions.New("step", new IAction() {
			@Override protected void IRun() { steps[0]++; }
		});
		hero.Refresh();
		// 0.05 s is within frame 0's 0.1 s, so the region still starts at x 0 and no event has
		// fired.
		hero.GetActor().act(0.05f);
		assertEquals(0, ((TextureRegion) hero.iParam.Get("drawTexture")).getRegionX());
		assertEquals(0, steps[0]);
		// Two more acts bring the time to 0.16 s, past frame 0, so frame 1 at x 2 shows and its
		// event has fired once.
		hero.GetActor().act(0.1f);
		hero.GetActor().act(0.01f);
		assertEquals(2, ((TextureRegion) hero.iParam.Get("drawTexture")).getRegionX());
		assertEquals(1, steps[0]);
		// The actor's width comes from the 2x2 frame.
		assertEquals(2f, hero.GetActor().getWidth(), 0);
	}

	@Test
	public void miniAudioSoundLoadsAndPlays() throws Exception {
		ExtStage.newRoot();
		ExtStage.wav("p/miniAudio/beep.wav", 8000);
		ExtStage.assets("p");
		IActor speaker = new IActor();
		IMASound sound = new IMASound();
		sound.soundName = "beep";
		// With playAtStart the sound starts on Refresh, so the check needs no act first.
		sound.playAtStart = true;
		speaker.iComponents.Add("sound", sound);
		speaker.Refresh();
		assertTrue(GameAssets.instance.get("beep", MASound.class).isPlaying());
	}

	@Test
	public void textraLabelShowsItsTextAndSizesToIt() throws Exception {
		ExtStage.newRoot();
		ExtStage.assets();
		ITextra label = new ITextra();
		label.text = "Hello";
		// skipToEnd shows the whole text at once, so it can be read right after Refresh without
		// acting.
		label.skipToEnd = true;
		label.Refresh();
		TypingLabel typing = label.GetActor();
		assertEquals("Hello", typing.toString());
		assertTrue(typing.getWidth() > 0);
		// The label takes its preferred size, which is larger than zero for "Hello".
		assertEquals(typing.getPrefWidth(), typing.getWidth(), 0);
		assertEquals(typing.getPrefHeight(), typing.getHeight(), 0);
	}

	/**
	 * Package "p": the skeleton "hero" (atlas "hero_atlas"), whose bone "hand" (x 10) moves 20 to the right in 1 s
	 * of "wave" ("idle" moves nothing), and the prefab "knight": the ISpine "hero" playing ani, whose action
	 * "follow" makes "target" follow "hand", and the actor "target", linked by an IBone of this type on "hand"
	 * unless it is null. Returns the prefab, not yet built.
	 */
	static IGroup knight(String ani, IBone.BoneType type) throws Exception {
		ExtStage.newRoot();
		ExtStage.png("p/textureAtlas/hero.png", 2, 2);
		ExtStage.file("p/textureAtlas/hero_atlas.atlas", "hero.png\nsize: 2,2\nfilter: Nearest,Nearest\nrepeat: none\n");
		ExtStage.file("p/spine/hero.json", "{\"bones\":[{\"name\":\"root\"},{\"name\":\"hand\",\"parent\":\"root\",\"x\":10}],"
				+ "\"animations\":{\"idle\":{},\"wave\":{\"bones\":{\"hand\":{\"translate\":[{\"x\":0},{\"time\":1,\"x\":20}]}}}}}");
		// With a null type the iComponents block is left out, so the prefab has no IBone at all.
		ExtStage.file("p/object/knight.json", "{class:JalneTor.IObject.IActor.IGroup," + (type == null ? "" : "iComponents:{list:[{class:Extend.Spine.IBone,"
				+ "name:bone,boneType:" + type + ",spineActor:hero,boneName:hand,targetActor:target}]},") + "iMap:{list:[{class:Extend.Spine.ISpine,name:hero,"
				+ "skeleton:hero,animation:\"" + ani + "\",iActions:{list:[{class:Extend.Spine.IBoneAction,name:follow,bone:hand,targetActor:target}]}},"
				+ "{class:JalneTor.IObject.IActor.IActor,name:target}]}}");
		ExtStage.assets("p");
		// The prefab is returned unbuilt; show refreshes it, and a test may change it first.
		return GameAssets.instance.getObject("knight");
	}

	/** Builds the group on a stage. */
	static Stage show(IGroup group) {
		group.Refresh();
		Stage stage = ExtStage.stages().getUiStage();
		stage.addActor(group.GetActor());
		return stage;
	}

	@Test
	public void spinePrefabAnimatesAndAnActorFollowsItsBone() throws Exception {
		IGroup knight = knight("wave", null);
		Stage stage = show(knight);
		// follow makes "target" track the bone "hand" of the ISpine "hero".
		knight.FindIActor("hero").Run("follow");
		// At 0.5 s "wave" has moved hand 10 of its 20, so hand is at 10 + 10 = 20, the x expected
		// of target.
		stage.act(0.5f);
		// The skeleton's world positions are set when it is drawn, as
		// spineDrawsItsSkeletonAtItsPositionPlusOffset checks, so the draw comes before the
		// zero-time act that lets follow read them.
		stage.draw();
		stage.act(0);
		assertEquals(20f, knight.FindIActor("target").GetActor().getX(), 0.01f);
	}

	@Test
	public void textureSplitsIntoTiles() throws Exception {
		ExtStage.newRoot();
		// A 6x4 sheet cut in 2x2 tiles has 3 columns and 2 rows.
		ExtStage.png("p/texture/tiles.png", 6, 4);
		ExtStage.assets("p");
		IImage image = new IImage();
		image.texture = "tiles";
		ISplitTexture split = new ISplitTexture();
		split.tileWidth = split.tileHeight = 2;
		split.row = 1;
		split.col = 2;
		image.iComponents.Add("split", split);
		image.Refresh();
		// Row 1, column 2 starts at x 2 * 2 = 4 and y 1 * 2 = 2.
		assertEquals(4, image.GetTexture().getRegionX());
		assertEquals(2, image.GetTexture().getRegionY());
		assertEquals(2, image.GetTexture().getRegionWidth());
		// Changing id with its event picks another tile, and drawTexture follows the image's new
		// texture.
		image.iParam.XPut_RunEvent("id", 3);
		assertSame(split.GetTexture(1, 1), image.GetTexture());
		assertSame(image.GetTexture(), image.iParam.Get("drawTexture"));
	}

	@Test
	public void cullingFollowsTheCamera() throws Exception {
		ExtStage.newRoot();
		ExtStage.assets();
		Stage stage = ExtStage.stages().getUiStage();
		IGroup map = new IGroup();
		map.iComponents.Add("culling", new ICullingGroup());
		map.iComponents.mainDraw = "culling";
		map.Refresh();
		stage.addActor(map.GetActor());
		// The camera moves after the group is on the stage, and the culling area is read after the
		// draw.
		stage.getCamera().position.set(500, 300, 0);
		stage.draw();
		Rectangle area = map.GetGroup().getCullingArea();
		// A 200 by 160 area centred on the camera: 500 - 100 = 400 and 300 - 80 = 220.
		assertArrayEquals(new float[] { 400, 220, 200, 160 }, new float[] { area.x, area.y, area.width, area.height }, 0.01f);
	}

	@Test
	public void groupIsDrawnIntoABufferAndThenAsIt() throws Exception {
		ExtStage.newRoot();
		ExtStage.assets();
		ExtStage.Recorder batch = new ExtStage.Recorder();
		ExtStage.stages(batch);
		IGroup group = new IGroup();
		group.iSize.width = "40";
		group.iSize.height = "30";
		group.iPos.x = "15";
		group.iMap.New("dot", new IImage());
		IBufferDraw buffer = new IBufferDraw();
		// At scale 2 the buffer has twice the group's size in pixels.
		buffer.scale = 2;
		group.iComponents.Add("buffer", buffer);
		group.iComponents.mainDraw = "buffer";
		group.Refresh();
		// capture draws the group's children into the buffer; the untextured dot is the one draw,
		// made with the blank texture.
		group.iParam.Run("capture");
		assertEquals(1, batch.drawn.size);
		assertSame(GameAssets.getBlankTexture(), batch.drawn.peek().getTexture());
		// Capturing leaves the group's own x at 15.
		assertEquals(15f, group.GetActor().getX(), 0);
		batch.drawn.clear();
		group.GetActor().draw(batch, 1);
		assertEquals(1, batch.drawn.size);
		TextureRegion drawn = batch.drawn.peek();
		// Frame buffer textures come out upside down, so the region drawn from one is flipped in
		// y.
		assertTrue(drawn.isFlipY());
		// 40 x 30 at scale 2 gives an 80 x 60 buffer, which is drawn back at the group's own place
		// and size, 15, 0, 40, 30.
		assertEquals(80, drawn.getTexture().getWidth());
		assertEquals(60, drawn.getTexture().getHeight());
		assertEquals(new Rectangle(15, 0, 40, 30), batch.last);
	}
}
