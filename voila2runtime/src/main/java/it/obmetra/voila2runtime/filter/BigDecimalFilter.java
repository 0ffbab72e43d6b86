/*
 * Range filter for BigDecimal values; all behaviour comes from RangeFilter.
 */
package it.obmetra.voila2runtime.filter;

import java.math.BigDecimal;

public class BigDecimalFilter extends RangeFilter<BigDecimal>{
	private static final long serialVersionUID = 1L;
}
