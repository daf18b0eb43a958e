/*
 * Checks the finer rules that the extension jobs rest on: where a trimmed Aseprite frame or a
 * Spine skeleton is drawn, how animation actions time and end, how bones and actors follow each
 * other in each IBone mode, and what text, sound, buffer and culling settings change. Tests start
 * as in ExtJobsTest, with ExtStage.newRoot, then files, then ExtStage.assets, or they reuse its
 * hero and knight fixtures, adding files or settings before Refresh. Drawing is checked through an
 * ExtStage.Recorder batch, and bones through the Spine skeleton's world coordinates.
 */
package Extend;

import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.esotericsoftware.spine.Bone;

import Extend.Aseprite.IAseAnimation;
import Extend.Aseprite.IAseprite;
import Extend.IComponent.IBufferDraw;
import Extend.IActor.ITextra;
import Extend.MiniAudio.IMiniAudio;
import Extend.MiniAudio.ISound;
import Extend.Spine.IBone;
import Extend.Spine.ISpine;
import Extend.Spine.Spine;
import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;
import JalneTor.IObject.IActor.IImage;
import VelleBex.Data.ICullingGroup;
import app.assets.AppUtils;
import app.assets.GameAssets;
import games.rednblack.miniaudio.MASound;
import games.rednblack.miniaudio.MiniAudio;

/** The rules that the extensions' jobs rest on. */
public class ExtRulesTest {

	@Test
	public void asepriteTrimmedFrameIsDrawnAtItsPlaceInTheSprite() throws Exception {
		ExtStage.newRoot();
		ExtStage.png("p/aseprite/dot.png", 2, 3);
		// The frame is trimmed: its 2x3 pixels sit at x 1, y 0 of a 4x4 sprite.
		ExtStage.file("p/aseprite/dot.json", "{\"frames\":{\"dot\":{\"frame\":{\"x\":0,\"y\":0,\"w\":2,\"h\":3},\"spriteSourceSize\":{\"x\":1,\"y\":0,\"w\":2,\"h\":3},"
				+ "\"sourceSize\":{\"w\":4,\"h\":4},\"duration\":100}},\"meta\":{\"frameTags\":[],\"layers\":[{\"name\":\"a\",\"blendMode\":\"normal\"}]}}");
		ExtStage.assets("p");
		IActor dot = new IActor();
		dot.iPos.x = "10";
		dot.iPos.y = "20";
		IAseprite sprite = new IAseprite();
		sprite.sprite = "dot";
		sprite.skin = sprite.ani = "default";
		sprite.delX = 5;
		dot.iComponents.Add("draw", sprite);
		dot.Refresh();
		ExtStage.Recorder batch = new ExtStage.Recorder();
		// Aseprite counts y down from the top while the stage counts up, which is why the rows
		// below the trimmed rectangle are added to y.
		dot.GetActor().draw(batch, 1);
		// x: 10 + trim 1 + delX 5; y: 20 + (4 - 0 - 3) rows below the trimmed rectangle
		assertEquals(new Rectangle(16, 21, 2, 3), batch.last);
	}

	@Test
	public void asepriteSpriteChangedToOneWithoutItsSkinKeepsTheSize() throws Exception {
		IActor hero = ExtJobsTest.hero();
		ExtStage.png("p/aseprite/cape.png", 2, 2);
		// The cape's one layer is in group "red", so cape has no "default" skin, the skin hero
		// asks for.
		ExtStage.file("p/aseprite/cape.json", "{\"frames\":{\"cape 0.aseprite\":" + String.format(ExtJobsTest.FRAME, 0)
				+ "},\"meta\":{\"frameTags\":[],\"layers\":[{\"name\":\"a\",\"group\":\"red\",\"blendMode\":\"normal\"}]}}");
		ExtStage.assets("p");
		hero.Refresh();
		// Switching the sprite with its event moves to cape; the width must stay the hero's 2.
		hero.iParam.XPut_RunEvent("sprite", "cape");
		assertEquals(2f, hero.GetActor().getWidth(), 0);
	}

