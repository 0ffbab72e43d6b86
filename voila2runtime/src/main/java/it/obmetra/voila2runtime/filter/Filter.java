/*
 * Serializable set of optional criteria on one value of type T, named equals, in and specified;
 * each stays null until set, and the setters store the given objects without copying.
 */
package it.obmetra.voila2runtime.filter;

import java.io.Serializable;
import java.util.List;

public class Filter<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private T equals;
	private List<T> in;
	private Boolean specified;

	public T getEquals() {
		return equals;
	}

	public void setEquals(T equals) {
		this.equals = equals;
	}

	public List<T> getIn() {
		return in;
	}

	public void setIn(List<T> in) {
		this.in = in;
	}

	public Boolean getSpecified() {
		return specified;
	}

	public void setSpecified(Boolean specified) {
		this.specified = specified;
	}
}
