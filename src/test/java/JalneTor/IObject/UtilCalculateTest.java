package JalneTor.IObject;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 2, the expression evaluator as IParam runs it: operators, precedence, functions, ranges, brackets. */
public class UtilCalculateTest {
	@Test
	public void evaluatesExpressions() {
		IParam param = new IParam();
		param.XPut("hp", 10);
		assertEquals(14, param.GetNumberByString("2+3*4"));
		assertEquals(5, param.GetNumberByString("8-2-1"));
		assertEquals(3, param.GetNumberByString("7/2"));
		assertEquals(3.5f, param.GetNumberByString("7.0/2"));
		assertEquals(1, param.GetNumberByString("hp%3"));
		assertEquals(21, param.GetNumberByString("(1+2)*((3+4))"));
		assertEquals(12, param.GetNumberByString("min(3,5)+max(2,hp-1)"));
		assertEquals(4f, param.GetNumberByString("abs(0-4)"));
		assertEquals(2f, param.GetNumberByString("cos(0)*2"));
		assertEquals(7, param.GetNumberByString("[7,7]"));
		int roll = param.GetNumberByString("hp+[1,3]").intValue();
		assertTrue(roll >= 11 && roll <= 13);
		float range = param.GetNumberByString("[0.5,1.5]").floatValue();
		assertTrue(range >= 0.5f && range <= 1.5f);
	}

	/** A minus right after *, / or % belongs to the operand, as brackets and negative values give it. */
	@Test
	public void negativeOperands() {
		IParam param = new IParam();
		param.XPut("loss", -3);
		assertEquals(-4, param.GetNumberByString("2*(1-3)"));
		assertEquals(-6, param.GetNumberByString("2*{loss}"));
		assertEquals(-7, param.GetNumberByString("2*-3-1"));
	}

	/** *, / and % share one precedence and go left to right. */
	@Test
	public void multiplyDivideAndModuloGoLeftToRight() {
		IParam param = new IParam();
		param.XPut("hp", 10);
		assertEquals(7, param.GetNumberByString("hp*3/4"));
		assertEquals(2, param.GetNumberByString("2*7%4"));
		assertEquals(2, param.GetNumberByString("8/4%3"));
		assertEquals(-6, param.GetNumberByString("-2*6/4*2"));
	}

	/** A function's argument may hold brackets and other calls. */
	@Test
	public void nestedArguments() {
		IParam param = new IParam();
		assertEquals(4, param.GetNumberByString("max(2,(1+3))"));
		assertEquals(1, param.GetNumberByString("min(1,max(2,3))"));
		assertEquals(4f, param.GetNumberByString("abs((1-3)*2)"));
	}
}
