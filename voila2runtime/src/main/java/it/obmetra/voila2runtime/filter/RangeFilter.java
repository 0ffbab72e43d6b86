/*
 * Extends Filter with four optional bound values for a Comparable type, one per strict and
 * inclusive comparison on each side, all null until set, kept alongside the inherited equals, in
 * and specified.
 */
package it.obmetra.voila2runtime.filter;

/**
 * The bound Comparable<? super T> also admits types whose compareTo is declared on a supertype.
 */
public class RangeFilter<T extends Comparable<? super T>> extends Filter<T> {

	private static final long serialVersionUID = 1L;

	private T greaterThan;
	private T lessThan;
	private T greaterOrEqualThan;
	private T lessOrEqualThan;

	public T getGreaterThan() {
		return greaterThan;
	}

	public void setGreaterThan(T greaterThan) {
		this.greaterThan = greaterThan;
	}

	public T getLessThan() {
		return lessThan;
	}

	public void setLessThan(T lessThan) {
		this.lessThan = lessThan;
	}

	public T getGreaterOrEqualThan() {
		return greaterOrEqualThan;
	}

	public void setGreaterOrEqualThan(T greaterOrEqualThan) {
		this.greaterOrEqualThan = greaterOrEqualThan;
	}

	public T getLessOrEqualThan() {
		return lessOrEqualThan;
	}

	public void setLessOrEqualThan(T lessOrEqualThan) {
		this.lessOrEqualThan = lessOrEqualThan;
	}
}
