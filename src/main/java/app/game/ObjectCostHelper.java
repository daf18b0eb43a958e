/*
 * Prices buildable objects from their price_* parameters and applies those prices to a player's
 * color actor. initCostList stores an object's price keys as costList. Later calls scale each
 * listed price with getCostAmount and then test the player's stock, subtract or refund it, or fill
 * a table of cost columns. The make and cancel closures set the object's level before pricing, so
 * amounts match the level being made or cancelled.
 */
package app.game;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;
import JalneTor.IObject.IActor.ITable;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;

import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.StringHelper;

import game.GameState;
import game.GridLayer;

public class ObjectCostHelper extends GridLayer {
   /**
    * These are the production keys tested by updateCollectTable; the text after the underscore
    * names the table column, so count_wood fills column wood.
    */
   private static final Array<String> resourceCountKeys = Array.with("count_meat", "count_wood", "count_gold");

   public static void refreshCostVisibility(IActor object) {
      // Only a positive result is cached, so a hidden object is tested again on the next call.
      if ((Boolean)object.iParam.Get("checked_cost", false)) return;

      if (GridLayer.current.colorNames.contains(object.name, false)) {
         object.GetActor().setVisible(false);
      } else {
         String type = (String)object.iParam.Get("type");
         int obLevel = (Integer)object.iParam.Get("level");
         boolean visible = true;
         // Level 1 or lower stays visible without a price check; higher levels first reprice the
         // shared tool actor of that type at the object's level.
         if (obLevel > 1) {
            IActor obTool = GridLayer.current.gameRoot.FindIActor(type);
            obTool.iParam.XPut("level", obLevel);
            obTool.Run("set_level");
            visible = ObjectCostHelper.canAffordCost(obTool);
         }

         object.GetActor().setVisible(visible);
         object.iParam.XPut("checked_cost", visible);
      }
   }

   private static Array<String> collectPriceKeys(IActor object) {
      Array<String> priceKeys = new Array<>();

      for(String key : object.iParam.GetMap().keys()) {
         if (key.startsWith("price")) {
            priceKeys.add(key);
         }
      }

      // Moves price_slot to the front so the reverse below puts it last: [price_wood, price_slot,
      // price_gold] becomes [price_slot, price_wood, price_gold] and then [price_gold, price_wood,
      // price_slot].
      if (priceKeys.removeValue("price_slot", false)) {
         priceKeys.insert(0, "price_slot");
      }

      priceKeys.reverse();
      return priceKeys;
   }

   private static int getCostAmount(IActor object, String key) {
      Number price = (Number)object.iParam.Get(key);
      float scale = (Float)object.iParam.Get("scale_price", 0.0F);
      // With a scale, the price grows with the actor count of the layer named after the object: 4
      // actors, price 50 and scale 0.5 give (int)(200 * 0.5) = 100, truncated toward zero.
      if (scale > 0.0F) {
         int count = findLayer(object.name).actors.size;
         return (int)((float)(count * price.intValue()) * scale);
      } else {
         return price.intValue();
      }
   }

   private static boolean canAffordCost(IActor object) {
      Array<String> costList = object.iParam.Get("costList");
      IActor color = current.yourColor;

      // Slot keys are checked here too (price_slot reads field slot), while applyCostDelta skips
      // them; a price of zero or less is never checked.
      for(String key : costList) {
         int price = getCostAmount(object, key);
         String resourceKey = key.replace("price_", "");
         if (price > 0) {
            int have = (Integer)color.iParam.Get(resourceKey, 0);
            int totalSpent = (Integer)color.iParam.Get(resourceKey + "_total", 0);
            // Spendable stock is the field minus its _total field: wood 300 with wood_total 120
            // leaves 180, which fails a price of 200.
            if (have - totalSpent < price) {
               return false;
            }
         }
      }

      return true;
   }

   public static void payObjectCost(String type) {
      applyCostDelta((String)DataStore.instance.Get("your_color"), type, true);
   }

