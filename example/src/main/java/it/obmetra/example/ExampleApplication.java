/*
 * Boots the sample Spring application with component scanning over the runtime library's packages
 * and its own, loads mail bean definitions from an XML resource, and requires HTTP Basic login
 * from three in-memory accounts for every request.
 */
package it.obmetra.example;

import org.apache.velocity.app.VelocityEngine;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ImportResource;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

/**
 * A generated back end in small: it scans the library, gives it a VelocityEngine and declares its mail beans.
 */
@SpringBootApplication(scanBasePackages = { "it.obmetra.voila2runtime", "it.obmetra.example" })
@ImportResource("classpath:applicationContext-Mail.xml")
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@Bean
	public VelocityEngine velocityEngine() {
		// A plain engine with default settings; ExampleMailManager fetches it from the context by
		// type, so exactly one such bean must exist.
		return new VelocityEngine();
	}

	@Bean
	public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
		// Every request must be authenticated, so an anonymous GET /items answers 401 in the
		// tests; CSRF tokens are off, so the POST to /items/{id}/mail needs only the Basic
		// credentials.
		return http.authorizeHttpRequests(requests -> requests.anyRequest().authenticated())
				.httpBasic(Customizer.withDefaults())
				.csrf(csrf -> csrf.disable())
				.build();
	}

	@Bean
	public InMemoryUserDetailsManager users() {
		// The {noop} prefix makes Spring Security's delegating password encoder compare the stored
		// text as is; two accounts hold the USER authority and one holds ADMIN.
		return new InMemoryUserDetailsManager(
				User.withUsername("alice").password("{noop}alice").authorities("USER").build(),
				User.withUsername("bob").password("{noop}bob").authorities("USER").build(),
				User.withUsername("admin").password("{noop}admin").authorities("ADMIN").build());
	}
}
