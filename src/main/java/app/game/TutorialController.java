/*
 * Runs a scripted tutorial level. The constructor hides the main buttons, starts and locks the
 * level, turns off touch on the game stage and seeds the blue resource layer. It then binds named
 * step actions to each tutorial actor published under newTut. Several steps hook a callback on a
 * game object; when the object later runs it, the callback shows the next step actor tut<number+1>
 * and unbinds itself.
 */
package app.game;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;

import com.badlogic.gdx.scenes.scene2d.Touchable;

import app.items.ItemUtils;

import game.GridLayer;
import game.BoatController;
import game.ResourceGroup;
import game.UnitModel;

import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.PopupPanel;
import app.assets.StageManager;

public class TutorialController {
   private final IGroup gameUi;
   private ItemUtils objectDrag;

   public TutorialController(String levelName) {
      DataStore.setString("land_mode_tut", true);
      DataStore.instance.addDataListener("newTut", (AppUtils.Consumer<IActor>) tut -> TutorialController.this.bindTutorialActions(tut));
      IGroup stageUi = PopupPanel.getOrCreate("GameUI").group;
      stageUi.FindActor("btPause").setVisible(false);
      stageUi.FindActor("btShop").setVisible(false);
      stageUi.FindActor("btNext").setVisible(false);
      stageUi.FindActor("btBag").setVisible(false);
      // While muted is set, makeObject never records make_t, so repeated upgrades are not held
      // back during the tutorial.
      GridLayer.muted = true;
      GridLayer.startLevel(levelName);
      GridLayer.lockCamera();
      BoatController.getBoats().GetActor().clearActions();
      // The game stage root ignores touch from here on; nothing in this class turns it back on.
      StageManager.instance.getStage("stage_game").getRoot().setTouchable(Touchable.disabled);
      PopupPanel ui = new PopupPanel("TutGame");
      ui.playShow();
      this.gameUi = ui.group;
      ResourceGroup resLand = (ResourceGroup)GridLayer.findLayer("blue");
      resLand.addCount("gold", 250);
      resLand.addCount("wood", 200);
      resLand.addCount("meat", 200);
   }

   private void onBuyObject(IActor tut) {
      IActor obTool = (IActor)this.gameUi.iParam.Get("selected_object");
      IActor obSelected = (IActor)DataStore.instance.Get("selected");
      IActor obAction = obSelected.IParentFind(obTool.name);
      float makeTime = (Float)obAction.iParam.Get("make_time");
      // The make time is forced to 3 only for this make call and is restored right after.
      obAction.iParam.XPut("make_time", 3.0F);
      obTool.iParam.Run("make");
      obAction.iParam.XPut("make_time", makeTime);
      // waiting_buy defaults to true, so buy_done is hooked unless the step sets it false; for
      // step number 2 the hook shows tut3.
      if ((Boolean)tut.iParam.Get("waiting_buy", true)) {
         int number = (Integer)tut.iParam.Get("number", 0);
         ++number;
         IActor tutNext = this.gameUi.FindIActor("tut" + number);
         obAction.iParam.SetRun("buy_done", () -> TutorialController.onBuyDone(tutNext, obSelected));
      }

   }

   public static void clearTutorialHook() {
      DataStore.instance.XPut("newTut", null);
   }

   private void bindTutorialActions(IActor tut) {
      // The tutorial actor is removed from its parent before its actions are bound.
      tut.GetActor().remove();
      tut.iParam.SetRun("init_select", () -> TutorialController.this.onInitSelect(tut));
      tut.iParam.SetRun("select", TutorialController::onSelect);
      tut.iParam.SetRun("show_drag", () -> TutorialController.this.onShowDrag(tut));
      tut.iParam.SetRun("accept_drag", () -> TutorialController.this.onAcceptDrag(tut));
      tut.iParam.SetRun("accept_drag_flat", () -> TutorialController.this.onAcceptDragFlat(tut));
      tut.iParam.SetRun("buy_object", () -> TutorialController.this.onBuyObject(tut));
      tut.iParam.SetRun("tut_gob_boat", () -> TutorialController.this.onTutGobBoat(tut));
   }