   protected static void applyCostDelta(String colorName, String objectName, boolean isPay) {
      IGroup palette = current.worldRoot.FindIGroup("colors");
      IActor color = palette.FindIActor(colorName);
      IActor object = current.gameRoot.FindIActor(objectName);
      Array<String> costList = object.iParam.Get("costList");

      for(String key : costList) {
         // Keys containing slot are priced elsewhere but never charged or refunded here.
         if (!key.contains("slot")) {
            int cost = getCostAmount(object, key);
            String field = key.replace("price_", "");
            int current = (Integer)color.iParam.Get(field);
            // Paying subtracts and refunding adds the same scaled amount, so at an unchanged level
            // and layer size the two cancel out.
            color.iParam.XPut_RunEvent(field, isPay ? current - cost : current + cost);
         }
      }

   }

   public static void updateCollectTable(IActor building, IGroup collect) {
      Array<String> production = new Array<>();

      for(String key : resourceCountKeys) {
         // Each production value must be stored as a Float. refreshCostTable truncates it to int,
         // so a value between 0 and 1 passes this filter but leaves its column untouched.
         if ((Float)building.iParam.Get(key) > 0.0F) {
            production.add(key);
         }
      }

      ITable table = (ITable)collect.FindIGroup("collect").Obtain("table");
      refreshCostTable(table, building, production);
      table.Do("collect");
   }

   private static void initCostMaker(IActor object, IGroup root) {
      // Setup is skipped only when both set_cost and save_cost are set; without save_cost the
      // table and closures are rebuilt on every call.
      if ((Boolean)root.iParam.Get("set_cost", false) && (Boolean)root.iParam.Get("save_cost", false)) return;

      Array<String> costList = object.iParam.Get("costList");
      int obLevel = (Integer)root.GetIParent().iParam.Get("level");
      object.iParam.XPut("level", obLevel);
      object.RunAction("set_level");
      ITable table = root.FindITable("table");
      refreshCostTable(table, object, costList);
      // The action name carries the table actor's child count, so three children run size3.
      root.RunAction("size" + table.GetTable().getChildren().size);
      // The color is captured here, so the stored resolve and cancel closures keep charging this
      // color even if your_color changes later.
      String colorName = (String)DataStore.instance.Get("your_color");
      object.iParam.XPut("checkCost", (AppUtils.ResultAction<Object>)() -> ObjectCostHelper.checkCostAffordable(object));
      object.iParam.SetRun("resolveCost", () -> ObjectCostHelper.resolveCostAction(colorName, object));
      object.iParam.SetRun("cancelCost", () -> ObjectCostHelper.cancelCostAction(colorName, object));
      root.iParam.XPut("set_cost", true);
   }

   public static void initCostMakerFromParent(IGroup root) {
      GameState currentBattle = current;
      if (currentBattle == null) return;

      String type = (String)root.GetIParent().iParam.Get("type");
      IActor object = currentBattle.gameRoot.FindIActor(type);
      initCostMaker(object, root);
   }

   private static void refreshCostTable(ITable table, IActor object, Array<String> costList) {
      Array<Actor> changedColumns = new Array<>();

      for(String resource : costList) {
         int needed = getCostAmount(object, resource);
         // The column is named by the text between the first and second underscore, so price_gold
         // selects gold; missing columns and zero costs are skipped and left out of RefreshGrid.
         IActor column = table.GetIActor(resource.split("_")[1]);
         if (column != null && needed > 0) {
            column.iParam.XSet_RunEvent("count", needed);
            changedColumns.add(column.GetActor());
         }
      }

      table.RefreshGrid(changedColumns);
   }

   public static void initCostList(IActor obTemplate) {
      // Keys are read after level 3 is applied, so costList holds the price keys present at that
      // level; an object with none gets no costList entry.
      obTemplate.iParam.XPut("level", 3);
      obTemplate.RunAction("set_level");
      Array<String> costList = collectPriceKeys(obTemplate);
      if (costList.isEmpty()) return;

      obTemplate.iParam.XPut("costList", costList);
   }

