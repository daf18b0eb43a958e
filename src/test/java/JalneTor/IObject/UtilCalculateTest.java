/*
 * Checks the arithmetic that IParam evaluates from text: precedence, left-to-right order of equal
 * operators, integer versus float results, named params, the min, max, abs and cos functions,
 * brackets and random ranges written as [low,high]. Each assertion traces an expression to its
 * expected number.
 */
package JalneTor.IObject;

import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 2, the expression evaluator as IParam runs it: operators, precedence, functions, ranges, brackets. */
public class UtilCalculateTest {
	@Test
	public void evaluatesExpressions() {
		IParam param = new IParam();
		param.XPut("hp", 10);
		// Precedence: 3*4 is done first, then 2+12 gives 14; 8-2-1 is (8-2)-1 = 5, not 8-(2-1) =
		// 7.
		assertEquals(14, param.GetNumberByString("2+3*4"));
		assertEquals(5, param.GetNumberByString("8-2-1"));
		// Two ints divide as ints (7/2 gives 3); one float operand gives 3.5f.
		assertEquals(3, param.GetNumberByString("7/2"));
		assertEquals(3.5f, param.GetNumberByString("7.0/2"));
		assertEquals(1, param.GetNumberByString("hp%3"));
		assertEquals(21, param.GetNumberByString("(1+2)*((3+4))"));
		// hp is 10, so max(2,9) is 9 and 3+9 gives 12; abs and cos give floats.
		assertEquals(12, param.GetNumberByString("min(3,5)+max(2,hp-1)"));
		assertEquals(4f, param.GetNumberByString("abs(0-4)"));
		assertEquals(2f, param.GetNumberByString("cos(0)*2"));
		// A range with equal ends always gives that value, so only ranges of width zero are
		// checked exactly; the others are checked against their bounds.
		assertEquals(7, param.GetNumberByString("[7,7]"));
		int roll = param.GetNumberByString("hp+[1,3]").intValue();
		assertTrue(roll >= 11 && roll <= 13);
		float range = param.GetNumberByString("[0.5,1.5]").floatValue();
		assertTrue(range >= 0.5f && range <= 1.5f);
	}

	@Test
	public void multiplyingOperatorsGoLeftToRightAndTakeASignedNumber() {
		IParam param = new IParam();
		// Left to right, 6*4/8 is 24/8 = 3; grouped from the right it would be 6*(4/8) = 0 in int
		// arithmetic, and 3*4%5 is 12%5 = 2 rather than 3*4 = 12.
		assertEquals(3, param.GetNumberByString("6*4/8"));
		assertEquals(2, param.GetNumberByString("3*4%5"));
		// The minus after * belongs to the number, so 2*-3 is -6; the tiny abs value must keep
		// enough precision to scale back to 1.
		assertEquals(-6, param.GetNumberByString("2*-3"));
		assertEquals(1f, param.GetNumberByString("abs(0.00001)*100000").floatValue(), 0.001f);
	}
}
