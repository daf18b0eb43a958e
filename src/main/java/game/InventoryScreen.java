/*
 * Builds the inventory popup from a bag saved as JSON text under "bag_item". Each child object of
 * the bag becomes an ItemSlot, a clone of the matching template placed in the popup's "table"
 * grid. Changes to a slot's "total" or "new" param are written back into its JSON node. The reward
 * screens show rewards taken from the screen named in their "fromScreen" param, and collecting a
 * reward adds its amount to the slot with the same key. Data listeners attach "use" runs that open
 * boxes, spend resources or arm a drag source, and the "notify_" flags are recomputed from the
 * slots.
 */
package game;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;
import JalneTor.IObject.IActor.ITable;
import JalneTor.IObject.IComponent.IComponent;

import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.GameAssets;
import app.assets.JsonSerializer;
import app.assets.PopupPanel;

import app.items.ItemUtils;

import app.game.PopupWindow;

import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

public class InventoryScreen {

    /**
     * Set by the constructor. ItemSlot and the static reward and box handlers reach the screen
     * only through it, so a screen must exist before any of them runs.
     */
    private static InventoryScreen instance;
    private final IGroup root;
    private final ITable grid;
    /**
     * One child object per item key; slots update it in place and saveBag writes it out.
     */
    private final JsonValue warehouse;
    private final IGroup itemTemplate;
    private IActor selected;

    public InventoryScreen() {
        instance = this;
        warehouse = loadBag();
        itemTemplate = (IGroup) GameAssets.instance.getObject("ref_typeItem");
        DataStore.instance.addDataListener("newItem", (AppUtils.Consumer<IActor>) ItemSlot::new);

        DataStore.instance.SetRun("inventory_onshow", this::onInventoryShow);
        DataStore.instance.addDataListener("newLuckyBox", LuckyBoxController::new);
        DataStore.instance.addDataListener("use_drag", this::bindUse);
        DataStore.instance.addDataListener("use_res", this::useRes);
        DataStore.instance.addDataListener("use_key", this::useKey);
        bindScreen("ItemCollection");
        bindScreen("ChestReward");

        PopupPanel pp = PopupPanel.getOrCreate("Inventory");
        pp.setNeverHide(true);
        pp.setChangeListener("startShow", "all_item", this::onInventoryShow);
        root = pp.group;
        grid = root.FindITable("table");

        // Runs only after root and grid are assigned, because each ItemSlot clones from
        // itemTemplate, attaches to grid and registers itself on root.
        for (JsonValue n : warehouse) {
            new ItemSlot(n);
        }
        DataStore.instance.XPut("game_disable", 0);
        DataStore.instance.addDataListener("newNotify_Online", this::bindOnlineNotify);
        registerNotifications();
    }

    private void useKey(IActor actor) {
        actor.iParam.SetRun("use", () -> InventoryScreen.openBox(actor));
    }

    private void useRes(IActor actor) {
        // Items whose key starts with "key_" are treated as keys and open a box; every other item
        // goes through the UseItem popup.
        if (((String)actor.iParam.Get("key")).startsWith("key_")) {
            useKey(actor);
            return;
        }
        actor.iParam.SetRun("use", () -> useItemSelect(actor));

    }

    private static void refreshRewards(PopupPanel pp, ITable grt) {
        pp.group.GetActor().clearActions();
        PopupPanel from = PopupPanel.getOrCreate((String) pp.group.iParam.Get("fromScreen"));
        // Unless the source screen sets "copy_rewards" to false, the grid shows detached clones
        // carrying the same "amount", and the originals stay in their place.
        boolean newCopy = (Boolean) from.group.iParam.Get("copy_rewards", Boolean.TRUE);
        com.badlogic.gdx.utils.Array<IActor> rs = from.group.iParam.Get("rewards");
        // The original reward list is stored, not the clones, so "collect" later runs on the
        // source actors.
        pp.group.iParam.XPut("rewards", rs);
        com.badlogic.gdx.utils.Array<com.badlogic.gdx.scenes.scene2d.Actor> as = new com.badlogic.gdx.utils.Array<>();
        for (IActor rw : rs) {
            com.badlogic.gdx.scenes.scene2d.Actor child;
            if (newCopy) {
                IActor copy = (IActor) rw.Clone();
                copy.SetIRoot(null);
                copy.Refresh();
                copy.iParam.XPut_RunEvent("amount", rw.iParam.Get("amount"));
                child = copy.GetActor();
            } else {
                child = rw.GetActor();
            }
            as.add(child);
        }
        grt.RefreshGrid(as);
    }

