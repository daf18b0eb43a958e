package Extend.IActor;

import JalneTor.IObject.IActor.IActor;

import com.badlogic.gdx.scenes.scene2d.ui.i_2;
import com.badlogic.gdx.utils.y_2;

import app.assets.GameAssets;
import app.assets.JsonHelper;
import app.assets.StoreUtils;

import s2.h_2;
import s2.s0_2;

import t1.b_2;

public class ITextra extends IActor {
	public String font = "font";
	public String text = "text";
	public String style = "";
	public String alignment = "center";
	public float scale = 1; // Kích thuớc
	public boolean skipToEnd; // Hiện thị đầy đủ text
	public boolean wrap;

	@Override
	public y_2 ToJson() {
		return JsonHelper.toJson(this);
	}

	@Override
	public s0_2 GetActor() {
		return (s0_2) super.GetActor();
	}

	public ITextra() {
		// Default size expressions resolve through the "dw"/"dh" params registered in Connect, so
		// the actor sizes to its preferred text size.
		iSize.width = "dw";
		iSize.height = "dh";
	}

	protected static i_2.a_2 GetStyle(String font) {
		i_2.a_2 lb = new i_2.a_2(GameAssets.instance.getTable(font), b_2.e);
		return lb;
	}

	private void Scale(float val) {
		h_2 sText = GetActor();
		sText.a().o = val;
		sText.a().p = val;
		sText.a().k = sText.a().m * val;
		sText.a().l = sText.a().n * val;
	}

	@Override
	public void Connect() {
		super.Connect();
		// Registered as lazy suppliers so the size is read from the label at evaluation time,
		// after text and scale are applied.
		iParam.PrePut("dw", () -> GetActor().getPrefWidth());
		iParam.PrePut("dh", () -> GetActor().getPrefHeight());
	}

	@Override
	public void InitActor() {
		super.InitActor();
		s0_2 sText = GetActor();
		sText.b(wrap);
		sText.setAlignment(StoreUtils.parseAlignment(alignment));

		sText.x("text", iParam.XGetString(text));
		// The displayed markup always reads the "text" variable, so later SetText calls only need
		// to replace that variable.
		sText.t("[" + style + "]" + "{VAR=text}");
		// Applied after the text is set so the scaled metrics use the current style.
		Scale(scale);

		// Any later change of the "text" param pushes straight into the label.
		iParam.SetChangeEvent("text", () -> SetText((String) iParam.Get("text")));
		if (skipToEnd) {
			sText.y();
		}
	}

	@Override
	protected com.badlogic.gdx.scenes.scene2d.b_2 NewActor() {
		return new s0_2(text, GetStyle(font));
	}

	@Override
	public void RefreshContent() {
		SetText(iParam.XGetString(text));
	}

	@Override
	protected void RefreshCore() {
		// Rebuilds label settings before the base refresh recomputes layout.
		InitActor();
		BaseRefresh();
	}

	public void SetText(String mtext) {
		s0_2 sText = GetActor();
		// Width is captured before the relayout and restored after, so changing the text never
		// resizes the actor horizontally.
		var width = sText.getWidth();
		sText.x("text", mtext);
		sText.o();
		sText.setWidth(width);
		// Re-applied on each text change because new text would otherwise start its reveal again.
		if (skipToEnd) {
			sText.y();
		}
	}
}
