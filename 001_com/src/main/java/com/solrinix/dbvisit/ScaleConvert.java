/*
 * Holds a fixed reduction of decimal places from rawScale down to targetScale together with a
 * BigDecimal rounding mode. Its only mutable state is reserveTrailingZero.
 */
package com.solrinix.dbvisit;

import java.math.BigDecimal;

/**
 * 小数位缩放信息：原始位数、目标位数及舍入方式，可选择是否保留尾零。
 */
public class ScaleConvert {
	public final int rawScale, targetScale, roundingMode;
	public boolean reserveTrailingZero = true;

	public ScaleConvert(int rawScale, int targetScale) {
		// Defaults to BigDecimal.ROUND_HALF_UP.
		this(rawScale, targetScale, BigDecimal.ROUND_HALF_UP);
	}

	public ScaleConvert(int rawScale, int targetScale, int roundingMode){
		if (rawScale<0||targetScale<0) throw new ArithmeticException("Negative scale");
		// targetScale may equal rawScale but never exceed it.
		if (roundingMode<BigDecimal.ROUND_UP||roundingMode>BigDecimal.ROUND_UNNECESSARY) throw new IllegalArgumentException("Invalid rounding mode");
		if (targetScale>rawScale) throw new IllegalArgumentException("targetScale>rawScale");
		this.rawScale = rawScale;
		this.targetScale = targetScale;
		this.roundingMode = roundingMode;
	}
}