	@Test
	public void asepriteAnimationActionPlaysOnceAtItsTimeScaleThenEnds() throws Exception {
		IActor hero = ExtJobsTest.hero();
		IAseAnimation jump = new IAseAnimation();
		jump.ani = "run";
		jump.timeScale = "2";
		jump.playMode = Animation.PlayMode.NORMAL;
		hero.iActions.New("jump", jump);
		hero.Refresh();
		hero.DoAction("jump");
		// The asserts hold with each 0.1 s frame taking 0.2 s at timeScale 2: after 0.15 s frame 0
		// still shows and the action is still on the actor.
		hero.GetActor().act(0.15f);
		hero.GetActor().act(0);
		assertEquals(0, ((TextureRegion) hero.iParam.Get("drawTexture")).getRegionX());
		assertEquals(1, hero.GetActor().getActions().size);
		// After 0.45 s in all, past the 0.4 s of both frames, NORMAL mode stops on the last frame
		// at x 2 and the action is gone.
		hero.GetActor().act(0.3f);
		hero.GetActor().act(0);
		assertEquals(2, ((TextureRegion) hero.iParam.Get("drawTexture")).getRegionX());
		assertEquals(0, hero.GetActor().getActions().size);
	}

	@Test
	public void spineDrawsItsSkeletonAtItsPositionPlusOffset() throws Exception {
		// Only the ISpine "hero" is taken from the prefab and refreshed.
		ISpine hero = (ISpine) ExtJobsTest.knight("", IBone.BoneType.BoneToActor).iMap.Get("hero");
		hero.iPos.x = "30";
		hero.iPos.y = "10";
		hero.Refresh();
		// delX is set on the Spine actor after Refresh and is added to x when drawn: 30 + 5 = 35.
		hero.GetActor().delX = 5;
		hero.GetActor().draw(new ExtStage.Recorder(), 1);
		Bone root = hero.GetActor().getSkeleton().getRootBone();
		// The root bone is read after the draw, which sets the skeleton's world positions.
		assertEquals(35f, root.getWorldX(), 0.01f);
		assertEquals(10f, root.getWorldY(), 0.01f);
	}

	@Test
	public void spinePlaysOneAnimationThenLoopsTheNext() throws Exception {
		ISpine hero = (ISpine) ExtJobsTest.knight("", IBone.BoneType.BoneToActor).iMap.Get("hero");
		hero.Refresh();
		Spine spine = hero.GetActor();
		// "wave" plays once and is followed by "idle".
		spine.SetAnimation("wave", "idle");
		spine.act(0.5f);
		assertTrue(spine.IsCurrentAnimation("wave"));
		// 1.1 s in all is past the 1 s of "wave", so "idle" is now current and loops.
		spine.act(0.6f);
		assertTrue(spine.IsCurrentAnimation("idle"));
		assertTrue(spine.getAnimationState().getCurrent(0).getLoop());
	}

	@Test
	public void boneFollowsAnActorInActorToBoneMode() throws Exception {
		IGroup knight = ExtJobsTest.knight("", IBone.BoneType.ActorToBone);
		IActor target = knight.iMap.Get("target");
		target.iPos.x = "50";
		target.iPos.y = "40";
		// target's position is set on the prefab before show refreshes it.
		Stage stage = ExtJobsTest.show(knight);
		stage.act(0.1f);
		stage.draw();
		Bone hand = ((Spine) knight.FindIActor("hero").GetActor()).getSkeleton().findBone("hand");
		// In ActorToBone mode hand takes target's 50, 40 and not its own x of 10.
		assertEquals(50f, hand.getWorldX(), 0.01f);
		assertEquals(40f, hand.getWorldY(), 0.01f);
	}

