/*
 * Tests GenericController's report helpers on a plain instance, with no Spring context: the PDF
 * and XLS responses must carry the given bytes unchanged, their content type and a no-cache
 * Cache-Control header, and prepareReportResponse must write the bytes to a servlet response as an
 * attachment.
 */
package it.obmetra.voila2runtime.controller;

import static org.assertj.core.api.Assertions.assertThat;

import it.obmetra.voila2runtime.entity.GenericEntity;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletResponse;

class GenericControllerTest {

	private final GenericController<GenericEntity> controller = new GenericController<>();
	private final byte[] report = { 1, 2, 3 };

	@Test
	void reportResponsesCarryTheBytesTheirTypeAndNoCache() {
		ResponseEntity<byte[]> pdf = controller.genJasperReportPdf(report);
		ResponseEntity<byte[]> xls = controller.genJasperReportXls(report);

		assertThat(pdf.getBody()).isEqualTo(report);
		assertThat(pdf.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_PDF);
		assertThat(pdf.getHeaders().getCacheControl()).isEqualTo("no-cache");
		assertThat(xls.getBody()).isEqualTo(report);
		assertThat(xls.getHeaders().getContentType()).hasToString("application/vnd.ms-excel");
		assertThat(xls.getHeaders().getCacheControl()).isEqualTo("no-cache");
	}

	@Test
	void prepareReportResponseWritesAnAttachment() {
		MockHttpServletResponse response = new MockHttpServletResponse();

		// TEXT_PLAIN is passed yet text/csv is expected, so the string argument, not the
		// MediaType, sets the response content type; the file name goes as given into
		// Content-Disposition.
		controller.prepareReportResponse("items.csv", report, response, MediaType.TEXT_PLAIN, "text/csv");

		assertThat(response.getContentAsByteArray()).isEqualTo(report);
		assertThat(response.getContentType()).isEqualTo("text/csv");
		assertThat(response.getHeader(HttpHeaders.CONTENT_DISPOSITION)).isEqualTo("attachment;filename=items.csv");
	}
}