   private static void bindMakeAction(IActor maker, IGroup obAction) {
      String type = (String)maker.iParam.Get("type");
      int obLevel = (Integer)maker.iParam.Get("level");
      obAction.iParam.XPut("type", type);
      obAction.iParam.XPut("level", obLevel);
      IActor object = current.gameRoot.FindIGroup(type);
      // The closures capture the level read now, so a later level change on the maker does not
      // alter these bound actions.
      obAction.iParam.SetRun("make", () -> ObjectCostHelper.makeObject(object, maker, obLevel));
      obAction.iParam.SetRun("cancel", () -> ObjectCostHelper.cancelMake(maker, object, obLevel));
   }

   public static void updateUpgradeButton(IGroup obAction) {
      IActor obType = (IActor)obAction.GetIRoot().iParam.Get("object");
      IActor maker = (IActor)obAction.iParam.Get("maker");
      if (isDone(obType)) {
         int obLevel = (Integer)obType.iParam.Get("level");
         int makeLevel = (Integer)maker.iParam.Get("level");
         // Upgrade shows once the object's level reaches the maker's level; it stays hidden while
         // isDone is false.
         obAction.GetActor().setVisible(obLevel >= makeLevel);
      } else {
         obAction.GetActor().setVisible(false);
      }

      bindMakeAction(maker, obAction);
   }

   public static void updateBuildButton(IGroup obAction) {
      IActor obType = obAction.GetIRoot().IParentFind("object");
      IActor maker = (IActor)obAction.iParam.Get("maker");
      maker.iParam.XPut("type", obType.name);
      if (isDone(obType)) {
         int obLevel = (Integer)obType.iParam.Get("level");
         int makeLevel = (Integer)maker.iParam.Get("level");
         // Build shows only for the next level, so an object at level 2 shows the maker for level
         // 3.
         obAction.GetActor().setVisible(makeLevel == obLevel + 1);
      } else {
         obAction.GetActor().setVisible(false);
      }

      bindMakeAction(maker, obAction);
   }

   private static Object checkCostAffordable(IActor object) {
      return canAffordCost(object);
   }

   private static void resolveCostAction(String colorName, IActor object) {
      applyCostDelta(colorName, object.name, true);
   }

   private static void cancelCostAction(String colorName, IActor object) {
      applyCostDelta(colorName, object.name, false);
   }

   private static void makeObject(IActor object, IActor maker, int level) {
      if (object == null) return;

      boolean isUpgrade = maker.GetIParent().name.equals("upgrade");
      // An upgrade whose make_t is still positive is ignored; make_t is only set below when
      // GridLayer.muted is false.
      if (isUpgrade && (Float)maker.iParam.Get("make_t", 0.0F) > 0.0F) return;

      AppUtils.ResultAction<Boolean> action = (AppUtils.ResultAction)object.iParam.Get("checkCost");
      // The level is applied before checkCost, so the test and the charge both use this level's
      // prices.
      object.iParam.XPut("level", level);
      object.Run("set_level");
      int obServer = (Integer)object.iParam.Get("price_slot");
      // For upgrades, price_slot is zeroed for the check and the charge, then restored to its
      // saved value at the end.
      if (isUpgrade) {
         object.iParam.XPut("price_slot", 0);
      }

      if ((Boolean)action.Run()) {
         object.iParam.Run("resolveCost");
         maker.RunAction("make");
         if (!GridLayer.muted) {
            maker.iParam.XPut("make_t", 0.1F);
         }
      } else {
         PopupWindow.showWarning();
      }

      if (isUpgrade) {
         object.iParam.XPut("price_slot", obServer);
      }

   }

   private static void cancelCostResolve(IActor object) {
      object.iParam.Run("cancelCost");
   }

   private static void cancelMake(IActor maker, IActor object, int level) {
      // Refunds once per make_count (default 1) at the bound level, so make_count 3 refunds three
      // full costs.
      int makeCount = (Integer)maker.iParam.Get("make_count", 1);
      maker.RunAction("cancel");
      object.iParam.XPut("level", level);
      object.Run("set_level");
      StringHelper.repeat(makeCount, () -> ObjectCostHelper.cancelCostResolve(object));
   }
}
