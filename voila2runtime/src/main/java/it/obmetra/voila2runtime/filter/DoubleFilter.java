/*
 * Range filter for Double values; all behaviour comes from RangeFilter.
 */
package it.obmetra.voila2runtime.filter;

public class DoubleFilter extends RangeFilter<Double>{
	private static final long serialVersionUID = 1L;
}
