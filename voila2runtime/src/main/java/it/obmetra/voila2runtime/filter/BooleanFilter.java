/*
 * Filter for Boolean values; all behaviour comes from Filter.
 */
package it.obmetra.voila2runtime.filter;

public class BooleanFilter extends Filter<Boolean>{

	private static final long serialVersionUID = 1L;
}