    private static void collectRewards(PopupPanel pp) {
        // The list is cleared after collecting, so a second "collect" finds null and does nothing.
        if (pp.group.iParam.Get("rewards") == null) return;
        for (IActor it : (com.badlogic.gdx.utils.Array<IActor>) pp.group.iParam.Get("rewards")) {
            it.Run("collect");
        }
        instance.saveBag();
        pp.group.iParam.XPut("rewards", null);
    }

    private Object consumeItem(IActor item) {
        item.iParam.XAdd_RunEvent("total", -1);
        saveBag();
        // The result is returned boxed as an Object: for example, a total of 1 drops to 0 and
        // yields false, meaning none remain.
        return ((Integer) item.iParam.Get("total", 0)) > 0;
    }

    private void useItem(IActor item) {
        // Outside an active game the UseInGame popup is shown instead, and nothing is consumed.
        if (!GridLayer.active) {
            PopupPanel.getOrCreate("UseInGame").playShow();
            return;
        }
        IActor ref = this.getSlot(item);
        // Each use from the drag source consumes one from the slot with the item's key, not from
        // the dragged actor itself.
        ItemUtils.getDragSource(item).iParam.XPut("use_item", (AppUtils.ResultAction<Object>) () -> consumeItem(ref));
        PopupPanel.getOrCreate("Inventory").playHide();
    }

    private static void openBox(IActor actor) {
        // Only "key_box" opens LuckyBox; every other key opens ChestBox.
        String box = ((String) actor.iParam.Get("key")).equals("key_box") ? "LuckyBox" : "ChestBox";
        PopupPanel.getOrCreate("Inventory").playHide();
        PopupPanel.getOrCreate(box).playShow();
    }

    private void applyUseItem(IActor item) {
        int count = (int) PopupPanel.getOrCreate("UseItem").group.iParam.Get("count");
        ResourceGroup rg = (ResourceGroup) GridLayer.findLayer("blue");
        // The resource name is the part after the first underscore, so type "res_wood" adds count
        // to "wood". A type without an underscore makes the index 1 throw.
        rg.addCount(((String) item.iParam.Get("type")).split("_")[1], count);
        getSlot(item).iParam.XAdd_RunEvent("total", -count);
        saveBag();
    }

    private void useItemSelect(IActor item) {
        PopupPanel pp;
        if (!GridLayer.active) {
            pp = PopupPanel.getOrCreate("UseInGame");
        } else {
            // The popup's "use" run is rebound on every selection, so it always applies to the
            // item chosen last.
            PopupPanel.getOrCreate("UseItem").group.iParam.XPut("obSelect", item);
            PopupPanel.getOrCreate("UseItem").group.iParam.SetRun("use", () -> applyUseItem(item));
            pp = PopupPanel.getOrCreate("UseItem");
        }
        pp.playShow();
    }

    private void registerNotifications() {
        DataStore.instance.XPut_RunEvent("notify_bag", anyNewItem());
        DataStore.instance.XPut_RunEvent("notify_box", hasBoxes());
        DataStore.instance.XPut_RunEvent("notify_key", hasKeys());
    }

    private boolean hasNewItem(String key) {
        // True when the slot for key exists and holds a positive total; the "new" flag is not
        // consulted.
        final IActor slot = instance.grid.GetIActor(key);
        if (slot == null) return false;
        return ((int) slot.iParam.Get("total", 0)) > 0;
    }

    public static void bindScreen(String key) {
        PopupPanel pp = PopupPanel.getOrCreate(key);
        pp.setNeverHide(true);
        ITable grt = pp.FindITable("table");
        // Rewards are rebuilt before each show, so the grid reflects the source screen's current
        // list.
        pp.setChangeListener("preShow", "all_item", () -> refreshRewards(pp, grt));
        pp.group.iParam.SetRun("collect", () -> collectRewards(pp));

    }

