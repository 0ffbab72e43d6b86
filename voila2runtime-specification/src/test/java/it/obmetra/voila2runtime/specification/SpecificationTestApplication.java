package it.obmetra.voila2runtime.specification;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * A caller of the library; spring-filter, which comes with the core, wants the conversion service of a web application.
 */
@SpringBootApplication
public class SpecificationTestApplication {

	/**
	 * Declared here because this test application is not a web application.
	 */
	@Bean
	public ConversionService defaultConversionService() {
		return new DefaultConversionService();
	}
}
