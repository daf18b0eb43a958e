/*
 * Starts a named animation on an IAseprite component of the actor and, for non-looping play modes,
 * waits until it ends. The fields name the component, and hold the animation and time scale as
 * parameter expressions. LocalAction resolves them the first time it runs or acts.
 */
package Extend.Aseprite;

import JalneTor.IObject.IAction.IAction;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.AppUtils;
import app.assets.JsonHelper;

public class IAseAnimation extends IAction {

    @Override
    public JsonValue ToJson() {
        return JsonHelper.toJson(this);
    }

    public static class LocalAction extends Action implements BaseAction {

        private IAseprite sprite;
        private boolean start;

        /**
         * Sets the play mode on every layer of the current skin, then SetAni restarts the timer
         * with the resolved time scale.
         */
        private void Start() {
            var IParam = GetIActor().iParam;

            sprite = (IAseprite) GetIActor().iComponents.Get(((IAseAnimation) GetData()).aseprite);
            var ani = IParam.XGetString(((IAseAnimation) GetData()).ani);
            sprite.GetSkin().SetPlayMode(ani, ((IAseAnimation) GetData()).playMode);
            sprite.SetAni(ani, IParam.XGetNumber(((IAseAnimation) GetData()).timeScale).floatValue());

            start = true;
        }

        @Override
        public void Run() {
            Start();
        }

        @Override
        public boolean act(float delta) {
            if (!start) Start();
            // A looping animation never finishes, so the action completes at once and leaves it
            // playing.
            if (((IAseAnimation) GetData()).playMode == Animation.PlayMode.LOOP) return true;
            return sprite.IsFinish();
        }

        @Override
        public void restart() {
            // Clearing start makes the next act resolve and restart the animation.
            start = false;
        }

        @Override
        public void setActor(Actor actor) {
            super.setActor(actor);
            // Detaching the action from its actor releases it through Free.
            if (actor == null)
                Free();
        }
    }

    public String aseprite = "draw";
    public String ani = "";
    public String timeScale = "1";

    public Animation.PlayMode playMode = Animation.PlayMode.LOOP;

    /**
     * Lists the named component's animations, or an empty array when the lookup fails.
     */
    public Array<String> aniData() {
        return AppUtils.runOrDefault(
                () -> ((IAseprite) GetIActor().iComponents.Get(aseprite)).aniData(),
                Array::new
        );
    }

    @Override
    public Action GetAction() {
        return Actions.action(LocalAction.class);
    }
}