   private void onInitSelect(IActor tut) {
      Integer selectIndex = (Integer)tut.iParam.Get("select_index");
      String selectType = (String)tut.iParam.Get("select_type");
      String selectGrid = (String)tut.iParam.Get("select_grid");
      GridLayer layer = GridLayer.findLayer(selectType);
      IActor obSelect;
      // A select_grid tile takes precedence; select_index is used only when no grid is given.
      if (selectGrid != null) {
         obSelect = layer.getActorAtTile(GridLayer.parseTile(selectGrid));
      } else {
         obSelect = layer.getActorByIndex(selectIndex);
      }

      this.gameUi.iParam.XPut("selected_object", obSelect);
   }

   private static void onSelect() {
   }

   private static void onTutDone(IActor tutNext, IActor obBoats) {
      tutNext.DoAction("show_tut1");
      // Unbinding tut_done means a later run no longer advances the tutorial.
      obBoats.iParam.SetRun("tut_done", null);
      obBoats.GetActor().clearActions();
   }

   private void onTutGobBoat(IActor tut) {
      PopupWindow.close();
      IActor obBoats = BoatController.getBoats();
      obBoats.iParam.XPut("level", 0);
      BoatController.loadLevel();
      obBoats.Do("count");
      int number = (Integer)tut.iParam.Get("number", 0);
      ++number;
      IActor tutNext = this.gameUi.FindIActor("tut" + number);
      obBoats.iParam.SetRun("tut_done", () -> TutorialController.onTutDone(tutNext, obBoats));
   }

   private void onShowDrag(IActor tut) {
      IActor obItem = ItemUtils.createItem((String)((IActor)this.gameUi.iParam.Get("selected_object")).iParam.Get("type"), 1);
      // The drag helper stored here is released by accept_drag and accept_drag_flat, so show_drag
      // must run before either of them.
      this.objectDrag = (ItemUtils)obItem.iParam.Get("objectDrag");
      this.objectDrag.setTile(GridLayer.parseTile((String)tut.iParam.Get("grid")));
      this.gameUi.iParam.XPut("drag_object", obItem);
   }

   private static void onTutResDone(IActor tutNext, IActor obSelected) {
      tutNext.DoAction("show_tut1");
      obSelected.iParam.SetRun("tut_res_done", null);
   }

   private static void onTutBuildDone(IActor tutNext, IActor obSelected) {
      tutNext.DoAction("show_tut1");
      obSelected.iParam.SetRun("tut_build_done", null);
   }

   private void onAcceptDrag(IActor tut) {
      IActor obSelected = (IActor)DataStore.instance.Get("selected");
      this.objectDrag.release();
      PopupWindow.close();
      int number = (Integer)tut.iParam.Get("number", 0);
      ++number;
      IActor tutNext = this.gameUi.FindIActor("tut" + number);
      // waiting_res and waiting_build both default to false; if both are set, two callbacks are
      // hooked and each shows the same next step.
      if ((Boolean)tut.iParam.Get("waiting_res", false)) {
         obSelected.iParam.SetRun("tut_res_done", () -> TutorialController.onTutResDone(tutNext, obSelected));
      }

      if ((Boolean)tut.iParam.Get("waiting_build", false)) {
         UnitModel obUnit = (UnitModel)obSelected.iParam.Get("model");
         // The selected unit's target gets a build time of 3 before the build hook is set.
         obUnit.target.iParam.XPut("build_time", 3);
         obSelected.iParam.SetRun("tut_build_done", () -> TutorialController.onTutBuildDone(tutNext, obSelected));
      }

   }

   private static void onTutBuildFinished(IActor tutNext, IActor obSelected) {
      tutNext.DoAction("show_tut1");
      obSelected.iParam.SetRun("tut_build_done", null);
   }

   private void onAcceptDragFlat(IActor tut) {
      IActor obSelected = (IActor)DataStore.instance.Get("selected");
      this.objectDrag.release();
      int number = (Integer)tut.iParam.Get("number", 0);
      ++number;
      IActor tutNext = this.gameUi.FindIActor("tut" + number);
      // Unlike accept_drag, this step leaves the popup open and always hooks tut_build_done.
      obSelected.iParam.SetRun("tut_build_done", () -> TutorialController.onTutBuildFinished(tutNext, obSelected));
   }

   private static void onBuyDone(IActor tutNext, IActor obSelected) {
      // The next step picks its selected object before its first action runs.
      tutNext.iParam.Run("init_select");
      tutNext.DoAction("show_tut1");
      obSelected.iParam.SetRun("buy_done", null);
   }
}
