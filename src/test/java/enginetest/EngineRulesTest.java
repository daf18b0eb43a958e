/*
 * Checks the engine's action and param rules on groups loaded from prefab JSON written inline.
 * Each test builds a group with group(), runs actions by name through RunAction or DoAction, and
 * reads the results back from the group's iParam, from DataStore or from preferences. Actions run
 * as Sequence only take effect when the group's actor acts, so several tests assert a value before
 * and after act(0).
 */
package enginetest;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector2;

import JalneTor.IObject.IActor.IActor;
import JalneTor.IObject.IActor.IGroup;
import JalneTor.IObject.IComponent.IComponent;
import JalneTor.IObject.IParam;
import app.assets.AppUtils;
import app.assets.DataStore;
import app.assets.JsonSerializer;

/** The rules that the jobs rest on: checks, conditions, put actions, params, components. */
public class EngineRulesTest {
	/**
	 * The fourth argument is appended raw inside the object, so it must be empty or begin with a
	 * comma, as ",type:String" does.
	 */
	static final String PUT = "{class:JalneTor.IObject.IAction.IPutAction,name:%s,param:%s,stValue:\"%s\"%s}";

	@BeforeClass
	public static void setUp() throws Exception {
		EngineJobsTest.boot();
	}

	static String put(String name, String param, String value, String more) {
		return String.format(PUT, name, param, value, more);
	}

	/** A group built from prefab JSON (params as text, actions, children) the way the program builds one. */
	static IGroup group(String params, String actions, String children) {
		// Param values go in as quoted text such as hp:\"3\", yet expressions such as hp-1 still
		// use them as numbers.
		IGroup group = JsonSerializer.loadAs("{class:JalneTor.IObject.IActor.IGroup,name:g,iParam:{dataMap:{" + params
				+ "}},iActions:{list:[" + actions + "]},iMap:{list:[" + children + "]}}");
		group.SetIRoot(null);
		group.Refresh();
		return group;
	}

	@Test
	public void checkRunsTheBranchItsConditionsChoose() {
		// The check's iMap holds the condition at index 0, the branch that puts res 1 at index 1
		// and the branch that puts res 2 at index 2. The format slots are name, extra check
		// fields, param, type, stValue and extra condition fields.
		String check = "{class:JalneTor.IObject.IAction.ICheck,name:%s%s,iMap:{list:[{param:%s,type:%s,stValue:\"%s\"%s},"
				+ "{iMap:{list:[" + put("t", "res", "1", "") + "]}},{iMap:{list:[" + put("f", "res", "2", "") + "]}}]}}";
		// A nested condition on the child kid: the outer condition only counts as true while kid's
		// mode is not idle, as the two runs of "ge" show.
		String and = ",iMap:{list:[{class:JalneTor.IObject.IAction.ICheck$Condition,paramActor:kid,param:mode,type:Unequal,stValue:idle}]}";
		IGroup g = group("hp:\"3\",res:\"0\"", String.format(check, "ge", "", "hp", "GreaterOrEqual", "hp-1", and) + ","
				+ String.format(check, "queued", ",runType:Sequence", "x", "Equal", "0", "") + ","
				+ String.format(check, "global", "", "gold", "Less", "10", ",paramType:Global"), "{class:JalneTor.IObject.IActor.IActor,name:kid}");
		g.FindIActor("kid").iParam.XPut("mode", "run");
		// hp is 3, so hp >= hp-1 holds, and kid's mode "run" is not idle, so the true branch puts
		// res 1.
		g.RunAction("ge");
		assertEquals(1, (int) g.iParam.Get("res"));
		g.FindIActor("kid").iParam.XPut("mode", "idle");
		// hp is unchanged, but kid is now idle, so the nested condition fails and the false branch
		// puts 2.
		g.RunAction("ge");
		assertEquals(2, (int) g.iParam.Get("res"));
		// With runType Sequence the check is only queued: res keeps 2 until the actor acts. Then
		// x, which was never put, still passes Equal 0.
		g.RunAction("queued");
		assertEquals(2, (int) g.iParam.Get("res"));
		g.GetActor().act(0);
		assertEquals(1, (int) g.iParam.Get("res"));
		// paramType Global reads gold from DataStore, here a ResultAction giving 12; 12 < 10
		// fails, so res goes from 1 back to 2.
		DataStore.instance.XPut("gold", (AppUtils.ResultAction<Object>) () -> 12);
		g.RunAction("global");
		assertEquals(2, (int) g.iParam.Get("res"));
	}