    public static class LuckyBoxController {
        public LuckyBoxController(IGroup group) {
            final com.badlogic.gdx.utils.Array<IActor> itemList = group.iParam.Get("itemList");
            IActor ob = group.FindIActor("cover");
            group.iParam.SetChangeEvent("count", "all_item", () -> updateIndex(group, itemList, ob));
            group.iParam.SetRun("finalCount", () -> finalSelect(group, ob));
        }

        private static void updateIndex(IGroup group, com.badlogic.gdx.utils.Array<IActor> itemList, IActor ob) {
            // The index wraps around the item list: with 4 items, count 9 gives index 1. The cover
            // only updates when the index differs from "preIndex", which starts at -1. An empty
            // itemList makes the modulo throw.
            int idx = ((int) group.iParam.Get("count", 0)) % itemList.size;
            int preIdx = (int) group.iParam.Get("preIndex", -1);
            if (idx != preIdx) {
                group.iParam.XPut("preIndex", idx);

                ob.iParam.XPut("obItem", itemList.get(idx));
                ob.Do("select");
            }
        }

        private static void finalSelect(IGroup group, IActor ob) {
            com.badlogic.gdx.utils.Array<IActor> rewards = group.iParam.Get("rewards");
            // The final pick always shows the first reward, so "rewards" must hold at least one.
            ob.iParam.XPut("obItem", rewards.get(0));
            ob.Run("final_select");
        }
    }

    private JsonValue loadBag() {
        JsonValue n = JsonSerializer.loadJson(DataStore.getValueOr("bag_item", ""));
        // When nothing usable is stored, loadJson's null result is replaced by an empty object, so
        // the constructor's loop creates no slots.
        return n != null ? n : new JsonValue(JsonValue.ValueType.object);
    }

    private boolean anyNewItem() {
        for (com.badlogic.gdx.scenes.scene2d.Actor actor : instance.grid.GetTable().getChildren()) {
            // A child with no "new" param counts as not new.
            if ((boolean) IActor.GetIActor(actor).iParam.Get("new", Boolean.FALSE))
                return true;
        }
        return false;
    }

    private boolean hasBoxes() {
        return hasNewItem("key_box");
    }

    private boolean hasKeys() {
        for (String t : com.badlogic.gdx.utils.Array.with(new String[]{"wood", "silver", "gold"})) {
            if (hasNewItem("key_" + t)) return true;
        }
        return false;
    }

    private void onInventoryShow() {
        PopupWindow.close();
        root.FindActor("info").setVisible(false);
        // With an empty grid nothing is selected, and the previous selection stays in place.
        if (grid.GetTable().getChildren().size <= 0) return;
        selectItem(IActor.GetIActor(grid.GetTable().getChild(0)));
    }

    private void runSelectAction(String key) {
        // The same action also runs on the info panel's "item_" view that matches the selection's
        // itemType.
        selected.RunAction(key);
        String itemType = (String) selected.iParam.Get("itemType");
        root.FindIGroup("info").FindIActor("item_" + itemType).RunAction(key);
    }

    private void saveBag() {
        // The minimal output type keeps the stored JSON compact.
        DataStore.setString("bag_item", instance.warehouse.toJson(JsonWriter.OutputType.minimal));
    }

