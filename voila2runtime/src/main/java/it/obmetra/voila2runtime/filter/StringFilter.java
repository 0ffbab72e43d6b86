/*
 * Filter over Strings with one more optional value, contains, null until set.
 */
package it.obmetra.voila2runtime.filter;

public class StringFilter extends Filter<String> {

	private static final long serialVersionUID = 1L;

	private String contains;

	public String getContains() {
		return contains;
	}

	public void setContains(String contains) {
		this.contains = contains;
	}
}
