package it.obmetra.voila2runtime.mail.entity;

import java.io.Serializable;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;

/**
 * Base of the mail configuration beans: each one knows its bean name, which becomes its id,
 * and the factory where the defaults (mail config, mail style) are looked up.
 */
public abstract class MailBaseBean implements Serializable, BeanNameAware, BeanFactoryAware, InitializingBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Spring sets the bean name before afterPropertiesSet, and subclasses use it as their id.
	 */
	private String beanName;
	/**
	 * Transient, so a deserialized bean has no factory and cannot look its defaults up again.
	 */
	private transient BeanFactory beanFactory;

	public String getBeanName() {
		return beanName;
	}

	@Override
	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public BeanFactory getBeanFactory() {
		return beanFactory;
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}
}