    private void bindOnlineNotify(IActor actor) {
        ITable table = (ITable) actor.IParentFind("table");
        // The flag is recomputed on every frame through Update, as well as when the group
        // refreshes. It is true when any row of the table shows a visible "btCollect".
        actor.iComponents.Add(new IComponent("update_notify") {
            @Override
            public void IGroupRefresh() {
                actor.RunAction("check_time");

                updateOnline();
            }

            @Override
            public void Update(float dt) {
                updateOnline();
            }

            private void updateOnline() {
                DataStore.instance.XPut_RunEvent("notify_online", hasVisibleCollect());
            }

            private boolean hasVisibleCollect() {
                for (Object child : table.iMap.list) {
                    if (((IGroup) child).FindActor("btCollect").isVisible()) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void selectItem(IActor item) {
        if (this.selected != null) {
            runSelectAction("reset");
        }
        this.selected = item;
        root.iParam.XPut("obSelect", item);
        root.FindIGroup("info").RunAction("setInfo");
        runSelectAction("select");
        // Clearing "new" fires onNewChanged, which writes the flag into the bag and refreshes the
        // notification flags.
        item.iParam.XPut_RunEvent("new", false);

    }

    private void bindUse(IActor actor) {
        actor.iParam.SetRun("use", () -> useItem(actor));
    }

    public IActor getSlot(IActor item) {
        String key = (String) item.iParam.Get("key");
        return grid.FindIActor(key);
    }

    public static class ItemSlot {
        private final String key;
        private final IActor actor;

        /**
         * Wraps an actor that carries an item key, such as a reward. If the bag has no entry for
         * that key, one is created along with a grid slot. "collect" adds this actor's amount to
         * that slot, and "item" points at the slot.
         */
        public ItemSlot(IActor source) {
            actor = source;
            key = (String) source.iParam.Get("key");
            ensureData();
            source.iParam.SetRun("collect", this::onCollect);
            IActor ref = instance.grid.GetIActor(key);
            source.iParam.XPut("item", ref);

        }

        private void updateNotice(JsonValue n) {
            boolean val = n.getBoolean("new");
            actor.IGroup().FindIActor("noti").Run(val ? "on" : "off");
        }

        private void onCollect() {
            final IActor slot = instance.grid.GetIActor(key);
            int amount = (int) actor.iParam.Get("amount");
            // The event fires the slot's onTotalChanged, which may reveal the slot and mark it
            // new.
            slot.iParam.XAdd_RunEvent("total", amount);
        }

        private void ensureData() {
            if (instance.warehouse.get(key) == null) {
                new ItemSlot(createData());
            }
        }

        private JsonValue createData() {
            JsonValue n = new JsonValue(JsonValue.ValueType.object);
            n.addChild("key", new JsonValue(key));
            n.addChild("total", new JsonValue((int) actor.iParam.Get("total", 0)));
            n.addChild("level", new JsonValue((int) actor.iParam.Get("level", 1)));
            // Missing params default to total 0, level 1 and "pawn" for both type and itemType;
            // new starts as true.
            n.addChild("type", new JsonValue(actor.iParam.Get("type", "pawn")));
            n.addChild("itemType", new JsonValue(actor.iParam.Get("itemType", "pawn")));
            n.addChild("new", new JsonValue(true));
            // addChild names the node after key, and the JsonValue constructor of ItemSlot reads
            // that name back as the slot's key.
            instance.warehouse.addChild(key, n);
            return n;
        }

        private void onTotalChanged(JsonValue n) {
            boolean visible = actor.GetActor().isVisible();
            int total = (int) actor.iParam.Get("total");
            // Only the in-memory node changes here; the bag reaches storage on the next saveBag.
            n.get("total").set(total, null);
            // Visibility follows total > 0. When it flips, the grid is laid out again and the
            // first slot is reselected.
            if ((total > 0) != visible) {
                actor.GetActor().setVisible(total > 0);
                instance.grid.RefreshLayout();
                instance.onInventoryShow();
            }
            // A slot going from hidden to a positive total, for example 0 to 3 after a collect, is
            // flagged new.
            if (!visible && total > 0) {
                actor.iParam.XPut_RunEvent("new", true);
            }
        }

        private void onNewChanged(JsonValue n) {
            boolean newFlag = (boolean) actor.iParam.Get("new");
            n.get("new").set(newFlag);
            updateNotice(n);
            instance.registerNotifications();
        }

        private void onClick() {
            instance.selectItem(actor);
        }

        public ItemSlot(JsonValue n) {
            String itemType = n.getString("itemType");
            // The template child named by the entry's itemType is cloned, so the template must
            // contain an actor for every itemType stored in the bag.
            actor = (IActor) instance.itemTemplate.FindIActor(itemType).Clone();

            for (JsonValue prop : n) {
                // Every JSON field, including total and level, is stored in dataMap as its string
                // form.
                actor.iParam.dataMap.put(prop.name, prop.asString());
            }
            key = n.name;
            actor.name = key;
            actor.SetIParent(instance.grid);
            actor.Refresh();
            instance.grid.iMap.Add(actor);
            actor.iParam.SetChangeEvent("total", () -> onTotalChanged(n));
            actor.iParam.SetChangeEvent("new", () -> onNewChanged(n));
            // Firing "total" once at creation sets the slot's visibility and new flag from the
            // stored total.
            actor.iParam.RunEvent("total");
            actor.Click(this::onClick);
            instance.root.iParam.XPut(key, actor);
            updateNotice(n);
        }

    }
}
