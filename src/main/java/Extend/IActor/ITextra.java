/*
 * Shows text through a textra TypingLabel whose content sits in a "text" variable inside the label
 * markup, so changing the text only swaps that variable. NewActor builds the label from the named
 * font's style, InitActor applies wrap, alignment, the style tag and the font scale and registers
 * the "text" change event, and SetText restarts typing with the new value. Size defaults to
 * "dw"/"dh", which Connect maps to the label's preferred width and height.
 */
package Extend.IActor;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.JsonValue;

import app.assets.GameAssets;
import app.assets.JsonHelper;
import app.assets.StoreUtils;

import com.github.tommyettinger.textra.TextraLabel;
import com.github.tommyettinger.textra.TypingLabel;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class ITextra extends IActor {
	public String font = "font";
	public String text = "text";
	public String style = "";
	public String alignment = "center";
	public float scale = 1; // Kích thuớc
	public boolean skipToEnd; // Hiện thị đầy đủ text
	public boolean wrap;

	@Override
	public JsonValue ToJson() {
		return JsonHelper.toJson(this);
	}

	@Override
	public TypingLabel GetActor() {
		return (TypingLabel) super.GetActor();
	}

	public ITextra() {
		// These size expressions resolve through the "dw" and "dh" entries that Connect registers.
		iSize.width = "dw";
		iSize.height = "dh";
	}

	protected static Label.LabelStyle GetStyle(String font) {
		Label.LabelStyle lb = new Label.LabelStyle(GameAssets.instance.getFont(font), Color.WHITE);
		return lb;
	}

	private void Scale(float val) {
		TextraLabel sText = GetActor();
		sText.getFont().scaleX = val;
		sText.getFont().scaleY = val;
		// Cell sizes come from the original sizes each time, so calls don't compound: scale 2 on a
		// 10-wide cell gives 20, then scale 3 gives 30, not 60.
		sText.getFont().cellWidth = sText.getFont().originalCellWidth * val;
		sText.getFont().cellHeight = sText.getFont().originalCellHeight * val;
	}

	@Override
	public void Connect() {
		super.Connect();
		iParam.PrePut("dw", () -> GetActor().getPrefWidth());
		iParam.PrePut("dh", () -> GetActor().getPrefHeight());
	}

	@Override
	public void InitActor() {
		super.InitActor();
		TypingLabel sText = GetActor();
		sText.setWrap(wrap);
		sText.setAlignment(StoreUtils.parseAlignment(alignment));

		sText.setVariable("text", iParam.XGetString(text));
		// With style "RED" the markup becomes "[RED]{VAR=text}", so later text changes only
		// replace the variable's value.
		sText.setText("[" + style + "]" + "{VAR=text}");
		Scale(scale);

		iParam.SetChangeEvent("text", () -> SetText((String) iParam.Get("text")));
		if (skipToEnd) {
			sText.skipToTheEnd();
		}
	}

	@Override
	protected Actor NewActor() {
		return new TypingLabel(text, GetStyle(font));
	}

	@Override
	public void RefreshContent() {
		SetText(iParam.XGetString(text));
	}

	@Override
	protected void RefreshCore() {
		// InitActor runs again, which reapplies layout, markup and scale and registers the "text"
		// change event again before BaseRefresh.
		InitActor();
		BaseRefresh();
	}

	public void SetText(String mtext) {
		TypingLabel sText = GetActor();
		// The width is saved before restart and set back afterwards, so the label keeps its width
		// across the restart.
		var width = sText.getWidth();
		sText.setVariable("text", mtext);
		sText.restart();
		sText.setWidth(width);
		if (skipToEnd) {
			sText.skipToTheEnd();
		}
	}
}
