/*
 * Tracks the one open popup under the DataStore key popup_info. Showing a popup hides the one
 * already open, and hiding clears the key before the hide actions run.
 */
package app.game;

import JalneTor.AssetData.AssetNode;
import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;

import app.assets.DataStore;
import app.assets.GameAssets;
import app.assets.PopupPanel;

public class PopupWindow {
   protected IGroup root;

   public PopupWindow(IGroup root) {
      // Keeps the root of the given group, while onShow and onHide are registered on the given
      // group itself.
      this.root = (IGroup)root.GetIRoot();
      root.iParam.SetRun("onShow", this::onShow);
      root.iParam.SetRun("onHide", this::onHide);
      this.root.iParam.SetRun("close", this::hide);
   }

   public static void closeIfOwner(IActor object) {
      if (getCurrent() == null) return;

      // The lookup defaults to the object itself, so a popup with no object entry is closed for
      // any object passed in.
      if (object == getCurrent().root.iParam.Get("object", object)) {
         getCurrent().hide();
      }

   }

   public static void close() {
      if (getCurrent() == null) return;

      getCurrent().hide();
   }

   private static PopupWindow getCurrent() {
      return (PopupWindow)DataStore.instance.Get("popup_info");
   }

   public static void showAllInfos() {
      // Clears the current popup, then creates a panel for each object asset whose name starts
      // with Info_.
      setCurrent(null);

      for(AssetNode node : GameAssets.instance.assetData.GetNodes("object")) {
         if (node.name.startsWith("Info_")) {
            PopupPanel.getOrCreate(node.name);
         }
      }

   }

   public static void showWarning() {
      getCurrent().root.FindIActor("warning").RunAction("run");
   }

   public static void showRootInfo() {
      if (getCurrent() == null) return;

      PopupPanel.getOrCreate(getCurrent().root.GetIRoot().name).playShow();
   }

   public static void showIfNamed(String name) {
      if (getCurrent() == null) return;

      String curName = getCurrent().root.name;
      if (!name.equals(curName)) return;

      PopupPanel.getOrCreate(curName).playShow();
   }

   protected static void setCurrent(PopupWindow current) {
      DataStore.instance.XPut("popup_info", current);
   }

   public void hide() {
      DataStore.instance.remove("obDrag_cancel");
      // The current entry is cleared first, so the unselect and close steps below already see no
      // open popup.
      setCurrent(null);
      if (root.GetActor().getStage() != null) {
         root.RunAction("preHide");
      }
      root.iParam.Run("unselect");
      root.FindIActor("info").Run("close");
   }

   protected void onHide() {
   }

   protected void onShow() {
      DataStore.instance.remove("obDrag_cancel");
      // The drag cancel entry is dropped even when this popup is already current.
      if (getCurrent() == this) return;

      if (getCurrent() != null) {
         getCurrent().hide();
      }

      setCurrent(this);
   }
}
