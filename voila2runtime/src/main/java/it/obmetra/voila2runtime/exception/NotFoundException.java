/*
 * Unchecked exception for something not found, holding either a message text or the missing class
 * type with a locale. The locale defaults to English. getMessage returns the stored field, so the
 * class-type constructors yield a null message until setMessage is called.
 */
package it.obmetra.voila2runtime.exception;

import java.util.Locale;

public class NotFoundException extends RuntimeException {

  private static final long serialVersionUID = 1L;
  private String message;
  private Class<?> classType;
  private Locale locale;

  public NotFoundException(String message) {
    this.message = message;
  }
  
  public NotFoundException(Class<?> classType) {
    this(classType, Locale.ENGLISH);
  }

  public NotFoundException(Class<?> classType, Locale locale) {
    this.classType = classType;
    this.locale = locale;
  }

  public Class<?> getClassType() {
    return classType;
  }

  public void setClassType(Class<?> classType) {
    this.classType = classType;
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public void setMessage(String message) {
	this.message = message;
  }
  
  public String getMessage() {
	  return this.message;
  }
}