	@Test
	public void conditionRunsOrQueuesTheActionNamedAfterItsResult() {
		// The condition runs, or queues, the action named after it plus _true or _false, chosen by
		// hp > 2.
		String cond = "{class:JalneTor.IObject.IAction.ICondition,name:%s,param:hp,type:Greater,stValue:\"2\",runType:%s}";
		IGroup g = group("hp:\"3\"", String.format(cond, "now", "Immediate") + "," + String.format(cond, "later", "Sequence") + ","
				+ put("now_true", "res", "1", "") + "," + put("later_true", "res", "2", "") + "," + put("later_false", "res", "3", ""), "");
		// hp 3 > 2 and the condition is Immediate, so now_true puts res 1 at once.
		g.RunAction("now");
		assertEquals(1, (int) g.iParam.Get("res"));
		g.iParam.XPut("hp", 2);
		// hp 2 is not greater than 2, but Sequence waits: res stays 1 until act runs later_false,
		// which puts 3.
		g.RunAction("later");
		assertEquals(1, (int) g.iParam.Get("res"));
		g.GetActor().act(0);
		assertEquals(3, (int) g.iParam.Get("res"));
	}

	@Test
	public void callActionRunsHooksAndGlobalsAndCallsTheGameAndUnknownNamesDoNothing() {
		String call = "{class:JalneTor.IObject.IAction.ICallAction,name:%s,%s}", window = "className:app.game.PopupWindow";
		IGroup g = group("", String.join(",", String.format(call, "ping", "paramActor:kid,stValue:ping"),
				String.format(call, "run", "kind:Global,stValue:g_run"), String.format(call, "take", "kind:Global,paramActor:kid,stValue:g_take"),
				String.format(call, "window", "kind:New," + window), String.format(call, "owner", "kind:Static,stValue:closeIfOwner," + window),
				String.format(call, "noAction", "stValue:none"), String.format(call, "noGlobal", "kind:Global,stValue:none"),
				String.format(call, "noMethod", "kind:Static,stValue:none," + window), String.format(call, "noClass", "kind:New,className:game.None")),
				"{class:JalneTor.IObject.IActor.IActor,name:kid,iActions:{list:[" + put("ping", "res", "1", "") + "]}},"
						+ "{class:JalneTor.IObject.IActor.IGroup,name:info}");
		IActor kid = g.FindIActor("kid");
		List<Object> seen = new ArrayList<>();
		// Calling ping on kid runs this hook and also kid's own action named ping, as seen and
		// kid's res both show.
		kid.iParam.SetRun("ping", () -> seen.add("hook"));
		DataStore.instance.SetRun("g_run", () -> seen.add("run"));
		// The take call hands kid itself to g_take's data listener, which is why kid appears in
		// seen.
		DataStore.instance.addDataListener("g_take", seen::add);
		g.iParam.SetRun("unselect", () -> seen.add("closed"));
		// The four calls with unknown names reach no hook, listener or class, so they add nothing
		// to seen, and none of them throws.
		for (String name : new String[] {"ping", "run", "take", "noAction", "noGlobal", "noMethod", "noClass", "window"}) g.RunAction(name);
		// The Static closeIfOwner call comes after onShow and runs the group's unselect hook,
		// which gives the last entry "closed".
		g.iParam.Run("onShow");
		g.RunAction("owner");
		assertEquals(List.of("hook", "run", kid, "closed"), seen);
		assertEquals(1, (int) kid.iParam.Get("res"));
	}

