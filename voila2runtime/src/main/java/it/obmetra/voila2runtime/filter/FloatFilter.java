/*
 * Range filter for Float values; all behaviour comes from RangeFilter.
 */
package it.obmetra.voila2runtime.filter;

public class FloatFilter extends RangeFilter <Float>{

	private static final long serialVersionUID = 1L;
}
