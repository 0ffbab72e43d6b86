package it.obmetra.voila2runtime;

import org.apache.velocity.app.VelocityEngine;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * A caller of the library: scans it.obmetra.voila2runtime and gives it a VelocityEngine, and spring-filter
 * the conversion service that a web application would have.
 */
@SpringBootApplication
public class CoreTestApplication {

	/**
	 * AclUtils fetches this bean with getBean while the context starts up; without it, startup
	 * fails.
	 */
	@Bean
	public VelocityEngine velocityEngine() {
		return new VelocityEngine();
	}

	@Bean
	public ConversionService defaultConversionService() {
		return new DefaultConversionService();
	}
}
