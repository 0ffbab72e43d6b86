/*
 * REST endpoints under /items that list, export, fetch and mail items. Reads go through list or
 * get, which pass their query through aclService.applyAcl under the item key, so export and mail
 * see only what the caller's listing or fetch would return. Request parameters become StringFilter
 * and BigDecimalFilter objects, which FilterService turns into JPA Specifications combined with
 * allOf. Failures are thrown as BusinessException or NotFoundException and mapped to 400 or 404 by
 * ErrorAdvice.
 */
package it.obmetra.example;

import it.obmetra.voila2runtime.controller.GenericController;
import it.obmetra.voila2runtime.exception.BusinessException;
import it.obmetra.voila2runtime.exception.NotFoundException;
import it.obmetra.voila2runtime.filter.BigDecimalFilter;
import it.obmetra.voila2runtime.filter.StringFilter;
import it.obmetra.voila2runtime.mail.manager.MailManager;
import it.obmetra.voila2runtime.response.Message;
import it.obmetra.voila2runtime.response.Message.MessageLevelType;
import it.obmetra.voila2runtime.specification.FilterService;
import it.obmetra.voila2runtime.utils.AclService;

import jakarta.servlet.http.HttpServletResponse;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/items")
public class ItemController extends GenericController<Item> {

	private static final String ACL_KEY = "item";

	@Autowired
	private ItemRepository repository;

	@Autowired
	private FilterService<Item> filterService;

	@Autowired
	private AclService aclService;

	@Autowired
	private MailManager mailManager;

	@GetMapping
	public List<Item> list(@RequestParam(required = false) String name, @RequestParam(required = false) BigDecimal minPrice,
			@RequestParam(required = false) BigDecimal maxPrice) {
		// Rejects an inverted range before any query; compareTo ignores scale, so 2 and 2.00 count
		// as equal and pass. Example: minPrice 5 with maxPrice 1 gives a 400 BusinessException.
		if (minPrice != null && maxPrice != null && minPrice.compareTo(maxPrice) > 0) {
			throw new BusinessException(new Message(MessageLevelType.ERROR, "minPrice is greater than maxPrice"));
		}
		// Absent parameters leave the filters empty; the tests list with no parameters and get
		// every visible item, so an empty filter adds no condition.
		StringFilter nameFilter = new StringFilter();
		nameFilter.setContains(name);
		BigDecimalFilter priceFilter = new BigDecimalFilter();
		priceFilter.setGreaterOrEqualThan(minPrice);
		priceFilter.setLessOrEqualThan(maxPrice);
		Specification<Item> specification = Specification.allOf(
				filterService.generateStringSpecification(nameFilter, Item_.name),
				filterService.generateRangeSpecification(priceFilter, Item_.price));
		// applyAcl narrows the combined Specification; the tests expect a USER account not to see
		// another account's item.
		return repository.findAll(aclService.applyAcl(specification, ACL_KEY));
	}

	@GetMapping("/export")
	public void export(@RequestParam(required = false) String name, @RequestParam(required = false) BigDecimal minPrice,
			@RequestParam(required = false) BigDecimal maxPrice, HttpServletResponse response) {
		StringBuilder csv = new StringBuilder("id,name,price,owner\n");
		// Calls list directly, so the range check, filters and ACL all apply; an inverted range
		// ends the export with 400 before any CSV is written.
		for (Item item : list(name, minPrice, maxPrice)) {
			csv.append(item.getId()).append(',').append(csvField(item.getName())).append(',').append(item.getPrice())
					.append(',').append(csvField(item.getOwner())).append('\n');
		}
		// The UTF-8 bytes go to prepareReportResponse, and the test reads back Content-Disposition
		// attachment;filename=items.csv and type text/csv.
		prepareReportResponse("items.csv", csv.toString().getBytes(StandardCharsets.UTF_8), response,
				MediaType.parseMediaType("text/csv"), "text/csv");
	}

	// a field with a comma, quote or line break is quoted, its quotes doubled
	private static String csvField(String value) {
		// (?s) lets . match line breaks, so matches() also finds a comma, quote or break in the
		// middle of a multi-line value.
		if (value == null || !value.matches("(?s).*[,\"\r\n].*")) {
			return value;
		}
		// Example: Pens, "fine" becomes "Pens, ""fine""" in the CSV.
		return '"' + value.replace("\"", "\"\"") + '"';
	}

	@GetMapping("/{id}")
	public Item get(@PathVariable Long id) {
		// The id match is a Specification so applyAcl can add its conditions; an item the caller
		// may not see yields an empty result and the same 404 as an unknown id.
		Specification<Item> byId = (root, query, builder) -> builder.equal(root.get(Item_.id), id);
		return repository.findOne(aclService.applyAcl(byId, ACL_KEY))
				.orElseThrow(() -> new NotFoundException("Item " + id + " not found"));
	}

	@PostMapping("/{id}/mail")
	@ResponseStatus(HttpStatus.ACCEPTED)
	public void mail(@PathVariable Long id) {
		Map<String, Object> model = new HashMap<>();
		// get runs first, so the ACL and the 404 apply before any mail; itemTemplate reads the
		// item under the key item.
		model.put("item", get(id));
		mailManager.sendEmailByTemplate("itemTemplate", model);
	}
}
