/*
 * Range filter for Long values; all behaviour comes from RangeFilter.
 */
package it.obmetra.voila2runtime.filter;

public class LongFilter extends RangeFilter <Long> {
	private static final long serialVersionUID = 1L;
}