	@Test
	public void putActionKindsAndTypes() {
		IGroup g = group("a:\"2\",n:\"1.5\",name:\"Bo\"",
				put("bind", "sum", "a*10", "") + "," + put("global", "g", "a+1", ",kind:Global,setType:Put") + ","
						+ put("text", "say", "hi {name}", ",type:String") + "," + put("odd", "flag", "a", ",type:Bool") + ","
						+ put("vec", "v", "(a,3)", ",type:Vector2") + "," + put("who", "kid", "child", ",type:IActor") + ","
						+ put("run", "hook", "bind", ",type:Run") + "," + put("watch", "a", "odd", ",type:AddEvent") + ","
						+ put("set", "n", "7", ",setType:Set") + "," + put("pref", "p_level", "a", ",kind:Pref") + ","
						+ put("unwatch", "a", "watch", ",type:String,setType:RemoveEvent"),
				"{class:JalneTor.IObject.IActor.IActor,name:child}");
		// Every put except unwatch runs, in this order. After them, run makes hook run bind, and
		// watch makes a change of a run odd.
		for (String action : new String[] {"bind", "global", "text", "odd", "vec", "who", "run", "watch", "set", "pref"})
			g.RunAction(action);
		// With a = 2: sum = 2*10 = 20, global g = 2+1 = 3, say = "hi Bo", flag false, v = (2,3),
		// kid is the child, n is set to 7f, and the preference holds the text "2".
		assertEquals(List.of(20, 3, "hi Bo", false, new Vector2(2, 3), g.FindIActor("child"), 7f, "2"), List.<Object>of(g.iParam.Get("sum"),
				DataStore.instance.Get("g"), g.iParam.Get("say"), g.iParam.Get("flag"), g.iParam.Get("v"), g.iParam.Get("kid"),
				g.iParam.Get("n"), AppUtils.instance.getString("p_level", "")));
		// Puts with events: say follows name to "hi Al". At a = 3, watch reruns odd (flag true)
		// and bind reruns too (sum 30).
		g.iParam.XPut_RunEvent("name", "Al");
		g.iParam.XPut_RunEvent("a", 3);
		assertEquals(List.of("hi Al", true, 30), List.<Object>of(g.iParam.Get("say"), g.iParam.Get("flag"), g.iParam.Get("sum")));
		// unwatch removes watch from a, so flag keeps its true. XPut puts 5 without an event, and
		// the hook reruns bind, giving 50.
		g.RunAction("unwatch");
		g.iParam.XPut_RunEvent("a", 4);
		g.iParam.XPut("a", 5);
		g.iParam.Run("hook");
		assertEquals(List.of(true, 50), List.<Object>of(g.iParam.Get("flag"), g.iParam.Get("sum")));
		// Running pref after the global p_level became 9 keeps DataStore at 9 and stores "9" as
		// the preference, not the group's a of 5.
		DataStore.instance.XPut_RunEvent("p_level", 9);
		g.RunAction("pref");
		assertEquals(9, (int) DataStore.instance.Get("p_level"));
		assertEquals("9", AppUtils.instance.getString("p_level", ""));
	}

	@Test
	public void expressionsReadActorPropertiesAndComputedValues() {
		IGroup g = group("i_a:\"2\"", "", "");
		g.GetActor().setWidth(30);
		IParam p = g.iParam;
		// Reads the actor's width 30 over i_a 2, giving 15.
		assertEquals(15, p.GetNumberByString("width/i_a").intValue());
		// PrePut stores a supplier that is read at lookup, so the width of 8 set afterwards gives
		// 8+2 = 10.
		p.PrePut("lazy", () -> g.GetActor().getWidth());
		g.GetActor().setWidth(8);
		assertEquals(10, p.GetNumberByString("lazy+2").intValue());
	}

	@Test
	public void mainActAndDrawComponentsReplaceTheActorsOwn() {
		IGroup g = group("", put("move", "moved", "1", ""), "");
		List<String> calls = new ArrayList<>();
		for (String name : new String[] {"one", "two"})
			g.iComponents.Add(new IComponent(name) {
				@Override
				public void Update(float delta) {
					calls.add(name + ".update");
				}

				@Override
				public void Draw(Batch batch, float parentAlpha) {
					calls.add(name + ".draw");
				}
			});
		Batch batch = EngineJobsTest.stub(Batch.class, null);
		g.GetGGroup().SetTransformOff();
		g.DoAction("move");
		// With no main act or draw set, act runs both updates and the queued move (moved 1), and
		// draw runs both draws.
		g.GetActor().act(0);
		g.GetActor().draw(batch, 1);
		assertEquals(1, (int) g.iParam.Get("moved"));
		// With mains set, act runs only two's update, draw runs only one's draw, and the queued
		// move stays undone.
		g.iComponents.SetMainAct("two");
		g.iComponents.SetMainDraw("one");
		g.DoAction("move");
		g.iParam.XPut("moved", 0);
		g.GetActor().act(0);
		g.GetActor().draw(batch, 1);
		// "none" matches no component: act then calls no update and still does not run the move,
		// so moved stays 0.
		g.iComponents.SetMainAct("none");
		g.GetActor().act(0);
		assertEquals(0, (int) g.iParam.Get("moved"));
		assertEquals(List.of("one.update", "two.update", "one.draw", "two.draw", "two.update", "one.draw"), calls);
	}
}
