/*
 * Range filter for Integer values; all behaviour comes from RangeFilter.
 */
package it.obmetra.voila2runtime.filter;

public class IntegerFilter extends RangeFilter<Integer>{
	private static final long serialVersionUID = 1L;
}
