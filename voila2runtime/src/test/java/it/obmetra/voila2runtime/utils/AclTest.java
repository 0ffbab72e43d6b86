/*
 * Spring Boot tests for AclService.applyAcl and the static AclUtils.applyAcl, which both join a
 * caller's Specification with the ACL rules configured for a resource key. Before each test seven
 * Doc rows are saved. A test logs a user into SecurityContextHolder, runs the combined
 * Specification through DocRepository and compares sorted ids, and afterwards the rows and the
 * login are cleared.
 */
package it.obmetra.voila2runtime.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.function.BiFunction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

@SpringBootTest
class AclTest {

	@Autowired
	AclService aclService;

	@Autowired
	DocRepository repository;

	// the caller's own restriction, which the ACL is joined to
	final Specification<Doc> fewPages = (root, query, cb) -> cb.lessThan(root.get("pages"), 1000);

	@BeforeEach
	void seed() {
		// Doc 6 has 5000 pages, so fewPages removes it from every result, even the ADMIN ones; doc
		// 7's author holds a quote.
		repository.saveAll(List.of(
				new Doc(1L, "alice", "OPEN", 500, false),
				new Doc(2L, "alice", "CLOSED", 500, false),
				new Doc(3L, "alice", "OPEN", 50, false),
				new Doc(4L, "bob", "OPEN", 500, false),
				new Doc(5L, "alice", "OPEN", 500, true),
				new Doc(6L, "alice", "OPEN", 5000, false),
				new Doc(7L, "o'hara", "OPEN", 500, false)));
	}

	@AfterEach
	void clean() {
		repository.deleteAll();
		// Clearing the context stops one test's login leaking into the next test on the same
		// thread.
		SecurityContextHolder.clearContext();
	}

	private void login(String username, String authority) {
		User user = new User(username, "secret", AuthorityUtils.createAuthorityList(authority));
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
	}

	private List<Long> ids(Specification<Doc> specification) {
		// Sorting the ids makes containsExactly independent of the order the database returns rows
		// in.
		return repository.findAll(specification).stream().map(doc -> doc.id).sorted().toList();
	}

	@Test
	void applicationAnyAndAuthorityRulesAreJoinedWithTheGivenSpecification() {
		login("alice", "USER");
		List<BiFunction<Specification<Doc>, String, Specification<Doc>>> implementations = List.of(
				aclService::applyAcl, AclUtils::applyAcl);
		// Both implementations must give identical ids; for doc, alice keeps 1 and 3 because 2 is
		// CLOSED, 4 belongs to bob, 5 is deleted, 6 fails fewPages and 7 belongs to o'hara.
		for (BiFunction<Specification<Doc>, String, Specification<Doc>> applyAcl : implementations) {
			// doc: application status, the user's own rows, not deleted
			assertThat(ids(applyAcl.apply(fewPages, "doc"))).containsExactly(1L, 3L);
			// doc.archive also reads voila.acl.profile.ANY.doc.archive
			assertThat(ids(applyAcl.apply(fewPages, "doc.archive"))).containsExactly(1L);
			// a rule with OR stays one condition when joined with the others
			assertThat(ids(applyAcl.apply(fewPages, "note"))).containsExactly(1L, 2L, 3L, 4L, 7L);
		}
	}

	@Test
	void aQuoteInTheUserNameStaysInsideTheFilterString() {
		login("o'hara", "USER");
		assertThat(ids(aclService.applyAcl(fewPages, "doc"))).containsExactly(7L);
		assertThat(ids(AclUtils.applyAcl(fewPages, "doc"))).containsExactly(7L);
	}

	@Test
	void clearLiftsTheAcl() {
		login("root", "ADMIN");
		// Every row except the 5000-page doc 6 comes back, deleted doc 5 included, so for ADMIN
		// only fewPages restricts.
		assertThat(ids(aclService.applyAcl(fewPages, "doc"))).containsExactly(1L, 2L, 3L, 4L, 5L, 7L);
		assertThat(ids(AclUtils.applyAcl(fewPages, "doc"))).containsExactly(1L, 2L, 3L, 4L, 5L, 7L);
	}
}
