/*
 * Checked signal that a rule valued clear cancels ACL filtering.
 */
package it.obmetra.voila2runtime.utils;

public class ClearAclException extends Exception {

}