	@Test
	public void rootBoneFollowsAnActorInActorToBoneMode() throws Exception {
		IGroup knight = ExtJobsTest.knight("", IBone.BoneType.ActorToBone);
		// The IBone is pointed at the root bone before show refreshes the prefab.
		knight.iComponents.Find(IBone.class).boneName = "root";
		IActor target = knight.iMap.Get("target");
		target.iPos.x = "50";
		Stage stage = ExtJobsTest.show(knight);
		stage.act(0.1f);
		stage.draw();
		assertEquals(50f, ((Spine) knight.FindIActor("hero").GetActor()).getSkeleton().getRootBone().getWorldX(), 0.01f);
	}

	@Test
	public void textraTextParamChangesTheTextButNotTheWidth() throws Exception {
		ExtStage.newRoot();
		ExtStage.assets();
		ITextra label = new ITextra();
		label.skipToEnd = true;
		label.Refresh();
		// The width the label has after Refresh with no text set.
		float width = label.GetActor().getWidth();
		label.iParam.XPut_RunEvent("text", "Hello world");
		assertEquals("Hello world", label.GetActor().toString());
		// The longer text does not resize the label.
		assertEquals(width, label.GetActor().getWidth(), 0);
	}

	@Test
	public void soundActionPlaysTheNamedSoundOnlyWithTheEngineUp() throws Exception {
		ExtStage.newRoot();
		ExtStage.wav("p/miniAudio/beep.wav", 8000);
		ExtStage.assets("p");
		new AppUtils();
		IActor speaker = new IActor();
		ISound hit = new ISound();
		// soundName holds a parameter name; the sound played is that parameter's value, "beep",
		// set after Refresh.
		hit.soundName = "snd";
		speaker.iActions.New("hit", hit);
		speaker.Refresh();
		speaker.iParam.XPut("snd", "beep");
		MASound beep = GameAssets.instance.get("beep", MASound.class);
		MiniAudio engine = IMiniAudio.miniAudio;
		// With the engine reference null the action must play nothing; the engine is put back
		// before the second run.
		IMiniAudio.miniAudio = null;
		speaker.RunAction("hit");
		assertFalse(beep.isPlaying());
		IMiniAudio.miniAudio = engine;
		speaker.RunAction("hit");
		assertTrue(beep.isPlaying());
	}

	@Test
	public void bufferDrawRefreshedAgainFreesItsOldBuffer() throws Exception {
		ExtStage.newRoot();
		ExtStage.assets();
		ExtStage.stages();
		IGroup group = new IGroup();
		group.iSize.width = group.iSize.height = "10";
		group.iComponents.Add("buffer", new IBufferDraw());
		group.Refresh();
		// The status of libGDX's managed frame buffers before the second Refresh; an equal status
		// after it means the old buffer was freed when the new one was made.
		String buffers = FrameBuffer.getManagedStatus();
		group.Refresh();
		assertEquals(buffers, FrameBuffer.getManagedStatus());
	}

	@Test
	public void cullingGroupFlagsStopItsDrawActAndCulling() throws Exception {
		ExtStage.newRoot();
		ExtStage.assets();
		ExtStage.Recorder batch = new ExtStage.Recorder();
		Stage stage = ExtStage.stages(batch).getUiStage();
		IGroup map = new IGroup();
		ICullingGroup culling = new ICullingGroup();
		// With culling off, no culling area is set, even after a draw.
		culling.culling = false;
		culling.disableAct = true;
		map.iComponents.Add("culling", culling);
		map.iComponents.mainDraw = "culling";
		map.iMap.New("unit", new IImage());
		map.Refresh();
		stage.addActor(map.GetActor());
		// moveBy with no duration would finish on the first act, so an x of 0 shows that act was
		// skipped.
		map.GetIActor("unit").GetActor().addAction(Actions.moveBy(10, 0));
		stage.act(1);
		assertEquals(0f, map.GetIActor("unit").GetActor().getX(), 0);
		stage.draw();
		assertNull(map.GetGroup().getCullingArea());
		// The unit is drawn once.
		assertEquals(1, batch.drawn.size);
		culling.disableDraw = true;
		// With disableDraw, the recorder, which is not cleared, still holds only the earlier draw.
		stage.draw();
		assertEquals(1, batch.drawn.size);
	}
}
